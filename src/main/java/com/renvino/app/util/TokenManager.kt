/*
 * Keeps the login token, user and device details, switch names and a cached bridge status in one
 * private SharedPreferences file, each under its own key. Each read goes through prefs and returns
 * null, or 0 for the status time, when nothing was saved. Writes use apply, so the disk write
 * happens in the background after the call returns.
 */
package com.renvino.app.util

import android.content.Context
import android.content.SharedPreferences

object TokenManager {

    /**
     * Every key below lives in this one file, so clear wipes all of them, including the per-device
     * MAC entries.
     */
    private const val PREFS_NAME = "renvino_prefs"
    private const val KEY_TOKEN = "jwt_token"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_USERNAME = "username"
    private const val KEY_DEVICE_PRISMA_ID = "device_prisma_id"
    private const val KEY_DEVICE_HW_ID = "device_hw_id"
    private const val KEY_DEVICE_NAME = "device_name"
    private const val KEY_DEVICE_BLE_MAC = "device_ble_mac"
    private const val KEY_GPIO_NAMES = "gpio_names"
    private const val KEY_BRIDGE_STATUS = "bridge_status"
    private const val KEY_BRIDGE_STATUS_AT = "bridge_status_at"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * A getToken call right after this already sees the new value, since apply updates the
     * in-memory copy at once.
     */
    fun saveToken(ctx: Context, token: String) = prefs(ctx).edit().putString(KEY_TOKEN, token).apply()
    fun getToken(ctx: Context): String? = prefs(ctx).getString(KEY_TOKEN, null)

    fun saveUser(ctx: Context, userId: String, username: String) = prefs(ctx).edit()
        .putString(KEY_USER_ID, userId).putString(KEY_USERNAME, username).apply()

    fun getUserId(ctx: Context): String? = prefs(ctx).getString(KEY_USER_ID, null)
    fun getUsername(ctx: Context): String? = prefs(ctx).getString(KEY_USERNAME, null)
    /**
     * Only the token counts here; a saved user without a token still reads as logged out.
     */
    fun isLoggedIn(ctx: Context): Boolean = getToken(ctx) != null

    /**
     * All four values go into one edit, so they are committed together.
     */
    fun saveDeviceInfo(ctx: Context, prismaDeviceId: String, hardwareDeviceId: String, name: String, bleMac: String) =
        prefs(ctx).edit()
            .putString(KEY_DEVICE_PRISMA_ID, prismaDeviceId)
            .putString(KEY_DEVICE_HW_ID, hardwareDeviceId)
            .putString(KEY_DEVICE_NAME, name)
            .putString(KEY_DEVICE_BLE_MAC, bleMac)
            .apply()

    fun getPrismaDeviceId(ctx: Context): String? = prefs(ctx).getString(KEY_DEVICE_PRISMA_ID, null)
    fun getHardwareDeviceId(ctx: Context): String? = prefs(ctx).getString(KEY_DEVICE_HW_ID, null)
    fun getDeviceName(ctx: Context): String? = prefs(ctx).getString(KEY_DEVICE_NAME, null)
    fun saveDeviceName(ctx: Context, name: String) = prefs(ctx).edit().putString(KEY_DEVICE_NAME, name).apply()
    fun getBleMac(ctx: Context): String? = prefs(ctx).getString(KEY_DEVICE_BLE_MAC, null)
    fun saveBleMac(ctx: Context, bleMac: String) = prefs(ctx).edit().putString(KEY_DEVICE_BLE_MAC, bleMac).apply()
    // Per-prismaDeviceId BLE MAC cache
    fun saveBleMacForDevice(ctx: Context, prismaDeviceId: String, bleMac: String) =
        prefs(ctx).edit().putString("ble_mac_$prismaDeviceId", bleMac).apply()
    /**
     * Per-device keys are built as ble_mac_ plus the id, e.g. id abc gives ble_mac_abc, apart from
     * the single MAC under KEY_DEVICE_BLE_MAC.
     */
    fun getBleMacForDevice(ctx: Context, prismaDeviceId: String): String? =
        prefs(ctx).getString("ble_mac_$prismaDeviceId", null)

    // GPIO names, stored as a JSON string
    fun saveGpioNames(ctx: Context, json: String) =
        prefs(ctx).edit().putString(KEY_GPIO_NAMES, json).apply()
    /**
     * Returns the raw JSON text as stored, unparsed.
     */
    fun getGpioNames(ctx: Context): String? =
        prefs(ctx).getString(KEY_GPIO_NAMES, null)

    // Bridge status cache, stored with the time it was saved
    fun saveBridgeStatus(ctx: Context, status: String) =
        prefs(ctx).edit()
            .putString(KEY_BRIDGE_STATUS, status)
            .putLong(KEY_BRIDGE_STATUS_AT, System.currentTimeMillis())
            .apply()
    fun getBridgeStatus(ctx: Context): String? = prefs(ctx).getString(KEY_BRIDGE_STATUS, null)
    /**
     * Returns 0 if no status was ever saved; a status's age is the current time minus this value.
     */
    fun getBridgeStatusAt(ctx: Context): Long = prefs(ctx).getLong(KEY_BRIDGE_STATUS_AT, 0L)

    fun clear(ctx: Context) = prefs(ctx).edit().clear().apply()
}
