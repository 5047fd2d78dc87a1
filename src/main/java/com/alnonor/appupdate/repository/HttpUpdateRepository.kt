/*
 * Fetches the update policy with one GET on the IO dispatcher and decodes a 200 body with
 * PolicyJsonDecoder. The request carries platform, package, channel and version code as
 * URL-encoded query parameters. Non-200 statuses and IOExceptions become SERVICE_UNAVAILABLE
 * failures, other exceptions such as decode errors become INVALID_DATA, and cancellation is
 * rethrown. A success carries evidence marked trusted, stamped with the local clock and no server
 * time, so VersionPolicy uses that reading's wall time.
 */
package com.alnonor.appupdate.repository

import com.alnonor.appupdate.api.ErrorCode
import com.alnonor.appupdate.api.FetchResult
import com.alnonor.appupdate.api.SourceEvidence
import com.alnonor.appupdate.api.UpdateClock
import com.alnonor.appupdate.api.UpdateError
import com.alnonor.appupdate.api.UpdateRepository
import com.alnonor.appupdate.api.UpdateRequest
import java.io.BufferedReader
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class HttpUpdateRepository(
    private val endpoint: String,
    private val clock: UpdateClock,
    private val connectTimeoutMillis: Int = 10_000,
    private val readTimeoutMillis: Int = 15_000
) : UpdateRepository {
    override suspend fun fetch(request: UpdateRequest): FetchResult = withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null
        try {
            // An endpoint that already ends in a query such as ?a=1 gets &platform=… appended
            // instead of a second question mark.
            val separator = if ('?' in endpoint) '&' else '?'
            val query = listOf(
                "platform" to request.platform,
                "packageName" to request.packageName,
                "channel" to request.channel,
                "versionCode" to request.versionCode.toString()
            ).joinToString("&") {
                "${it.first}=${URLEncoder.encode(it.second, Charsets.UTF_8.name())}"
            }
            connection = (URL("$endpoint$separator$query").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = connectTimeoutMillis
                readTimeout = readTimeoutMillis
                // Redirects are not followed, so a 3xx status is returned as is and fails the 200
                // check below.
                instanceFollowRedirects = false
                setRequestProperty("Accept", "application/json")
                useCaches = false
            }
            val status = connection.responseCode
            if (status != HttpURLConnection.HTTP_OK) {
                return@withContext FetchResult.Failure(UpdateError(ErrorCode.SERVICE_UNAVAILABLE, "Update endpoint returned HTTP $status"))
            }
            val body = connection.inputStream.bufferedReader().use(BufferedReader::readText)
            FetchResult.Success(
                PolicyJsonDecoder.decode(body),
                SourceEvidence(true, clock.now(), serverMillis = null)
            )
        } catch (error: CancellationException) {
            // Without this rethrow, the generic Exception branch would turn coroutine cancellation
            // into an INVALID_DATA result.
            throw error
        } catch (error: IOException) {
            FetchResult.Failure(UpdateError(ErrorCode.SERVICE_UNAVAILABLE, error.javaClass.simpleName))
        } catch (error: Exception) {
            // Only the exception class name is reported, so no response text reaches the error
            // message.
            FetchResult.Failure(UpdateError(ErrorCode.INVALID_DATA, error.javaClass.simpleName))
        } finally {
            // Runs on every path, including the early return for a non-200 status.
            connection?.disconnect()
        }
    }
}
