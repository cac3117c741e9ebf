/*
 * Connects through DriverManager with a gluesync URL, prints the driver's and the server's
 * identity, recreates a small table, fills it with a prepared statement and reads it back in id
 * order. It then shows how a failing query surfaces as an SQLException.
 */
package com.bradedex.gluesync.jdbc

import java.sql.DriverManager
import java.sql.SQLException

/**
 * The driver's example: what a JDBC program does with it. Its one argument is a
 * `jdbc:gluesync://host:port[/path][;name=value...]` URL; DriverManager finds the driver by itself.
 */
fun main(args: Array<String>) {
    // single() throws unless exactly one argument is given, so a missing or extra URL stops the
    // program before any connection is made.
    val url = args.single()
    try {
        DriverManager.getConnection(url).use { connection ->
            val metaData = connection.metaData
            println("Driver: ${metaData.driverName} ${metaData.driverVersion}")
            println("Product: ${metaData.databaseProductName} ${metaData.databaseProductVersion}")

            connection.createStatement().use { statement ->
                statement.execute("DROP TABLE IF EXISTS example_city")
                // The DROP above clears a table left by an earlier run, so this CREATE does not
                // fail when the example runs again.
                statement.execute("CREATE TABLE example_city (id INT PRIMARY KEY, name VARCHAR(40))")
            }
            connection.prepareStatement("INSERT INTO example_city (id, name) VALUES (?, ?)").use { insert ->
                listOf("Oslo", "Lima", "Kyoto").forEachIndexed { index, name ->
                    insert.setInt(1, index + 1)
                    insert.setString(2, name)
                    // Each pass rebinds both parameters and runs once, so Oslo, Lima and Kyoto get
                    // ids 1, 2 and 3.
                    insert.executeUpdate()
                }
            }
            connection.createStatement().use { statement ->
                statement.executeQuery("SELECT id, name FROM example_city ORDER BY id").use { rows ->
                    while (rows.next()) println("Row: ${rows.getInt("id")} ${rows.getString("name")}")
                }
                try {
                    statement.executeQuery("SELECT * FROM no_such_table")
                } catch (e: SQLException) {
                    println("Query on a missing table: SQLState ${e.sqlState}: ${e.message}")
                }
            }
        }
    } catch (e: SQLException) {
        println("Failed: SQLState ${e.sqlState}: ${e.message}")
        // Rethrowing after the message makes main end with the exception rather than return
        // normally.
        throw e
    }
}
