package com.renvino.app.ui

import android.content.DialogInterface.BUTTON_POSITIVE
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.renvino.app.R
import com.renvino.app.api
import com.renvino.app.data.api.RetrofitClient
import com.renvino.app.signUp
import com.renvino.app.util.TokenManager
import com.renvino.app.waitFor
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.ctbox.CtBox

@RunWith(RobolectricTestRunner::class)
class MacroEditorSheetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val executed = mutableListOf<String>()
    private val times = mutableListOf<Long>()
    private val recStates = mutableListOf<Boolean>()
    private var stops = 0
    private lateinit var v: View
    /**
     * One controller per test, so show and the recreate test act on the same host activity.
     */
    private val ctl = Robolectric.buildActivity(AppCompatActivity::class.java)

    private fun show(deviceId: String? = null): MacroEditorSheet {
        // The theme is set before setup so the sheet's views inflate against it.
        val act = ctl.apply { get().setTheme(R.style.Theme_RenviNo) }.setup().get()
        // Only a sheet given a device id gets an API client; without one, presets stay local.
        val sheet = MacroEditorSheet(listOf("A", "B", "C", "D", "E"), List(5) { 0 }, { d, a, i -> executed += "$d $a $i"; times += System.nanoTime() },
            { stops++ }, act, deviceId, deviceId?.let { RetrofitClient.create(app) }) { recStates += it }
        sheet.show(act.supportFragmentManager, "macro")
        idle()
        v = sheet.requireView()
        return sheet
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun click(id: Int) { v.findViewById<View>(id).performClick(); idle() }
    private fun text(id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun count() = text(R.id.tv_step_count)
    /**
     * Presets are laid out in rows of three, so preset 4 is the second button of the second row.
     */
    private fun preset(i: Int) = (v.findViewById<ViewGroup>(R.id.preset_container).getChildAt(i / 3) as ViewGroup).getChildAt(i % 3) as Button
    private fun presetNames() = (0..5).map { preset(it).text.toString() }
    private fun stored() = JSONArray(app.getSharedPreferences("renvino_presets", 0).getString("presets", "[]"))
    private fun storedNames() = (0 until stored().length()).map { stored().getJSONObject(it).getString("name") }

    private fun addStep(device: Int, action: Int, intensity: String = "", delay: String = "") {
        v.findViewById<Spinner>(R.id.sp_device).setSelection(device)
        v.findViewById<Spinner>(R.id.sp_action).setSelection(action)
        v.findViewById<EditText>(R.id.et_intensity).setText(intensity)
        v.findViewById<EditText>(R.id.et_delay).setText(delay)
        click(R.id.btn_add_step)
    }

    private fun row(i: Int): View {
        idleFor(20) // lets the list lay out
        return v.findViewById<RecyclerView>(R.id.rv_steps).findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** The first [n] steps as their rows show them: number, device, action, intensity, delay. */
    private fun rows(n: Int = v.findViewById<RecyclerView>(R.id.rv_steps).adapter!!.itemCount) = (0 until n).map { i ->
        listOf(R.id.tv_step_index, R.id.tv_step_device, R.id.tv_step_action, R.id.tv_step_intensity, R.id.et_step_delay)
            .joinToString(" ") { row(i).findViewById<TextView>(it).text }
    }
    private fun press(i: Int, button: Int) = row(i).findViewById<View>(button).performClick()
    /**
     * A row's delay is taken when its field loses focus, so the listener is called directly after
     * the text is set.
     */
    private fun delay(i: Int, d: String) = row(i).findViewById<EditText>(R.id.et_step_delay).run { setText(d); onFocusChangeListener.onFocusChange(this, false) }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Types [name] into the latest dialog's field and presses its positive button. */
    private fun answer(name: String) {
        // Searches depth first for the first EditText in the dialog's view tree.
        fun edit(g: View): EditText? = g as? EditText ?: (g as? ViewGroup)?.let { p -> (0 until p.childCount).firstNotNullOfOrNull { edit(p.getChildAt(it)) } }
        edit(dialog().window!!.decorView)!!.setText(name)
        dialog().getButton(BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun saveAs(slot: Int, name: String) {
        click(R.id.btn_save_preset)
        // Picks the save slot from the dialog's list, which opens the name prompt that answer
        // fills.
        dialog().listView.performItemClick(null, slot, slot.toLong())
        idle()
        answer(name)
    }

    @Test fun presetButtonFillsStepsAndClearEmptiesThem() {
        show()
        preset(2).performClick(); idle()
        // Built-in preset 2 holds eight steps, and its first row is expected to be E ON at 0.40
        // with a 2.0 s delay.
        assertEquals("8 / 100 steps", count())
        assertEquals(listOf("1 E ON 0.40 2.0"), rows(1))
        delay(0, "5")
        preset(2).performClick(); idle() // the edit left the preset as it was
        assertEquals(listOf("1 E ON 0.40 2.0"), rows(1))
        preset(4).performClick(); idle() // an empty slot leaves the steps
        assertEquals("8 / 100 steps", count())

        click(R.id.btn_clear_steps)
        val confirm = dialog()
        // The confirmation message carries the current step count.
        assertEquals("Remove all 8 steps?", confirm.findViewById<TextView>(android.R.id.message)!!.text)
        confirm.getButton(BUTTON_POSITIVE).performClick(); idle()
        assertEquals("0 / 100 steps", count())
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.tv_empty_steps).visibility)
        click(R.id.btn_clear_steps) // nothing to clear: no dialog
        assertSame(confirm, ShadowDialog.getLatestDialog())
    }

    @Test fun addTakesTheFormWithDefaultsAndAMinimumDelayUpTo100Steps() {
        show()
        addStep(1, 0, "0.8", "0.3")
        addStep(2, 2)
        // The unparseable intensity is shown as "--" for OFF, and the 0.02 s delay is raised to
        // the 0.1 s minimum. Empty fields give 0.50 and 1.0.
        addStep(0, 1, "x", "0.02")
        assertEquals(listOf("1 B ON 0.80 0.3", "2 C SET 0.50 1.0", "3 A OFF -- 0.1"), rows())
        // Three steps plus 98 clicks make 101 attempts, so only the last one is refused with the
        // toast.
        repeat(98) { click(R.id.btn_add_step) }
        assertEquals("Maximum 100 steps", ShadowToast.getTextOfLatestToast())
        assertEquals("100 / 100 steps", count())
    }

    @Test fun itemButtonsMoveAndDeleteSteps() {
        show()
        (0..2).forEach { addStep(it, 0) }
        press(2, R.id.btn_step_up)
        press(1, R.id.btn_step_up)
        assertEquals(listOf("1 C ON 0.50 1.0", "2 A ON 0.50 1.0", "3 B ON 0.50 1.0"), rows())
        press(0, R.id.btn_step_down)
        press(2, R.id.btn_step_delete)
        press(0, R.id.btn_step_delete)
        assertEquals(listOf("1 C ON 0.50 1.0"), rows())
    }

    @Test fun recordTurnsTheGapsBetweenEventsIntoStepDelays() {
        val sheet = show()
        preset(0).performClick(); idle()
        click(R.id.btn_record)
        // Preset 0 fills nine steps first, and a recording with one event must leave them as they
        // are.
        sheet.addRecordingEvent(1, "ON", 0.6f) // a single event has no gap: the steps stay
        click(R.id.btn_record)
        assertEquals("9 / 100 steps", count())

        click(R.id.btn_record)
        sheet.addRecordingEvent(0, "ON", 1f)
        // The 1234 ms gap becomes 1.2 s, and the 30 ms gap is raised to 0.1 s. The three events
        // yield two steps, each carrying the gap before it, and they replace the nine preset
        // steps.
        idleFor(1234)
        sheet.addRecordingEvent(1, "SET", 0.6f)
        idleFor(30)
        sheet.addRecordingEvent(0, "OFF", 0f)
        click(R.id.btn_record)
        sheet.addRecordingEvent(2, "ON", 1f) // not recording: dropped
        assertEquals(listOf(true, false, true, false), recStates)
        assertEquals(listOf("1 B SET 0.60 1.2", "2 A OFF -- 0.1"), rows())
    }

    @Test fun playRunsEachStepAfterThePreviousDelayOnceOrLoopingUntilStopped() {
        show()
        addStep(1, 0, "0.8", "0.3")
        addStep(2, 2, "", "0")
        click(R.id.btn_play)
        // While a step plays, its row's background turns to this translucent black.
        waitFor("the playing row lit") { (row(0).findViewById<View>(R.id.step_root).background as ColorDrawable).color == 0x14000000 }
        waitFor("the end of the run") { stops == 1 }
        assertEquals(listOf("1 ON 0.8", "2 SET 0.5"), executed)
        // The first step's 0.3 s delay has to pass before the second runs, so more than 200 ms
        // must lie between them.
        assertTrue(times[1] - times[0] > 200_000_000)
        assertEquals("Play", text(R.id.btn_play))

        v.findViewById<View>(R.id.cb_loop).performClick()
        click(R.id.btn_play)
        waitFor("a second round") { executed.size >= 6 }
        // With two steps per round, entries 4 and 5 are the third round and must match the first.
        assertEquals(executed.take(2), executed.subList(4, 6))
        // Pressing Play while looping stops the run, which makes the second stop call.
        click(R.id.btn_play)
        assertEquals(2, stops)
        // After a short settle, no further step may run within the next 700 ms.
        Thread.sleep(50); idle()
        val n = executed.size
        Thread.sleep(700); idle()
        assertEquals(n, executed.size)
    }

    /**
     * Each call signs up a new account owning a new box id, so tests never share server state.
     */
    private fun serverDevice() = signUp(CtBox(id = "BOX-MES-${System.nanoTime()}")).let { (token, device) -> token to device.getString("id") }
    /**
     * Returns null when the device has no gpioConfig or no presets yet.
     */
    private fun serverPresets(id: String) = JSONObject(api("GET", "api/devices/$id").second).optJSONObject("gpioConfig")?.optJSONArray("presets")

    @Test fun saveStoresLocallyAndSyncsMappingSlotsToCustomPresets() {
        val (token, id) = serverDevice()
        TokenManager.saveToken(app, token)
        show(id)
        addStep(3, 0, "0.5", "0.5")
        saveAs(5, "X") // custom[1], custom[0] padded with an empty placeholder
        assertEquals("Saved X", ShadowToast.getTextOfLatestToast())
        // Slot 1 keeps its built-in name, slot 4 shows the placeholder and slot 5 shows X.
        assertEquals(listOf("Pulse Shock Storm", "Custom 1", "X"), presetNames().let { listOf(it[1], it[4], it[5]) })
        val x = """{"name":"X","steps":[{"device":3,"action":"ON","intensity":0.5,"delay":0.5}]}"""
        assertEquals("""[{"name":"Custom 1","steps":[]},$x]""", stored().toString())
        waitFor("the server copy") { serverPresets(id)?.toString() == "[$x]" } // the placeholder is not sent
        delay(0, "3")
        preset(5).performClick(); idle() // the edit left X as it was
        assertEquals(listOf("1 D ON 0.50 0.5"), rows())
        saveAs(2, "W") // a built-in slot: the first shown custom slot with no steps
        assertEquals(listOf("W", "X"), presetNames().drop(4))
        saveAs(5, "Y")
        saveAs(4, "Z")
        // Saving Y to slot 5 and then Z to slot 4 leaves the stored list ordered by slot.
        assertEquals(listOf("Z", "Y"), storedNames())
        assertEquals(listOf("Z", "Y"), presetNames().drop(4))
    }

    @Test fun serverPresetsReplaceTheLocalCustomOnes() {
        val (token, id) = serverDevice()
        // The server already holds one custom preset before the sheet opens.
        api("PUT", "api/devices/$id/presets", JSONObject("""{"presets":[{"name":"Srv","steps":[{"device":2,"action":"SET","intensity":0.25,"delay":0.5}]}]}"""), token)
        // Local custom presets that the server's list should replace.
        app.getSharedPreferences("renvino_presets", 0).edit().putString("presets", """[{"name":"Local","steps":[]},{"name":"Old","steps":[]}]""").commit()
        show(id)
        waitFor("the server presets") { preset(4).text == "Srv" }
        // The server sent one preset, so the second custom slot falls back to its placeholder
        // name.
        assertEquals("Custom 2", preset(5).text)
        assertEquals(listOf("Srv"), storedNames())
        preset(4).performClick(); idle()
        assertEquals(listOf("1 C SET 0.25 0.5"), rows())
    }

    private fun rename(i: Int, name: String) { preset(i).performLongClick(); idle(); answer(name) }

    @Test fun renamingABuiltInPutsACustomCopyInAFreeSlotAndACustomOneIsRenamedInPlace() {
        show()
        rename(0, "My Wave")
        // The built-in keeps its name; its renamed copy fills custom slot 4.
        assertEquals(listOf("Tidal Wave Build", "My Wave", "Custom 2"), presetNames().let { listOf(it[0], it[4], it[5]) })
        rename(4, "Wave B")
        rename(5, "Ghost") // a placeholder: nothing to rename
        assertEquals(listOf("Wave B", "Custom 2"), presetNames().drop(4))
        assertEquals(listOf("Wave B"), storedNames())
        preset(4).performClick(); idle()
        // The copy carries the nine steps of built-in preset 0.
        assertEquals("9 / 100 steps", count())
        rename(1, "Storm")
        rename(2, "Thrust") // both shown custom slots hold a preset: no copy
        assertEquals(listOf("Wave B", "Storm"), storedNames())
    }

    @Test fun aRecreatedHostClosesTheSheet() {
        show()
        ctl.recreate(); idle()
        // Recreating the host must leave no sheet fragment under its tag.
        assertEquals(null, ctl.get().supportFragmentManager.findFragmentByTag("macro"))
    }
}
