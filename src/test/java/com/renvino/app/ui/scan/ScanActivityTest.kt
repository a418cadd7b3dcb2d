/*
 * Tests ScanActivity with a CtBox installed in the app and, in the first test, a Bluetooth LE scan
 * result added through Robolectric's scanner shadow. Each test signs up an account that owns
 * another box and saves its token. It then presses Scan and clicks the bind button of the list's
 * first row. A successful bind must register the box with the account. A bind refused by the
 * server, or one whose connection fails, must show its message and enable the button again.
 */
package com.renvino.app.ui.scan

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.renvino.app.R
import com.renvino.app.api
import com.renvino.app.signUp
import com.renvino.app.util.TokenManager
import com.renvino.app.waitFor
import java.time.Duration
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.ctbox.CtBox

@RunWith(RobolectricTestRunner::class)
class ScanActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Logs in an account that owns another box, opens the scan screen and presses Scan. */
    private fun scanning(): LinearLayout {
        val token = signUp(CtBox(id = "BOX-own-${System.nanoTime()}")).first
        TokenManager.saveToken(app, token)
        val a = Robolectric.buildActivity(ScanActivity::class.java).setup().get()
        a.findViewById<Button>(R.id.scanBtn).performClick()
        return a.findViewById(R.id.deviceList)
    }

    /**
     * Child 0 of the list is the status text and each later child is a row with the name at 0 and
     * the bind button at 1; this returns the first row's button.
     */
    private fun bindButton(list: LinearLayout) = (list.getChildAt(1) as LinearLayout).getChildAt(1) as Button

    /**
     * Checks that the button is disabled right after the click, then polls until a toast matches;
     * callers check the button state afterwards.
     */
    private fun bindAndWait(list: LinearLayout, what: (String) -> Boolean): Button = bindButton(list).apply {
        performClick()
        assertFalse(isEnabled)
        // Before any toast the chain yields null, which compares unequal to true and keeps the
        // wait going.
        waitFor("toast") { ShadowToast.getTextOfLatestToast()?.toString()?.let(what) == true }
    }

    @Test fun scanListsEachBoxOnceAndBindRegistersIt() {
        val box = CtBox(id = "BOX-bind-${System.nanoTime()}").install(app)
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // Only this one result is added for the box, and the count below shows the list holds it
        // as a single row.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(adapter.getRemoteDevice(box.address), null, -70, 9))
        val list = scanning()
        assertEquals(2, list.childCount)  // "Scanning..." and one row
        assertEquals("CT-Box", ((list.getChildAt(1) as LinearLayout).getChildAt(0) as TextView).text)
        // Advances the main looper by 15 seconds so the scan's timed end runs and the status line
        // changes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        assertEquals("Scan complete", (list.getChildAt(0) as TextView).text)
        bindAndWait(list) { it.startsWith("Bound!") }
        assertEquals("Bound! Primary user: true. You have 3 invites.", ShadowToast.getTextOfLatestToast())
        val devices = JSONArray(api("GET", "api/devices", token = TokenManager.getToken(app)).second)
        // The box must appear among the account's devices, matched by its hardware id.
        assertTrue((0 until devices.length()).any { devices.getJSONObject(it).getString("deviceId") == box.id })
    }

    @Test fun refusedBindShowsTheServerMessageAndEnablesBind() {
        val box = CtBox(id = "BOX-taken-${System.nanoTime()}").install(app)
        // Signing up with the box first gives it an owner, so the scanning account's bind is
        // refused.
        signUp(box)  // another account owns it
        val btn = bindAndWait(scanning()) { "Device is bound to another account" in it }
        assertTrue(btn.isEnabled)
    }

    @Test fun failedConnectShowsItsMessageAndEnablesBind() {
        // With reachable set to false the box cannot be connected, so the failure comes from
        // Bluetooth before any server call.
        val box = CtBox(id = "BOX-away-${System.nanoTime()}").install(app).apply { reachable = false }
        val btn = bindAndWait(scanning()) { it.startsWith("Connection failed") }
        assertEquals("Connection failed (status=133)", ShadowToast.getTextOfLatestToast())
        assertTrue(btn.isEnabled)
    }
}
