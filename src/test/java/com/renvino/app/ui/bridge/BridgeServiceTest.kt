/*
 * Tests BridgeService under Robolectric against the server at StandInServer.baseUrl, with a CtBox
 * installed in the app. One test logs in with the box and connects a second socket as the owner's
 * controller. It starts the service with the device id and the box address, then checks that the
 * controller's switch and macro commands reach the box or a local broadcast, and that the device's
 * online flag follows the service's life. The other test starts the service without its extras and
 * checks that it stops itself.
 */
package com.renvino.app.ui.bridge

import android.content.Intent
import com.renvino.app.StandInServer
import com.renvino.app.api
import com.renvino.app.loggedInWith
import com.renvino.app.util.TokenManager
import com.renvino.app.waitFor
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ctbox.CtBox

@RunWith(RobolectricTestRunner::class)
class BridgeServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Kept in a field so tearDown can close the socket even when an assertion fails first; it
     * stays null in the test that opens none.
     */
    private var controller: Socket? = null

    @After fun tearDown() { controller?.close() }

    /**
     * Reads only the first device the account lists, so it relies on the box's device being listed
     * first.
     */
    private fun online(token: String) = JSONArray(api("GET", "api/devices", token = token).second).getJSONObject(0).getBoolean("online")

    /** Job 12: the bridge relays the owner's remote commands to the box and leaves the device when it ends. */
    @Test fun relaysCommandsFromTheServerToTheBox() {
        // The nanoTime suffix gives each run its own box id, so ids never repeat across tests.
        val box = CtBox(address = "24:0A:C4:00:12:01", id = "BOX-BR-${System.nanoTime()}").install(app)
        val (token, device) = loggedInWith(app, box)
        val devId = device.getString("id")
        val controller = IO.socket(StandInServer.baseUrl, IO.Options().apply { auth = mapOf("token" to token) })
            .also { this.controller = it }
        controller.connect()

        val intent = Intent(app, BridgeService::class.java).putExtra("prismaDeviceId", devId).putExtra("bleMac", box.address)
        // The start id is 1 here; the restart below uses 2, as each start gets a new id.
        val bridge = Robolectric.buildService(BridgeService::class.java, intent).create().startCommand(0, 1)
        // A foreground notification shows the service passed its checks instead of stopping as in
        // the second test.
        assertTrue(shadowOf(bridge.get()).lastForegroundNotification != null)

        // These waits poll because the service connects on its own threads, so nothing is ready
        // when startCommand returns.
        waitFor("device online") { online(token) }
        waitFor("controller connected") { controller.connected() }
        // Started again while running, it keeps one connection, which it drops when it ends.
        bridge.startCommand(0, 2)

        fun command(type: String, payload: JSONObject) = controller.emit("device:command", JSONObject()
            .put("deviceId", devId).put("command", JSONObject().put("type", type).put("payload", payload)))

        // The BLE link is opened when the socket joins; a switch command is written once it is up.
        waitFor("switch 4 written") {
            // The command is resent on each poll while the switch is still off, and sending stops
            // once isOn(4) turns true.
            if (!box.isOn(4)) command("switch", JSONObject().put("index", 4).put("state", true))
            box.isOn(4)
        }
        // This is sent only after the on state is seen, so the zero awaited next can come only
        // from this command.
        command("switch", JSONObject().put("index", 4).put("state", false))
        waitFor("switch 4 off") { box.switchValue(4) == 0 }

        command("macro", JSONObject().put("index", 2))
        waitFor("macro broadcast") {
            shadowOf(app).broadcastIntents.any { it.action == "com.renvino.MACRO_TRIGGER" && it.`package` == app.packageName && it.getIntExtra("index", -1) == 2 }
        }

        // Destroying the service must drop its socket, and the online check then turns false.
        bridge.destroy()
        waitFor("device offline") { !online(token) }
    }

    /** Without a device id or a login token the service stops itself instead of bridging. */
    @Test fun stopsItselfWithoutDeviceOrToken() {
        // With no extras and nothing saved, the service stops before going foreground and leaves
        // no notification.
        val noDevice = Robolectric.buildService(BridgeService::class.java, Intent(app, BridgeService::class.java))
            .create().startCommand(0, 1).get()
        assertTrue(shadowOf(noDevice).isStoppedBySelf)
        assertNull(shadowOf(noDevice).lastForegroundNotification)

        // This saves device info but no token, so only the missing token can make the second start
        // stop.
        TokenManager.saveDeviceInfo(app, "some-device", "BOX-X", "CT-Box", "")
        val noToken = Robolectric.buildService(BridgeService::class.java, Intent(app, BridgeService::class.java))
            .create().startCommand(0, 1).get()
        assertTrue(shadowOf(noToken).isStoppedBySelf)
    }
}
