/*
 * Access to metrics: bulk insert, lookup by session or ids, age-based delete.
 */
package db

interface MetricDao {
    suspend fun insertAll(metrics: List<MetricEntity>)

    suspend fun getBySessionId(sessionId: String): List<MetricEntity>

    suspend fun getByIds(ids: List<String>): List<MetricEntity>

    suspend fun deleteBefore(timestamp: String)
}
