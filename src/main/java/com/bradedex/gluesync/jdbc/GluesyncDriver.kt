package com.bradedex.gluesync.jdbc

import java.lang.reflect.Method
import java.sql.Connection
import java.sql.Driver
import java.sql.DriverManager
import java.sql.DriverPropertyInfo
import java.util.Properties
import java.util.logging.Logger

class GluesyncDriver :
    Driver {

    override fun acceptsURL(url: String?): Boolean = !url.isNullOrEmpty() && url.startsWith(PREFIX)

    override fun connect(
        url: String?,
        info: Properties?
    ): Connection? {
        // URLs with other prefixes return null, so `DriverManager` can try its other registered
        // drivers.
        if (!url.isNullOrEmpty() && acceptsURL(url)) {
            val targetUrl = toAvaticaUrl(url)
            // `getDriver` throws `SQLException` when no registered driver accepts the rewritten
            // URL.
            val target = DriverManager.getDriver(targetUrl)
            val connection =
                try {
                    target.connect(targetUrl, connectionProperties(url, info))
                } catch (e: RuntimeException) {
                    // Runtime errors from the Avatica driver are translated into SQLExceptions.
                    throw SqlExceptions.translated(
                        error = e,
                        method = CONNECT
                    )
                }

            return connection?.let(SqlExceptions::connection)
        }
        return null
    }

    override fun getPropertyInfo(
        url: String?,
        info: Properties?
    ): Array<DriverPropertyInfo> = emptyArray()

    override fun getMajorVersion(): Int = GluesyncVersion.major

    override fun getMinorVersion(): Int = GluesyncVersion.minor

    override fun jdbcCompliant(): Boolean = false

    override fun getParentLogger(): Logger = Logger.getLogger("com.bradedex.gluesync.jdbc")

    companion object {
        const val PREFIX = "jdbc:gluesync://"

        // The reflective `Driver.connect` handle is passed to the translation so the failure is
        // attributed to that method.
        private val CONNECT: Method = Driver::class.java.getMethod("connect", String::class.java, Properties::class.java)

        init {
            // `Class.forName` initializes the Avatica driver class before this driver registers.
            Class.forName("org.apache.calcite.avatica.remote.Driver")
            DriverManager.registerDriver(GluesyncDriver())
        }

        internal fun toAvaticaUrl(url: String): String {
            val body = url.removePrefix(PREFIX)
            val semicolon = body.indexOf(';')
            val target = if (semicolon >= 0) body.substring(0, semicolon) else body
            val options = if (semicolon >= 0) body.substring(semicolon) else ""
            val hostPort = target.substringBefore('/')
            require(hostPort.isNotBlank()) {
                "Invalid gluesync JDBC URL (missing host:port): $url"
            }
            // Only host:port is kept as the Avatica HTTP endpoint; any path is dropped and the
            // options after the first ';' are appended.
            return "jdbc:avatica:remote:url=http://$hostPort;serialization=PROTOBUF$options"
        }

        private val SERVER_SETTINGS = listOf("maxScanRows", QUERY_TIMEOUT)

        private const val QUERY_TIMEOUT = "queryTimeout"
        private const val RESPONSE_TIMEOUT = "http_response_timeout"

        private const val DEFAULT_RESPONSE_TIMEOUT_MS = 600_000L // 10 minutes.
        private const val RESPONSE_MARGIN_MS = 60_000L // headroom over the query timeout.
        private const val MILLIS_PER_SECOND = 1_000L
        private const val MAX_TIMEOUT_SECONDS = 31_536_000L // cap at 365 days.

        internal fun connectionProperties(
            url: String,
            info: Properties?
        ): Properties {
            val properties = Properties()
            info?.let(properties::putAll)
            // Segments without '=' are dropped, names and values are trimmed, and `associate`
            // keeps the last value for a repeated name.
            val options =
                url.substringAfter(';', "").split(';').filter { '=' in it }.associate {
                    it.substringBefore('=').trim() to it.substringAfter('=').trim()
                }

            // Names match case-insensitively and are stored under the canonical spelling,
            // overriding any value copied from `info`.
            options.forEach { (name, value) ->
                SERVER_SETTINGS.firstOrNull { name.equals(it, ignoreCase = true) }?.let {
                    properties.setProperty(it, value)
                }
            }

            // Size the Avatica HTTP response timeout from queryTimeout so the client does not
            // give up before the query can complete. An explicitly configured timeout always wins.
            val timeoutSeconds =
                properties
                    .getProperty(QUERY_TIMEOUT)
                    ?.trim()
                    ?.toLongOrNull()
                    ?.takeIf { it > 0L }
                    ?.coerceAtMost(MAX_TIMEOUT_SECONDS)
            // With queryTimeout=900 this gives 900*1000+60000=960000 ms, above the 600000 default;
            // queryTimeout=30 gives 90000, so the default is used. A zero, negative or non-numeric
            // timeout yields 0, and the cap keeps the product well inside `Long`.
            val queryMs = timeoutSeconds?.let { it * MILLIS_PER_SECOND + RESPONSE_MARGIN_MS } ?: 0L
            // The check on URL options is case-sensitive, unlike the server-setting match above.
            val explicit = properties.getProperty(RESPONSE_TIMEOUT) != null || RESPONSE_TIMEOUT in options
            if (!explicit) {
                val responseMs = maxOf(queryMs, DEFAULT_RESPONSE_TIMEOUT_MS)
                properties.setProperty(RESPONSE_TIMEOUT, responseMs.toString())
            }

            return properties
        }
    }
}
