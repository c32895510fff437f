/*
 * Stores and reads log records in the `logs` table through Room's connection API. Each public
 * suspend method runs its SQL in a block given to `performSuspending`: inserts and deletes use a
 * writable connection in a transaction, and queries use a read-only connection. Query helpers bind
 * their arguments, look up column indexes by name, and turn each row into a `LogEntity`, returning
 * rows sorted by timestamp ascending. Batches are inserted with an OR IGNORE adapter, so rows that
 * conflict with stored ones are skipped.
 */
package expo.modules.appmetrics.storage

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import db.LogEntity

/**
 * Room-backed implementation of [db.LogDao] working on the `logs` table.
 */
class LogDao(
    private val database: RoomDatabase
) : db.LogDao {

    private val insertionAdapter: EntityInsertAdapter<LogEntity> = LogInsertAdapter()
    private val deleteStatement: EntityDeleteOrUpdateAdapter<LogEntity> = LogDeleteStatement()

    override suspend fun insertAll(logs: List<LogEntity>) {
        performSuspending(database, isReadOnly = false, inTransaction = true) { conn ->
            insertAllInternal(logs, conn)
        }
    }

    override suspend fun getByIds(ids: List<String>): List<LogEntity> {
        // Builds the IN list with one placeholder per id before a connection is taken. For three
        // ids the SQL becomes `SELECT * FROM logs WHERE logId IN (?,?,?) ORDER BY timestamp ASC`.
        // An empty list yields `IN ()`.
        val sb = StringBuilder("SELECT * FROM logs WHERE logId IN (")
        appendPlaceholders(sb, ids.size)
        sb.append(") ORDER BY timestamp ASC")
        val sql = sb.toString()
        // The SQL string is fixed here and only bound and run inside the read-only block.
        return performSuspending(database, isReadOnly = true, inTransaction = false) { conn ->
            queryByIds(sql, ids, conn)
        }
    }

    override suspend fun getBySessionId(sessionId: String): List<LogEntity> {
        return performSuspending(database, isReadOnly = true, inTransaction = false) { conn ->
            queryBySessionId("SELECT * FROM logs WHERE sessionId = ? ORDER BY timestamp ASC", sessionId, conn)
        }
    }

    /**
     * Removes log rows of every session whose timestamp text sorts before the cutoff. Because the
     * comparison is textual, the cutoff must use the same string format as the stored timestamps.
     */
    override suspend fun deleteBefore(timestamp: String) {
        performSuspending(database, isReadOnly = false, inTransaction = true) { conn ->
            executeWithArg("DELETE FROM logs WHERE timestamp < ?", timestamp, conn)
        }
    }

    private fun executeWithArg(sql: String, arg: String, connection: SQLiteConnection) {
        val stmt = connection.prepare(sql)
        try { stmt.bindText(1, arg); stmt.step() } finally { stmt.close() }
    }

    private fun queryByIds(sql: String, ids: List<String>, connection: SQLiteConnection): List<LogEntity> {
        val stmt = connection.prepare(sql)
        try {
            var idx = 1
            // SQLite parameters are 1-based, so idx starts at 1 and follows the order of the
            // placeholders appended in getByIds.
            for (id in ids) { stmt.bindText(idx, id); idx++ }
            val logIdIdx = getColumnIndexOrThrow(stmt, "logId")
            val sidIdx = getColumnIndexOrThrow(stmt, "sessionId")
            val tsIdx = getColumnIndexOrThrow(stmt, "timestamp")
            val nameIdx = getColumnIndexOrThrow(stmt, "name")
            val bodyIdx = getColumnIndexOrThrow(stmt, "body")
            val sevIdx = getColumnIndexOrThrow(stmt, "severity")
            val attrsIdx = getColumnIndexOrThrow(stmt, "attributes")
            // Column lookups throw if a name is missing from the result, so renaming a column
            // breaks both query helpers.
            val droppedIdx = getColumnIndexOrThrow(stmt, "droppedAttributesCount")
            val result = mutableListOf<LogEntity>()
            while (stmt.step()) {
                // sessionId, timestamp, name and severity are read without a null check; body and
                // attributes are the only columns mapped to Kotlin null.
                result.add(LogEntity(
                    logId = stmt.getText(logIdIdx),
                    sessionId = stmt.getText(sidIdx),
                    timestamp = stmt.getText(tsIdx),
                    name = stmt.getText(nameIdx),
                    body = if (stmt.isNull(bodyIdx)) null else stmt.getText(bodyIdx),
                    severity = stmt.getText(sevIdx),
                    attributes = if (stmt.isNull(attrsIdx)) null else stmt.getText(attrsIdx),
                    droppedAttributesCount = stmt.getLong(droppedIdx).toInt()
                ))
            }
            return result
        } finally { stmt.close() }
    }

    private fun queryBySessionId(sql: String, sessionId: String, connection: SQLiteConnection): List<LogEntity> {
        val stmt = connection.prepare(sql)
        try {
            // Bound before the first step; the column lookups below only need the prepared
            // statement, not a fetched row.
            stmt.bindText(1, sessionId)
            val logIdIdx = getColumnIndexOrThrow(stmt, "logId")
            val sidIdx = getColumnIndexOrThrow(stmt, "sessionId")
            val tsIdx = getColumnIndexOrThrow(stmt, "timestamp")
            val nameIdx = getColumnIndexOrThrow(stmt, "name")
            val bodyIdx = getColumnIndexOrThrow(stmt, "body")
            val sevIdx = getColumnIndexOrThrow(stmt, "severity")
            val attrsIdx = getColumnIndexOrThrow(stmt, "attributes")
            val droppedIdx = getColumnIndexOrThrow(stmt, "droppedAttributesCount")
            val result = mutableListOf<LogEntity>()
            while (stmt.step()) {
                result.add(LogEntity(
                    logId = stmt.getText(logIdIdx),
                    sessionId = stmt.getText(sidIdx),
                    timestamp = stmt.getText(tsIdx),
                    name = stmt.getText(nameIdx),
                    body = if (stmt.isNull(bodyIdx)) null else stmt.getText(bodyIdx),
                    severity = stmt.getText(sevIdx),
                    attributes = if (stmt.isNull(attrsIdx)) null else stmt.getText(attrsIdx),
                    droppedAttributesCount = stmt.getLong(droppedIdx).toInt()
                ))
            }
            return result
        } finally { stmt.close() }
    }

    private fun insertAllInternal(logs: List<LogEntity>, connection: SQLiteConnection) {
        // The adapter prepares its INSERT on this connection and binds and steps it once per list
        // element. This runs inside the transaction opened by insertAll.
        insertionAdapter.insert(connection, logs)
    }

    private class LogInsertAdapter : EntityInsertAdapter<LogEntity>() {
        /**
         * OR IGNORE: an entity whose key conflicts with an existing row is skipped and the stored
         * row is left unchanged. Resending logs that are already stored therefore neither fails
         * the batch nor overwrites them.
         */
        override fun createQuery(): String = "INSERT OR IGNORE INTO `logs` (`logId`,`sessionId`,`timestamp`,`name`,`body`,`severity`,`attributes`,`droppedAttributesCount`) VALUES (?,?,?,?,?,?,?,?)"

        override fun bind(statement: SQLiteStatement, entity: LogEntity) {
            statement.bindText(1, entity.logId)
            statement.bindText(2, entity.sessionId)
            statement.bindText(3, entity.timestamp)
            statement.bindText(4, entity.name)
            val body = entity.body
            if (body == null) statement.bindNull(5) else statement.bindText(5, body)
            statement.bindText(6, entity.severity)
            val attributes = entity.attributes
            if (attributes == null) statement.bindNull(7) else statement.bindText(7, attributes)
            // The Int count is widened to Long for binding; queries narrow it back with toInt.
            statement.bindLong(8, entity.droppedAttributesCount.toLong())
        }
    }

    private class LogDeleteStatement : EntityDeleteOrUpdateAdapter<LogEntity>() {
        /**
         * Deletes a single row, matched on logId, with the id bound as parameter 1.
         */
        override fun createQuery(): String = "DELETE FROM `logs` WHERE `logId` = ?"

        override fun bind(statement: SQLiteStatement, entity: LogEntity) {
            statement.bindText(1, entity.logId)
        }
    }

    companion object {
        fun getEmptyList(): List<LogEntity> = emptyList()
    }
}
