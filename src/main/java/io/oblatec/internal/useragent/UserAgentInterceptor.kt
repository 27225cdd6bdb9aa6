/*
 * Adds a User-Agent header to every outgoing OkHttp request and turns any exception thrown during
 * the call into a synthetic response. Callers therefore get a status code instead of an exception.
 */
package io.oblatec.internal.useragent

import io.oblatec.internal.utils.UserAgentProvider
import io.oblatec.internal.logging.Logger
import java.net.SocketException
import java.net.UnknownHostException
import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody

internal object UserAgentInterceptor : Interceptor {

    // Synthetic status codes returned when the request fails before a response arrives
    private const val RESPONSE_CODE_NETWORK_ERROR = 901
    /**
     * Both codes lie outside the standard HTTP status range, so they cannot be mistaken for a real
     * server reply.
     */
    private const val RESPONSE_CODE_UNKNOWN_ERROR = 900

    override fun intercept(chain: Interceptor.Chain): Response {
        return try {
            chain.proceed(
                chain.request()
                    .newBuilder()
                    .header("User-Agent", UserAgentProvider.getUserAgentString())
                    .build()
            )
        } catch (e: Exception) {
            Logger.w(e, "Unknown error")
            // A SocketException or UnknownHostException yields 901, and any other exception yields
            // 900. Either way the body is an empty JSON object, so body parsing still gets valid
            // JSON.
            return Response.Builder()
                .request(chain.request())
                .protocol(Protocol.HTTP_1_1)
                .code(
                    if (e is SocketException || e is UnknownHostException) RESPONSE_CODE_NETWORK_ERROR
                    else RESPONSE_CODE_UNKNOWN_ERROR
                )
                .message("")
                .body(ResponseBody.create(null, "{}"))
                .build()
        }
    }
}
