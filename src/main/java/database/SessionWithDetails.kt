package database

import db.CrashReportEntity
import db.LogEntity
import db.MetricEntity
import db.RecordEntity

/** A record (session) with its metrics and logs, and the crash report tied to it if any. */
data class SessionWithDetails(
    val session: RecordEntity,
    val metrics: List<MetricEntity>,
    val logs: List<LogEntity>,
    val crashReport: CrashReportEntity?,
)
