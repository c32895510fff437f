package sa

import db.MetricEntity
import db.RecordEntity

/** A record with its metrics, in timestamp order. */
data class MetricWithRecord(
    val record: RecordEntity,
    val metrics: List<MetricEntity>,
)
