/*
 * Carries the finishing task to doFinish and the finish callback.
 */
package rs.lib.mp.task

class TaskEvent(val task: Task)
