/*
 * Downloads a file from the given URL into the app cache as update.apk, then hands it to the
 * system package installer on the main thread through a FileProvider content URI. Any exception in
 * either step ends in a long toast with its message.
 */
package com.renvino.app

import android.content.Intent
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun downloadApk(activity: MainActivity, fullUrl: String) {
    try {
        val apk = File(activity.cacheDir, "update.apk")
        // The copy blocks on the caller's dispatcher until the whole body is written, replacing
        // any earlier update.apk.
        URL(fullUrl).openStream().use { input ->
            FileOutputStream(apk).use { output -> input.copyTo(output) }
        }
        withContext(Dispatchers.Main) {
            val uri = FileProvider.getUriForFile(
                activity, activity.packageName + ".fileprovider", apk
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The read-URI grant lets the installer open the app-private cache file.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            activity.startActivity(intent)
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            Toast.makeText(activity, "Download failed: " + e.message, Toast.LENGTH_LONG).show()
        }
    }
}
