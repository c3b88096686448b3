/*
 * Lets the user preview a light, dark or system appearance and stores the choice when the screen
 * closes. Checking a radio button sets a night mode local to this activity and recreates it. The
 * pending style survives that recreation through the saved-instance bundle. Only a destroy that is
 * not a recreation writes the setting and the app-wide default night mode, and only when the style
 * differs from the one read at construction.
 */
package com.jalrafen.audiobible.activity

import android.os.Bundle
import android.widget.RadioGroup
import androidx.appcompat.app.AppCompatDelegate
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.data.settings.AppearanceStyle
import com.jalrafen.audiobible.data.settings.UserSettings
import com.jalrafen.audiobible.view.BookView

class AppearancePickerActivity : SettingsPreviewActivity(), RadioGroup.OnCheckedChangeListener {

    /**
     * Read when the instance is built, falling back to SYSTEM; each recreated instance reads it
     * again and still gets the stored value, since saving happens only on a final destroy.
     */
    private val _originalStyle = UserSettings.getObject("appearance", AppearanceStyle::class.java) ?: AppearanceStyle.SYSTEM
    private lateinit var _style: AppearanceStyle
    private lateinit var _styleGroup: RadioGroup
    /**
     * Set by recreate; onSaveInstanceState and onDestroy read it to tell a preview switch from
     * leaving the screen.
     */
    private var _isRecreating = false
    private var _bookView: BookView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_appearance_picker)

        setDisplayHomeAsUpEnabled(true)

        _styleGroup = findViewById(R.id.appearance_picker_style_group)
        _styleGroup.setOnCheckedChangeListener(this)

        // A restored style wins over the stored one, e.g. after choosing DARK the new instance
        // resumes with DARK while _originalStyle still holds the stored value.
        _style = savedInstanceState?.getSerializable("style") as? AppearanceStyle ?: _originalStyle
        // The listener is already set, so checking a button here calls onCheckedChanged, but the
        // equality guard there stops a recreate loop.
        setInitialValues()
    }

    override fun customizeBookView(bookView: BookView, style: AppearanceStyle) {
        // Passes the pending _style, not the given one, so the preview shows the current choice.
        super.customizeBookView(bookView, _style)
        _bookView = bookView
    }

    override fun recreate() {
        super.recreate()
        _isRecreating = true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (_isRecreating) {
            outState.putSerializable("style", _style)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // A recreation also destroys this instance, so the flag keeps a mid-preview switch from
        // being saved.
        if (!_isRecreating) {
            if (_style != _originalStyle) {
                save()
            }
        }
    }

    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        val style = when(checkedId) {
            R.id.appearance_picker_light_button -> AppearanceStyle.LIGHT
            R.id.appearance_picker_dark_button -> AppearanceStyle.DARK
            else -> AppearanceStyle.SYSTEM
        }
        if (style != _style) {
            _style = style
            updateAppearance()
        }
    }

    private fun setInitialValues() {
        when (_style) {
            AppearanceStyle.LIGHT -> _styleGroup.check(R.id.appearance_picker_light_button)
            AppearanceStyle.DARK -> _styleGroup.check(R.id.appearance_picker_dark_button)
            else -> _styleGroup.check(R.id.appearance_picker_system_button)
        }
    }

    private fun updateAppearance() {
        when (_style) {
            AppearanceStyle.LIGHT -> delegate.setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            AppearanceStyle.DARK -> delegate.setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            else -> delegate.setLocalNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }

        recreate()
    }

    private fun save() {
        // Unlike the local mode in updateAppearance, setDefaultNightMode applies to the whole app.
        UserSettings.setObject("appearance", _style)
        when (_style) {
            AppearanceStyle.LIGHT -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            AppearanceStyle.DARK -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            else -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }
    }
}
