/*
 * Exposes a DAO over the same shared list, whose deletes lock that list and return whether
 * anything was removed.
 */
package repository

import model.StoredEvent

class EventRepository(private val events: MutableList<StoredEvent>) {
    fun dao() = EventDao(events)
}

class EventDao(private val events: MutableList<StoredEvent>) {
    fun deleteByIds(ids: List<String>) = synchronized(events) { events.removeAll { it.id in ids } }
}
