package com.renvino.app

import android.app.AlertDialog
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.os.Looper
import com.renvino.app.data.model.VersionResponse
import com.renvino.app.util.Constants
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import retrofit2.Response
import stubs.ctbox.CtBox

@RunWith(RobolectricTestRunner::class)
class HelperDialogsTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var a: MainActivity
    private lateinit var deviceId: String

    @Before fun start() {
        deviceId = loggedInWith(app, CtBox(id = "BOX-HD-${System.nanoTime()}").install(app)).second.getString("id")
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun shown(d: AlertDialog) = "${shadowOf(d).title}: ${shadowOf(d).message}"
    private fun io(block: suspend () -> Unit) = CoroutineScope(Dispatchers.IO).launch { block() }
    private fun name() = JSONObject(api("GET", "api/devices/$deviceId").second).getString("name")

    @Test fun otaResultOffersTheDownloadOnlyForANewerVersion() {
        val body = VersionResponse(2, "1.1", "api/download/update.apk", "Fixes")
        val newer = showCheckOtaResult(a, 2, 1, "1.0", body, "https://dl.example/u.apk")
        assertEquals("Update Available: v1.0 \u2192 v1.1\n\nFixes", shown(newer))
        newer.getButton(BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val opened = shadowOf(a).nextStartedActivity
        assertEquals("${Intent.ACTION_VIEW} https://dl.example/u.apk", "${opened.action} ${opened.dataString}")
        assertEquals("Up to Date: v1.1 is the latest version.", shown(showCheckOtaResult(a, 2, 2, "1.1", body, "")))
    }

    @Test fun otaFailureDialogsShowTheStatusOrTheError() {
        assertEquals("Update Check Failed: Server returned 503", shown(showCheckOtaUpdateFailed(a, Response.error(503, "".toResponseBody()))))
        assertEquals("Update Check Failed: boom", shown(showCheckOtaError(a, Exception("boom"))))
        assertEquals("Update Check Failed: Network error", shown(showCheckOtaError(a, Exception())))
    }

    @Test fun downloadApkFetchesThePackageAndStartsItsInstallerOrSaysWhyNot() {
        io { downloadApk(a, Constants.BASE_URL + "api/download/update.apk") }
        var i: Intent? = null
        waitFor("the install intent") { i = shadowOf(a).nextStartedActivity; i != null }
        assertEquals("${Intent.ACTION_VIEW} application/vnd.android.package-archive content://com.renvino.app.fileprovider/updates/update.apk " +
            Intent.FLAG_GRANT_READ_URI_PERMISSION, "${i!!.action} ${i!!.type} ${i!!.dataString} ${i!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION}")
        val served = File(System.getProperty("renvino.serverDir", "stubs/server"), "update.apk")
        assertArrayEquals(served.readBytes(), File(a.cacheDir, "update.apk").readBytes())

        io { downloadApk(a, "not-a-url") }
        waitFor("the failure toast") { ShadowToast.getTextOfLatestToast() == "Download failed: no protocol: not-a-url" }
    }

    @Test fun renameDeviceRenamesOnTheServerAndShowsARefusal() {
        io { renameDevice(a, "Den") }
        waitFor("the new name") { name() == "Den" }
        io { renameDevice(a, " ") } // the server answers 400
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast()?.startsWith("Server: ") == true }
        assertEquals("Den", name())
    }
}
