package requestutils

import expo.modules.appmetrics.networkrequests.RequestRecord

// A call failed when it ended in an error or was answered with an HTTP status of 400 or above.
fun isFailed(record: RequestRecord): Boolean = record.error != null || (record.status ?: 0) >= 400
