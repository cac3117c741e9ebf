/*
 * Wraps a JDBC connection in dynamic proxies so that statements, metadata and result sets reached
 * from it are proxied too, and driver failures are translated before they reach callers. Each
 * proxy forwards calls by reflection, unwraps InvocationTargetException, and passes the result
 * through a rewrap function. That function returns the owning proxy for back-references such as
 * getConnection and getStatement. Metadata answers also go through
 * GluesyncIdentity.metaDataAnswer, with one ServerVersion per connection.
 */
package com.bradedex.gluesync.jdbc

import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.sql.CallableStatement
import java.sql.Connection
import java.sql.DatabaseMetaData
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Statement

import org.apache.calcite.avatica.AvaticaClientRuntimeException

/** Turns Avatica transport failures into checked SQLExceptions at JDBC boundaries. */
object SqlExceptions {
    /**
     * Used when an IOException appears anywhere in the failure's cause chain.
     */
    const val SQL_STATE_CONNECTION_FAILURE = "08006"
    const val SQL_STATE_GENERAL_ERROR = "HY000"

    /**
     * The proxy answers these Object methods itself rather than forwarding them.
     */
    private val EQUALS: Method = Any::class.java.getMethod("equals", Any::class.java)
    private val HASH_CODE: Method = Any::class.java.getMethod("hashCode")
    private val TO_STRING: Method = Any::class.java.getMethod("toString")

    fun connection(connection: Connection): Connection {
        // Lateinit because the rewrap lambda must refer to the proxy under construction; it is
        // only read on a later call, after assignment.
        lateinit var proxy: Connection
        // Shared by every metadata proxy obtained from this connection.
        val server = GluesyncIdentity.ServerVersion()
        proxy = wrap(Connection::class.java, connection) { result, _ ->
            when (result) {
                is Statement -> statement(result, proxy)
                is DatabaseMetaData -> metaData(result, proxy, server)
                else -> result
            }
        }
        return proxy
    }

    private fun statement(statement: Statement, owner: Connection): Statement {
        lateinit var proxy: Statement
        val rewrap = { result: Any?, method: Method ->
            when {
                // getConnection hands back the wrapping connection, not the raw one.
                method.returnType == Connection::class.java -> owner
                // Result sets from this statement report the statement proxy from getStatement.
                result is ResultSet -> resultSet(result, proxy)
                else -> result
            }
        }
        // CallableStatement extends PreparedStatement, so it is tested first; the proxy implements
        // only the chosen interface, so callers' casts to the subtype still succeed.
        proxy = when (statement) {
            is CallableStatement -> wrap(CallableStatement::class.java, statement, rewrap)
            is PreparedStatement -> wrap(PreparedStatement::class.java, statement, rewrap)
            else -> wrap(Statement::class.java, statement, rewrap)
        }
        return proxy
    }

    private fun metaData(
        metaData: DatabaseMetaData,
        owner: Connection,
        server: GluesyncIdentity.ServerVersion,
    ): DatabaseMetaData {
        return wrap(DatabaseMetaData::class.java, metaData) { result, method ->
            when {
                method.returnType == Connection::class.java -> owner
                // Null owner, so getStatement on these result sets returns whatever the driver
                // returned.
                result is ResultSet -> resultSet(result, null)
                else -> GluesyncIdentity.metaDataAnswer(method, result, server, metaData)
            }
        }
    }

    private fun resultSet(resultSet: ResultSet, statement: Statement?): ResultSet {
        return wrap(ResultSet::class.java, resultSet) { result, method ->
            if (method.returnType == Statement::class.java && statement != null) statement else result
        }
    }

    private fun <T : Any> wrap(
        type: Class<T>,
        target: T,
        rewrap: (Any?, Method) -> Any?,
    ): T {
        lateinit var proxy: T
        proxy = type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf<Class<*>>(type)) { _, method, args ->
            when (method) {
                // Equality is identity with this proxy; the target's own equals is never
                // consulted.
                EQUALS -> args?.single() === proxy
                HASH_CODE -> System.identityHashCode(proxy)
                TO_STRING -> target.toString()
                else -> {
                    val result = try {
                        method.invoke(target, *(args ?: emptyArray()))
                    } catch (e: InvocationTargetException) {
                        // Rethrows the driver's real exception, translated, instead of the
                        // reflection wrapper.
                        throw translated(e.targetException, method)
                    }
                    rewrap(result, method)
                }
            }
        })
        return proxy
    }

    internal fun translated(error: Throwable, method: Method): Throwable {
        // Only convert to SQLException where the method's signature allows it.
        val mayThrow = method.exceptionTypes.any { it.isAssignableFrom(SQLException::class.java) }
        val causes = generateSequence(error, Throwable::cause).toList()
        // Keeps the message and error code but gives state 08006, e.g. a stateless SQLException
        // caused by a socket IOException.
        if (error is SQLException && error.sqlState == null) {
            if (causes.any { it is IOException }) {
                return SQLException(error.message, SQL_STATE_CONNECTION_FAILURE, error.errorCode, error)
            }
        }
        // Unchecked errors become SQLException only where the signature allows; a RuntimeException
        // caused by an AvaticaClientRuntimeException with state 42000 yields an SQLException with
        // 42000 and the remote error code.
        if (error is RuntimeException && mayThrow) {
            val remote = causes.filterIsInstance<AvaticaClientRuntimeException>().firstOrNull()
            return if (remote != null) {
                SQLException(remote.message, remote.sqlState, remote.errorCode, error)
            } else if (causes.any { it is IOException }) {
                SQLException(error.message, SQL_STATE_CONNECTION_FAILURE, error)
            } else {
                SQLException(error.message, SQL_STATE_GENERAL_ERROR, error)
            }
        }
        // Anything else is thrown unchanged, including SQLExceptions that already carry a state.
        return error
    }
}
