/*
 * Builds one shared Retrofit service for the backend and turns call failures into short
 * user-facing text. The OkHttp client and Moshi instance are created once with the ApiClient
 * object and used by every LabuApi call. Failures thrown by those calls can be passed to
 * errorMessage.
 */
package com.dramelia.app.data

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import java.io.IOException
import java.util.concurrent.TimeUnit

object ApiClient {
    /**
     * The Kotlin reflection factory lets Moshi decode into Kotlin data classes.
     */
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .addInterceptor(HttpLoggingInterceptor().apply {
            // BASIC logs only request and response lines, so headers such as Authorization and
            // bodies are not written to the log.
            level = HttpLoggingInterceptor.Level.BASIC
        })
        .build()

    val service: LabuApi = Retrofit.Builder()
        .baseUrl(API_BASE)
        .client(http)
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()
        .create(LabuApi::class.java)
}

/** Friendly error message from a Retrofit/IO error. */
fun errorMessage(t: Throwable): String = when (t) {
    is HttpException -> {
        // errorBody can be read only once, because string() consumes it.
        val body = t.response()?.errorBody()?.string()
        // Takes the first "error" string value in the body, e.g. {"error":"Email taken"} gives
        // "Email taken"; if there is no body or no match, a 409 becomes "Server error (409)".
        body?.let { Regex("\"error\"\\s*:\\s*\"([^\"]+)\"").find(it)?.groupValues?.get(1) }
            ?: "Server error (${t.code()})"
    }
    is IOException -> "No internet connection"
    else -> t.message ?: "Something went wrong"
}
