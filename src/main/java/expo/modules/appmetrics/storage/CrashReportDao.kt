/*
 * Stores and reads crash reports in the `crash_reports` table through Room's connection API. Each
 * public suspend method passes a block to `performSuspending`, which supplies a
 * `SQLiteConnection`. Writes use a writable connection inside a transaction, and reads use a
 * read-only one without a transaction. The private helpers prepare a statement, bind the argument,
 * step it and close it in `finally`, and map rows to `CrashReportEntity` by column name. Inserts
 * go through one insert adapter that is reused for every call.
 */
package expo.modules.appmetrics.storage

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import db.CrashReportEntity

/**
 * Room-backed implementation of [db.CrashReportDao] working on the `crash_reports` table.
 */
class CrashReportDao(
    private val database: RoomDatabase
) : db.CrashReportDao {

    /**
     * Built once per DAO and reused for every insert. Its SQL and parameter binding are defined in
     * CrashReportInsertAdapter below.
     */
    private val insertionAdapter: EntityInsertAdapter<CrashReportEntity> = CrashReportInsertAdapter()

    override suspend fun insert(entity: CrashReportEntity) {
        // Running inside a transaction means a failure while binding or stepping rolls the write
        // back instead of leaving it half applied.
        performSuspending(database, isReadOnly = false, inTransaction = true) { conn ->
            insertCrashReport(entity, conn)
        }
    }

    /**
     * Returns the first matching row, or null when no row has this sessionId. The query has no
     * ORDER BY, so if several rows share a sessionId, which one is returned is whatever SQLite
     * yields first.
     */
    override suspend fun getBySessionId(sessionId: String): CrashReportEntity? {
        return performSuspending(database, isReadOnly = true, inTransaction = false) { conn ->
            queryFirstCrashReport("SELECT * FROM crash_reports WHERE sessionId = ?", sessionId, conn)
        }
    }

    /**
     * Newest first. createdAt is read and written as text, so the order follows string comparison
     * of the stored values.
     */
    override suspend fun getAll(): List<CrashReportEntity> {
        return performSuspending(database, isReadOnly = true, inTransaction = false) { conn ->
            queryCrashReports("SELECT * FROM crash_reports ORDER BY createdAt DESC", conn)
        }
    }

    override suspend fun deleteAll() {
        performSuspending(database, isReadOnly = false, inTransaction = true) { conn ->
            executeSql("DELETE FROM crash_reports", conn)
        }
    }

    /**
     * Deletes only reports that have no sessionId and are older than the cutoff; reports with a
     * sessionId survive at any age. The `<` compares text, so the cutoff must use the same string
     * format as createdAt.
     */
    override suspend fun deleteOrphanedBefore(timestamp: String) {
        performSuspending(database, isReadOnly = false, inTransaction = true) { conn ->
            executeWithArg("DELETE FROM crash_reports WHERE createdAt < ? AND sessionId IS NULL", timestamp, conn)
        }
    }

    private fun executeSql(sql: String, connection: SQLiteConnection) {
        val stmt = connection.prepare(sql)
        // Closing in `finally` releases the prepared statement even when step throws.
        try { stmt.step() } finally { stmt.close() }
    }

    private fun executeWithArg(sql: String, arg: String, connection: SQLiteConnection) {
        val stmt = connection.prepare(sql)
        try {
            stmt.bindText(1, arg)
            stmt.step()
        } finally { stmt.close() }
    }

    private fun queryCrashReports(sql: String, connection: SQLiteConnection): List<CrashReportEntity> {
        val stmt = connection.prepare(sql)
        try {
            // Indexes are looked up by name once before the row loop and throw if a column is
            // absent from the `SELECT *` result.
            val idIndex = getColumnIndexOrThrow(stmt, "id")
            val sessionIdIndex = getColumnIndexOrThrow(stmt, "sessionId")
            val payloadIndex = getColumnIndexOrThrow(stmt, "payload")
            val createdAtIndex = getColumnIndexOrThrow(stmt, "createdAt")
            val result = mutableListOf<CrashReportEntity>()
            // step returns true for each available row and false once the result is exhausted,
            // which ends the loop.
            while (stmt.step()) {
                result.add(CrashReportEntity(
                    id = stmt.getText(idIndex),
                    sessionId = if (stmt.isNull(sessionIdIndex)) null else stmt.getText(sessionIdIndex),
                    payload = stmt.getText(payloadIndex),
                    createdAt = stmt.getText(createdAtIndex)
                ))
            }
            return result
        } finally { stmt.close() }
    }

    private fun queryFirstCrashReport(sql: String, arg: String, connection: SQLiteConnection): CrashReportEntity? {
        val stmt = connection.prepare(sql)
        try {
            stmt.bindText(1, arg)
            val idIndex = getColumnIndexOrThrow(stmt, "id")
            val sessionIdIndex = getColumnIndexOrThrow(stmt, "sessionId")
            val payloadIndex = getColumnIndexOrThrow(stmt, "payload")
            val createdAtIndex = getColumnIndexOrThrow(stmt, "createdAt")
            // Steps only once, so any further matching rows are ignored.
            return if (stmt.step()) {
                CrashReportEntity(
                    id = stmt.getText(idIndex),
                    sessionId = if (stmt.isNull(sessionIdIndex)) null else stmt.getText(sessionIdIndex),
                    payload = stmt.getText(payloadIndex),
                    createdAt = stmt.getText(createdAtIndex)
                )
            } else null
        } finally { stmt.close() }
    }

    private fun insertCrashReport(entity: CrashReportEntity, connection: SQLiteConnection) {
        insertionAdapter.insert(connection, entity)
    }

    private class CrashReportInsertAdapter : EntityInsertAdapter<CrashReportEntity>() {
        /**
         * OR REPLACE: when a row with a conflicting key already exists, it is replaced by the new
         * values instead of raising an error.
         */
        override fun createQuery(): String = "INSERT OR REPLACE INTO `crash_reports` (`id`,`sessionId`,`payload`,`createdAt`) VALUES (?,?,?,?)"

        override fun bind(statement: SQLiteStatement, entity: CrashReportEntity) {
            statement.bindText(1, entity.id)
            val sessionId = entity.sessionId
            // A null sessionId is stored as SQL NULL, which is what deleteOrphanedBefore matches
            // with `IS NULL`.
            if (sessionId == null) statement.bindNull(2) else statement.bindText(2, sessionId)
            statement.bindText(3, entity.payload)
            statement.bindText(4, entity.createdAt)
        }
    }

    companion object {
        fun getEmptyList(): List<CrashReportEntity> = emptyList()
    }
}
