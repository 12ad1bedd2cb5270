/*
 * Keeps reported strings in arrival order. A null tracker makes report throw NullPointerException.
 */
package upload

class UploadTracker {
    @JvmField val reports = ArrayList<String?>()

    companion object {
        fun report(tracker: UploadTracker?, report: String?) {
            tracker!!.reports.add(report)
        }
    }
}
