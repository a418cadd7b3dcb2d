package com.renvino.app

import java.io.File

suspend fun downloadApk(activity: MainActivity, fullUrl: String) {
    try {
        val apk = File(activity.cacheDir, "update.apk")
        java.net.URL(fullUrl).openStream().use { input ->
            java.io.FileOutputStream(apk).use { output -> input.copyTo(output) }
        }
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
            val uri = androidx.core.content.FileProvider.getUriForFile(
                activity, activity.getPackageName() + ".fileprovider", apk
            )
            val intent = android.content.Intent(android.content.Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            activity.startActivity(intent)
        }
    } catch (e: Exception) {
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
            android.widget.Toast.makeText(activity, "Download failed: " + e.message, android.widget.Toast.LENGTH_LONG).show()
        }
    }
}
