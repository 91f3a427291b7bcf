/*
 * Declares the backend endpoints as suspend Retrofit calls. Authenticated calls send the bearer
 * string unchanged as the Authorization header, so callers pass the full header value. Calls that
 * return a model throw HttpException on a non-2xx status, which errorMessage can turn into text.
 */
package com.dramelia.app.data

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path

interface LabuApi {
    @POST("api/auth/register")
    suspend fun register(@Body body: Credentials): TokenResponse

    @POST("api/auth/login")
    suspend fun login(@Body body: Credentials): TokenResponse

    @GET("api/auth/me")
    suspend fun me(@Header("Authorization") bearer: String): Me

    /**
     * Returns Response rather than throwing, so the caller must check isSuccessful itself.
     */
    @PATCH("api/auth/me")
    suspend fun updateProfile(
        @Header("Authorization") bearer: String,
        @Body body: ProfileRequest,
    ): Response<Unit>

    @GET("api/servers")
    suspend fun servers(@Header("Authorization") bearer: String): List<Server>

    @GET("api/devices")
    suspend fun devices(@Header("Authorization") bearer: String): List<DeviceResponse>

    @POST("api/devices")
    suspend fun registerDevice(
        @Header("Authorization") bearer: String,
        @Body body: RegisterDeviceRequest,
    ): DeviceResponse

    /**
     * Like updateProfile, a failed delete comes back as a Response instead of throwing.
     */
    @DELETE("api/devices/{id}")
    suspend fun deleteDevice(
        @Header("Authorization") bearer: String,
        @Path("id") id: Int,
    ): Response<Unit>

    @POST("api/connect/{nodeId}")
    suspend fun connect(
        @Header("Authorization") bearer: String,
        @Path("nodeId") nodeId: Int,
        @Body body: ConnectRequest,
    ): ConnectResponse

    @POST("api/billing/verify")
    suspend fun verifyPurchase(
        @Header("Authorization") bearer: String,
        @Body body: VerifyPurchaseRequest,
    ): VerifyPurchaseResponse
}
