/*
 * Marks lookup done, clears the connecting flag, refreshes status, prompts re-login.
 */
package com.renvino.app

fun promptReloginAfterLookup(activity: MainActivity) {
    activity.deviceLookupDone = true
    activity.bleConnecting = false
    activity.updateOnlineStatus()
    activity.promptRelogin()
}
