/*
 * Receives start and finish notifications for the HTTP calls whose url and method it accepts
 * through matches.
 */
package metrics

import expo.modules.appmetrics.networkrequests.RequestRecord

/**
 * Told about the HTTP calls it matches. MetricsDispatcher holds delegates weakly, so whoever adds
 * one keeps it alive.
 */
interface MetricsDelegate {
  fun matches(
    url: String,
    method: String
  ): Boolean

  fun onRequestStarted(request: RequestStart)

  fun onRequestRecorded(request: RequestRecord)
}
