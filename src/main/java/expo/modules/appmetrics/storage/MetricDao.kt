/*
 * Stores and reads metric samples in the `metrics` table through Room's connection API. Inserts
 * and the age-based delete run in write transactions via `performSuspending`. Lookups by session
 * or by a list of ids run on read-only connections and return rows ordered by timestamp ascending.
 * Each query helper binds its arguments, looks up column indexes by name once, and builds a
 * `MetricEntity` per row. The numeric value goes through double bindings and reads, and the three
 * optional text columns go through explicit null handling.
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
import db.MetricEntity

/**
 * Room-backed implementation of [db.MetricDao] working on the `metrics` table.
 */
class MetricDao(
    private val database: RoomDatabase
) : db.MetricDao {

    /**
     * Created once and reused. Its INSERT OR IGNORE statement means metrics already stored under
     * the same key are skipped rather than rewritten.
     */
    private val insertionAdapter: EntityInsertAdapter<MetricEntity> = MetricInsertAdapter()
    private val deleteStatement: EntityDeleteOrUpdateAdapter<MetricEntity> = MetricDeleteStatement()

    override suspend fun insertAll(metrics: List<MetricEntity>) {
        // One transaction covers the whole list, so an exception while inserting any metric rolls
        // back every row of the batch.
        performSuspending(database, isReadOnly = false, inTransaction = true) { conn ->
            insertAllInternal(metrics, conn)
        }
    }

    /**
     * Only rows with this exact sessionId are returned, oldest timestamp first; with no matches
     * the list is empty.
     */
    override suspend fun getBySessionId(sessionId: String): List<MetricEntity> {
        return performSuspending(database, isReadOnly = true, inTransaction = false) { conn ->
            queryBySessionId("SELECT * FROM metrics WHERE sessionId = ? ORDER BY timestamp ASC", sessionId, conn)
        }
    }

    override suspend fun getByIds(ids: List<String>): List<MetricEntity> {
        // One `?` is appended per requested id. For ids a and b the SQL reads `SELECT * FROM
        // metrics WHERE metricId IN (?,?) ORDER BY timestamp ASC`, and the ids are bound in the
        // same order in queryByIds.
        val sb = StringBuilder("SELECT * FROM metrics WHERE metricId IN (")
        appendPlaceholders(sb, ids.size)
        sb.append(") ORDER BY timestamp ASC")
        val sql = sb.toString()
        return performSuspending(database, isReadOnly = true, inTransaction = false) { conn ->
            queryByIds(sql, ids, conn)
        }
    }

    /**
     * The statement is prepared and run inline rather than through a helper. Rows across all
     * sessions whose timestamp text sorts below the cutoff are removed, so the cutoff must share
     * the stored string format.
     */
    override suspend fun deleteBefore(timestamp: String) {
        performSuspending(database, isReadOnly = false, inTransaction = true) { conn ->
            val stmt = conn.prepare("DELETE FROM metrics WHERE timestamp < ?")
            // `finally` closes the statement even if binding or stepping throws, and the exception
            // still propagates and rolls back the transaction.
            try { stmt.bindText(1, timestamp); stmt.step() } finally { stmt.close() }
        }
    }

    private fun queryByIds(sql: String, ids: List<String>, connection: SQLiteConnection): List<MetricEntity> {
        val stmt = connection.prepare(sql)
        try {
            var idx = 1
            // The placeholder index starts at 1 because SQLite parameters are 1-based. The nth id
            // fills the nth `?` of the IN list.
            for (id in ids) { stmt.bindText(idx, id); idx++ }
            // All nine indexes are resolved before stepping; a missing column throws here before
            // any row is read.
            val metricIdIdx = getColumnIndexOrThrow(stmt, "metricId")
            val sidIdx = getColumnIndexOrThrow(stmt, "sessionId")
            val tsIdx = getColumnIndexOrThrow(stmt, "timestamp")
            val catIdx = getColumnIndexOrThrow(stmt, "category")
            val nameIdx = getColumnIndexOrThrow(stmt, "name")
            val valIdx = getColumnIndexOrThrow(stmt, "value")
            val routeIdx = getColumnIndexOrThrow(stmt, "routeName")
            val updateIdx = getColumnIndexOrThrow(stmt, "updateId")
            val paramsIdx = getColumnIndexOrThrow(stmt, "params")
            val result = mutableListOf<MetricEntity>()
            while (stmt.step()) {
                // value is read as a double, matching bindDouble on insert. routeName, updateId
                // and params are the only columns that can come back as null.
                result.add(MetricEntity(
                    metricId = stmt.getText(metricIdIdx),
                    sessionId = stmt.getText(sidIdx),
                    timestamp = stmt.getText(tsIdx),
                    category = stmt.getText(catIdx),
                    name = stmt.getText(nameIdx),
                    value = stmt.getDouble(valIdx),
                    routeName = if (stmt.isNull(routeIdx)) null else stmt.getText(routeIdx),
                    updateId = if (stmt.isNull(updateIdx)) null else stmt.getText(updateIdx),
                    params = if (stmt.isNull(paramsIdx)) null else stmt.getText(paramsIdx)
                ))
            }
            return result
        } finally { stmt.close() }
    }

    private fun queryBySessionId(sql: String, sessionId: String, connection: SQLiteConnection): List<MetricEntity> {
        val stmt = connection.prepare(sql)
        try {
            // Binding happens before stepping; the index lookups only need the prepared
            // statement's column names.
            stmt.bindText(1, sessionId)
            val metricIdIdx = getColumnIndexOrThrow(stmt, "metricId")
            val sidIdx = getColumnIndexOrThrow(stmt, "sessionId")
            val tsIdx = getColumnIndexOrThrow(stmt, "timestamp")
            val catIdx = getColumnIndexOrThrow(stmt, "category")
            val nameIdx = getColumnIndexOrThrow(stmt, "name")
            val valIdx = getColumnIndexOrThrow(stmt, "value")
            val routeIdx = getColumnIndexOrThrow(stmt, "routeName")
            val updateIdx = getColumnIndexOrThrow(stmt, "updateId")
            val paramsIdx = getColumnIndexOrThrow(stmt, "params")
            val result = mutableListOf<MetricEntity>()
            // One entity per row, in the `ORDER BY timestamp ASC` order.
            while (stmt.step()) {
                result.add(MetricEntity(
                    metricId = stmt.getText(metricIdIdx),
                    sessionId = stmt.getText(sidIdx),
                    timestamp = stmt.getText(tsIdx),
                    category = stmt.getText(catIdx),
                    name = stmt.getText(nameIdx),
                    value = stmt.getDouble(valIdx),
                    routeName = if (stmt.isNull(routeIdx)) null else stmt.getText(routeIdx),
                    updateId = if (stmt.isNull(updateIdx)) null else stmt.getText(updateIdx),
                    params = if (stmt.isNull(paramsIdx)) null else stmt.getText(paramsIdx)
                ))
            }
            return result
        } finally { stmt.close() }
    }

    private fun insertAllInternal(metrics: List<MetricEntity>, connection: SQLiteConnection) {
        // Room's adapter prepares the INSERT on this connection and binds and steps it for each
        // metric in list order.
        insertionAdapter.insert(connection, metrics)
    }

    private class MetricInsertAdapter : EntityInsertAdapter<MetricEntity>() {
        override fun createQuery(): String = "INSERT OR IGNORE INTO `metrics` (`metricId`,`sessionId`,`timestamp`,`category`,`name`,`value`,`routeName`,`updateId`,`params`) VALUES (?,?,?,?,?,?,?,?,?)"

        override fun bind(statement: SQLiteStatement, entity: MetricEntity) {
            statement.bindText(1, entity.metricId)
            statement.bindText(2, entity.sessionId)
            statement.bindText(3, entity.timestamp)
            statement.bindText(4, entity.category)
            statement.bindText(5, entity.name)
            statement.bindDouble(6, entity.value)
            val routeName = entity.routeName
            // For each optional column, null is bound as SQL NULL; otherwise the text is bound.
            // This mirrors the isNull checks in the query helpers.
            if (routeName == null) statement.bindNull(7) else statement.bindText(7, routeName)
            val updateId = entity.updateId
            if (updateId == null) statement.bindNull(8) else statement.bindText(8, updateId)
            val params = entity.params
            if (params == null) statement.bindNull(9) else statement.bindText(9, params)
        }
    }

    private class MetricDeleteStatement : EntityDeleteOrUpdateAdapter<MetricEntity>() {
        /**
         * Removes exactly the row whose metricId equals the bound parameter.
         */
        override fun createQuery(): String = "DELETE FROM `metrics` WHERE `metricId` = ?"

        override fun bind(statement: SQLiteStatement, entity: MetricEntity) {
            statement.bindText(1, entity.metricId)
        }
    }

    companion object {
        fun getEmptyList(): List<MetricEntity> = emptyList()
    }
}
