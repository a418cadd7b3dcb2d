/*
 * Controls a Bluetooth LE device with six switchable outputs and user-defined timed macros, and
 * mirrors the switch states to a Socket.IO server. onCreate sends users who are not logged in to
 * LoginActivity; otherwise it wires the buttons, loads saved names and macros, starts the bridge
 * service and begins the BLE connection. The BLE connect callback marks the screen online, opens
 * the socket, joins the device room, starts a 30 s heartbeat and pushes the switch states; the
 * disconnect callback undoes this and schedules a reconnect in 3 s. Output taps and macro steps
 * both update switchState, send it over BLE and emit device:status. Edits are stored as one JSON
 * string and uploaded, and macros run as a chain of delayed main-looper posts, one step per post.
 */
package com.renvino.app

import android.app.AlertDialog
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.renvino.app.data.ble.BleManager
import com.renvino.app.ui.bridge.BridgeService
import com.renvino.app.ui.call.VideoCallActivity
import com.renvino.app.ui.login.LoginActivity
import com.renvino.app.util.Constants
import com.renvino.app.util.TokenManager

import io.socket.client.IO
import io.socket.client.Socket

import java.io.File
import java.net.URI
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Settings for one output. The GPIO dialog only writes a name, with "switch", 0 and 0 for the
     * other fields, but loadConfigs can restore other type, freq and duration values from storage,
     * and saveConfigs writes all four fields.
     */
    data class GpioConfig(
        val name: String,
        val type: String,
        val freq: Int,
        val duration: Int
    )

    /**
     * One macro step: set output gpioIndex to state, then wait durationMs before the next step.
     * The dialog's Save and loadConfigs clamp the duration to 10..60000, and executeMacroStep
     * clamps it again when it schedules the delay.
     */
    data class MacroStep(
        val gpioIndex: Int,
        val state: Boolean,
        val durationMs: Int
    )

    /**
     * loops counts full passes over steps. 0 means the macro repeats until it is stopped, because
     * executeMacroStep only ends a macro when loops is above 0.
     */
    data class MacroConfig(
        val name: String,
        val steps: List<MacroStep>,
        val loops: Int
    )

    /**
     * Set from BleManager.get in autoConnectBle and null until then, so setSwitch and
     * setDeviceName calls made before the first connect attempt do nothing.
     */
    private var bleManager: BleManager? = null
    /**
     * Created lazily, at most once, by ensureSocketConnected on the first BLE connection, and
     * reused on later reconnects.
     */
    private var socket: Socket? = null

    private lateinit var statusText: TextView
    private lateinit var deviceNameText: TextView
    private lateinit var editNameBtn: TextView
    private lateinit var onlineDot: View
    private lateinit var editBtn: Button

    /**
     * Six entries indexed like Constants.GPIO_PINS. The default name is the pin label, and the
     * dialog falls back to that same label when a name is left blank.
     */
    internal val gpioConfigs = Array(6) { GpioConfig("${Constants.GPIO_PINS[it]}", "switch", 0, 0) }
    /**
     * The last state this screen sent for each output. It is never read back from the device, and
     * it is reset to false on BLE disconnect and when an output's config is saved.
     */
    private val switchState = BooleanArray(6) { false }

    /**
     * Four slots are loaded and persisted, but the buttons, the broadcast receiver and
     * stopAllMacros only cover indices 0..2.
     */
    internal val macroConfigs = Array(4) { MacroConfig("Macro ${it + 1}", emptyList(), 1) }
    /**
     * True while a macro's step chain is active. executeMacroStep checks it before each step, so
     * clearing it ends the chain even if a step is already queued.
     */
    private val runningMacros = BooleanArray(4)
    /**
     * Holds the handler of each macro's latest pending delay, so that stopMacro can remove it.
     */
    private val macroHandlers = arrayOfNulls<Handler>(4)

    /**
     * Filled from the layout ids gpioBtn0..gpioBtn5 through getIdentifier. A missing id leaves
     * null, and every later ?. call on it does nothing.
     */
    private val gpioButtons = arrayOfNulls<Button>(6)
    private val macroButtons = arrayOfNulls<Button>(3)

    /**
     * While true, taps open the config dialogs instead of switching outputs or running macros, and
     * the broadcast receiver ignores triggers.
     */
    private var isEditMode = false
    /**
     * Set to true only inside the main-thread post of the BLE connect callback, and set to false
     * in the disconnect post. It gates taps, receiver-triggered macros, heartbeats and the
     * reconnect task.
     */
    private var isOnline = false
    /**
     * Together with reconnectTask, this keeps at most one reconnect pending, because
     * scheduleBleReconnect cancels the previous pair before it posts a new one.
     */
    private var reconnectHandler: Handler? = null
    private var reconnectTask: Runnable? = null
    /**
     * Together with heartbeatTask, this holds the single repeating heartbeat chain that
     * startHeartbeat creates and stopHeartbeat removes.
     */
    private var heartbeatHandler: Handler? = null
    private var heartbeatTask: Runnable? = null
    private var videoCallBtn: Button? = null
    private var currentDeviceName = "CT-Box"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        statusText = findViewById(R.id.statusText)
        deviceNameText = findViewById(R.id.deviceNameText)
        editNameBtn = findViewById(R.id.editNameBtn)
        onlineDot = findViewById(R.id.onlineDot)
        editBtn = findViewById(R.id.editBtn)

        // The stored name fills the header before the login check, with "CT-Box" when nothing is
        // stored. The BLE connect callback later replaces it with the name the device reports.
        val savedName = TokenManager.getDeviceName(this)
        currentDeviceName = savedName ?: "CT-Box"
        deviceNameText.text = currentDeviceName
        // The dot stays hidden until the BLE connect callback shows it.
        onlineDot.visibility = View.GONE

        // This returns before any button, socket, BLE or receiver setup. That is why onDestroy
        // wraps unregisterReceiver in a try: after this early return the receiver was never
        // registered.
        if (!TokenManager.isLoggedIn(this)) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        checkForUpdate()

        // The button ids are built from names such as gpioBtn3, so the layout must define exactly
        // these names for the buttons to respond.
        for (i in 0 until 6) {
            val id = resources.getIdentifier("gpioBtn$i", "id", packageName)
            gpioButtons[i] = findViewById(id)
            gpioButtons[i]?.setOnClickListener { onGpioClick(i) }
        }
        for (i in 0 until 3) {
            val id = resources.getIdentifier("macroBtn$i", "id", packageName)
            macroButtons[i] = findViewById(id)
            macroButtons[i]?.setOnClickListener { onMacroClick(i) }
        }

        // Configs load before the first label pass, so the buttons show stored names right away
        // rather than the defaults.
        loadConfigs()
        updateAllLabels()

        // Toggling only flips the mode and redraws. Saving a GPIO or macro dialog also turns edit
        // mode off and resets this button's text and color.
        editBtn.setOnClickListener {
            isEditMode = !isEditMode
            editBtn.text = if (isEditMode) "DONE" else "EDIT"
            editBtn.setTextColor(if (isEditMode) 0xFFFF6EC7.toInt() else 0xFFC7FF6E.toInt())
            updateAllLabels()
        }

        editNameBtn.setOnClickListener { showRenameDialog() }

        // Stops the macro timers, heartbeat and pending reconnect, then disconnects the socket and
        // BLE, stops BridgeService and clears TokenManager before going back to the login screen.
        findViewById<Button>(R.id.logoutBtn).setOnClickListener {
            stopAllMacros()
            stopHeartbeat()
            cancelBleReconnect()
            socket?.disconnect()
            bleManager?.disconnect()
            stopService(Intent(this, BridgeService::class.java))
            TokenManager.clear(this)
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }

        // Starts hidden and is shown by the BLE connect callback and hidden again by the
        // disconnect callback.
        videoCallBtn = findViewById(R.id.videoCallBtn)
        videoCallBtn?.setOnClickListener {
            startActivity(Intent(this, VideoCallActivity::class.java))
        }

        // The bridge service starts only when a device id is stored. The BLE connection is
        // attempted either way and reports its own status text.
        startBridgeIfDeviceExists()
        autoConnectBle()

        // RECEIVER_NOT_EXPORTED keeps other apps from delivering this action, so only broadcasts
        // from within the app can start a macro.
        val filter = IntentFilter("com.renvino.MACRO_TRIGGER")
        ContextCompat.registerReceiver(this, macroReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /**
     * Starts the macro named by the "index" extra only if the index is 0..2, the screen is online
     * and not in edit mode, the macro has steps, and it is not already running. A missing extra
     * reads as -1 and is ignored. Unlike the button, a trigger never stops a running macro: a
     * second trigger for index 1 while macro 1 runs does nothing.
     */
    private val macroReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent ?: return
            val idx = intent.getIntExtra("index", -1)
            if (idx in 0 until 3 && isOnline && !isEditMode && macroConfigs[idx].steps.isNotEmpty() && !runningMacros[idx]) {
                startMacro(idx)
                Handler(Looper.getMainLooper()).post { updateAllLabels() }
            }
        }
    }

    /**
     * A normal tap flips the local state, then sends it over BLE, redraws and emits device:status.
     * For example, output 2 going from off to on calls setSwitch(2, true) and emits switches with
     * a 1 at position 2.
     */
    private fun onGpioClick(index: Int) {
        if (isEditMode) showGpioEditDialog(index)
        else {
            if (!isOnline) { Toast.makeText(this, "Offline", Toast.LENGTH_SHORT).show(); return }
            switchState[index] = !switchState[index]
            bleManager?.setSwitch(index, switchState[index])
            updateAllLabels()
            syncDeviceStatus()
        }
    }

    /**
     * A tap toggles the macro: it stops the macro if it is running and starts it otherwise. Empty
     * macros are refused with a toast.
     */
    private fun onMacroClick(index: Int) {
        if (isEditMode) showMacroEditDialog(index)
        else {
            if (!isOnline) { Toast.makeText(this, "Offline", Toast.LENGTH_SHORT).show(); return }
            if (macroConfigs[index].steps.isEmpty()) { Toast.makeText(this, "No steps configured", Toast.LENGTH_SHORT).show(); return }
            if (runningMacros[index]) stopMacro(index)
            else startMacro(index)
        }
    }

    private fun showRenameDialog() {
        val input = EditText(this).apply {
            setText(currentDeviceName)
            setTextColor(0xFFEDE9FE.toInt())
            setHintTextColor(0xFF4A4A6A.toInt())
            hint = "Device name"
            textSize = 14f
            setPadding(24, 16, 24, 16)
            background = null
            setMaxLines(1)
        }
        val builder = AlertDialog.Builder(this)
            .setTitle("Device Name")
            .setView(input)
            .setPositiveButton("Save") { _, _ ->
                val name = input.text.toString().trim().take(16).ifEmpty { "CT-Box" }
                currentDeviceName = name
                deviceNameText.text = name
                TokenManager.saveDeviceName(this, name)
                bleManager?.setDeviceName(name)
                CoroutineScope(Dispatchers.IO).launch { renameDevice(name) }
            }
            .setNegativeButton("Cancel", null)
        builder.show().window?.setBackgroundDrawableResource(R.drawable.bg_dialog)
    }

    private fun showGpioEditDialog(index: Int) {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_gpio_config, null)
        val dialog = AlertDialog.Builder(this).setView(view).create()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        val c = gpioConfigs[index]
        view.findViewById<TextView>(R.id.configTitle).text = "${Constants.GPIO_PINS[index]}"
        view.findViewById<EditText>(R.id.configName).setText(c.name)
        view.findViewById<Button>(R.id.configCancel).setOnClickListener { dialog.dismiss() }
        view.findViewById<Button>(R.id.configSave).setOnClickListener {
            val name = view.findViewById<EditText>(R.id.configName).text.toString().trim()
            // Saving keeps only the name, resets type, freq and duration to "switch", 0 and 0, and
            // a blank name falls back to the pin label.
            gpioConfigs[index] = GpioConfig(name.ifEmpty { "${Constants.GPIO_PINS[index]}" }, "switch", 0, 0)
            // The output's local state is reset to off, and its config is then persisted, uploaded
            // and shown with edit mode turned off.
            switchState[index] = false
            saveConfigs()
            uploadConfigs()
            isEditMode = false
            updateAllLabels()
            editBtn.text = "EDIT"
            editBtn.setTextColor(0xFFC7FF6E.toInt())
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Works on a mutable copy of the macro's steps, rebuilding the cards from that copy after
     * every add, delete or template. Save reads the final values from the cards themselves, not
     * from the copy.
     */
    private fun showMacroEditDialog(index: Int) {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_macro_config, null)
        val dialog = AlertDialog.Builder(this).setView(view).create()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        val mc = macroConfigs[index]
        view.findViewById<TextView>(R.id.macroTitle).text = "Macro ${index + 1}"
        view.findViewById<EditText>(R.id.macroName).setText(mc.name)

        val stepsContainer = view.findViewById<LinearLayout>(R.id.stepsContainer)
        // Edits touch this copy only. macroConfigs changes only when Save runs, so Cancel discards
        // everything.
        val steps = mc.steps.toMutableList()

        // Reads the rows' unsaved edits back into steps before a step is added or deleted.
        fun readRows() = steps.indices.forEach { si ->
            val row = stepsContainer.getChildAt(si) as LinearLayout
            // Children are read by position, so this must match the order rebuildSteps adds them:
            // the spinner is at index 0 of the top row, and the switch and duration field are at
            // indices 0 and 2 of the bottom row. A non-numeric duration reads as 200 and is not
            // clamped here.
            val top = row.getChildAt(0) as LinearLayout; val bottom = row.getChildAt(1) as LinearLayout
            steps[si] = MacroStep((top.getChildAt(0) as Spinner).selectedItemPosition, (bottom.getChildAt(0) as Switch).isChecked,
                (bottom.getChildAt(2) as EditText).text.toString().toIntOrNull() ?: 200)
        }

        // Recreates every card from steps. Each delete button captures its own index si, which
        // stays correct because every change to the list triggers a full rebuild.
        fun rebuildSteps() {
            stepsContainer.removeAllViews()
            steps.forEachIndexed { si, s ->
                val row = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(12, 10, 12, 10)
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { bottomMargin = 8 }
                    background = getDrawable(R.drawable.card_status)
                }

                // Top line: GPIO spinner + delete
                val topRow = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = android.view.Gravity.CENTER_VERTICAL
                }
                val spin = Spinner(this).apply {
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    val adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_dropdown_item,
                        gpioConfigs.mapIndexed { i, c -> "${Constants.GPIO_PINS[i]}${c.name}" })
                    this.adapter = adapter
                    setSelection(s.gpioIndex)
                    setPopupBackgroundDrawable(getDrawable(R.drawable.bg_dialog))
                }
                val del = Button(this).apply {
                    text = ""; setTextColor(0xFFF87171.toInt()); textSize = 14f
                    background = null
                    // readRows runs before the removal so unsaved edits on the other cards survive
                    // the rebuild. For example, deleting card 1 of 3 keeps the typed durations of
                    // cards 0 and 2.
                    setOnClickListener { readRows(); steps.removeAt(si); rebuildSteps() }
                }
                topRow.addView(spin)
                topRow.addView(del)

                // Bottom line: ON/OFF + duration
                val bottomRow = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = android.view.Gravity.CENTER_VERTICAL
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { topMargin = 8 }
                }
                // The switch's text follows its checked state, both on creation and on every
                // toggle.
                val switch = Switch(this).apply {
                    isChecked = s.state
                    text = if (s.state) "" else "OFF"
                    setTextColor(0xFFEDE9FE.toInt())
                    setOnCheckedChangeListener { _, isChecked -> text = if (isChecked) "" else "OFF" }
                }
                val durLabel = TextView(this).apply {
                    text = ""; textSize = 14f; setPadding(12, 0, 4, 0)
                }
                // Numeric input limits the field to digits. An empty or too-long value fails
                // toIntOrNull and becomes 200 when it is read.
                val durEdit = EditText(this).apply {
                    setText(s.durationMs.toString())
                    inputType = InputType.TYPE_CLASS_NUMBER
                    setTextColor(0xFFEDE9FE.toInt())
                    setBackgroundResource(R.drawable.input_bg)
                    textSize = 14f
                    setPadding(12, 8, 4, 8)
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                }
                val msLabel = TextView(this).apply {
                    text = ""; setTextColor(0xFF8B8BAE.toInt()); textSize = 12f; setPadding(4, 0, 0, 0)
                }
                // The order of these addView calls sets the child indices (switch 0, label 1,
                // field 2) that readRows and handleSaveClick depend on.
                bottomRow.addView(switch)
                bottomRow.addView(durLabel)
                bottomRow.addView(durEdit)
                bottomRow.addView(msLabel)

                row.addView(topRow)
                row.addView(bottomRow)
                stepsContainer.addView(row)
            }
        }

        rebuildSteps()

        view.findViewById<Button>(R.id.addStepBtn).setOnClickListener {
            // The 10-step cap applies to manual adds only. Each add first saves the visible edits
            // through readRows and then appends an off step for output 0 with 200 ms.
            if (steps.size < 10) { readRows(); steps.add(MacroStep(0, false, 200)); rebuildSteps() } else { Toast.makeText(this, "Max 10 steps", Toast.LENGTH_SHORT).show() }
        }

        // Templates
        view.findViewById<Button>(R.id.templatePulse).setOnClickListener {
            // Each template discards the current list, so it skips readRows, and fills it with an
            // on step and an off step for each of the six outputs in turn, 12 steps in all. One
            // Pulse pass takes 6 × (200 + 300) = 3000 ms, Seq takes 6 × 700 = 4200 ms, and Blink
            // takes 6 × 400 = 2400 ms.
            steps.clear()
            for (i in 0 until 6) { steps.add(MacroStep(i, true, 200)); steps.add(MacroStep(i, false, 300)) }
            rebuildSteps()
        }
        view.findViewById<Button>(R.id.templateSeq).setOnClickListener {
            steps.clear()
            for (i in 0 until 6) { steps.add(MacroStep(i, true, 500)); steps.add(MacroStep(i, false, 200)) }
            rebuildSteps()
        }
        view.findViewById<Button>(R.id.templateBlink).setOnClickListener {
            steps.clear()
            for (i in 0 until 6) { steps.add(MacroStep(i, true, 200)); steps.add(MacroStep(i, false, 200)) }
            rebuildSteps()
        }

        val loopGroup = view.findViewById<RadioGroup>(R.id.loopGroup)
        // Loop counts other than 1, 3, 5 or 0 are shown as 1, so saving without a change rewrites
        // them as 1.
        when (mc.loops) { 1 -> loopGroup.check(R.id.loop1); 3 -> loopGroup.check(R.id.loop3); 5 -> loopGroup.check(R.id.loop5); 0 -> loopGroup.check(R.id.loopInf); else -> loopGroup.check(R.id.loop1) }

        view.findViewById<Button>(R.id.macroCancel).setOnClickListener { dialog.dismiss() }
        // Save is handed to MacroSaveClickListener together with the card container, loop group,
        // macro index, name field and dialog.
        view.findViewById<Button>(R.id.macroSave).setOnClickListener(
            MacroSaveClickListener(stepsContainer, loopGroup, this, index, view.findViewById(R.id.macroName), dialog))
        dialog.show()
    }

    companion object {
        /** The macro dialog's Save: reads the step cards and loop choice back into macro [index]. */
        fun handleSaveClick(stepsContainer: LinearLayout, loopGroup: RadioGroup, activity: MainActivity, index: Int,
                            macroName: EditText, dialog: AlertDialog, view: View) = with(activity) {
            val newSteps = mutableListOf<MacroStep>()
            for (si in 0 until stepsContainer.childCount) {
                // Each as? check with continue skips a child that does not have the card shape,
                // instead of throwing.
                val card = stepsContainer.getChildAt(si) as? LinearLayout ?: continue
                val topRow = card.getChildAt(0) as? LinearLayout ?: continue
                val bottomRow = card.getChildAt(1) as? LinearLayout ?: continue
                val spin = topRow.getChildAt(0) as? Spinner ?: continue
                val switch = bottomRow.getChildAt(0) as? Switch ?: continue
                val durEdit = bottomRow.getChildAt(2) as? EditText ?: continue
                // The duration is clamped, or defaults when the field is not a number. For
                // example, "5" becomes 10, "90000" becomes 60000 and "" becomes 200.
                newSteps.add(MacroStep(spin.selectedItemPosition, switch.isChecked, durEdit.text.toString().toIntOrNull()?.coerceIn(10, 60000) ?: 200))
            }
            // With no radio button checked, or an unknown id, the macro runs one pass.
            val loops = when (loopGroup.checkedRadioButtonId) {
                R.id.loop1 -> 1; R.id.loop3 -> 3; R.id.loop5 -> 5; R.id.loopInf -> 0; else -> 1
            }
            // A running macro sees the new steps at its next step, because executeMacroStep reads
            // macroConfigs again each time.
            macroConfigs[index] = MacroConfig(
                macroName.text.toString().trim().ifEmpty { "Macro ${index + 1}" },
                newSteps, loops
            )
            saveConfigs()
            uploadConfigs()
            isEditMode = false
            updateAllLabels()
            editBtn.text = "EDIT"
            editBtn.setTextColor(0xFFC7FF6E.toInt())
            dialog.dismiss()
        }
    }

    private fun startMacro(index: Int) {
        runningMacros[index] = true
        macroButtons[index]?.setBackgroundResource(R.drawable.btn_primary)
        // The first step runs at once on the calling thread; every later step waits for the
        // previous step's delay.
        executeMacroStep(index, 0, 0)
    }

    /**
     * Runs one step, then posts itself for the next step after that step's duration. When the
     * index passes the end, the pass counter decides whether to stop or restart at step 0 right
     * away. With loops = 3 and two steps, passes 0, 1 and 2 run, and at the end of pass 2 the
     * check 2 + 1 >= 3 stops the macro. With loops = 1 it stops after one pass, and with loops = 0
     * it never stops on its own.
     */
    private fun executeMacroStep(macroIdx: Int, stepIdx: Int, loopCount: Int) {
        if (!runningMacros[macroIdx]) return
        val mc = macroConfigs[macroIdx]
        if (mc.steps.isEmpty()) { stopMacro(macroIdx); return }
        if (stepIdx >= mc.steps.size) {
            val maxLoops = mc.loops
            if (maxLoops > 0 && loopCount + 1 >= maxLoops) { stopMacro(macroIdx); return }
            executeMacroStep(macroIdx, 0, loopCount + 1)
            return
        }
        val step = mc.steps[stepIdx]
        // A step with an out-of-range output index changes nothing, but its delay still applies.
        if (step.gpioIndex in 0 until 6) {
            switchState[step.gpioIndex] = step.state
            bleManager?.setSwitch(step.gpioIndex, step.state)
        }
        // The redraw is posted because this method may be reached from the broadcast receiver.
        Handler(Looper.getMainLooper()).post { updateAllLabels() }
        syncDeviceStatus()

        // A new Handler is made for each step and stored, so macroHandlers always points at the
        // one holding the pending post that stopMacro must cancel.
        val handler = Handler(Looper.getMainLooper())
        macroHandlers[macroIdx] = handler
        handler.postDelayed({
            executeMacroStep(macroIdx, stepIdx + 1, loopCount)
        }, step.durationMs.coerceIn(10, 60000).toLong())
    }

    /**
     * Clearing the flag stops any step already running, and removeCallbacksAndMessages(null) drops
     * the post that is still queued on the stored handler.
     */
    private fun stopMacro(index: Int) {
        runningMacros[index] = false
        macroHandlers[index]?.removeCallbacksAndMessages(null)
        macroHandlers[index] = null
        macroButtons[index]?.setBackgroundResource(R.drawable.btn_outline)
    }

    /**
     * Covers macros 0..2, the ones that have buttons.
     */
    private fun stopAllMacros() {
        for (i in 0 until 3) stopMacro(i)
    }

    /**
     * In edit mode, output buttons show the pin label and name on an outline background. Otherwise
     * they show the name, with the background chosen by switchState. Macro buttons show their step
     * count, or "(empty)", and turn white while running.
     */
    private fun updateAllLabels() {
        for (i in 0 until 6) {
            val on = switchState[i]
            val text = if (isEditMode) "${Constants.GPIO_PINS[i]}\n${gpioConfigs[i].name}"
            else "${gpioConfigs[i].name}\n${if (on) "" else ""}"
            val bg = if (isEditMode) R.drawable.btn_outline else if (on) R.drawable.btn_gpio_on else R.drawable.btn_gpio_off
            gpioButtons[i]?.text = text
            gpioButtons[i]?.setBackgroundResource(bg)
        }
        for (i in 0 until 3) {
            val mc = macroConfigs[i]
            val text = if (isEditMode) "Edit\n${mc.name}"
            else "${mc.name}\n${if (mc.steps.isEmpty()) "(empty)" else "${mc.steps.size} steps"}"
            macroButtons[i]?.text = text
            macroButtons[i]?.textSize = 11f
            macroButtons[i]?.setBackgroundResource(R.drawable.btn_macro)
            macroButtons[i]?.setTextColor(if (runningMacros[i]) 0xFFFFFFFF.toInt() else 0xFFEDE9FE.toInt())
        }
    }

    /**
     * When nothing is stored, the defaults stay. Shorter arrays fill only their first entries,
     * extra entries are ignored, and missing keys keep the current value. Bad JSON is logged, and
     * entries parsed before the error are kept.
     */
    private fun loadConfigs() {
        val saved = TokenManager.getGpioNames(this) ?: return
        try {
            val obj = JSONObject(saved)
            if (obj.has("gpios")) {
                val arr = obj.getJSONArray("gpios")
                for (i in 0 until minOf(arr.length(), 6)) {
                    val o = arr.getJSONObject(i)
                    gpioConfigs[i] = GpioConfig(
                        o.optString("name", gpioConfigs[i].name),
                        o.optString("type", gpioConfigs[i].type),
                        o.optInt("freq", gpioConfigs[i].freq),
                        o.optInt("duration", gpioConfigs[i].duration)
                    )
                }
            }
            if (obj.has("macros")) {
                val arr = obj.getJSONArray("macros")
                for (i in 0 until minOf(arr.length(), 4)) {
                    val o = arr.getJSONObject(i)
                    val stepsArr = o.optJSONArray("steps") ?: JSONArray()
                    val steps = (0 until stepsArr.length()).map { stepsArr.getJSONObject(it) }.map {
                        // Stored steps are clamped on load. For example, gpio 9 becomes 5 and dur
                        // 0 becomes 10, while a missing dur defaults to 500.
                        MacroStep(it.optInt("gpio", 0).coerceIn(0, 5), it.optBoolean("state", false), it.optInt("dur", 500).coerceIn(10, 60000))
                    }
                    macroConfigs[i] = MacroConfig(o.optString("name", macroConfigs[i].name), steps, o.optInt("loops", 1))
                }
            }
        } catch (e: Exception) { Log.e("Main", "Load configs fail", e) }
    }

    /**
     * Writes all six output configs and all four macros. The key names must match what loadConfigs
     * reads back.
     */
    private fun saveConfigs() {
        val obj = JSONObject()
        val gpioArr = JSONArray()
        gpioConfigs.forEach { c -> gpioArr.put(JSONObject().apply { put("name", c.name); put("type", c.type); put("freq", c.freq); put("duration", c.duration) }) }
        obj.put("gpios", gpioArr)
        val macroArr = JSONArray()
        for (i in macroConfigs.indices) {
            val mc = macroConfigs[i]
            val stepsArr = JSONArray()
            mc.steps.forEach { s -> stepsArr.put(JSONObject().apply { put("gpio", s.gpioIndex); put("state", s.state); put("dur", s.durationMs) }) }
            macroArr.put(JSONObject().apply { put("name", mc.name); put("steps", stepsArr); put("loops", mc.loops) })
        }
        obj.put("macros", macroArr)
        TokenManager.saveGpioNames(this, obj.toString())
    }

    /**
     * Does nothing unless both a token and a device id are stored. Otherwise it runs
     * uploadConfigsCoroutine on an IO coroutine with this activity.
     */
    private fun uploadConfigs() {
        val token = TokenManager.getToken(this) ?: return
        val deviceId = TokenManager.getPrismaDeviceId(this) ?: return
        CoroutineScope(Dispatchers.IO).launch { uploadConfigsCoroutine(this@MainActivity, deviceId, token) }
    }

    private fun autoConnectBle() {
        val mac = TokenManager.getBleMac(this)
        // With no stored MAC there is nothing to reconnect to, so no retry is scheduled.
        if (mac.isNullOrEmpty()) { statusText.text = "○ No device MAC"; return }
        statusText.text = "Offline"
        val adapter = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // When the adapter is missing or disabled, it tries again in 3 s.
        if (adapter == null || !adapter.isEnabled) { statusText.text = "○ BT off"; scheduleBleReconnect(); return }
        // The previous manager is disconnected before BleManager.get is called and connect starts
        // again.
        bleManager?.disconnect()
        bleManager = BleManager.get(this)
        // Three callbacks follow: connect, failure and disconnect. In the connect callback, only
        // the UI and isOnline changes are posted to the main thread. Cancelling the retry, socket
        // setup, joining, heartbeat and status sync run directly in the callback.
        bleManager?.connect(adapter.getRemoteDevice(mac), { addr, name ->
            Handler(Looper.getMainLooper()).post {
                statusText.text = "Online"
                onlineDot.visibility = View.VISIBLE
                currentDeviceName = name
                deviceNameText.text = name
                TokenManager.saveDeviceName(this, name)
                isOnline = true
                videoCallBtn?.visibility = View.VISIBLE
            }
            cancelBleReconnect()
            ensureSocketConnected()
            // This join succeeds only if the socket is already connected. On the first connection,
            // the socket's connect listener sends the join instead.
            emitDeviceJoin()
            startHeartbeat()
            syncDeviceStatus()
        }, { msg ->
            Handler(Looper.getMainLooper()).post { statusText.text = "○ Retrying..." }
            Log.e("Main", "$msg")
            scheduleBleReconnect()
        }, {
            Log.d("Main", "BLE disconnected")
            // Leaves the device room, stops the heartbeat and macros, resets all outputs to off on
            // screen, and schedules a reconnect.
            socket?.emit("device:leave", JSONObject().apply { put("deviceId", prismaDeviceId()) })
            stopHeartbeat()
            stopAllMacros()
            Handler(Looper.getMainLooper()).post {
                statusText.text = "Offline"
                onlineDot.visibility = View.GONE
                isOnline = false
                videoCallBtn?.visibility = View.GONE
                for (i in 0 until 6) switchState[i] = false
                updateAllLabels()
            }
            scheduleBleReconnect()
        })
    }

    private fun scheduleBleReconnect() {
        cancelBleReconnect()
        reconnectHandler = Handler(Looper.getMainLooper())
        // The task only reconnects if the screen is still offline when it runs.
        reconnectTask = Runnable { if (!isOnline) autoConnectBle() }
        reconnectHandler?.postDelayed(reconnectTask!!, 3000L)
    }

    private fun cancelBleReconnect() {
        // With no task pending, this returns before clearing the handler field.
        reconnectHandler?.removeCallbacks(reconnectTask ?: return)
        reconnectHandler = null; reconnectTask = null
    }

    private fun ensureSocketConnected() {
        if (socket == null) {
            val token = TokenManager.getToken(this) ?: return
            // The token goes in the Socket.IO handshake auth. Without a token, no socket is
            // created and the later emits are skipped.
            socket = IO.socket(URI.create(Constants.BASE_URL), IO.Options().apply { auth = mapOf("token" to token) })
            // The join and status sync run again each time the client fires its connect event.
            socket?.on(Socket.EVENT_CONNECT) { emitDeviceJoin(); syncDeviceStatus() }
            socket?.connect()
        }
        if (isOnline) { emitDeviceJoinBridge(); startHeartbeatBridge() }
    }
    private fun emitDeviceJoinBridge() { val id = prismaDeviceId(); if (id.isEmpty()) return }
    private fun startHeartbeatBridge() { startHeartbeat() }
    /**
     * Returns "" when no id is stored. Only emitDeviceJoin checks for that; the other emits send
     * it as it is.
     */
    fun prismaDeviceId(): String { return TokenManager.getPrismaDeviceId(this) ?: "" }

    /**
     * Sends the join only when an id exists and the socket is connected; otherwise it skips it
     * silently.
     */
    private fun emitDeviceJoin() {
        val id = prismaDeviceId()
        if (id.isNotEmpty() && socket?.connected() == true) {
            socket?.emit("device:join", JSONObject().apply { put("deviceId", id) })
        }
    }

    /**
     * Dropped when the socket is not connected. Switch states are sent as 0 or 1, so [true, false,
     * false, false, false, false] becomes switches [1,0,0,0,0,0].
     */
    private fun syncDeviceStatus() {
        if (socket?.connected() != true) return
        socket?.emit("device:status", JSONObject().apply {
            put("deviceId", prismaDeviceId())
            put("bleConnected", true)
            put("switches", JSONArray(switchState.map { if (it) 1 else 0 }))
        })
    }

    /**
     * stopHeartbeat runs first so only one chain exists. The first beat goes out at once and later
     * beats every 30000 ms. A beat skipped because the socket or BLE is down still reschedules, so
     * the chain runs until stopHeartbeat.
     */
    private fun startHeartbeat() {
        stopHeartbeat()
        heartbeatHandler = Handler(Looper.getMainLooper())
        heartbeatTask = object : Runnable {
            override fun run() {
                if (socket?.connected() == true && isOnline && bleManager?.isConnected == true) {
                    socket?.emit("device:heartbeat", JSONObject().apply { put("deviceId", prismaDeviceId()) })
                }
                heartbeatHandler?.postDelayed(this, 30000)
            }
        }
        heartbeatHandler?.post(heartbeatTask!!)
    }
    /**
     * Removing the task and clearing both fields ends the chain, because the next run will not be
     * posted.
     */
    private fun stopHeartbeat() { heartbeatHandler?.removeCallbacks(heartbeatTask ?: return); heartbeatHandler = null; heartbeatTask = null }

    /**
     * Starts BridgeService in the foreground with the stored device id and BLE MAC (an empty
     * string when no MAC is stored). It does nothing when no id is stored.
     */
    private fun startBridgeIfDeviceExists() {
        val id = TokenManager.getPrismaDeviceId(this) ?: return
        ContextCompat.startForegroundService(this, Intent(this, BridgeService::class.java).apply {
            putExtra("prismaDeviceId", id)
            putExtra("bleMac", TokenManager.getBleMac(this@MainActivity) ?: "")
        })
    }

    /**
     * Timers are stopped before BLE and the socket disconnect, so no queued step, heartbeat or
     * reconnect runs against a torn-down activity.
     */
    override fun onDestroy() {
        stopAllMacros()
        stopHeartbeat()
        cancelBleReconnect()
        bleManager?.disconnect()
        socket?.disconnect()
        // The receiver is registered only after the login check, so unregistering can throw; the
        // try ignores that.
        try { unregisterReceiver(macroReceiver) } catch (_: Exception) {}
        super.onDestroy()
    }

    /**
     * Fetches BASE_URL + "api/version" and shows the update dialog on the main thread only when
     * the server's versionCode is higher than the installed one. A missing versionCode or
     * downloadUrl, or any network or parse error, is swallowed, and no dialog appears.
     */
    private fun checkForUpdate() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val json = URL("${Constants.BASE_URL}api/version").readText()
                val obj = JSONObject(json)
                val serverCode = obj.getInt("versionCode")
                val serverName = obj.optString("versionName", "")
                val url = obj.getString("downloadUrl")
                val notes = obj.optString("releaseNotes", "")

                val currentCode = packageManager.getPackageInfo(packageName, 0).versionCode
                if (serverCode > currentCode) {
                    withContext(Dispatchers.Main) { showUpdateDialog(this@MainActivity, serverName, notes, url) }
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Joins the base URL and the path with exactly one slash, so a base ending in "/" plus
     * "/files/app.apk" produces a single slash. The Toast runs on the calling thread, so this must
     * be called from the main thread.
     */
    fun downloadAndInstall(relativeUrl: String) {
        val fullUrl = Constants.BASE_URL.trimEnd('/') + "/" + relativeUrl.trimStart('/')
        Toast.makeText(this, "Downloading update...", Toast.LENGTH_LONG).show()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Each download overwrites the same cache file, and a file whose signature does
                // not match is deleted before returning.
                val file = File(cacheDir, "update.apk")
                URL(fullUrl).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
                if (!hasMatchingSignature(file)) {
                    file.delete()
                    Log.e("Main", "Update package signature does not match installed app")
                    return@launch
                }
                // The content URI uses the app's "<package>.fileprovider" authority. Read
                // permission is granted so the installer can open the file.
                val uri = FileProvider.getUriForFile(this@MainActivity, "$packageName.fileprovider", file)
                withContext(Dispatchers.Main) {
                    startActivity(Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(uri, "application/vnd.android.package-archive")
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
                    })
                }
            } catch (e: Exception) {
                Log.e("Main", "Update download fail", e)
            }
        }
    }

    /**
     * The APK must parse, carry this app's package name, and have a non-empty signature set equal
     * to the installed one. The sets are compared as sets, so order does not matter, and it
     * returns false otherwise.
     */
    private fun hasMatchingSignature(apk: File): Boolean {
        val archive = packageManager.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNATURES) ?: return false
        if (archive.packageName != packageName) return false
        val expected = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures?.toSet()
        val actual = archive.signatures?.toSet()
        return !expected.isNullOrEmpty() && expected == actual
    }
}
