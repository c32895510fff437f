package database

import db.CrashReportEntity
import logging.AttributeConverter

/** The stored report's JSON payload as a map; null when there is no report. */
fun toCrashReportMap(crashReport: CrashReportEntity?): Map<String, Any?>? =
    crashReport?.let { AttributeConverter.convert(it.payload) }
