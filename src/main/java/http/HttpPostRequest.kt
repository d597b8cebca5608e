/*
 * Builds a JDK POST request whose body is the Gson JSON of any object, with each header entry
 * added to it.
 */
package http

import com.google.gson.Gson
import java.net.URI
import java.net.http.HttpRequest

class HttpPostRequest(
    private val url: String,
    private val params: Map<String, String>,
    private val headers: Map<String, String>,
    private val body: Any
) {
    fun build(): HttpRequest {
        // Each entry prints as key=value, so params a=1 and b=2 give ?a=1&b=2, with the values
        // appended unchanged.
        val query = if (params.isEmpty()) "" else "?" + params.entries.joinToString("&")
        val builder = HttpRequest.newBuilder(URI(url + query))
            .POST(HttpRequest.BodyPublishers.ofString(Gson().toJson(body)))
        headers.forEach { builder.header(it.key, it.value) }
        return builder.build()
    }
}
