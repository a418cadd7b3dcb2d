/*
 * Tests LoginActivity against the server, using accounts made with signUp and the api helper. Each
 * test fills the username and password fields and clicks the login button. A successful login must
 * finish the screen, start MainActivity, and fill TokenManager with the session and the account's
 * registered device. Empty fields and a refused password must leave the screen open with a toast.
 * A handler on the root java.util.logging logger collects messages so the test can check that
 * neither the password nor the token appears in them.
 */
package com.renvino.app.ui.login

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import com.renvino.app.MainActivity
import com.renvino.app.R
import com.renvino.app.api
import com.renvino.app.signUp
import com.renvino.app.ui.setup.SetupActivity
import com.renvino.app.util.TokenManager
import com.renvino.app.waitFor
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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
class LoginActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Returns as soon as the click is made; any request runs in the background, so callers either
     * wait or idle the main looper.
     */
    private fun loginAs(username: String, password: String): LoginActivity {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        a.findViewById<EditText>(R.id.usernameInput).setText(username)
        a.findViewById<EditText>(R.id.passwordInput).setText(password)
        a.findViewById<Button>(R.id.loginBtn).performClick()
        return a
    }

    /**
     * The name is unique per call, so sign-ups in different tests never share a username.
     */
    private fun username() = "login${System.nanoTime()}"

    @Test fun loginStoresTheSessionAndTheFirstDeviceThenOpensMain() {
        val box = CtBox(id = "BOX-L${System.nanoTime()}")
        val name = username()
        val (token, device) = signUp(box, name, "pw-1")
        // Registers the box with the account so login has a device to store; the device checks
        // below compare against it.
        api("POST", "api/devices/register-from-app", JSONObject().put("deviceId", box.id).put("bleMac", box.address), token)
        val log = StringBuffer()
        // Appends the message of every record that reaches the root logger's handlers.
        val logged = object : Handler() {
            override fun publish(r: LogRecord) { log.append(r.message) }
            override fun flush() {}
            override fun close() {}
        }
        Logger.getLogger("").addHandler(logged)

        val a = loginAs(name, "pw-1")
        waitFor("login") { a.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        val stored = TokenManager.getToken(app)
        // A 200 from the device list shows the stored value is a working session token, not just a
        // saved string.
        assertEquals(200, api("GET", "api/devices", token = stored).first)
        assertEquals(name, TokenManager.getUsername(app))
        assertNotNull(TokenManager.getUserId(app))
        assertEquals(device.getString("id"), TokenManager.getPrismaDeviceId(app))
        assertEquals(box.id, TokenManager.getHardwareDeviceId(app))
        assertEquals("CT-Box", TokenManager.getDeviceName(app))
        assertEquals(box.address, TokenManager.getBleMac(app))
        assertFalse("pw-1" in log || stored!! in log) // the HTTP log keeps no password or token
        Logger.getLogger("").removeHandler(logged)
    }

    @Test fun anEmptyFieldShowsAMessageAndStays() {
        // A whitespace-only username counts as empty, and so does an empty password.
        for ((user, password) in listOf("  " to "pw", "someone" to "")) {
            val a = loginAs(user, password)
            // No request is made, so idling the main looper is enough for the toast to appear.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("Please enter username and password", ShadowToast.getTextOfLatestToast())
            assertTrue(a.findViewById<Button>(R.id.loginBtn).isEnabled)
            assertFalse(a.isFinishing)
            // Cleared so the next pair's check reads its own toast.
            ShadowToast.reset()
        }
    }

    @Test fun aWrongPasswordShowsTheServersMessageAndStays() {
        val name = username()
        signUp(CtBox(id = "BOX-L${System.nanoTime()}"), name, "right")
        val a = loginAs(name, "wrong")
        // The button is disabled while the request is in flight and is enabled again after the
        // refusal.
        assertFalse(a.findViewById<Button>(R.id.loginBtn).isEnabled)
        waitFor("refusal") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast())
        assertTrue(a.findViewById<Button>(R.id.loginBtn).isEnabled)
        assertFalse(a.isFinishing)
        // A refused login stores no token and starts no screen.
        assertNull(TokenManager.getToken(app))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test fun theRegisterButtonOpensSetup() {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        a.findViewById<Button>(R.id.registerBtn).performClick()
        assertEquals(SetupActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}
