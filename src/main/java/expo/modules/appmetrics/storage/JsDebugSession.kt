/*
 * Builds a debug session from a stored session with its details, copying the id and dates and
 * converting each metric, log and crash report.
 */
package expo.modules.appmetrics.storage

import Cb.a_2
import Cb.e_2

import Ib.x_2

import database.SessionWithDetails
import database.toCrashReportMap

@x_2
data class JsDebugSession(
    @property:a_2
    var id: String,
    @property:a_2
    var type: String,
    @property:a_2
    var startDate: String,
    @property:a_2
    var endDate: String?,
    @property:a_2
    var metrics: List<JsMetric>,
    @property:a_2
    var logs: List<JsLogRecord>,
    @property:a_2
    var crashReport: Map<String, Any?>? = null,
) : e_2 {

    companion object {
        /**
         * Every session built here gets the type "main". Each log is first turned into a log entry
         * and then into a log record.
         */
        fun fromPayload(value: SessionWithDetails): JsDebugSession = JsDebugSession(
            id = value.session.id,
            type = "main",
            startDate = value.session.startDate,
            endDate = value.session.endDate,
            metrics = value.metrics.map { JsMetric.fromPayload(it) },
            logs = value.logs.map { JsLogRecord.fromLog(it.toLogEntry()) },
            crashReport = toCrashReportMap(value.crashReport),
        )
    }
}
