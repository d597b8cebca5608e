/*
 * Sends requests through the JDK client and reads each response body as a string.
 */
package http

import java.io.IOException
import java.net.http.HttpRequest
import java.net.http.HttpResponse

class HttpClient {
    private val client = java.net.http.HttpClient.newHttpClient()

    fun send(request: HttpRequest): HttpResponse<String> {
        val response = client.send(request, HttpResponse.BodyHandlers.ofString())
        // A status such as 500 throws IOException("HTTP 500") instead of returning the response.
        if (response.statusCode() !in 200..299) throw IOException("HTTP ${response.statusCode()}")
        return response
    }
}
