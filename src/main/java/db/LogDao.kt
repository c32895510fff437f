/*
 * Access to logs: bulk insert, lookup by ids or session, age-based delete.
 */
package db

interface LogDao {
    suspend fun insertAll(logs: List<LogEntity>)

    suspend fun getByIds(ids: List<String>): List<LogEntity>

    suspend fun getBySessionId(sessionId: String): List<LogEntity>

    suspend fun deleteBefore(timestamp: String)
}
