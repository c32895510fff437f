package sa

import db.LogEntity
import db.RecordEntity

/** A record with its logs, in timestamp order. */
data class LogWithRecord(
    val record: RecordEntity,
    val logs: List<LogEntity>,
)
