package com.jalrafen.audiobible.activity

import android.content.Context

import androidx.appcompat.app.AppCompatActivity

import com.jalrafen.audiobible.data.settings.UserSettings
import com.jalrafen.audiobible.util.LanguageUtils

/**
 * Base activity that applies the user's preferred locale to its context.
 */
open class LanguageAwareActivity: AppCompatActivity() {
    override fun attachBaseContext(newBase: Context?) {
        // newBase!! throws if the framework passes null; the preferred locale is applied before
        // the base context is attached, so every resource lookup in the activity uses it.
        super.attachBaseContext(LanguageUtils.attachLocale(newBase!!, UserSettings.preferredLocale))
    }
}
