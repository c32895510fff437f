package crash

import android.util.Log
import expo.modules.appmetrics.storage.MetricsStorage
import kotlinx.serialization.json.Json

internal suspend fun persistCrashReport(
  storage: MetricsStorage,
  sessionId: String,
  crashSessionId: String?,
  type: ReportType,
  event: CrashReport,
) {
  try {
    // A known crash session is kept only if it exists in storage; exit records fall back to the current session's record.
    val attachId = if (crashSessionId != null) {
      crashSessionId.takeIf { storage.getRecordsByName(it) != null }
    } else if (type == ReportType.EXIT_RECORD) {
      val currentRecordId = storage.getRecords(sessionId)?.id
      // The current session's record is used only while getSessionValue returns null for it.
      if (currentRecordId != null && storage.getSessionValue(currentRecordId) == null) {
        currentRecordId
      } else {
        null
      }
    } else {
      null
    }

    storage.insertRecord(
      key = storage.createRandomUuid(),
      value = Json.encodeToString(CrashReport.serializer(), event),
      sessionId = attachId,
      createdAt = event.ingestedAt,
    )
  } catch (error: Throwable) {
    Log.e("ExpoAppMetrics", "Failed to persist a crash report", error)
  }
}
