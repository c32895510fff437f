/*
 * Stores and reads rows of the `records` table through Room's suspending connection helper, with
 * every SQL text written by hand. Writes go through execute or the insert adapter, and each runs
 * in a write transaction. Reads go through query, which takes a read-only connection and lets
 * queryRecords map each row to a RecordEntity. COLUMNS ties the two sides together: the insert
 * adapter builds its column list and bind positions from it, and queryRecords looks up column
 * indexes by the same names. Arguments are always bound as text, one per "?", in list order.
 */
package expo.modules.appmetrics.storage

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import db.RecordEntity
import ua.Timing

/**
 * Room-backed implementation of [db.RecordDao] working on the `records` table. Deleting a record
 * deletes its logs and metrics and detaches its crash reports (foreign keys of the schema).
 */
class RecordDao(
    private val database: RoomDatabase
) : db.RecordDao {

    /**
     * Built once per DAO. Its SQL comes from createQuery, so the order of COLUMNS must match the
     * bind positions in RecordInsertAdapter.bind.
     */
    private val insertionAdapter: EntityInsertAdapter<RecordEntity> = RecordInsertAdapter()

    /**
     * Runs in a write transaction. Because the insert is INSERT OR IGNORE, a duplicate id returns
     * without error and leaves the stored row as it was.
     */
    override suspend fun insert(record: RecordEntity) {
        performSuspending(database, isReadOnly = false, inTransaction = true) { conn ->
            insertionAdapter.insert(conn, record)
        }
    }

    /**
     * Returns the oldest record first. startDate holds Timing's fixed-width UTC text, so its text
     * order is its time order.
     */
    override suspend fun getAll(): List<RecordEntity> = query("SELECT * FROM records ORDER BY startDate ASC", emptyList())

    override suspend fun getByIds(ids: List<String>): List<RecordEntity> {
        // One "?" per id, as in the other DAOs; callers pass at most 900 ids.
        val sb = StringBuilder("SELECT * FROM records WHERE id IN (")
        // For three ids this appends "?,?,?", giving "... IN (?,?,?)". query then binds the ids at
        // positions 1 to 3 in list order.
        appendPlaceholders(sb, ids.size)
        sb.append(")")
        return query(sb.toString(), ids)
    }

    /** The newest record with that name, or null. */
    override suspend fun getByName(name: String): RecordEntity? =
        query("SELECT * FROM records WHERE name = ? ORDER BY startDate DESC LIMIT 1", listOf(name)).firstOrNull()

    /** The newest record of that session, or null. */
    override suspend fun getBySessionId(sessionId: String): RecordEntity? =
        query("SELECT * FROM records WHERE sessionId = ? ORDER BY startDate DESC LIMIT 1", listOf(sessionId)).firstOrNull()

    /**
     * Moves a record to another session. An id that is not stored changes no row and raises
     * nothing.
     */
    override suspend fun updateSessionId(id: String, sessionId: String) =
        execute("UPDATE records SET sessionId = ? WHERE id = ?", listOf(sessionId, id))

    /**
     * Only endDate changes. It is set to the current time from Timing.now().
     */
    override suspend fun update(id: String) =
        execute("UPDATE records SET endDate = ? WHERE id = ?", listOf(Timing.now(), id))

    /**
     * Deleting an id that is not stored removes nothing and raises nothing.
     */
    override suspend fun deleteByKey(key: String) = execute("DELETE FROM records WHERE id = ?", listOf(key))

    /** startDate is compared as text, so the timestamp format must sort lexically in time order. */
    override suspend fun deleteBefore(timestamp: String) =
        execute("DELETE FROM records WHERE startDate < ?", listOf(timestamp))

    /**
     * Clears every record with one statement in one transaction.
     */
    override suspend fun deleteAll() = execute("DELETE FROM records", emptyList())

    /**
     * All updates and deletes use this path. It binds each argument as text at positions 1..n,
     * steps once, and closes the statement even when binding or stepping throws. Arguments must
     * follow the order of "?" in the SQL; for example, updateSessionId passes sessionId before id.
     */
    private suspend fun execute(sql: String, args: List<String>) {
        performSuspending(database, isReadOnly = false, inTransaction = true) { conn ->
            val stmt = conn.prepare(sql)
            try {
                // SQLite bind positions start at 1, hence i + 1.
                args.forEachIndexed { i, arg -> stmt.bindText(i + 1, arg) }
                // One step is enough here, because UPDATE and DELETE return no rows.
                stmt.step()
            } finally { stmt.close() }
        }
    }

    /**
     * Reads run on a read-only connection without a transaction. The rows are mapped inside the
     * block, while the connection is still held.
     */
    private suspend fun query(sql: String, args: List<String>): List<RecordEntity> =
        performSuspending(database, isReadOnly = true, inTransaction = false) { conn -> queryRecords(sql, args, conn) }

    /**
     * Binds the arguments the same way execute does, then calls step() until it returns false,
     * adding one RecordEntity per row. A query with no matching rows gives an empty list.
     */
    private fun queryRecords(sql: String, args: List<String>, connection: SQLiteConnection): List<RecordEntity> {
        val stmt = connection.prepare(sql)
        try {
            args.forEachIndexed { i, arg -> stmt.bindText(i + 1, arg) }
            // Columns are found by name, once, before any row is read; a missing column throws.
            val index = COLUMNS.associateWith { getColumnIndexOrThrow(stmt, it) }
            // Reads a nullable text column, so a SQL NULL becomes Kotlin null. Every column from
            // endDate on is read through this helper.
            fun text(column: String): String? = index.getValue(column).let { if (stmt.isNull(it)) null else stmt.getText(it) }
            val result = mutableListOf<RecordEntity>()
            while (stmt.step()) {
                // id, name, sessionId and startDate are read directly as non-null text. sent is
                // stored as 0 or 1, and any nonzero value reads as true. status is nullable and
                // narrowed from Long to Int.
                result.add(RecordEntity(
                    id = stmt.getText(index.getValue("id")),
                    name = stmt.getText(index.getValue("name")),
                    sent = stmt.getLong(index.getValue("sent")) != 0L,
                    status = index.getValue("status").let { if (stmt.isNull(it)) null else stmt.getLong(it).toInt() },
                    sessionId = stmt.getText(index.getValue("sessionId")),
                    startDate = stmt.getText(index.getValue("startDate")),
                    endDate = text("endDate"),
                    method = text("method"),
                    path = text("path"),
                    host = text("host"),
                    origin = text("origin"),
                    source = text("source"),
                    campaign = text("campaign"),
                    headers = text("headers"),
                    referrer = text("referrer"),
                    ip = text("ip"),
                    locale = text("locale"),
                    timezone = text("timezone"),
                    platform = text("platform"),
                    deviceModel = text("deviceModel"),
                    systemVersion = text("systemVersion"),
                    version = text("version"),
                ))
            }
            // The finally block still closes the statement after this return.
            return result
        } finally { stmt.close() }
    }

    /**
     * Supplies the SQL and the bindings that Room's EntityInsertAdapter uses for each insert.
     */
    private class RecordInsertAdapter : EntityInsertAdapter<RecordEntity>() {
        /**
         * INSERT OR IGNORE: a record whose id is already stored is skipped and the stored one kept.
         * REPLACE would delete the stored record first, and with it its logs and metrics.
         */
        override fun createQuery(): String =
            "INSERT OR IGNORE INTO `records` (${COLUMNS.joinToString(",") { "`$it`" }}) VALUES (${COLUMNS.joinToString(",") { "?" }})"

        /** Bind positions follow COLUMNS; from endDate on every column is nullable text. */
        override fun bind(statement: SQLiteStatement, entity: RecordEntity) {
            // Positions 1 to 6 hold the fixed-typed columns, in COLUMNS order: id, name, sent,
            // status, sessionId, startDate.
            statement.bindText(1, entity.id)
            statement.bindText(2, entity.name)
            // Stored as 1 or 0, which queryRecords reads back with != 0.
            statement.bindLong(3, if (entity.sent) 1L else 0L)
            val status = entity.status
            // A null status binds SQL NULL, so the isNull check in queryRecords gives null back.
            if (status == null) statement.bindNull(4) else statement.bindLong(4, status.toLong())
            statement.bindText(5, entity.sessionId)
            statement.bindText(6, entity.startDate)
            // The list holds COLUMNS 7 to 22 in the same order, so item i lands at position 7 + i.
            // For example, endDate (i = 0) binds at 7 and version (i = 15) at 22. A new column has
            // to go into both this list and COLUMNS, at the same place.
            listOf(
                entity.endDate, entity.method, entity.path, entity.host, entity.origin, entity.source,
                entity.campaign, entity.headers, entity.referrer, entity.ip, entity.locale, entity.timezone,
                entity.platform, entity.deviceModel, entity.systemVersion, entity.version,
            ).forEachIndexed { i, value ->
                if (value == null) statement.bindNull(7 + i) else statement.bindText(7 + i, value)
            }
        }
    }

    companion object {
        /** The columns of `records`, in the order that the insert binds them. */
        val COLUMNS = listOf(
            "id", "name", "sent", "status", "sessionId", "startDate", "endDate", "method", "path", "host",
            "origin", "source", "campaign", "headers", "referrer", "ip", "locale", "timezone", "platform",
            "deviceModel", "systemVersion", "version",
        )
    }
}
