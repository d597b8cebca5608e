/*
 * Decides whether stored analytics events are due for upload and, if so, posts them in chunks to
 * an analytics endpoint. Each chunk is deleted from the repository once its request returns
 * without throwing. sendEvents reads the rate limit policy from local storage and checks the event
 * count and elapsed period, then runs one coroutine per chunk on the IO dispatcher. sendBatch
 * turns each stored event into a serializable record and builds the POST. A failed chunk is only
 * logged, and its events are not deleted.
 */
package analytics.events

import util.EventLogger
import util.TimestampParser
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import model.StoredEvent
import http.HttpClient
import http.HttpPostRequest
import repository.EventRepository
import config.RateLimit
import storage.LocalStorage
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

/**
 * When the environment variable is set, it replaces the default endpoint.
 */
private val ANALYTICS_URL = System.getenv("ANALYTICS_URL") ?: "https://api.analytics.example/api/v1/analytics/"

/**
 * Events per request; for example, 450 events become chunks of 200, 200 and 50.
 */
private const val EVENT_CHUNK_SIZE = 200

class EventUploader(
    private val apiKey: String,
    private val httpClient: HttpClient,
    private val repository: EventRepository,
    private val storage: LocalStorage,
    private val logger: EventLogger,
    private val ioDispatcher: CoroutineDispatcher
) : EventSender {

    override suspend fun sendEvents(events: List<StoredEvent>) {
        logger.d("sendEvents")
        // RateLimit(30L, 20) is used whenever any link of the stored policy chain is null.
        val policy = storage.config()?.rateLimitPolicy?.item()?.rateLimit() ?: RateLimit(30L, 20)

        val maxSizeReached = events.size >= policy.maxEvents

        // Upload is also due once the period after the last event has passed
        val delayPassed = if (events.isNotEmpty()) {
            val calendar = Calendar.getInstance(Locale.ENGLISH)
            // The deadline is the last event's timestamp in list order plus the period in
            // milliseconds; for example, a 30-minute period adds 1,800,000 ms.
            calendar.timeInMillis = policy.periodMinutes * 60 * 1000 +
                    TimestampParser.parse(events.last().timestamp).time
            val delayDate = calendar.time
            logger.d("delay date = $delayDate")
            Date().after(delayDate)
        } else false

        // An empty list stops here unless maxEvents is zero or less, since delayPassed is false
        // for it.
        if (!delayPassed && !maxSizeReached) {
            logger.i("events ${events.size}")
            return
        }

        withContext(ioDispatcher) {
            events.chunked(EVENT_CHUNK_SIZE).map { chunk ->
                async(ioDispatcher) {
                    // IDs are gathered up front so that deleteByIds runs only after sendBatch
                    // returns without throwing.
                    val deleteIDs = mutableListOf<String>()
                    chunk.forEach {
                        deleteIDs.add(it.id)
                    }
                    try {
                        logger.d("uploading ${chunk.joinToString()}")
                        sendBatch(chunk)

                        logger.i("uploaded")
                        repository.dao().deleteByIds(deleteIDs)
                    } catch (e: Exception) {
                        logger.e("Batch failed", e)
                    }
                    logger.d("batch finished")
                }
            }.awaitAll()
        }
        logger.d("events sent")
    }

    class EventRecord(
        @SerializedName("id") private val id: String,
        @SerializedName("event_type") private val eventType: String,
        @SerializedName("timestamp") private val timestamp: String,
        @SerializedName("session_id") private val sessionId: String,
        @SerializedName("cookie_id") private val cookieId: String,
        @SerializedName("payload") private val payload: Any
    )

    private suspend fun sendBatch(events: List<StoredEvent>): Any {
        val records = events.map {
            // The stored payload string is parsed into a generic object so that it is serialized
            // as nested JSON rather than as a quoted string.
            val data = Gson().fromJson(it.payload, Any::class.java)
            EventRecord(
                it.id,
                it.eventType.lowercase(),
                it.timestamp,
                it.sessionId,
                it.cookieId,
                data
            )
        }
        val headers = mapOf(
            "Content-Type" to "application/json",
            "Accept" to "application/json",
            "apiKey" to apiKey
        )

        logger.d("request - url = $ANALYTICS_URL")
        val request = HttpPostRequest(ANALYTICS_URL, mapOf(), headers, records).build()

        return httpClient.send(request)
    }
}
