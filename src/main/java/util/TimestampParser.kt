/*
 * Converts an ISO-8601 timestamp with an offset, such as Instant.toString output, to a Date.
 */
package util

import java.time.OffsetDateTime
import java.util.Date

object TimestampParser {
    fun parse(timestamp: String): Date = Date.from(OffsetDateTime.parse(timestamp).toInstant())
}
