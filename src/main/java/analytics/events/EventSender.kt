/*
 * Declares a suspending contract for delivering a batch of stored events.
 */
package analytics.events

import model.StoredEvent

interface EventSender {
    suspend fun sendEvents(events: List<StoredEvent>)
}
