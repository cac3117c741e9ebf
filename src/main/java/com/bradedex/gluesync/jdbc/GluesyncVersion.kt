package com.bradedex.gluesync.jdbc

import java.util.Properties

/**
 * Driver identity. The version is read from the `gluesync-jdbc.properties` resource next to this
 * class, and is `unknown` when the resource or its version entry is missing or blank.
 */
object GluesyncVersion {
    data class Version(val major: Int, val minor: Int) {
        companion object {
            /**
             * Only the leading digits count: "2.1.3-beta" gives 2.1, "3" gives 3.0, and text with
             * no leading digits gives 0.0.
             */
            private val LEADING = Regex("""^\s*(\d+)(?:\.(\d+))?""")

            fun parse(text: String?): Version {
                val match = text?.let(LEADING::find) ?: return Version(0, 0)
                // A digit run too large for Int parses to 0 rather than throwing.
                return Version(match.groupValues[1].toIntOrNull() ?: 0, match.groupValues[2].toIntOrNull() ?: 0)
            }
        }
    }

    const val DRIVER_NAME: String = "Gluesync JDBC driver"

    const val UNKNOWN: String = "unknown"

    private const val RESOURCE = "gluesync-jdbc.properties"

    /**
     * The resource is read once, on first use.
     */
    val version: String by lazy {
        // The relative resource name resolves against this class's package. A missing resource
        // gives null, which becomes unknown.
        val properties =
            GluesyncVersion::class.java.getResourceAsStream(RESOURCE)?.use { stream ->
                Properties().apply { load(stream) }
            }
        load(properties)
    }

    val major: Int
        get() = Version.parse(version).major

    val minor: Int
        get() = Version.parse(version).minor

    internal fun load(properties: Properties?): String =
        properties
            ?.getProperty("version")
            ?.trim()
            ?.takeIf(String::isNotEmpty)
            ?: UNKNOWN
}
