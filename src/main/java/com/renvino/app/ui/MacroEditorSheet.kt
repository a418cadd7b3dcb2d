/*
 * Provides a bottom-sheet editor that keeps an ordered list of macro steps (device index, action,
 * intensity, delay), shows it through StepAdapter, and plays it on a background thread that posts
 * each step to onExecute on the UI thread. Steps come from the add-step form, from events fed in
 * through addRecordingEvent, or from one of six preset buttons built from four fixed presets and
 * up to two custom ones. Custom presets are stored as one JSON string in shared preferences. When
 * deviceId and api are set, they are also pushed to and pulled from the server, and a pull
 * replaces the local custom list. The steps list, isPlaying and currentStepIndex are shared by the
 * UI thread, the playback thread and the adapter, which reads the last two through lambdas. Each
 * custom-preset change follows the same order: edit customPresets, save it to preferences, then
 * rebuild the buttons.
 */
package com.renvino.app.ui

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renvino.app.R
import com.renvino.app.data.api.ApiService
import com.renvino.app.util.Constants
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bottom sheet for building, recording, playing and storing macros. onExecute receives device
 * index, action and intensity for each step. deviceId and api enable server sync when both are
 * given. The defaults give the no-argument constructor the framework recreates the sheet with; such
 * a sheet has lost its callbacks and devices, so it closes at once.
 */
