/*
 * A stored metric row, convertible to the MetricEntry form.
 */
package db

import sa.MetricEntry

/** A row of the `metrics` table; sessionId is the id of the record the metric belongs to. */
data class MetricEntity(
    val metricId: String,
    val sessionId: String,
    val timestamp: String,
    val category: String,
    val name: String,
    val value: Double,
    val routeName: String?,
    val updateId: String?,
    val params: String?,
) {
    /**
     * Drops metricId and sessionId; the rest is passed on in order.
     */
    fun toMetricEntry(): MetricEntry = MetricEntry(timestamp, category, name, value, routeName, updateId, params)
}
