/*
 * Access to crash_reports: insert, look up by session, list, and delete all or orphaned rows.
 */
package db

interface CrashReportDao {
    suspend fun insert(entity: CrashReportEntity)

    suspend fun getBySessionId(sessionId: String): CrashReportEntity?

    suspend fun getAll(): List<CrashReportEntity>

    suspend fun deleteAll()

    suspend fun deleteOrphanedBefore(timestamp: String)
}
