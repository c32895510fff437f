/*
 * Supplies the system's exit records of this app's earlier processes.
 */
package crash

/** Source of the system's records of how earlier processes of this app ended. */
internal interface ExitInfoProvider {
  fun getExitRecords(): List<ExitRecord>
}
