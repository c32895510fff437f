/*
 * Persists logs, metrics, request records and crash reports through the DAOs of one
 * MetricsDatabase, and tells registered listeners about new logs and metrics. The insert methods
 * stamp each row with the caller's session id, write the batch, convert it to entries and then
 * call every listener in turn. The read side loads rows by id in batches of 900, sorts them by
 * timestamp and pairs each session's rows with its RecordEntity. Retention methods delete rows
 * older than a cutoff computed from Timing, and clearAll empties records and crash reports.
 */
package expo.modules.appmetrics.storage

import android.content.Context
import android.util.Log
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import db.CrashReportEntity
import db.LogEntity
import db.MetricEntity
import db.RecordEntity
import la.DeviceIdResolver
import la.QueryFilter
import la.RequestInfo
import logging.LogEntry
import sa.LogWithRecord
import sa.MetricEntry
import sa.MetricWithRecord
import ua.QueryString
import ua.Timing
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * MetricsStorage - Storage operations for log and metric entities
 */
class MetricsStorage(
  private val context: Context,
  database: MetricsDatabase? = null
) {
  /**
   * An injected database takes precedence, and the shared MetricsDatabase.getInstance(context) is
   * used only when none is passed.
   */
  private val database: MetricsDatabase = database ?: MetricsDatabase.getInstance(context)
  /**
   * Copy-on-write lists let a listener be added while an insert is iterating, because each forEach
   * walks a snapshot and cannot throw ConcurrentModificationException.
   */
  private val metricsListeners = CopyOnWriteArrayList<MetricsInsertListener>()
  private val logsListeners = CopyOnWriteArrayList<LogsInsertListener>()

  // ============================================================================
  // Logs
  // ============================================================================

  suspend fun insertLogs(logs: List<LogEntity>, sessionId: String) {
    val entitiesToInsert = logs.map {
      // Every entity is stamped with the given sessionId, replacing its own.
      it.copy(sessionId = sessionId)
    }
    database.logDao().insertAll(entitiesToInsert)

    val logList = entitiesToInsert.map { it.toLogEntry() }

    // Listeners run one after another in the caller's coroutine, and only after insertAll has
    // returned, so a failed insert notifies no one and a slow listener delays this method's
    // return.
    logsListeners.forEach { listener ->
      try {
        listener.onLogsInserted(logList)
      } catch (e: Exception) {
        // A listener's exception is logged and swallowed so the remaining listeners still receive
        // the batch.
        Log.e("ExpoAppMetrics", "LogsInsertListener failed", e)
      }
    }
  }

  fun addLogsInsertListener(listener: LogsInsertListener) {
    logsListeners.add(listener)
  }

  // ============================================================================
  // Metrics
  // ============================================================================

  suspend fun insertMetrics(metrics: List<MetricEntity>, sessionId: String) {
    val entitiesToInsert = metrics.map {
      // The route is normalized before storage, so the database and the listeners both see the
      // same rewritten value.
      it.copy(sessionId = sessionId, routeName = normalizeUrl(it.routeName))
    }
    database.metricDao().insertAll(entitiesToInsert)

    val metricList = entitiesToInsert.map { it.toMetricEntry() }

    metricsListeners.forEach { listener ->
      try {
        listener.onMetricsInserted(metricList)
      } catch (e: Exception) {
        Log.e("ExpoAppMetrics", "MetricsInsertListener failed", e)
      }
    }
  }

  fun addMetricsInsertListener(listener: MetricsInsertListener) {
    metricsListeners.add(listener)
  }

  // ============================================================================
  // Maintenance
  // ============================================================================
  suspend fun deleteLogsByKey(key: String) {
    database.recordDao().deleteByKey(key)
  }

  suspend fun touchRecord(id: String) {
    // Replaces the record's session id with a freshly generated one from Timing.newSessionId().
    database.recordDao().updateSessionId(id, Timing.newSessionId())
  }

  suspend fun updateRecord(id: String) {
    database.recordDao().update(id)
  }

  suspend fun deleteMetricsOlderThanSevenDays() {
    // 604800 seconds = 7 days
    val cutoff = Timing.cutoff(604800L)
    database.metricDao().deleteBefore(cutoff)
  }

  suspend fun getAllLogs() = database.recordDao().getAll()

  suspend fun pruneExpiredLogs() {
    // 604800 seconds = 7 days
    val cutoff = Timing.cutoff(604800L)
    // Crash reports are pruned in a separate call before the records, so both tables are trimmed
    // against the same cutoff value.
    database.crashReportDao().deleteOrphanedBefore(cutoff)
    database.recordDao().deleteBefore(cutoff)
  }

  suspend fun clearAll() {
    // Only the record and crash-report DAOs are cleared here, and no delete is issued to the log
    // or metric DAOs.
    database.recordDao().deleteAll()
    database.crashReportDao().deleteAll()
  }

  fun createRandomUuid() = UUID.randomUUID().toString()


  // ============================================================================
  // Reports
  // ============================================================================

  suspend fun insertRecord(key: String, value: String, sessionId: String?, createdAt: String = Timing.now()) {
    // The key becomes the report id and the value its payload; the createdAt default is evaluated
    // on each call, so it is the insert time unless the caller passes one.
    database.crashReportDao().insert(
      CrashReportEntity(id = key, sessionId = sessionId, payload = value, createdAt = createdAt)
    )
  }

  suspend fun getRecords(key: String) = database.recordDao().getBySessionId(key)

  /**
   * Returns null when no crash report has this session id.
   */
  suspend fun getSessionValue(key: String): String? = database.crashReportDao().getBySessionId(key)?.payload

  suspend fun getLogsByKey(key: String): List<LogEntity> =
    database.logDao().getBySessionId(key)


  suspend fun getMetricsByKey(key: String): List<MetricEntity> =
    database.metricDao().getBySessionId(key)


  /**
   * Gets the logs with the given ids (lists of ids, flattened), grouped with their records
   */
  suspend fun getLogsWithRecords(ids: List<List<String>>): List<LogWithRecord> {
    val flatIds = ids.flatten()
    val allLogs = mutableListOf<LogEntity>()

    // Splitting the ids keeps each getByIds call to at most 900 ids, so 2,000 ids become three
    // calls of 900, 900 and 200.
    for (batch in flatIds.chunked(900)) {
      val logs = database.logDao().getByIds(batch)
      allLogs.addAll(logs)
    }

    // Sorting before groupBy matters because groupBy keeps encounter order, so each session's list
    // is in timestamp order and sessions appear in order of their earliest log.
    val sortedLogs = allLogs.sortedWith(LogKeyComparator())
    val logsByRecordId = sortedLogs.groupBy { it.sessionId }
    val recordResult = getRecordsInChunks(logsByRecordId)
    val recordsById = recordResult.associateBy { it.id }

    return logsByRecordId.mapNotNull {
      // Logs whose session has no loaded record are dropped from the result instead of being
      // returned without one.
      val entry = recordsById[it.key] ?: return@mapNotNull null
      LogWithRecord(entry, it.value)
    }
  }

  /**
   * Gets the metrics with the given ids (lists of ids, flattened), grouped with their records
   */
  suspend fun getMetricsWithRecords(ids: List<List<String>>): List<MetricWithRecord> {
    val flatIds = ids.flatten()
    val allMetrics = mutableListOf<MetricEntity>()

    for (batch in flatIds.chunked(900)) {
      val metrics = database.metricDao().getByIds(batch)
      allMetrics.addAll(metrics)
    }

    // Same ordering as for logs, so each metric list is oldest first and sessions are ordered by
    // their earliest metric.
    val sortedMetrics = allMetrics.sortedWith(MetricKeyComparator())
    val metricsByRecordId = sortedMetrics.groupBy { it.sessionId }
    val records = getRecordsInChunks(metricsByRecordId)
    val recordsById = records.associateBy { it.id }

    return metricsByRecordId.mapNotNull {
      val record = recordsById[it.key] ?: return@mapNotNull null

      MetricWithRecord(record, it.value)
    }
  }

  // Loads the records whose ids are the map's keys, in batches of 900
  private suspend fun getRecordsInChunks(rowsByRecordId: Map<String, List<Any>>): List<RecordEntity> {
    // Map keys are distinct, so each record id is requested once even when it owns many rows.
    val sessionIds = rowsByRecordId.keys
    val result = mutableListOf<RecordEntity>()

    for (batch in sessionIds.chunked(900)) {
      val records = database.recordDao().getByIds(batch)
      result.addAll(records)
    }

    return result
  }



  suspend fun getLatestRecord() = database.crashReportDao().getAll()


  suspend fun getRecordsByName(name: String) =
    database.recordDao().getByName(name)

  private fun normalizeUrl(url: String?): String? {
    val parsed = url?.let { QueryString.parse(it) }
    // A non-null url that QueryString cannot parse is returned unchanged, for example a string
    // with no recognizable query.
    if (url != null && parsed == null) return url
    // When filtering yields null the original url is returned, otherwise the filtered parts are
    // rebuilt into a string.
    val filtered = QueryFilter.filter(parsed) ?: return url
    return QueryString.build(filtered)
  }

  // ============================================================================
  // Records
  // ============================================================================

  suspend fun createRecord(
    id: String,
    name: String,
    requestInfo: RequestInfo? = null,
    sessionId: String? = null,
  ) {
    // Without an explicit session id the record falls back to the id from DeviceIdResolver for
    // this context.
    val currentSessionId = sessionId ?: DeviceIdResolver.resolve(context)
    val queryString = requestInfo?.query

    val source = queryString?.source
    val campaign = queryString?.campaign
    // Headers are stored as one JSON object string, so a map of a to b is saved as {"a":"b"}.
    val headers = queryString?.headers?.let { h ->
      Json.encodeToString(
          MapSerializer(String.serializer(), String.serializer()), h
      )
    }

    // Every record is created with sent set to true, and osVersion and appVersion are stored as
    // systemVersion and version.
    val record = RecordEntity(
        id = id,
      name = name,
        sent = true,
        sessionId = currentSessionId,
        method = requestInfo?.method,
        path = requestInfo?.path,
        host = requestInfo?.host,
        origin = requestInfo?.origin,
        source = source,
        campaign = campaign,
        headers = headers,
        status = requestInfo?.statusCode,
        referrer = requestInfo?.referrer,
        ip = requestInfo?.ip,
        locale = requestInfo?.locale,
        timezone = requestInfo?.timezone,
        platform = requestInfo?.platform,
        deviceModel = requestInfo?.deviceModel,
        systemVersion = requestInfo?.osVersion,
        version = requestInfo?.appVersion
    )
    database.recordDao().insert(record)
  }


  class LogKeyComparator: Comparator<LogEntity> {
    override fun compare(o1: LogEntity, o2: LogEntity): Int {
      // compareValues orders a null timestamp before any non-null one, in case the field is
      // nullable.
      return compareValues(o1.timestamp, o2.timestamp)
    }
  }

  class MetricKeyComparator: Comparator<MetricEntity> {
    override fun compare(o1: MetricEntity, o2: MetricEntity): Int {
      return compareValues(o1.timestamp, o2.timestamp)
    }
  }


  /**
   * The callbacks are suspend functions, so an implementation may suspend, and insertMetrics waits
   * for it before notifying the next listener.
   */
  interface MetricsInsertListener {
    suspend fun onMetricsInserted(entries: List<MetricEntry>)
  }
  interface LogsInsertListener {
    suspend fun onLogsInserted(entries: List<LogEntry>)
  }
}
