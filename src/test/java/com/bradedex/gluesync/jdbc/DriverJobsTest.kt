/*
 * Starts one server on a free port for the whole class and reaches the gluesync driver only
 * through DriverManager and the JDBC interfaces. The four tests cover finding the driver by URL,
 * running SQL through its connection, statement and result set, reporting identity in metadata,
 * and turning server errors and a lost server into SQLExceptions. The url getter reads the
 * server's port, so it is valid only after startServer has run.
 */
package com.bradedex.gluesync.jdbc

import java.sql.Driver
import java.sql.DriverManager
import java.sql.SQLException
import java.util.ServiceLoader

import org.apache.calcite.avatica.server.HttpServer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** The driver's five jobs, reached through DriverManager as a user's program reaches them. */
class DriverJobsTest {
    companion object {
        private lateinit var server: HttpServer

        /**
         * queryTimeout=900 travels in the URL's options, and by the rules in RulesTest it also
         * sizes the HTTP response timeout to 960000 ms.
         */
        private val url get() = "jdbc:gluesync://localhost:${server.port}/forge;queryTimeout=900"

        @BeforeAll @JvmStatic
        fun startServer() {
            // Port 0 lets the system pick a free port, which is read back through server.port.
            server = StandInServer.start(0)
        }

        @AfterAll @JvmStatic
        fun stopServer() = server.stop()
    }

    @Test
    fun `finds the driver by its URL alone`() {
        // Registered for service loading, so no class of the driver need be loaded first.
        assertTrue(ServiceLoader.load(Driver::class.java).any { it is GluesyncDriver })
        // getDriver only asks each registered driver whether it accepts the URL, so port 1 needs
        // no server behind it.
        val driver = DriverManager.getDriver("jdbc:gluesync://localhost:1")
        assertTrue(driver is GluesyncDriver)
        assertFalse(driver.acceptsURL("jdbc:hsqldb:mem:other"))
        // A foreign URL must give null rather than an exception, so that DriverManager can go on
        // to the next driver.
        assertNull(driver.connect("jdbc:hsqldb:mem:other", null))
        // Needs the project.version system property from the build, and its major part must match
        // the driver's.
        assertEquals(GluesyncVersion.Version.parse(System.getProperty("project.version")).major, driver.majorVersion)
    }

    @Test
    fun `connects and runs SQL through the wrappers`() {
        DriverManager.getConnection(url).use { connection ->
            connection.createStatement().use { it.execute("CREATE TABLE jobs_item (id INT, name VARCHAR(20))") }
            connection.prepareStatement("INSERT INTO jobs_item VALUES (?, ?)").use { insert ->
                assertSame(connection, insert.connection)
                insert.setInt(1, 7)
                insert.setString(2, "seven")
                assertEquals(1, insert.executeUpdate())
            }
            connection.createStatement().use { statement ->
                assertSame(connection, statement.connection)
                statement.executeQuery("SELECT id, name FROM jobs_item").use { rows ->
                    assertSame(statement, rows.statement)
                    assertTrue(rows.next())
                    assertEquals(7, rows.getInt(1))
                    assertEquals("seven", rows.getString(2))
                    assertFalse(rows.next())
                }
            }
        }
    }

    @Test
    fun `answers the driver's and the server's identity`() {
        DriverManager.getConnection(url).use { connection ->
            val metaData = connection.metaData
            assertSame(connection, metaData.connection)
            assertEquals("Gluesync JDBC driver", metaData.driverName)
            assertEquals(System.getProperty("project.version"), metaData.driverVersion)
            assertEquals(GluesyncIdentity.PRODUCT_NAME, metaData.databaseProductName)
            assertEquals(StandInServer.VERSION, metaData.databaseProductVersion)
            // 3 and 2 are the leading digits of StandInServer.VERSION.
            assertEquals(3, metaData.databaseMajorVersion)
            assertEquals(2, metaData.databaseMinorVersion)
            // The pattern % matches every table name, so at least one row is expected.
            metaData.getTables(null, null, "%", null).use { assertTrue(it.next()) }
        }
    }

    @Test
    fun `reports failures as SQLExceptions`() {
        DriverManager.getConnection(url).use { connection ->
            val missing = assertThrows(SQLException::class.java) {
                connection.createStatement().executeQuery("SELECT * FROM no_such_table")
            }
            // Avatica's own server, under the stand-in, answers its unknown state and code.
            assertEquals("00000", missing.sqlState)
            assertEquals(-1, missing.errorCode)
        }

        // This second server is started only to be stopped under an open connection.
        val lost = StandInServer.start(0)
        val lostUrl = "jdbc:gluesync://localhost:${lost.port}"
        val connection = DriverManager.getConnection(lostUrl)
        lost.stop()
        // The connection was made while the server was up. Once the server is gone, the next call
        // must fail with the connection-failure state, and a new connection must fail the same
        // way.
        val error = assertThrows(SQLException::class.java) { connection.createStatement().execute("VALUES 1") }
        assertEquals(SqlExceptions.SQL_STATE_CONNECTION_FAILURE, error.sqlState)
        val unreachable = assertThrows(SQLException::class.java) { DriverManager.getConnection(lostUrl) }
        assertEquals(SqlExceptions.SQL_STATE_CONNECTION_FAILURE, unreachable.sqlState)
    }
}
