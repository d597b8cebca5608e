/*
 * Sends events from a JSON file through EventUploader and prints the ids still stored afterwards.
 */
package analytics.events

import com.google.gson.Gson
import http.HttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import model.StoredEvent
import repository.EventRepository
import storage.LocalStorage
import util.EventLogger
import java.io.File

fun main(args: Array<String>) {
    // The args are the events file, the API key and the config path, in that order.
    val events = Gson().fromJson(File(args[0]).readText(), Array<StoredEvent>::class.java).toList()
    val stored = events.toMutableList()
    runBlocking {
        EventUploader(args[1], HttpClient(), EventRepository(stored), LocalStorage(args[2]), EventLogger(),
            Dispatchers.IO).sendEvents(events)
    }
    println("still stored: ${stored.map { it.id }}")
}
