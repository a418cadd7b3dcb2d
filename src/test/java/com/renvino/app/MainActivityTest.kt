package com.renvino.app

import android.app.AlertDialog
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import com.renvino.app.data.ble.BleManager
import com.renvino.app.ui.bridge.BridgeService
import com.renvino.app.ui.login.LoginActivity
import com.renvino.app.util.TokenManager
import io.socket.client.IO
import java.io.File
import java.net.URI
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import stubs.ctbox.CtBox

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val started = mutableListOf<ActivityController<MainActivity>>()

    @After fun tearDown() = started.forEach { runCatching { it.pause().stop().destroy() } }

    private fun newBox(name: String = "CT-Box") = CtBox(id = "BOX-${System.nanoTime()}", name = name).install(app)

    /** Starts MainActivity and waits for the update check's dialog, so later dialogs are the latest. */
    private fun start(): MainActivity {
        ShadowAlertDialog.reset()
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        started += c
        waitFor("update dialog") { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title } == "Update Available (1.1)" }
        return c.get()
    }

    private fun MainActivity.status() = findViewById<TextView>(R.id.statusText).text.toString()
    private fun MainActivity.tap(id: Int) = check(findViewById<View>(id).performClick())
    private fun MainActivity.bg(id: Int) = shadowOf(findViewById<View>(id).background).createdFromResId
    private fun MainActivity.awaitOnline() = apply { waitFor("online") { status() == "Online" } }
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun serverDevice(id: String) = JSONObject(api("GET", "api/devices/$id").second)
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun AlertDialog.clickSave() {
        check(getButton(AlertDialog.BUTTON_POSITIVE).performClick())
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun connectsToStoredBoxShowsItsNameAndStartsBridge() {
        val box = newBox("Kitchen Box")
        val (_, device) = loggedInWith(app, box)
        val a = start().awaitOnline()
        assertEquals("Kitchen Box", a.findViewById<TextView>(R.id.deviceNameText).text.toString())
        assertEquals("Kitchen Box", TokenManager.getDeviceName(app))
        val bridge = shadowOf(app).nextStartedService
        assertEquals(BridgeService::class.java.name, bridge.component?.className)
        assertEquals(box.address, bridge.getStringExtra("bleMac"))
        assertEquals(device.getString("id"), bridge.getStringExtra("prismaDeviceId"))
    }

    @Test fun bluetoothOffAndUnreachableBoxAreRetriedEveryThreeSeconds() {
        val box = newBox()
        loggedInWith(app, box)
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(false)
        box.reachable = false
        val a = start()
        assertEquals("○ BT off", a.status())
        shadowOf(adapter).setEnabled(true)
        var waited = 0L
        while (a.status() != "○ Retrying..." && waited < 30_000) { idle(500); waited += 500 }
        assertEquals("○ Retrying...", a.status())
        box.reachable = true
        idle(2_900)
        assertNotEquals("Online", a.status())
        idle(200)
        a.awaitOnline()
    }

    @Test fun withoutStoredMacItSaysSoAndTapsAreRefusedOffline() {
        val box = newBox()
        val (_, device) = loggedInWith(app, box)
        TokenManager.saveDeviceInfo(app, device.getString("id"), box.id, "CT-Box", "")
        val a = start()
        assertEquals("○ No device MAC", a.status())
        a.tap(R.id.gpioBtn0)
        assertEquals("Offline", toast())
        assertFalse(box.isOn(0))
        ShadowToast.reset()
        a.tap(R.id.macroBtn0)
        assertEquals("Offline", toast())
    }

    @Test fun switchTapWritesSlotFlipsBackgroundAndSendsStatus() {
        val box = newBox()
        val (token, device) = loggedInWith(app, box)
        val statuses = CopyOnWriteArrayList<JSONObject>()
        val controller = IO.socket(URI.create(StandInServer.baseUrl), IO.Options().apply { auth = mapOf("token" to token) })
        controller.on("device:status") { statuses += it[0] as JSONObject }
        controller.connect()
        try {
            val a = start().awaitOnline()
            waitFor("app socket joined") { controller.connected() && serverDevice(device.getString("id")).getBoolean("online") }
            a.tap(R.id.gpioBtn2)
            assertTrue(box.isOn(2))
            assertEquals(R.drawable.btn_gpio_on, a.bg(R.id.gpioBtn2))
            waitFor("device:status with slot 2 on") { statuses.any { it.getJSONArray("switches").toString() == "[0,0,1,0,0,0]" } }
            a.tap(R.id.gpioBtn2)
            assertFalse(box.isOn(2))
            assertEquals(0, box.switchValue(2))
            assertEquals(R.drawable.btn_gpio_off, a.bg(R.id.gpioBtn2))
        } finally { controller.close() }
    }

    @Test fun editModeRenamesSwitchSavesLocallyUploadsAndSurvivesRestart() {
        val box = newBox()
        val (_, device) = loggedInWith(app, box)
        val a = start()
        a.tap(R.id.editBtn)
        assertEquals("DONE", a.findViewById<Button>(R.id.editBtn).text.toString())
        a.tap(R.id.gpioBtn1)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<EditText>(R.id.configName).setText("  Fan ")
        check(dialog.findViewById<Button>(R.id.configSave).performClick())
        assertFalse(dialog.isShowing)
        assertEquals("EDIT", a.findViewById<Button>(R.id.editBtn).text.toString())
        assertTrue(a.findViewById<Button>(R.id.gpioBtn1).text.startsWith("Fan\n"))
        val local = JSONObject(TokenManager.getGpioNames(app)!!)
        assertEquals("Fan", local.getJSONArray("gpios").getJSONObject(1).getString("name"))
        waitFor("Saved to server") { toast() == "Saved to server" }
        val gpios = serverDevice(device.getString("id")).getJSONObject("gpioConfig").getJSONArray("gpios")
        assertEquals("Fan", gpios.getJSONObject(1).getString("name"))
        assertEquals("0", gpios.getJSONObject(0).getString("name"))

        started.removeAt(0).pause().stop().destroy()
        assertTrue(start().findViewById<Button>(R.id.gpioBtn1).text.startsWith("Fan\n"))
    }

    @Test fun macroDialogSavesStepsAndLoopsAndTheMacroRunsLoopsAndStops() {
        val box = newBox()
        loggedInWith(app, box)
        val first = start()
        first.tap(R.id.editBtn)
        first.tap(R.id.macroBtn0)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val steps = dialog.findViewById<LinearLayout>(R.id.stepsContainer)
        repeat(10) { check(dialog.findViewById<Button>(R.id.addStepBtn).performClick()) }
        assertEquals(10, steps.childCount)
        check(dialog.findViewById<Button>(R.id.addStepBtn).performClick())
        assertEquals("Max 10 steps", toast())
        assertEquals(10, steps.childCount)
        fun row(i: Int, part: Int) = ((steps.getChildAt(i) as LinearLayout).getChildAt(part) as LinearLayout)
        (row(0, 1).getChildAt(2) as EditText).setText("700")
        (row(0, 1).getChildAt(0) as Switch).isChecked = true
        check(row(9, 0).getChildAt(1).performClick())                // deleting a step keeps the others' edits
        assertEquals("700", (row(0, 1).getChildAt(2) as EditText).text.toString())
        assertTrue((row(0, 1).getChildAt(0) as Switch).isChecked)
        // Sequence template: each switch on 500 ms then off 200 ms; the first step's duration is edited.
        check(dialog.findViewById<Button>(R.id.templateSeq).performClick())
        assertEquals(12, steps.childCount)
        assertEquals(1, (row(2, 0).getChildAt(0) as Spinner).selectedItemPosition)
        assertTrue((row(2, 1).getChildAt(0) as Switch).isChecked)
        (row(0, 1).getChildAt(2) as EditText).setText("800")
        dialog.findViewById<View>(R.id.loop3).performClick()
        dialog.findViewById<EditText>(R.id.macroName).setText("Wave")
        check(dialog.findViewById<Button>(R.id.macroSave).performClick())
        assertFalse(dialog.isShowing)
        assertEquals("Wave\n12 steps", first.findViewById<Button>(R.id.macroBtn0).text.toString())

        started.removeAt(0).pause().stop().destroy()
        val a = start().awaitOnline()
        assertEquals("Wave\n12 steps", a.findViewById<Button>(R.id.macroBtn0).text.toString())
        a.tap(R.id.macroBtn1)
        assertEquals("No steps configured", toast())

        var t = 0L
        fun at(ms: Long) { idle(ms - t); t = ms }
        a.tap(R.id.macroBtn0)
        assertTrue(box.isOn(0))
        at(790); assertTrue(box.isOn(0))
        at(810); assertFalse(box.isOn(0)); assertFalse(box.isOn(1))
        at(1010); assertTrue(box.isOn(1))
        at(4290); assertTrue(box.isOn(5))
        at(4490); assertFalse(box.isOn(5)); assertFalse(box.isOn(0))
        at(4510); assertTrue(box.isOn(0))                             // second loop
        at(13_510); assertFalse(box.isOn(0))                          // stopped after three loops
        at(20_000); assertFalse(box.isOn(0))
        // The bridge's trigger runs all three loops and doesn't start a running macro again.
        val trigger = Intent("com.renvino.MACRO_TRIGGER").setPackage(app.packageName).putExtra("index", 0)
        assertTrue(shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(trigger.action) && it.flags == Context.RECEIVER_NOT_EXPORTED })
        app.sendBroadcast(trigger)
        at(20_010); assertTrue(box.isOn(0))
        at(20_900); app.sendBroadcast(trigger)
        at(20_950); assertFalse(box.isOn(0))
        at(29_010); assertTrue(box.isOn(0))
        at(33_510); assertFalse(box.isOn(0))

        a.tap(R.id.macroBtn0)
        assertTrue(box.isOn(0))
        a.tap(R.id.macroBtn0)
        idle(5_000)
        assertTrue(box.isOn(0))
        assertFalse(box.isOn(1))
    }

    @Test fun renameDeviceCutsStoresWritesToBoxAndServer() {
        val box = newBox()
        val (_, device) = loggedInWith(app, box)
        val a = start().awaitOnline()
        fun rename(text: String) {
            a.tap(R.id.editNameBtn)
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            (shadowOf(dialog).view as EditText).setText(text)
            dialog.clickSave()
        }
        rename("Living Room Lamp Left")
        assertEquals("Living Room Lamp", a.findViewById<TextView>(R.id.deviceNameText).text.toString())
        assertEquals("Living Room Lamp", TokenManager.getDeviceName(app))
        assertEquals("Living Room Lamp", box.name)
        waitFor("name on server") { serverDevice(device.getString("id")).getString("name") == "Living Room Lamp" }
        rename("   ")
        assertEquals("CT-Box", TokenManager.getDeviceName(app))
        waitFor("default name on server") { serverDevice(device.getString("id")).getString("name") == "CT-Box" }
        assertEquals("CT-Box", box.name)
    }

    @Test fun renameDeviceReportsServerAndNetworkErrors() {
        val box = newBox()
        loggedInWith(app, box)
        TokenManager.saveDeviceInfo(app, "missing-${System.nanoTime()}", box.id, "CT-Box", "")
        val a = start()
        fun rename() {
            a.tap(R.id.editNameBtn)
            ShadowAlertDialog.getLatestAlertDialog().clickSave()
        }
        rename()
        waitFor("server error toast") { toast()?.startsWith("Server: ") == true }
        assertTrue(toast()!!.contains("Device not found"))
        // ".." can't be put in a request path, so the call fails before it reaches the server.
        TokenManager.saveDeviceInfo(app, "..", box.id, "CT-Box", "")
        rename()
        waitFor("network error toast") { toast()?.startsWith("Network: ") == true }
    }

    @Test fun updateDialogDownloadsAndRefusesUnsignedPackage() {
        val box = newBox()
        loggedInWith(app, box)
        start()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.clickSave()
        assertEquals("Downloading update...", toast())
        waitFor("package refused") { ShadowLog.getLogsForTag("Main").any { it.msg.contains("signature does not match") } }
        assertFalse(File(app.cacheDir, "update.apk").exists())
        val opened = generateSequence { shadowOf(app).nextStartedActivity }.toList()
        assertTrue(opened.none { it.action == Intent.ACTION_VIEW })
    }

    @Test fun logoutStopsEverythingClearsSessionAndOpensLogin() {
        val box = newBox()
        val (_, device) = loggedInWith(app, box)
        TokenManager.saveGpioNames(app, JSONObject().put("macros", JSONArray().put(JSONObject().put("name", "Blink")
            .put("loops", 0).put("steps", JSONArray()
                .put(JSONObject().put("gpio", 0).put("state", true).put("dur", 300))
                .put(JSONObject().put("gpio", 0).put("state", false).put("dur", 300))))).toString())
        val a = start().awaitOnline()
        waitFor("device online on server") { serverDevice(device.getString("id")).getBoolean("online") }
        a.tap(R.id.macroBtn0)
        assertTrue(box.isOn(0))
        idle(100)
        shadowOf(app).clearStartedServices()
        a.tap(R.id.logoutBtn)
        idle(400)
        assertEquals(R.drawable.btn_gpio_on, a.bg(R.id.gpioBtn0))   // the macro would have switched it off at 300 ms
        assertFalse(BleManager.get(app).isConnected)
        assertEquals(BridgeService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
        assertNull(TokenManager.getToken(app))
        assertNull(TokenManager.getPrismaDeviceId(app))
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
        assertTrue(a.isFinishing)
        waitFor("socket closed, device offline") { !serverDevice(device.getString("id")).getBoolean("online") }
    }
}