class MacroEditorSheet(
    private val deviceNames: List<String> = emptyList(),
    private val deviceColors: List<Int> = emptyList(),
    private val onExecute: (Int, String, Float) -> Unit = { _, _, _ -> },
    private val onStop: () -> Unit = {},
    private val parentContext: Context? = null,
    private val deviceId: String? = null,
    private val api: ApiService? = null,
    private val onRecordState: ((Boolean) -> Unit)? = null
) : BottomSheetDialogFragment() {
    companion object {
        /**
         * Name of the shared preferences file. All custom presets sit under its single key
         * "presets" as one JSON array string.
         */
        private const val PREFS = "renvino_presets"
        /**
         * Four fixed presets with builtin = true, so savePreset and showRenameDialog never change
         * them in place. Device indices are used as written, and the adapter shows a generic label
         * for any index past deviceNames. Each preset ends with a step of delay 0, so playback
         * reaches the end as soon as that step has run.
         */
        private val BUILTIN_PRESETS = listOf(
            PresetSlot("Tidal Wave Build", mutableListOf(
                MacroStep(0, "ON", 0.3f, 1.5f),
                MacroStep(0, "SET", 0.6f, 1.0f),
                MacroStep(1, "ON", 0.5f, 1.5f),
                MacroStep(0, "SET", 1.0f, 0.5f),
                MacroStep(2, "ON", 0.4f, 1.5f),
                MacroStep(1, "SET", 0.8f, 1.0f),
                MacroStep(0, "OFF", 0.0f, 0.8f),
                MacroStep(1, "OFF", 0.0f, 0.5f),
                MacroStep(2, "OFF", 0.0f, 0.0f)
            ), true),
            PresetSlot("Pulse Shock Storm", mutableListOf(
                MacroStep(3, "ON", 0.5f, 0.3f),
                MacroStep(3, "OFF", 0.0f, 0.3f),
                MacroStep(3, "ON", 0.7f, 0.3f),
                MacroStep(3, "OFF", 0.0f, 0.3f),
                MacroStep(3, "ON", 0.9f, 0.5f),
                MacroStep(4, "ON", 0.6f, 1.0f),
                MacroStep(3, "SET", 1.0f, 1.0f),
                MacroStep(4, "SET", 0.8f, 1.0f),
                MacroStep(3, "OFF", 0.0f, 0.3f),
                MacroStep(4, "OFF", 0.0f, 0.0f)
            ), true),
            PresetSlot("Power Thrust Cycle", mutableListOf(
                MacroStep(4, "ON", 0.4f, 2.0f),
                MacroStep(4, "SET", 0.7f, 2.0f),
                MacroStep(4, "SET", 1.0f, 3.0f),
                MacroStep(4, "SET", 0.3f, 1.5f),
                MacroStep(4, "OFF", 0.0f, 1.0f),
                MacroStep(4, "ON", 0.8f, 2.0f),
                MacroStep(4, "SET", 0.5f, 1.0f),
                MacroStep(4, "OFF", 0.0f, 0.0f)
            ), true),
            PresetSlot("Full Orchestra", mutableListOf(
                MacroStep(0, "ON", 0.4f, 1.0f),
                MacroStep(1, "ON", 0.5f, 1.0f),
                MacroStep(2, "ON", 0.3f, 1.0f),
                MacroStep(0, "SET", 0.7f, 2.0f),
                MacroStep(3, "ON", 0.6f, 1.5f),
                MacroStep(4, "ON", 0.5f, 1.0f),
                MacroStep(1, "SET", 0.9f, 2.0f),
                MacroStep(3, "SET", 0.8f, 1.0f),
                MacroStep(0, "OFF", 0.0f, 0.5f),
                MacroStep(1, "OFF", 0.0f, 0.5f),
                MacroStep(2, "OFF", 0.0f, 0.5f),
                MacroStep(3, "OFF", 0.0f, 0.3f),
                MacroStep(4, "OFF", 0.0f, 0.0f)
            ), true)
        )

        /**
         * Parses the array written by saveCustomPresets into non-builtin slots, in stored order. A
         * missing key gives an empty list. A parse error ends reading, and because the catch
         * swallows it, the slots read before the error are still returned.
         */
        fun loadCustomPresets(ctx: Context): MutableList<PresetSlot> {
            val list = mutableListOf<PresetSlot>()
            try {
                val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                val json = prefs.getString("presets", null) ?: return list
                val arr = JSONArray(json)
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    val steps = mutableListOf<MacroStep>()
                    val sArr = obj.getJSONArray("steps")
                    for (j in 0 until sArr.length()) {
                        val s = sArr.getJSONObject(j)
                        // Intensity and delay are stored as doubles, so they are narrowed back to
                        // Float here.
                        steps.add(MacroStep(s.getInt("device"), s.getString("action"), s.getDouble("intensity").toFloat(), s.getDouble("delay").toFloat()))
                    }
                    list.add(PresetSlot(obj.getString("name"), steps, false))
                }
            } catch (_: Exception) {}
            return list
        }

        /**
         * Writes every slot passed in as one JSON array, empty padded slots included, so their
         * names survive a reload. The write replaces the previous value and apply() commits it
         * asynchronously. A failure is swallowed before the write, leaving the stored value
         * unchanged.
         */
        fun saveCustomPresets(ctx: Context, presets: List<PresetSlot>) {
            try {
                val arr = JSONArray()
                for (p in presets) {
                    val obj = JSONObject()
                    obj.put("name", p.name)
                    val sArr = JSONArray()
                    for (s in p.steps) {
                        val sObj = JSONObject()
                        sObj.put("device", s.device)
                        sObj.put("action", s.action)
                        sObj.put("intensity", s.intensity.toDouble())
                        sObj.put("delay", s.delay.toDouble())
                        sArr.put(sObj)
                    }
                    obj.put("steps", sArr)
                    arr.put(obj)
                }
                ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("presets", arr.toString()).apply()
            } catch (_: Exception) {}
        }
    }

    // Loaded on first use, which needs an attached context. Later edits change this list in place,
    // and saveCustomPresets writes it back. For i below 2, index i is shown at grid slot
    // BUILTIN_PRESETS.size + i.
    private val customPresets: MutableList<PresetSlot> by lazy { loadCustomPresets(requireContext()) }

    // Built-in presets, then up to two custom ones, padded with empty slots to six.
    private fun getAllPresets(): List<PresetSlot> {
        val all = mutableListOf<PresetSlot>()
        all.addAll(BUILTIN_PRESETS)
        for (i in 0 until minOf(2, customPresets.size)) all.add(customPresets[i])
        // Padding names are numbered all.size - 3. With four built-ins and no custom presets, the
        // two empty slots get 1 and 2.
        while (all.size < 6) all.add(PresetSlot(getString(R.string.macro_custom, all.size - 3), mutableListOf(), false))
        // The six entries map one-to-one onto the 2×3 button grid built in onCreateView and
        // refreshPresetButtons.
        return all.take(6)
    }

    // Limits the add-step button and convertRecording. loadPreset copies a preset's steps without
    // checking this count.
    private val maxSteps = 100
    // The working list. It is passed by reference to StepAdapter, which reorders it, deletes from
    // it and edits delays in it directly. The playback thread reads it by index while it runs.
    private val steps = mutableListOf<MacroStep>()
    // Set on the UI thread and read by the playback loop before each step, and by the adapter to
    // decide the highlight.
    private var isPlaying = false
    // While true, addRecordingEvent appends to recordingEntries. The record button toggles it, and
    // onDestroyView resets it.
    private var isRecording = false
    // Mirrors the loop checkbox. The playback loop reads it only when it reaches the last step.
    private var isLooping = false

    private lateinit var rvSteps: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var tvStepCount: TextView
    private lateinit var btnPlay: Button
    private lateinit var btnRecord: Button
    private lateinit var cbLoop: CheckBox
    private lateinit var adapter: StepAdapter

    // The thread of the current run. stopPlayback interrupts it to cut short its sleep.
    private var playThread: Thread? = null
    // Cleared when recording starts and turned into steps by convertRecording when it stops.
    private val recordingEntries = mutableListOf<RecordingEntry>()
    // Index of the step being played, or -1 when idle. StepAdapter reads it through a lambda to
    // tint that row.
    private var currentStepIndex = -1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.sheet_macro_editor, container, false)
        // A restored instance came from the no-argument constructor, so it has no callbacks or
        // devices and is dismissed. The rest of setup still runs, so the returned view is
        // complete.
        if (savedInstanceState != null) dismissAllowingStateLoss()

        rvSteps = view.findViewById(R.id.rv_steps)
        tvEmpty = view.findViewById(R.id.tv_empty_steps)
        btnPlay = view.findViewById(R.id.btn_play)
        btnRecord = view.findViewById(R.id.btn_record)
        cbLoop = view.findViewById(R.id.cb_loop)
        // The adapter gets the live steps list and lambdas rather than copies, so every bind sees
        // the current play state and step index.
        adapter = StepAdapter(steps, deviceNames, deviceColors, { isPlaying }, { currentStepIndex })
        rvSteps.layoutManager = LinearLayoutManager(requireContext())
        rvSteps.adapter = adapter

        val presetContainer = view.findViewById<LinearLayout>(R.id.preset_container)
        presetContainer?.removeAllViews()
        if (presetContainer != null) {
            // Two rows of three equal-weight buttons. Here idx = row * 3 + col, so row 1, col 2 is
            // slot 5. A tap loads the preset and a long press opens the rename dialog.
            for (row in 0 until 2) {
                val rowLayout = LinearLayout(requireContext())
                rowLayout.orientation = LinearLayout.HORIZONTAL
                rowLayout.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                if (row > 0) (rowLayout.layoutParams as LinearLayout.LayoutParams).topMargin = dp(6)
                for (col in 0 until 3) {
                    val idx = row * 3 + col
                    val btn = Button(requireContext())
                    // The first getAllPresets call triggers the lazy load of customPresets from
                    // preferences.
                    btn.text = getAllPresets()[idx].name
                    btn.textSize = 9f
                    btn.isAllCaps = false
                    btn.setTextColor(Color.parseColor("#a1a1aa"))
                    btn.setBackgroundColor(Color.parseColor("#2a2a3a"))
                    val lp = LinearLayout.LayoutParams(0, dp(44))
                    lp.weight = 1f
                    if (col < 2) lp.marginEnd = dp(4)
                    btn.layoutParams = lp
                    btn.setOnClickListener { loadPreset(idx) }
                    btn.setOnLongClickListener { showRenameDialog(idx); true }
                    rowLayout.addView(btn)
                }
                presetContainer.addView(rowLayout)
            }
        }

        btnPlay.setOnClickListener { if (isPlaying) stopPlayback() else startPlayback() }
        cbLoop.setOnCheckedChangeListener { _, checked -> isLooping = checked }
        // isRecording is flipped before onRecordState is called, so the caller receives the new
        // state. Starting a recording clears old entries. Stopping one converts the captured
        // events, which replaces the current steps only if at least two events were recorded.
        btnRecord.setOnClickListener {
            isRecording = !isRecording
            onRecordState?.invoke(isRecording)
            if (isRecording) {
                recordingEntries.clear()
                btnRecord.text = getString(R.string.macro_rec) + "*"
                btnRecord.setBackgroundColor(0xFFEF4444.toInt())
            } else {
                btnRecord.text = getString(R.string.macro_rec)
                btnRecord.setBackgroundColor(0xFF7F1D1D.toInt())
                convertRecording()
            }
        }
        view.findViewById<Button>(R.id.btn_save_preset)?.setOnClickListener { showSaveDialog() }
        view.findViewById<Button>(R.id.btn_clear_steps)?.setOnClickListener {
            // The confirmation dialog appears only when there is something to clear, and its
            // message includes the step count.
            if (steps.isEmpty()) return@setOnClickListener
            AlertDialog.Builder(requireContext()).setTitle(R.string.macro_clear_title)
                .setMessage(getString(R.string.macro_clear_message, steps.size))
                .setPositiveButton(R.string.macro_yes_clear) { _, _ -> clearSteps() }
                .setNegativeButton(R.string.cancel, null).show()
        }

        tvStepCount = view.findViewById(R.id.tv_step_count)
        val spDevice = view.findViewById<Spinner>(R.id.sp_device)
        val spAction = view.findViewById<Spinner>(R.id.sp_action)
        val etIntensity = view.findViewById<EditText>(R.id.et_intensity)
        val etDelay = view.findViewById<EditText>(R.id.et_delay)

        // Spinner positions follow deviceNames order, so the selected position is used directly as
        // the step's device index.
        val devAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, deviceNames)
        devAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spDevice.adapter = devAdapter

        // The same three action strings that StepAdapter colours and that the built-in presets
        // use.
        val actAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, listOf("ON", "OFF", "SET"))
        actAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spAction.adapter = actAdapter

        // A blank or unparsable field falls back to intensity 0.5 or delay 1.0. The delay is
        // raised to at least 0.1 s, so 0 becomes 0.1, while the intensity is stored as parsed.
        view.findViewById<Button>(R.id.btn_add_step).setOnClickListener {
            if (steps.size >= maxSteps) {
                Toast.makeText(requireContext(), getString(R.string.macro_max_steps, maxSteps), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val dev = spDevice.selectedItemPosition
            // The cast holds because actAdapter is built from a list of strings.
            val act = spAction.selectedItem as String
            val intensity = etIntensity.text.toString().toFloatOrNull() ?: 0.5f
            val delay = etDelay.text.toString().toFloatOrNull() ?: 1.0f
            steps.add(MacroStep(dev, act, intensity, delay.coerceAtLeast(0.1f)))
            refreshList()
        }

        // Sets the initial empty-or-list visibility and the step count before the sheet is shown.
        refreshList()

        // Runs after the preset buttons exist, so a successful load can rebuild them through
        // refreshPresetButtons.
        loadPresetsFromServer()

        return view
    }

    // Called by the sheet's owner for each device event. Timestamps come from elapsedRealtime, a
    // monotonic clock, so wall-clock changes do not distort the recorded delays. Calls made while
    // not recording are ignored.
    fun addRecordingEvent(device: Int, action: String, intensity: Float) {
        if (!isRecording) return
        recordingEntries.add(RecordingEntry(device, action, intensity, SystemClock.elapsedRealtime()))
    }

    // Each recorded event becomes a step whose delay is the time since the previous event.
    private fun convertRecording() {
        // With fewer than two entries there is no gap to measure, so the current steps are left
        // untouched.
        if (recordingEntries.size < 2) return
        steps.clear()
        // The loop runs over consecutive pairs, so N entries give N - 1 steps. The bound maxSteps
        // + 1 limits the result to maxSteps steps.
        for (i in 1 until minOf(recordingEntries.size, maxSteps + 1)) {
            val prev = recordingEntries[i - 1]
            val curr = recordingEntries[i]
            // Events at 1000 ms and 3470 ms give 2.47 s, which the %.1f format rounds to 2.5.
            // Locale.US keeps a decimal point that toFloat can parse. Gaps under 100 ms become
            // 0.1.
            val delay = ((curr.timestamp - prev.timestamp) / 1000f).coerceAtLeast(0.1f)
            steps.add(MacroStep(curr.device, curr.action, curr.intensity, String.format(Locale.US, "%.1f", delay).toFloat()))
        }
        refreshList()
    }

    // Stops any run first, so the playback thread is not reading the list while it is replaced. An
    // empty slot does nothing and keeps the current steps. The loaded steps are copies, so editing
    // them leaves the preset's own MacroStep objects unchanged.
    private fun loadPreset(idx: Int) {
        stopPlayback()
        val preset = getAllPresets()[idx]
        if (preset.steps.isEmpty()) return
        steps.clear()
        steps.addAll(preset.steps.map { it.copy() })
        refreshList()
    }

    // Uses two dialogs. The first picks one of the six slots by number. The second asks for a
    // name, prefilled with that slot's current name, and an empty entry keeps that name. Without
    // any steps, no dialog opens.
    private fun showSaveDialog() {
        if (steps.isEmpty()) return
        AlertDialog.Builder(requireContext()).setTitle(R.string.macro_save_preset_title)
            .setItems(getAllPresets().mapIndexed { i, _ -> getString(R.string.macro_slot, i + 1) }.toTypedArray()) { _, which ->
                val editText = EditText(requireContext())
                editText.hint = getString(R.string.macro_name_preset)
                editText.setText(getAllPresets()[which].name)
                editText.maxLines = 1
                editText.setSingleLine()
                AlertDialog.Builder(requireContext()).setTitle(R.string.macro_name_preset)
                    .setView(editText).setPositiveButton(R.string.macro_save) { _, _ ->
                        val name = editText.text.toString().trim().ifEmpty { getAllPresets()[which].name }
                        // The list and its steps are copied, so later adds, removals, reorders and
                        // delay edits in the editor do not change the saved preset.
                        savePreset(which, PresetSlot(name, steps.map { it.copy() }.toMutableList(), false))
                    }.setNegativeButton(R.string.cancel, null).show()
            }.setNegativeButton(R.string.cancel, null).show()
    }

    // Maps the chosen grid slot onto an index in customPresets and stores the preset there. It
    // then saves to preferences, syncs to the server, rebuilds the buttons and shows a toast, in
    // that order.
    private fun savePreset(slot: Int, preset: PresetSlot) {
        val builtinCount = BUILTIN_PRESETS.size
        if (slot < builtinCount) {
            // Built-ins are never overwritten: the preset goes into the first shown custom slot
            // that holds no steps, and with both holding a preset nothing is saved.
            val customIdx = freeCustomSlot() ?: return
            while (customPresets.size <= customIdx) customPresets.add(PresetSlot(getString(R.string.macro_custom, customPresets.size + 1), mutableListOf(), false))
            customPresets[customIdx] = preset
        } else {
            val customIdx = slot - builtinCount
            // Example: with customPresets empty and slot 5, customIdx is 1. Two empty slots named
            // with 1 and 2 are added, then index 1 is replaced, so index 0 stays an empty
            // placeholder.
            while (customPresets.size <= customIdx) customPresets.add(PresetSlot(getString(R.string.macro_custom, customPresets.size + 1), mutableListOf(), false))
            customPresets[customIdx] = preset
        }
        saveCustomPresets(requireContext(), customPresets)
        syncPresetsToServer()
        refreshPresetButtons()
        Toast.makeText(requireContext(), getString(R.string.macro_saved, preset.name), Toast.LENGTH_SHORT).show()
    }

    // The first of the two custom slots getAllPresets shows that is missing or holds no steps.
    private fun freeCustomSlot() = (0 until 2).firstOrNull { it >= customPresets.size || customPresets[it].steps.isEmpty() }

    // Needs both deviceId and api. Only custom presets with steps are sent, as plain maps with the
    // same fields as the preferences JSON, and nothing is sent if all are empty. The call runs on
    // Dispatchers.IO in a new scope that does not depend on the sheet, and failures are dropped.
    private fun syncPresetsToServer() {
        val id = deviceId ?: return
        val apiInst = api ?: return
        val toSync = customPresets.filter { it.steps.isNotEmpty() }
        if (toSync.isEmpty()) return
        val presetsJson = toSync.map { p ->
            mapOf("name" to p.name, "steps" to p.steps.map { s ->
                mapOf("device" to s.device, "action" to s.action, "intensity" to s.intensity.toDouble(), "delay" to s.delay.toDouble())
            })
        }
        CoroutineScope(Dispatchers.IO).launch {
            try { apiInst.updatePresets(id, mapOf("presets" to presetsJson)) } catch (_: Exception) {}
        }
    }

    // Runs only when deviceId and api are set, and reads the device JSON from Constants.BASE_URL,
    // taking presets from gpioConfig.presets. A missing field or empty array leaves local presets
    // as they are. A non-empty array replaces customPresets wholesale. Parsing finishes into a
    // separate list first, so an error partway through changes nothing locally.
    private fun loadPresetsFromServer() {
        val id = deviceId ?: return
        api ?: return
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val raw = URL("${Constants.BASE_URL}api/devices/$id").readText()
                val json = JSONObject(raw)
                val config = json.optJSONObject("gpioConfig")
                val serverPresets = config?.optJSONArray("presets") ?: return@launch
                if (serverPresets.length() > 0) {
                    val loaded = mutableListOf<PresetSlot>()
                    for (i in 0 until serverPresets.length()) {
                        val p = serverPresets.getJSONObject(i)
                        val sArr = p.getJSONArray("steps")
                        val pSteps = mutableListOf<MacroStep>()
                        for (j in 0 until sArr.length()) {
                            val s = sArr.getJSONObject(j)
                            pSteps.add(MacroStep(s.getInt("device"), s.getString("action"), s.getDouble("intensity").toFloat(), s.getDouble("delay").toFloat()))
                        }
                        loaded.add(PresetSlot(p.getString("name"), pSteps, false))
                    }
                    // This block runs on Dispatchers.IO, so the list change, its save and the
                    // button rebuild are posted to the main thread.
                    requireActivity().let { a -> a.runOnUiThread { customPresets.clear(); customPresets.addAll(loaded); saveCustomPresets(a, customPresets); refreshPresetButtons() } }
                }
            } catch (_: Exception) {}
        }
    }

    // Prefills the slot's current name, and an empty entry keeps it. Unlike savePreset, this saves
    // to preferences only and does not call syncPresetsToServer.
    private fun showRenameDialog(idx: Int) {
        val editText = EditText(requireContext())
        editText.setText(getAllPresets()[idx].name)
        editText.maxLines = 1
        editText.setSingleLine()
        AlertDialog.Builder(requireContext()).setTitle(R.string.macro_rename_preset)
            .setView(editText).setPositiveButton(R.string.macro_save) { _, _ ->
                val name = editText.text.toString().trim().ifEmpty { getAllPresets()[idx].name }
                val preset = getAllPresets()[idx]
                // Built-ins are never renamed in place. Renaming one puts a custom copy with the
                // new name and the same steps into the first free shown custom slot, if any.
                if (preset.builtin) {
                    val customIdx = freeCustomSlot() ?: return@setPositiveButton
                    val copy = PresetSlot(name, preset.steps.toMutableList(), false)
                    // toMutableList gives the copy its own list, so later changes to the copy's
                    // list do not touch the built-in one.
                    if (customIdx < customPresets.size) customPresets[customIdx] = copy else customPresets.add(copy)
                } else {
                    val customIdx = idx - BUILTIN_PRESETS.size
                    // For a custom slot only the name changes. A padded slot that getAllPresets
                    // shows but customPresets does not yet hold is left as it is.
                    if (customIdx in customPresets.indices) customPresets[customIdx].name = name
                }
                saveCustomPresets(requireContext(), customPresets)
                refreshPresetButtons()
            }.setNegativeButton(R.string.cancel, null).show()
    }

    // Rebuilds the same 2×3 grid as onCreateView from the current getAllPresets. It returns
    // without doing anything once the fragment's view is gone, such as after onDestroyView.
    private fun refreshPresetButtons() {
        val container = view?.findViewById<LinearLayout>(R.id.preset_container) ?: return
        container.removeAllViews()
        for (row in 0 until 2) {
            val rowLayout = LinearLayout(requireContext())
            rowLayout.orientation = LinearLayout.HORIZONTAL
            rowLayout.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            if (row > 0) (rowLayout.layoutParams as LinearLayout.LayoutParams).topMargin = dp(6)
            for (col in 0 until 3) {
                val idx = row * 3 + col
                if (idx >= getAllPresets().size) continue
                val p = getAllPresets()[idx]
                val btn = Button(requireContext())
                btn.text = p.name
                btn.textSize = 9f
                btn.isAllCaps = false
                btn.setTextColor(Color.parseColor("#a1a1aa"))
                btn.setBackgroundColor(Color.parseColor("#2a2a3a"))
                val lp = LinearLayout.LayoutParams(0, dp(44))
                lp.weight = 1f
                if (col < 2) lp.marginEnd = dp(4)
                btn.layoutParams = lp
                btn.setOnClickListener { loadPreset(idx) }
                btn.setOnLongClickListener { showRenameDialog(idx); true }
                rowLayout.addView(btn)
            }
            container.addView(rowLayout)
        }
    }

    // Runs the steps on a plain thread. Each pass sets currentStepIndex, posts a redraw, posts
    // onExecute for the step, then sleeps for the step's delay. With looping on, reaching the end
    // resets i to 0. Otherwise the loop ends and the thread posts stopPlayback. Example: delays
    // 1.5, 1.0 and 0.0 give a run of about 2.5 s before the final stop.
    private fun startPlayback() {
        if (steps.isEmpty()) return
        isPlaying = true
        btnPlay.text = getString(R.string.macro_stop)
        btnPlay.setBackgroundColor(0xFF7F1D1D.toInt())
        playThread = Thread {
            var i = 0
            while (isPlaying && i < steps.size) {
                currentStepIndex = i
                requireActivity().runOnUiThread { adapter.notifyDataSetChanged() }
                // A step deleted on the UI thread meanwhile ends the run.
                val step = steps.getOrNull(i) ?: break
                requireActivity().runOnUiThread { onExecute.invoke(step.device, step.action, step.intensity) }
                // An interrupt from stopPlayback ends the sleep early. The break leaves i below
                // steps.size, so no second stopPlayback is posted.
                try { Thread.sleep((step.delay * 1000).toLong()) } catch (_: InterruptedException) { break }
                i++
                if (i >= steps.size && isLooping && isPlaying) i = 0
            }
            // Posts stopPlayback only when the run went past the last step, or hit the end while
            // breaking on a missing step.
            if (i >= steps.size) requireActivity().runOnUiThread { stopPlayback() }
        }
        playThread?.start()
    }

    // Also called when nothing is playing, by loadPreset, clearSteps and onDestroyView. Every call
    // resets the play button and invokes onStop.
    private fun stopPlayback() {
        isPlaying = false
        currentStepIndex = -1
        playThread?.interrupt()
        playThread = null
        btnPlay.text = getString(R.string.macro_play)
        btnPlay.setBackgroundColor(0xFF7C3AED.toInt())
        // runOnUiThread runs the block at once when already on the UI thread, so UI callers see
        // the refresh before stopPlayback returns.
        requireActivity().runOnUiThread { adapter.notifyDataSetChanged(); onStop.invoke() }
    }

    private fun clearSteps() {
        stopPlayback()
        steps.clear()
        refreshList()
    }

    // Shows either the list or the empty label, and writes the count as the current size out of
    // maxSteps.
    private fun refreshList() {
        rvSteps.visibility = if (steps.isEmpty()) View.GONE else View.VISIBLE
        tvEmpty.visibility = if (steps.isEmpty()) View.VISIBLE else View.GONE
        tvStepCount.text = getString(R.string.macro_step_count, steps.size, maxSteps)
        adapter.notifyDataSetChanged()
    }

    // When the view goes, playback and recording stop, and customPresets is written to preferences
    // once more.
    override fun onDestroyView() {
        super.onDestroyView()
        stopPlayback()
        isRecording = false
        saveCustomPresets(requireContext(), customPresets)
    }

    // Scales a dp value by display density, truncating the result. For example, dp(6) at density
    // 2.625 gives 15.
    private fun dp(px: Int) = (px * resources.displayMetrics.density).toInt()

    // Shows the sheet's steps list and edits it in place. Reordering, deleting and delay edits
    // change the shared list directly, so playback and saving see them without any callback.
    class StepAdapter(
        private val steps: MutableList<MacroStep>,
        private val deviceNames: List<String>,
        private val deviceColors: List<Int>,
        private val isPlaying: () -> Boolean,
        private val currentStepIndex: () -> Int
    ) : RecyclerView.Adapter<StepAdapter.Holder>() {
        // Looks up each row's views once, when the holder is created.
        class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val tvIndex: TextView = view.findViewById(R.id.tv_step_index)
            val tvDevice: TextView = view.findViewById(R.id.tv_step_device)
            val tvAction: TextView = view.findViewById(R.id.tv_step_action)
            val tvIntensity: TextView = view.findViewById(R.id.tv_step_intensity)
            val etDelay: EditText = view.findViewById(R.id.et_step_delay)
            val btnUp: ImageButton = view.findViewById(R.id.btn_step_up)
            val btnDown: ImageButton = view.findViewById(R.id.btn_step_down)
            val btnDelete: ImageButton = view.findViewById(R.id.btn_step_delete)
            val root: View = view.findViewById(R.id.step_root)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_macro_step, parent, false)
            return Holder(v)
        }
        override fun onBindViewHolder(holder: Holder, position: Int) {
            val step = steps[position]
            // Devices past deviceColors fall back to a fixed colour. The same colour also tints
            // the row while that step plays.
            val color = if (step.device < deviceColors.size) deviceColors[step.device] else 0xFFC084FC.toInt()
            holder.tvIndex.text = "${position + 1}"
            // Devices past deviceNames get a generic label formatted with their index.
            holder.tvDevice.text = if (step.device < deviceNames.size) deviceNames[step.device] else holder.itemView.context.getString(R.string.macro_device, step.device)
            holder.tvDevice.setTextColor(color)
            holder.tvAction.text = step.action
            holder.tvAction.setTextColor(when (step.action) { "ON" -> 0xFF22C55E.toInt(); "OFF" -> 0xFF71717A.toInt(); else -> 0xFF3B82F6.toInt() })
            // OFF rows show "--" instead of their intensity.
            holder.tvIntensity.text = if (step.action == "OFF") "--" else String.format("%.2f", step.intensity)
            holder.etDelay.setText(String.format("%.1f", step.delay))
            // The delay is committed only when the field loses focus. Blank or unparsable text
            // keeps the old delay, and other values are raised to at least 0.1, as in the add
            // form. The write goes into the MacroStep itself, so a running playback uses it the
            // next time it reaches that step.
            holder.etDelay.setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) step.delay = holder.etDelay.text.toString().toFloatOrNull()?.coerceAtLeast(0.1f) ?: step.delay
            }
            // The also block runs after steps[position - 1] is read, so the two entries swap. With
            // [A, B] and position 1, index 0 becomes B and index 1 becomes A. Rebinding both rows
            // updates their number labels and the positions their click handlers hold.
            holder.btnUp.setOnClickListener { if (position > 0) { steps[position] = steps[position - 1].also { steps[position - 1] = steps[position] }; notifyItemMoved(position, position - 1); notifyItemRangeChanged(position - 1, 2) } }
            // Mirrors the up button with the next entry, so with [A, B] and position 0 the list
            // becomes [B, A].
            holder.btnDown.setOnClickListener { if (position < steps.size - 1) { steps[position] = steps[position + 1].also { steps[position + 1] = steps[position] }; notifyItemMoved(position, position + 1); notifyItemRangeChanged(position, 2) } }
            // After a removal, rows from this position onward are rebound, so their index labels
            // and the positions their click handlers hold shift down by one.
            holder.btnDelete.setOnClickListener { steps.removeAt(position); notifyItemRemoved(position); notifyItemRangeChanged(position, steps.size) }
            // Only the row at currentStepIndex is tinted while playing, with a faint wash of its
            // device colour at alpha 20 out of 255. Every other row gets the default background.
            if (isPlaying() && position == currentStepIndex()) {
                holder.root.setBackgroundColor(Color.argb(20, Color.red(color), Color.green(color), Color.blue(color)))
            } else {
                holder.root.setBackgroundColor(0xFF1a1a2a.toInt())
            }
        }
        override fun getItemCount() = steps.size
    }
}
