// Stand-in for the remote SQL query server that the driver talks to, which cannot be had here.
// Avatica's own HTTP server (PROTOBUF over a LocalService and a JdbcMeta) on an in-memory HSQLDB
// does the work. Its only own logic: it reports the Gluesync product name and a version of its own.
package com.bradedex.gluesync.jdbc

import org.apache.calcite.avatica.Meta.ConnectionHandle
import org.apache.calcite.avatica.Meta.DatabaseProperty
import org.apache.calcite.avatica.jdbc.JdbcMeta
import org.apache.calcite.avatica.remote.Driver
import org.apache.calcite.avatica.remote.LocalService
import org.apache.calcite.avatica.server.HttpServer

object StandInServer {
    const val VERSION = "3.2.1-standin"

    private class StandInMeta : JdbcMeta("jdbc:hsqldb:mem:standin", "SA", "") {
        override fun getDatabaseProperties(ch: ConnectionHandle): Map<DatabaseProperty, Any> =
            super.getDatabaseProperties(ch) + mapOf(
                DatabaseProperty.GET_DATABASE_PRODUCT_NAME to GluesyncIdentity.PRODUCT_NAME,
                DatabaseProperty.GET_DATABASE_PRODUCT_VERSION to VERSION,
            )
    }

    /** Port 0 takes a free port; the server's port tells which. */
    fun start(port: Int): HttpServer =
        HttpServer.Builder<Any>()
            .withHandler(LocalService(StandInMeta()), Driver.Serialization.PROTOBUF)
            .withPort(port)
            .build()
            .apply { start() }

    @JvmStatic
    fun main(args: Array<String>) {
        val server = start(args.single().toInt())
        println("Stand-in query server serving on localhost:${server.port}; stop it with Ctrl-C")
        server.join()
    }
}
