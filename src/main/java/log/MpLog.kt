/*
 * Writes each log message as one line to standard output.
 */
package log

object MpLog {

    fun log(message: String) {
        println(message)
    }
}
