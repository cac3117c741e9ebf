package com.bradedex.gluesync.jdbc

import java.lang.reflect.Method
import java.sql.DatabaseMetaData
import java.util.Properties

import org.apache.calcite.avatica.AvaticaSpecificDatabaseMetaData

/**
 * Gluesync-specific overrides for the `DatabaseMetaData` identity values.
 *
 * The product name is pinned to a stable Gluesync identity. The product version is the server's
 * own version when the server reports the Gluesync product name, otherwise `unknown`.
 */
object GluesyncIdentity {
    const val UNKNOWN: String = "unknown"
    const val PRODUCT_NAME = "Gluesync Query Forge"

    /**
     * Cache of the server's version read from Avatica's remote properties. A failed read is not
     * cached, so it is retried on the next call.
     */
    class ServerVersion {
        /**
         * Racing callers may both fetch the version. They store the same value, so the last write
         * is harmless.
         */
        @Volatile private var known: String? = null

        fun version(metaData: DatabaseMetaData): String {
            known?.let { return it }
            // Metadata that is not Avatica's cannot yield a server version, so unknown is cached
            // permanently.
            val avaticaMetaData = avaticaMetaData(metaData) ?: return UNKNOWN.also { known = it }
            val properties =
                try {
                    avaticaMetaData.remoteAvaticaProperties
                } catch (unanswered: RuntimeException) {
                    // This result is not stored in known, so the next call asks the server again.
                    return UNKNOWN
                }
            return serverVersion(properties).also { known = it }
        }

        private fun avaticaMetaData(metaData: DatabaseMetaData): AvaticaSpecificDatabaseMetaData? =
            (metaData as? AvaticaSpecificDatabaseMetaData)
                ?: try {
                    if (metaData.isWrapperFor(AvaticaSpecificDatabaseMetaData::class.java)) {
                        metaData.unwrap(AvaticaSpecificDatabaseMetaData::class.java)
                    } else {
                        null
                    }
                } catch (notAvatica: Exception) {
                    null
                }
    }

    fun serverVersion(properties: Properties?): String {
        val name = properties?.getProperty("GET_DATABASE_PRODUCT_NAME")?.trim()
        val version = properties?.getProperty("GET_DATABASE_PRODUCT_VERSION")?.trim()
        // A version is only reported when the trimmed product name matches exactly. This keeps
        // another server's version out.
        return if (name == PRODUCT_NAME && !version.isNullOrEmpty()) version else UNKNOWN
    }

    fun metaDataAnswer(
        method: Method,
        result: Any?,
        server: ServerVersion,
        metaData: DatabaseMetaData,
    ): Any? {
        // Only no-argument identity getters are overridden; any other method passes the original
        // result through untouched.
        if (method.parameterCount != 0) return result
        return when (method.name) {
            "getDriverName" -> GluesyncVersion.DRIVER_NAME
            "getDriverVersion" -> GluesyncVersion.version
            "getDriverMajorVersion" -> GluesyncVersion.major
            "getDriverMinorVersion" -> GluesyncVersion.minor
            "getDatabaseProductName" -> PRODUCT_NAME
            "getDatabaseProductVersion" -> server.version(metaData)
            "getDatabaseMajorVersion" -> GluesyncVersion.Version.parse(server.version(metaData)).major
            "getDatabaseMinorVersion" -> GluesyncVersion.Version.parse(server.version(metaData)).minor
            else -> result
        }
    }
}
