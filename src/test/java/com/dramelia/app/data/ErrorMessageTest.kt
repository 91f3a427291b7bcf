/*
 * Checks that errorMessage shows the error text from a JSON error body when there is one, the HTTP
 * status when there is not, and a no-connection message when the connection is refused.
 */
package com.dramelia.app.data

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response
import java.net.ConnectException

class ErrorMessageTest {
    private fun httpError(code: Int, body: String) =
        HttpException(Response.error<Unit>(code, body.toResponseBody("application/json".toMediaType())))

    @Test
    fun showsServerTextElseCodeElseNoConnection() {
        assertEquals("Wrong email or password", errorMessage(httpError(401, """{"error": "Wrong email or password"}""")))
        // An HTML body has no error field, so only the status 502 appears in the message.
        assertEquals("Server error (502)", errorMessage(httpError(502, "<html>Bad gateway</html>")))
        assertEquals("No internet connection", errorMessage(ConnectException("Connection refused")))
    }
}
