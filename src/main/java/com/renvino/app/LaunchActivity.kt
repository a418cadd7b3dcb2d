/*
 * Gates app entry on runtime permissions and the location service. onCreate builds the permission
 * list for the running SDK level. If the user is logged in and everything is in place, it goes
 * straight to MainActivity; otherwise checkAndRequestPermissions starts a dialog-led flow. That
 * flow asks for each missing permission in turn through permLauncher and requestNextPermission,
 * sharing the pendingPerms queue and currentPerm. It ends in showMainScreen, or sets
 * waitingFromSettings so onResume restarts the check after a trip to system settings.
 */
package com.renvino.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.renvino.app.ui.login.LoginActivity
import com.renvino.app.ui.setup.SetupActivity
import com.renvino.app.util.TokenManager

class LaunchActivity : AppCompatActivity() {

    /**
     * Filled once in onCreate. Its order is the order in which permission prompts appear.
     */
    private val requiredPerms = mutableListOf<String>()
    /**
     * Queue of permissions still to prompt for. The front entry is removed as each one is handled.
     */
    private var pendingPerms = mutableListOf<String>()
    /**
     * The permission whose system prompt is open. The result callback ignores results that arrive
     * while this is null.
     */
    private var currentPerm: String? = null
    private var waitingFromSettings = false

    /**
     * Registered as a property initializer so registration happens before the activity starts, as
     * the Activity Result API requires. A denial without a rationale is treated as permanent. A
     * denial with a rationale moves on to the next queued permission, and that permission stays
     * missing for the next check.
     */
    private val permLauncher: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val perm = currentPerm ?: return@registerForActivityResult
        currentPerm = null
        if (granted) {
            requestNextPermission()
        } else if (!shouldShowRequestPermissionRationale(perm)) {
            showRequiredDeniedDialog()
        } else {
            requestNextPermission()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch)

        // For example, API 31 yields BLUETOOTH_SCAN, BLUETOOTH_CONNECT, ACCESS_FINE_LOCATION and
        // ACCESS_BACKGROUND_LOCATION; API 33 adds READ_MEDIA_IMAGES; API 28 yields only
        // ACCESS_FINE_LOCATION and READ_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requiredPerms.add(Manifest.permission.BLUETOOTH_SCAN)
            requiredPerms.add(Manifest.permission.BLUETOOTH_CONNECT)
        }
        requiredPerms.add(Manifest.permission.ACCESS_FINE_LOCATION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            requiredPerms.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            requiredPerms.add(Manifest.permission.READ_MEDIA_IMAGES)
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            requiredPerms.add(Manifest.permission.READ_EXTERNAL_STORAGE)

        // finish() drops this screen from the back stack, and return keeps the permission flow
        // from starting.
        if (TokenManager.isLoggedIn(this) && requiredGranted()) {
            startActivity(Intent(this, MainActivity::class.java))
            finish(); return
        }

        // A logged-in user with anything missing also lands here and ends on the login and setup
        // buttons, not MainActivity.
        checkAndRequestPermissions()
    }

    override fun onResume() {
        super.onResume()
        // The flag is set when the user leaves for the app or location settings. Back from there,
        // the check runs again: everything granted shows the buttons, anything else asks again.
        if (waitingFromSettings) {
            // Cleared before rechecking so that a later ordinary resume does not rerun the flow.
            waitingFromSettings = false
            checkAndRequestPermissions()
        }
    }

    private fun requiredGranted(): Boolean {
        if (!requiredPerms.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED })
            return false
        // Also require location service enabled for BLE scanning
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    private fun checkAndRequestPermissions() {
        if (requiredGranted()) { showMainScreen(); return }

        // Check if permissions are all granted but location service is off
        val permsOk = requiredPerms.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }
        if (permsOk) {
            AlertDialog.Builder(this)
                .setTitle("开启定位")
                .setMessage("蓝牙需要开启定位服务才能扫描设备")
                .setPositiveButton("开启") { _, _ -> waitingFromSettings = true; startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
                .setNegativeButton("跳过") { _, _ -> showMainScreen() }
                .show()
            return
        }

        // Keeps requiredPerms order, so the dialog text and the prompt sequence match.
        val missing = requiredPerms.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
        // Replaces the queue outright, discarding anything left from an earlier round.
        pendingPerms = missing.toMutableList()

        val desc = missing.joinToString("\n") { permissionLabel(it) }
        AlertDialog.Builder(this)
            .setTitle("需要以下权限 (${missing.size} 项)")
            .setMessage("$desc\n\n将依次弹出系统确认框，请点击「允许」")
            .setPositiveButton("开始") { _, _ -> requestNextPermission() }
            .setNegativeButton("退出") { _, _ -> finish() }
            .setCancelable(false)
            .show()
    }

    /**
     * Unknown permissions fall back to the text after the last dot, e.g. android.permission.CAMERA
     * gives CAMERA.
     */
    private fun permissionLabel(p: String): String = when (p) {
        Manifest.permission.BLUETOOTH_SCAN -> "• 蓝牙扫描 — 发现附近设备"
        Manifest.permission.BLUETOOTH_CONNECT -> "• 蓝牙连接 — 与设备通信"
        Manifest.permission.ACCESS_FINE_LOCATION -> "• 精确定位 — 蓝牙扫描必须"
        Manifest.permission.ACCESS_BACKGROUND_LOCATION -> "• 后台定位 — 熄屏后保持连接"
        Manifest.permission.READ_MEDIA_IMAGES -> "• 读取照片 — 头像上传"
        Manifest.permission.READ_EXTERNAL_STORAGE -> "• 存储读写 — 保存数据"
        else -> "• ${p.substringAfterLast('.')}"
    }

    /**
     * Re-checks each queued entry, so ones granted meanwhile are skipped. It launches at most one
     * prompt and returns; permLauncher's callback calls back in to continue. Once the queue is
     * empty it proceeds even if some permissions were denied.
     */
    private fun requestNextPermission() {
        while (pendingPerms.isNotEmpty()) {
            val perm = pendingPerms.removeAt(0)
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                currentPerm = perm
                permLauncher.launch(perm)
                return
            }
        }
        // No more pending requests, now check location service
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            AlertDialog.Builder(this)
                .setTitle("开启定位")
                .setMessage("蓝牙需要开启定位服务才能扫描设备")
                .setPositiveButton("开启") { _, _ -> waitingFromSettings = true; startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
                .setNegativeButton("跳过") { _, _ -> showMainScreen() }
                .show()
        } else {
            showMainScreen()
        }
    }

    /**
     * Reached only from the result callback. Not cancelable, so the user must either leave for
     * settings or exit.
     */
    private fun showRequiredDeniedDialog() {
        AlertDialog.Builder(this)
            .setTitle("权限被拒绝")
            .setMessage("部分权限被永久拒绝，请在系统设置中手动开启")
            .setPositiveButton("打开设置") { _, _ ->
                waitingFromSettings = true
                // The package: URI opens this app's own details page. The onResume check runs on
                // return.
                startActivity(Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:$packageName")
                ))
            }
            .setNegativeButton("退出") { _, _ -> finish() }
            .setCancelable(false)
            .show()
    }

    /**
     * Only attaches click listeners to the layout's buttons, so they do nothing until this runs.
     * Repeated calls replace the listeners.
     */
    private fun showMainScreen() {
        findViewById<Button>(R.id.loginBtn).setOnClickListener {
            startActivity(Intent(this, LoginActivity::class.java))
        }
        findViewById<Button>(R.id.setupBtn).setOnClickListener {
            startActivity(Intent(this, SetupActivity::class.java))
        }
    }
}
