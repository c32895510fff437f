package db

/**
 * A row of the `crash_reports` table: the report as JSON text. sessionId is the id of the record
 * the crash happened in; it becomes null when that record is deleted.
 */
data class CrashReportEntity(
    val id: String,
    val sessionId: String?,
    val payload: String,
    val createdAt: String,
)
