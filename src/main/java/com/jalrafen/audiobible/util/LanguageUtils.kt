/*
 * Maps between the app's language codes and Java Locales, reads the device's current locale, and
 * builds locale-specific contexts, strings, capitalisation, RTL checks and number formatting. The
 * app spells Chinese variants as zh-Hant and zh-Hans. The normalising helpers translate these to
 * and from the Locale tags. Every other code passes through unchanged.
 */
package com.jalrafen.audiobible.util

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.text.TextUtils
import android.view.View
import com.jalrafen.audiobible.BuildConfig
import java.text.NumberFormat
import java.util.Locale

class LanguageUtils {

    companion object {

        /**
         * Each bundled code becomes a Locale; the two Chinese script codes map to the JDK Chinese
         * constants rather than being parsed as tags.
         */
        @JvmStatic
        fun getAvailableLanguages(): List<Locale> =
                BuildConfig.BUNDLED_LOCALES.map { lang -> when(lang) {
                    "zh-Hant" -> Locale.TRADITIONAL_CHINESE
                    "zh-Hans" -> Locale.SIMPLIFIED_CHINESE
                    else -> Locale.forLanguageTag(lang)
                } }

        /**
         * Reverses the mapping in getAvailableLanguages: Locale.TRADITIONAL_CHINESE gives tag
         * "zh-TW", which is returned as "zh-Hant"; any other locale returns its own tag.
         */
        @JvmStatic
        fun getNormalizedLanguageTagForLocale(locale: Locale): String {
            val languageTag = locale.toLanguageTag()
            return when (languageTag) {
                Locale.TRADITIONAL_CHINESE.toLanguageTag() -> "zh-Hant"
                Locale.SIMPLIFIED_CHINESE.toLanguageTag() -> "zh-Hans"
                else -> languageTag
            }
        }

        /**
         * Inverse of getNormalizedLanguageTagForLocale: "zh-Hant" becomes "zh-TW" and "zh-Hans"
         * becomes "zh-CN"; other codes are returned as given.
         */
        @JvmStatic
        fun getNormalizedLanguageTagForAppCode(code: String) : String {
            return when (code) {
                "zh-Hant" -> Locale.TRADITIONAL_CHINESE.toLanguageTag()
                "zh-Hans" -> Locale.SIMPLIFIED_CHINESE.toLanguageTag()
                else -> code
            }
        }

        @JvmStatic
        fun getCurrentLocale(context: Context): Locale =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // From API 24 on, configurations hold a locale list, and the first entry is
                    // the preferred one.
                    context.resources.configuration.locales[0]
                } else {
                    @Suppress("DEPRECATION") context.resources.configuration.locale
                }

        @JvmStatic
        fun getLocalizedString(context: Context, resId: Int, locale: Locale): String =
                attachLocale(context, locale).resources.getString(resId)

        /**
         * Returns a new context whose configuration is a copy with the locale and matching layout
         * direction set, leaving the passed context unchanged.
         */
        @JvmStatic
        fun attachLocale(context: Context, locale: Locale): Context =
                context.createConfigurationContext(Configuration(context.resources.configuration).apply {
                    setLocale(locale)
                    setLayoutDirection(locale)
                    // Side effect: every call also replaces the JVM-wide default locale.
                    Locale.setDefault(locale)
                })

        @JvmStatic
        fun capitalize(source: String, locale: Locale): String =
                source.capitalize(locale)

        @JvmStatic
        fun isRTL(context: Context): Boolean =
                TextUtils.getLayoutDirectionFromLocale(getCurrentLocale(context)) == View.LAYOUT_DIRECTION_RTL

        /**
         * The string is passed to the Locale constructor as a language code, not parsed as a
         * language tag.
         */
        @JvmStatic
        fun translateNumber(num: Int, locale: String) : String =
                NumberFormat.getInstance(Locale(locale)).format(num)

    }
}
