/*
 * Serializes the activity's GPIO and macro configurations into one JSON body, sends it as an
 * authenticated PATCH to the device record named by prismaId, then shows a saved toast on the main
 * thread. All steps run in order inside one try block, so any exception skips the rest and is only
 * logged.
 */
package com.renvino.app

import android.util.Log
import com.renvino.app.util.Constants
import com.renvino.app.util.TokenManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun uploadConfigsCoroutine(activity: MainActivity, prismaId: String, token: String) {
    try {
        // An empty gpioConfigs list still yields an empty array, which is sent.
        val gpioArray = JSONArray().apply { 
            activity.gpioConfigs.forEach { g -> 
                put(JSONObject().apply { 
                    put("name", g.name)
                    put("type", g.type)
                    put("freq", g.freq)
                    put("duration", g.duration) 
                } ) 
            } 
        }
        val macroArray = JSONArray().apply { 
            activity.macroConfigs.forEach { m -> 
                put(JSONObject().apply { 
                    put("name", m.name)
                    put("steps", JSONArray().apply { 
                        m.steps.forEach { s -> 
                            put(JSONObject().apply { 
                                put("gpio", s.gpioIndex)
                                put("state", s.state)
                                put("dur", s.durationMs) 
                            } ) 
                        } 
                    } )
                    put("loops", m.loops) 
                } ) 
            } 
        }
        // The body nests as {"name": ..., "gpioConfig": {"gpios": [...], "macros": [...]}}.
        val gpioConfig = JSONObject().apply { put("gpios", gpioArray); put("macros", macroArray) }
        val body = JSONObject().apply { 
            // Falls back to "CT-Box" when no device name is stored.
            put("name", TokenManager.getDeviceName(activity) ?: "CT-Box")
            put("gpioConfig", gpioConfig) 
        }
        // Sent with OkHttp: the JVM's HttpURLConnection refuses the PATCH method.
        val request = Request.Builder().url("${Constants.BASE_URL}api/devices/$prismaId")
            .header("Authorization", "Bearer $token")
            .patch(body.toString().toRequestBody("application/json".toMediaType())).build()
        // execute() blocks the calling thread. A connect or read step taking over 5 seconds
        // throws, and the catch below handles it.
        OkHttpClient.Builder().connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).build()
            .newCall(request).execute().close()
        // The response status is never read, so only a thrown exception prevents this toast.
        withContext(Dispatchers.Main) { showSavedToast(activity) }
    } catch(e: Exception) { Log.e("Main", "Upload fail", e) }
}
