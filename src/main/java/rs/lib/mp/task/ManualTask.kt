package rs.lib.mp.task

/**
 * A task that finishes when [done] is called.
 */
class ManualTask : Task() {

    fun done() {
        finish()
    }
}
