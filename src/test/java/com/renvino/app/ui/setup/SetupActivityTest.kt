/*
 * Robolectric tests of SetupActivity's first-run flow. A CtBox is installed as a BLE box the
 * activity can scan for, and the registration form appears once the box is found. A valid
 * registration stores the token and the box's identifiers in TokenManager and starts MainActivity.
 * Timeout cases do not wait in real time: pass moves the main looper's clock forward, and
 * assertStuckWith checks the screen left behind by a failed scan or connect.
 */
package com.renvino.app.ui.setup

import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.renvino.app.MainActivity
import com.renvino.app.R
import com.renvino.app.StandInServer
import com.renvino.app.api
import com.renvino.app.data.ble.BleManager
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
class SetupActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * nanoTime gives each call a box ID, and in 39 a username, that differs from those made
     * earlier in the run, so registrations do not collide on the server.
     */
    private fun box() = CtBox(id = "BOX-S${System.nanoTime()}")
    private fun username() = "setup${System.nanoTime()}"

    private fun SetupActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Waits for the scan and connect to finish and the form to replace the scan layout. It fails
     * if both layouts are visible.
     */
    private fun formShown(): SetupActivity {
        val a = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        waitFor("the form") { a.visible(R.id.formLayout) }
        assertFalse(a.visible(R.id.scanLayout))
        return a
    }

    private fun SetupActivity.register(username: String, email: String = "$username@example.com", password: String = "pw") {
        findViewById<EditText>(R.id.usernameInput).setText(username)
        findViewById<EditText>(R.id.emailInput).setText(email)
        findViewById<EditText>(R.id.passwordInput).setText(password)
        findViewById<Button>(R.id.registerBtn).performClick()
    }

    /** Runs the main looper through [ms] of scan and connect time. */
    private fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * After a failure, the toast and the status line both show the same message, the spinner is
     * gone and the form never appears.
     */
    private fun assertStuckWith(a: SetupActivity, msg: String) {
        assertEquals(msg, ShadowToast.getTextOfLatestToast())
        assertEquals(msg, a.findViewById<TextView>(R.id.scanStatus).text.toString())
        assertEquals(View.GONE, a.findViewById<ProgressBar>(R.id.progressBar).visibility)
        assertFalse(a.visible(R.id.formLayout))
    }

    @Test fun findsTheBoxRegistersWithItsIdAndOpensMain() {
        StandInServer.start()
        val box = box().install(app)
        val a = formShown()
        val name = username()
        a.register(name)
        waitFor("registration") { a.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        val token = TokenManager.getToken(app)
        val devices = JSONArray(api("GET", "api/devices", token = token).second)
        // The account is new and bound to one box, so the device list has exactly one entry, at
        // index 0.
        assertEquals(box.id, devices.getJSONObject(0).getString("deviceId"))
        assertEquals(name, TokenManager.getUsername(app))
        assertEquals(devices.getJSONObject(0).getString("id"), TokenManager.getPrismaDeviceId(app))
        assertEquals(box.id, TokenManager.getHardwareDeviceId(app))
        assertEquals("CT-Box", TokenManager.getDeviceName(app))
        // The server has no BLE address for a box bound at registration: the scanned one is kept.
        assertEquals(box.address, TokenManager.getBleMac(app))
        // MainActivity opens its own connection, which BleManager refuses while one is open.
        assertFalse(BleManager.get(app).isConnected)
    }

    @Test fun noBoxFoundShowsAMessage() {
        // Clears the shared BleManager the way CtBox.install does, but installs no box, so the
        // scan finds nothing.
        BleManager::class.java.getDeclaredField("shared").apply { isAccessible = true }.set(null, null)
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
        val a = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        // At 9 s the scan is still running and no toast has been shown. After a further 1.1 s
        // (10.1 s in total) the scan has given up.
        pass(9_000)
        assertTrue(a.visible(R.id.scanLayout))
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        pass(1_100)
        assertStuckWith(a, "No CT-Box found")
    }

    @Test fun aFailedConnectShowsItsError() {
        val box = box().install(app)
        box.reachable = false
        val a = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        // Runs 40 s of looper time, enough for the activity's connection attempts to end. The
        // unreachable box answers each attempt with status 133.
        repeat(8) { pass(5_000) }
        assertStuckWith(a, "Connection failed (status=133)")
    }

    @Test fun anEmptyFieldShowsAMessageAndStays() {
        box().install(app)
        val a = formShown()
        // A blank email of one space counts as empty, so the field check trims its input.
        a.register(username(), email = " ")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Please fill in all fields", ShadowToast.getTextOfLatestToast())
        assertTrue(a.findViewById<Button>(R.id.registerBtn).isEnabled)
        assertFalse(a.isFinishing)
    }

    @Test fun aRefusedRegistrationShowsTheServersMessageAndStays() {
        val box = box()
        val owner = username()
        // The box is bound to owner before the activity sees it. Reusing owner's name is refused
        // as a taken username, and a fresh name is refused because the box is already bound.
        signUp(box, owner)
        box.install(app)
        val a = formShown()
        val button = a.findViewById<Button>(R.id.registerBtn)
        for ((name, msg) in listOf(owner to "Username is already taken", username() to "Device is bound to another account")) {
            // Resetting the toast makes waitFor wait for this attempt's toast rather than the
            // previous one.
            ShadowToast.reset()
            a.register(name)
            waitFor("refusal") { ShadowToast.getTextOfLatestToast() != null }
            assertEquals(msg, ShadowToast.getTextOfLatestToast())
            assertTrue(button.isEnabled)
        }
        assertFalse(a.isFinishing)
        // Neither refusal stores a token or starts another activity.
        assertEquals(null, TokenManager.getToken(app))
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }
}
