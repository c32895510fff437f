/*
 * Room's implementation of MetricsDatabase. It creates schema version 1: records as the parent
 * table, logs and metrics deleted with their record, and crash reports kept with sessionId set to
 * NULL. Foreign keys are switched on for every opened connection, which the cascades need. DAOs
 * are built lazily, one per database instance. Schema validation always passes and the migration
 * hooks do nothing, so changing a table here means changing the CREATE statements and the identity
 * hash together.
 */
package expo.modules.appmetrics.storage

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

/**
 * The implementation Room's builder looks up beside [MetricsDatabase]. Logs and metrics belong to a
 * record and go with it; a crash report outlives its record, its sessionId set to NULL.
 */
class MetricsDatabase_Impl : MetricsDatabase() {
    /**
     * Built on first request and then reused for this database.
     */
    private val logDao by lazy { LogDao(this) }
    private val metricDao by lazy { MetricDao(this) }
    private val crashReportDao by lazy { CrashReportDao(this) }
    private val recordDao by lazy { RecordDao(this) }

    override fun logDao(): db.LogDao = logDao

    override fun metricDao(): db.MetricDao = metricDao

    override fun crashReportDao(): db.CrashReportDao = crashReportDao

    override fun recordDao(): db.RecordDao = recordDao

    /**
     * The same hash is passed as identity and legacy hash, both matching the value stored in
     * room_master_table.
     */
    override fun createOpenDelegate(): RoomOpenDelegate = object : RoomOpenDelegate(1, IDENTITY_HASH, IDENTITY_HASH) {
        override fun createAllTables(connection: SQLiteConnection) {
            // records is created first, because the other three tables reference its id.
            connection.execSQL("CREATE TABLE IF NOT EXISTS `records` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `sent` INTEGER NOT NULL, `status` INTEGER, `sessionId` TEXT NOT NULL, `startDate` TEXT NOT NULL, `endDate` TEXT, `method` TEXT, `path` TEXT, `host` TEXT, `origin` TEXT, `source` TEXT, `campaign` TEXT, `headers` TEXT, `referrer` TEXT, `ip` TEXT, `locale` TEXT, `timezone` TEXT, `platform` TEXT, `deviceModel` TEXT, `systemVersion` TEXT, `version` TEXT, PRIMARY KEY(`id`))")
            connection.execSQL("CREATE TABLE IF NOT EXISTS `logs` (`logId` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `timestamp` TEXT NOT NULL, `name` TEXT NOT NULL, `body` TEXT, `severity` TEXT NOT NULL, `attributes` TEXT, `droppedAttributesCount` INTEGER NOT NULL, PRIMARY KEY(`logId`), FOREIGN KEY(`sessionId`) REFERENCES `records`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE)")
            connection.execSQL("CREATE TABLE IF NOT EXISTS `metrics` (`metricId` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `timestamp` TEXT NOT NULL, `category` TEXT NOT NULL, `name` TEXT NOT NULL, `value` REAL NOT NULL, `routeName` TEXT, `updateId` TEXT, `params` TEXT, PRIMARY KEY(`metricId`), FOREIGN KEY(`sessionId`) REFERENCES `records`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE)")
            // SET NULL keeps a crash report when its record is deleted.
            connection.execSQL("CREATE TABLE IF NOT EXISTS `crash_reports` (`id` TEXT NOT NULL, `sessionId` TEXT, `payload` TEXT NOT NULL, `createdAt` TEXT NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`sessionId`) REFERENCES `records`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL)")
            connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
            // Stores the hash that Room compares on later opens; id 42 is the row Room reads.
            connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '$IDENTITY_HASH')")
        }

        override fun dropAllTables(connection: SQLiteConnection) {
            TABLES.forEach { connection.execSQL("DROP TABLE IF EXISTS `$it`") }
        }

        override fun onCreate(connection: SQLiteConnection) {}

        override fun onOpen(connection: SQLiteConnection) {
            // SQLite enforces foreign keys, and so the cascades, only when asked on each connection.
            connection.execSQL("PRAGMA foreign_keys = ON")
            internalInitInvalidationTracker(connection)
        }

        override fun onPreMigrate(connection: SQLiteConnection) {}

        override fun onPostMigrate(connection: SQLiteConnection) {}

        // Reports every schema as valid; no table's shape is checked.
        override fun onValidateSchema(connection: SQLiteConnection): ValidationResult = ValidationResult(true, null)
    }

    /**
     * No views and no shadow tables; changes are tracked on the four tables only.
     */
    override fun createInvalidationTracker(): InvalidationTracker =
        InvalidationTracker(this, mutableMapOf(), mutableMapOf(), *TABLES)

    override fun clearAllTables() {
        // true tells Room the tables have foreign keys.
        performClear(true, *TABLES)
    }

    private companion object {
        /**
         * Must equal the value written into room_master_table above.
         */
        const val IDENTITY_HASH = "6f1c2d0e9a4b47c38e5d2a7b1c9f0e34"
        /**
         * Used for dropping, tracking and clearing, in this order.
         */
        val TABLES = arrayOf("records", "logs", "metrics", "crash_reports")
    }
}
