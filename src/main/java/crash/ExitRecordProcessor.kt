/*
 * Turns exits newer than a stored timestamp, plus any leftover crash files, into reports passed to
 * storeReport. Each crash file is reported, paired with at most one matching exit, and then
 * deleted; unmatched crash exits get their own report. The stored timestamp advances only after
 * reporting, so an exception from storeReport leaves it unchanged.
 */
package crash

import util.TimestampFormatter

internal class ExitRecordProcessor(
  private val crashFileReader: CrashFileReader,
  private val exitInfoProvider: ExitInfoProvider,
  private val lastProcessedExitStore: LastProcessedExitStore,
  private val appVersion: String?,
  private val storeReport: suspend (crashSessionId: String?, type: ReportType, event: CrashReport) -> Unit,
) {
  suspend fun processExits() {
    crashFileReader.ensureReady()

    val exits = exitInfoProvider.getExitRecords()
    val lastProcessedMs = lastProcessedExitStore.get()
    // The comparison is strictly greater, so an exit at exactly the stored time is skipped.
    val newExits = exits.filter { it.timestampMillis > lastProcessedMs }
    val crashFiles = crashFileReader.listCrashFiles()
    if (newExits.isNotEmpty() || crashFiles.isNotEmpty()) {
      writeExitReports(newExits, crashFiles)
    }

    crashFileReader.removeStale()

    val latestExitTimestamp = exits.maxOfOrNull { it.timestampMillis }
    // The stored value never moves backward; with no exits it keeps its old value.
    lastProcessedExitStore.set(maxOf(latestExitTimestamp ?: lastProcessedMs, lastProcessedMs))
  }

  private suspend fun writeExitReports(
    exits: List<ExitRecord>,
    crashFiles: List<CrashFile>,
  ) {
    val ingestedAt = TimestampFormatter.now()
    val appVersion = appVersion ?: "unknown"
    val dedupKeys = mutableSetOf<String>()

    for (file in crashFiles) {
      // An exit record matched to a crash file is not reported again below.
      exits.firstOrNull { exit ->
        exit.dedupKey !in dedupKeys && exit.matchesFile(file)
      }?.let { dedupKeys += it.dedupKey }

      storeReport(
        file.sessionId,
        ReportType.JVM_FILE,
        file.toCrashReport(ingestedAt, appVersion),
      )
      // The file is deleted only after its report was stored.
      crashFileReader.delete(file)
    }

    for (exit in exits) {
      if (exit.dedupKey in dedupKeys || !exit.isCrash) continue
      storeReport(
        null,
        ReportType.EXIT_RECORD,
        exit.toEvent(ingestedAt, appVersion),
      )
    }
  }
}
