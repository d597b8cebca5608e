/*
 * Runs EventUploader against a local HTTP server and checks which events are posted and which stay
 * stored. The server records a body only when the apiKey header is "key", and it replies with the
 * status field, which a test sets to force failures.
 */
package analytics.events

import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import http.HttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import model.StoredEvent
import repository.EventRepository
import storage.LocalStorage
import util.EventLogger
import java.io.File
import java.net.InetSocketAddress
import java.time.Instant
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

class EventUploaderTest {
    private val bodies = mutableListOf<String>()
    private var status = 200
    /**
     * The port is fixed, so stop() after each test releases it for the next server.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 18090), 0).apply {
        createContext("/") {
            if (it.requestHeaders.getFirst("apiKey") == "key") bodies.add(String(it.requestBody.readAllBytes()))
            it.sendResponseHeaders(status, -1)
            it.close()
        }
        start()
    }

    @AfterTest
    fun stop() = server.stop(0)

    private fun upload(count: Int, minutesAgo: Long = 0, config: String = "none"): List<StoredEvent> {
        // minutesAgo backdates every event, so 31 gives a timestamp 1860 seconds before now.
        val time = Instant.now().minusSeconds(minutesAgo * 60).toString()
        val events = (1..count).map { StoredEvent("e$it", "CLICK", time, "s", "c", "{}") }
        val stored = events.toMutableList()
        runBlocking {
            EventUploader("key", HttpClient(), EventRepository(stored), LocalStorage(config), EventLogger(),
                Dispatchers.IO).sendEvents(events)
        }
        return stored
    }

    @Test
    fun uploadsChunksAndDeletesTheirEvents() {
        assertEquals(listOf(), upload(450))
        val batches = bodies.map { JsonParser.parseString(it).asJsonArray }
        // The 450 events arrive as three posts of 200, 200 and 50, and sorting removes any
        // dependence on arrival order.
        assertEquals(listOf(50, 200, 200), batches.map { it.size() }.sorted())
        val record = batches[0][0].asJsonObject
        assertEquals("click", record["event_type"].asString)
        assertEquals("{}", record["payload"].toString())
    }

    @Test
    fun uploadsOnlyWhenRateLimitAllows() {
        assertEquals(5, upload(5).size)
        assertEquals(listOf(), bodies)
        assertEquals(listOf(), upload(2, 31))
        val config = File("target/config.json")
        config.writeText("""{"rate_limit_policy":{"item":{"period_minutes":60,"max_events":3}}}""")
        assertEquals(listOf(), upload(5, config = config.path))
    }

    @Test
    fun keepsEventsOfFailedChunk() {
        status = 500
        // The 500 reply makes the post fail after the server has recorded its body, so all three
        // events remain stored.
        assertEquals(3, upload(3, 31).size)
        assertEquals(1, bodies.size)
    }
}
