/*
 * Holds one queued event; its id keys deletion and its payload holds JSON text.
 */
package model

data class StoredEvent(
    val id: String,
    val eventType: String,
    val timestamp: String,
    val sessionId: String,
    val cookieId: String,
    val payload: String
)
