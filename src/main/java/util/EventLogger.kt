/*
 * Prints log messages to standard output, each prefixed by a level letter.
 */
package util

class EventLogger {
    fun d(message: String) = println("D $message")
    fun i(message: String) = println("I $message")
    /**
     * Prints only the throwable's toString, without its stack trace.
     */
    fun e(message: String, throwable: Throwable) = println("E $message: $throwable")
}
