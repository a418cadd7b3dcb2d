package com.renvino.app

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

class RenviNoApp : Application() {
    override fun onCreate() {
        super.onCreate()
        val prefs = getSharedPreferences("renvino_lang", MODE_PRIVATE)
        // With no saved choice, English is applied and then stored, so later launches read it
        // back.
        val tag = prefs.getString("selected", null) ?: "en"
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag))
        if (prefs.getString("selected", null) == null) prefs.edit().putString("selected", "en").apply()
    }
}
