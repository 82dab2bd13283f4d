package unnamed

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.IOException

/**
 * Blocking HTTP calls on one OkHttp client, for code that already runs off the main thread.
 */
class Api(private val client: OkHttpClient) {

	/** GET with the headers; the body text. A non-2xx answer throws IOException. */
	fun get(url: String, headers: Map<String, String>): String
	{
		getResponse(url, headers).use { response ->
			if (!response.isSuccessful)
				throw IOException("HTTP ${response.code} for $url")
			// A 2xx answer with no body gives "" instead of an error.
			return response.body?.string() ?: ""
		}
	}

	/** POST of body; the JSON answer, or null on a non-2xx or empty answer. */
	fun post(url: String, body: RequestBody): JsonElement?
	{
		// use closes the response on every path, including the early null return.
		client.newCall(Request.Builder().url(url).post(body).build()).execute().use { response ->
			val text	= response.body?.string()
			if (!response.isSuccessful || text.isNullOrBlank())
				return null
			// Only blank text gives null; malformed JSON throws from the parser.
			return JsonParser.parseString(text)
		}
	}

	/** GET with the headers; the open Response, which the caller closes. */
	fun getResponse(url: String, headers: Map<String, String>): Response
	{
		val builder	= Request.Builder().url(url)
		for ((name, value) in headers)
			builder.header(name, value)
		// Blocks until the headers arrive. The caller must close the Response or its connection is
		// held.
		return client.newCall(builder.build()).execute()
	}
}
