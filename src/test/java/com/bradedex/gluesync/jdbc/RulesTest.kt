/*
 * Checks the driver's rules without a server: how a gluesync URL becomes an Avatica URL, which URL
 * options become connection properties, how the HTTP response timeout is sized, how version
 * strings parse, when a server's version is believed, and how errors map to SQLException states.
 * The properties helper builds an info Properties from pairs and passes it with the URL to
 * connectionProperties.
 */
package com.bradedex.gluesync.jdbc

import java.io.IOException
import java.sql.SQLException
import java.sql.Statement
import java.util.Properties

import org.apache.calcite.avatica.AvaticaClientRuntimeException
import org.apache.calcite.avatica.AvaticaSeverity
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

/** The rules that the driver's jobs rest on. */
class RulesTest {
    private fun properties(url: String, vararg info: Pair<String, String>) =
        GluesyncDriver.connectionProperties(url, Properties().apply { info.forEach { setProperty(it.first, it.second) } })

    private fun responseTimeout(url: String) = properties(url).getProperty("http_response_timeout")

    @Test
    fun `toAvaticaUrl keeps host and port and the options, and refuses no host`() {
        // The host and port become an http URL and the path is dropped. serialization=PROTOBUF
        // comes first, and the options follow in their order.
        assertEquals(
            "jdbc:avatica:remote:url=http://forge:8765;serialization=PROTOBUF;queryTimeout=5;a=b",
            GluesyncDriver.toAvaticaUrl("jdbc:gluesync://forge:8765/some/path;queryTimeout=5;a=b"),
        )
        // An empty host is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { GluesyncDriver.toAvaticaUrl("jdbc:gluesync:///path;a=b") }
    }

    @Test
    fun `server settings are lifted from the URL whatever their case, over info`() {
        // Known setting names are matched whatever their case and stored under their own spelling.
        // A URL value wins over info's 99, and unknown options are not lifted.
        val lifted = properties("jdbc:gluesync://h:1;MAXSCANROWS=10;querytimeout=20;other=3", "maxScanRows" to "99")
        assertEquals("10", lifted.getProperty("maxScanRows"))
        assertEquals("20", lifted.getProperty("queryTimeout"))
        assertEquals(null, lifted.getProperty("other"))
    }

    @Test
    fun `response timeout is sized from queryTimeout`() {
        // No queryTimeout gives 600000 ms, and 900 seconds gives 900000 plus 60000. An oversized
        // value comes out as 31536000 seconds plus the same 60000, and a negative or non-numeric
        // value falls back to the default.
        assertEquals("600000", responseTimeout("jdbc:gluesync://h:1"))
        assertEquals("960000", responseTimeout("jdbc:gluesync://h:1;queryTimeout=900"))
        assertEquals("31536060000", responseTimeout("jdbc:gluesync://h:1;queryTimeout=99999999999"))
        assertEquals("600000", responseTimeout("jdbc:gluesync://h:1;queryTimeout=-900"))
        assertEquals("600000", responseTimeout("jdbc:gluesync://h:1;queryTimeout=soon"))
    }

    @Test
    fun `a response timeout that is given is kept`() {
        assertEquals("5", properties("jdbc:gluesync://h:1;queryTimeout=900", "http_response_timeout" to "5")
            .getProperty("http_response_timeout"))
        // Given in the URL, the timeout leaves the properties with none at all: it is neither
        // lifted nor sized from queryTimeout.
        assertEquals(null, responseTimeout("jdbc:gluesync://h:1;queryTimeout=900;http_response_timeout=5"))
    }

    @Test
    fun `versions parse from their leading digits, and a missing one is unknown`() {
        // "2.1.3-beta" gives 2.1, "3" gives 3.0 and "v2.1" gives 0.0. A major too big for an Int
        // becomes 0 while the minor 4 is still read.
        assertEquals(GluesyncVersion.Version(2, 1), GluesyncVersion.Version.parse("2.1.3-beta"))
        assertEquals(GluesyncVersion.Version(3, 0), GluesyncVersion.Version.parse("3"))
        assertEquals(GluesyncVersion.Version(0, 0), GluesyncVersion.Version.parse("v2.1"))
        assertEquals(GluesyncVersion.Version(0, 4), GluesyncVersion.Version.parse("99999999999.4"))
        assertEquals(GluesyncVersion.UNKNOWN, GluesyncVersion.load(null))
        assertEquals(GluesyncVersion.UNKNOWN, GluesyncVersion.load(Properties().apply { setProperty("version", " ") }))
    }

    @Test
    fun `the server's version counts only under the product's name`() {
        fun server(name: String, version: String?) = Properties().apply {
            setProperty("GET_DATABASE_PRODUCT_NAME", name)
            version?.let { setProperty("GET_DATABASE_PRODUCT_VERSION", it) }
        }
        // The product name is compared after trimming, and another name or a missing version gives
        // UNKNOWN.
        assertEquals("4.5", GluesyncIdentity.serverVersion(server(" ${GluesyncIdentity.PRODUCT_NAME} ", "4.5")))
        assertEquals(GluesyncIdentity.UNKNOWN, GluesyncIdentity.serverVersion(server("HSQL Database Engine", "4.5")))
        assertEquals(GluesyncIdentity.UNKNOWN, GluesyncIdentity.serverVersion(server(GluesyncIdentity.PRODUCT_NAME, null)))
    }

    /**
     * Statement.execute declares SQLException and Object.toString declares nothing. translated
     * uses the method it is given to decide whether it may hand back a checked SQLException.
     */
    private val declaresSqlException = Statement::class.java.getMethod("execute", String::class.java)
    private val declaresNothing = Any::class.java.getMethod("toString")

    private fun translated(error: Throwable) = SqlExceptions.translated(error, declaresSqlException) as SQLException

    @Test
    fun `a remote error keeps its state and code, a lost connection gives 08006`() {
        val remote = AvaticaClientRuntimeException("no table", 42, "42S02", AvaticaSeverity.ERROR, emptyList(), null)
        // The Avatica error is found as a cause rather than at the top, and its state and code are
        // kept.
        val fromRemote = translated(RuntimeException("wrapped", remote))
        assertEquals("42S02", fromRemote.sqlState)
        assertEquals(42, fromRemote.errorCode)

        assertEquals("08006", translated(RuntimeException(IOException("refused"))).sqlState)
        // An SQLException with no state but an IOException cause gets 08006 and keeps its error
        // code 17.
        val stateless = translated(SQLException("lost", null, 17, IOException("reset")))
        assertEquals("08006", stateless.sqlState)
        assertEquals(17, stateless.errorCode)
    }

    @Test
    fun `other runtime errors give HY000 only where SQLException is declared`() {
        assertEquals("HY000", translated(IllegalStateException("odd")).sqlState)
        val undeclared = IllegalStateException("odd")
        // Where the method declares no SQLException, a runtime error comes back unchanged. An
        // Error, and an SQLException that already has a state, also come back unchanged.
        assertSame(undeclared, SqlExceptions.translated(undeclared, declaresNothing))
        val error = AssertionError("bad")
        assertSame(error, SqlExceptions.translated(error, declaresSqlException))
        val stated = SQLException("dup", "23505", IOException("io"))
        assertSame(stated, SqlExceptions.translated(stated, declaresSqlException))
    }
}
