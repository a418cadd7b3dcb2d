/*
 * Builds a new ApiService on every create call. Its OkHttp client first attaches the stored bearer
 * token, then logs headers only, and uses 30-second connect and read timeouts. Gson converts the
 * JSON bodies.
 */
package com.renvino.app.data.api

import android.content.Context
import com.renvino.app.util.Constants
import com.renvino.app.util.TokenManager
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    fun create(ctx: Context): ApiService {
        val logging = HttpLoggingInterceptor().apply {
            // Bodies carry passwords and tokens, so only headers are logged.
            level = HttpLoggingInterceptor.Level.HEADERS
            // Keep the bearer token out of the HTTP log
            redactHeader("Authorization")
        }
        val authInterceptor = Interceptor { chain ->
            val original = chain.request()
            // The token is read as each request runs, not when the client is built, so a login or
            // logout after create applies to the same service.
            val token = TokenManager.getToken(ctx)
            val request = if (token != null) {
                original.newBuilder()
                    .header("Authorization", "Bearer $token")
                    .build()
            } else original
            chain.proceed(request)
        }
        val client = OkHttpClient.Builder()
            .addInterceptor(authInterceptor)
            .addInterceptor(logging)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
        return Retrofit.Builder()
            .baseUrl(Constants.BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
