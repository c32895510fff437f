/*
 * Room database declaration for the module's four tables. getInstance builds one instance per
 * process with double-checked locking.
 */
package expo.modules.appmetrics.storage

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * The module's Room database: tables logs, metrics, crash_reports and records. Its implementation,
 * [MetricsDatabase_Impl], is written by hand as Room's compiler would make it.
 */
abstract class MetricsDatabase : RoomDatabase() {
    abstract fun logDao(): db.LogDao

    abstract fun metricDao(): db.MetricDao

    abstract fun crashReportDao(): db.CrashReportDao

    abstract fun recordDao(): db.RecordDao

    companion object {
        /**
         * Volatile, so a thread reading outside the lock sees a fully built instance.
         */
        @Volatile
        private var instance: MetricsDatabase? = null

        /** One database per process, built on first use. */
        fun getInstance(context: Context): MetricsDatabase =
            instance ?: synchronized(this) {
                // applicationContext, so the instance kept for the process holds no Activity.
                instance ?: Room.databaseBuilder(context.applicationContext, MetricsDatabase::class.java, "app_metrics.db")
                    .build()
                    .also { instance = it }
            }
    }
}
