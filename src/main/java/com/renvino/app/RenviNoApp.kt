package com.renvino.app

import android.app.Application
import android.app.LocaleManager
import android.os.Build
import android.os.LocaleList
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

class RenviNoApp : Application() {
    override fun onCreate() {
        super.onCreate()
        val prefs = getSharedPreferences("renvino_lang", MODE_PRIVATE)
        // With no saved choice, English is applied and then stored, so later launches read it
        // back.
        val tag = prefs.getString("selected", null) ?: "en"
        // From Android 13 AppCompat reaches the system's LocaleManager only through a running
        // activity, and none runs yet here, so the language goes to LocaleManager directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getSystemService(LocaleManager::class.java).applicationLocales = LocaleList.forLanguageTags(tag)
        else AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag))
        if (prefs.getString("selected", null) == null) prefs.edit().putString("selected", "en").apply()
    }
}
