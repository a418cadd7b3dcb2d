/*
 * Declares the Retrofit endpoints for authentication, version lookup and device management. Each
 * is a suspend call that returns the raw Response, so callers can check the status and read the
 * error body themselves. Paths are relative to the base URL that RetrofitClient sets, and each
 * {id} segment is filled from the deviceId argument.
 */
package com.renvino.app.data.api

import com.renvino.app.data.model.DeviceItem
import com.renvino.app.data.model.DeviceRegisterRequest
import com.renvino.app.data.model.DeviceRegisterResponse
import com.renvino.app.data.model.LoginRequest
import com.renvino.app.data.model.LoginResponse
import com.renvino.app.data.model.RegisterRequest
import com.renvino.app.data.model.UserInfo
import com.renvino.app.data.model.VersionResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface ApiService {
    @POST("api/auth/register")
    suspend fun register(@Body request: RegisterRequest): Response<LoginResponse>

    @POST("api/auth/login")
    suspend fun login(@Body request: LoginRequest): Response<LoginResponse>

    @GET("api/version")
    suspend fun getVersion(): Response<VersionResponse>

    @GET("api/auth/me")
    suspend fun getMe(): Response<UserInfo>

    @GET("api/auth/invites")
    suspend fun getInvites(): Response<Any>

    @POST("api/devices/register-from-app")
    suspend fun registerDevice(@Body request: DeviceRegisterRequest): Response<DeviceRegisterResponse>

    @GET("api/devices")
    suspend fun getDevices(): Response<List<DeviceItem>>

    @PUT("api/devices/{id}/presets")
    suspend fun updatePresets(@Path("id") deviceId: String, @Body body: Map<String, @JvmSuppressWildcards Any>): Response<Any>

    @PATCH("api/devices/{id}")
    suspend fun patchDevice(@Path("id") deviceId: String, @Body body: Map<String, @JvmSuppressWildcards Any>): Response<Any>

    /**
     * Hits the same PATCH path as patchDevice but only allows string values, which matches the
     * name map that renameDevice sends.
     */
    @PATCH("api/devices/{id}")
    suspend fun updateDeviceName(@Path("id") deviceId: String, @Body body: Map<String, String>): Response<Any>
}
