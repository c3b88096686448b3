/*
 * Lets the user pick an app language from a list and hands the choice back to the caller as an
 * activity result. onCreate reads whether Back may cancel, wires the views and installs an
 * adapter. Each row click updates selectedLocal, redraws the welcome text and select button in
 * that language, and enables the button. onSelectClick returns at once when the choice matches the
 * locale active at startup; otherwise it first shows a confirmation dialog worded in the chosen
 * language. confirmedSelection puts the locale in the result intent under SELECTED_LANGUAGE and
 * finishes.
 */
package com.jalrafen.audiobible.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.data.settings.UserSettings
import com.jalrafen.audiobible.util.LanguageUtils

import java.util.Locale

import splitties.alertdialog.appcompat.message

class LanguageSelectorActivity : LanguageAwareActivity() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var welcomeTextView: TextView
    private lateinit var selectButton: Button

    /**
     * Locale that was the default when the adapter was installed; onSelectClick compares against
     * it to decide whether a confirmation is needed.
     */
    private lateinit var originalLocal: Locale
    /**
     * Starts equal to originalLocal and is replaced on every row click, so it always holds the
     * locale that is currently ticked.
     */
    lateinit var selectedLocal: Locale

    /**
     * When false, Back does nothing, so the screen can only be left through the select button with
     * a result.
     */
    private var canCancel = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A caller that passes no extra gets a cancellable screen.
        canCancel = intent.getBooleanExtra(CAN_CANCEL, true)

        setContentView(R.layout.activity_language_selector)

        welcomeTextView = findViewById(R.id.welcome_text_view)

        selectButton = findViewById(R.id.select_button)
        // The button starts enabled only if a preferred language has been stored; otherwise it
        // stays disabled until a row is clicked.
        selectButton.isEnabled = UserSettings.getString("preferredLanguage") != null

        recyclerView = findViewById(R.id.recycler_view)
        DividerItemDecoration(this, DividerItemDecoration.VERTICAL).run {
            setDrawable(ColorDrawable(Color.LTGRAY))
            recyclerView.addItemDecoration(this)
        }

        // Must run after recyclerView and selectButton are assigned, because it uses them and also
        // initialises both lateinit locales that onSelectClick reads.
        setAdapter(languages = LanguageUtils.getAvailableLanguages())
    }

    override fun onBackPressed() {
        // Without this check Back would finish the activity with no result even when cancelling is
        // not allowed.
        if (canCancel) {
            super.onBackPressed()
        }
    }


    /**
     * Compares language tags rather than Locale objects; for example "fr-FR" against "en-US"
     * differs and shows the dialog, while an unchanged tag returns straight away.
     */
    fun onSelectClick(v: View) {
        val currentLanguage = selectedLocal.toLanguageTag()
        if (currentLanguage != originalLocal.toLanguageTag()) {
            val builder = AlertDialog.Builder(this)

            // The message is fetched in the selected locale and then filled in with that locale's
            // name in its own language, so a French choice reads in French and names "français".
            val message = LanguageUtils.getLocalizedString(builder.context, R.string.select_language_confirmation, selectedLocal)
            val confirmation = String.format(selectedLocal, message, selectedLocal.getDisplayName(selectedLocal))

            builder.message = confirmation
            builder
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    confirmedSelection()
                }
                .setNegativeButton(android.R.string.cancel, null)

            val alertDialog: AlertDialog = builder.create()
            // Dialog buttons only exist once the dialog is shown, so relabelling is deferred to
            // the show listener; requireNotNull throws if a button is missing.
            alertDialog.setOnShowListener { _ ->
                requireNotNull(alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)) {
                    "The dialog has no positive button or has not been shown yet."
                }.setText(LanguageUtils.getLocalizedString(this, R.string.yes, selectedLocal))

                // Gives the confirming button focus so it is the default action when the dialog
                // opens.
                requireNotNull(alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)) {
                    "The dialog has no positive button or has not been shown yet."
                }.requestFocus()

                // Unlike the positive button, this label uses the activity's current resources
                // rather than the selected locale.
                requireNotNull(alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)) {
                    "The dialog has no negative button or has not been shown yet."
                }.setText(getString(R.string.no))
            }
            alertDialog.show()
        }
        else {
            confirmedSelection()
        }
    }

    private fun confirmedSelection() {
        val data = Intent()
        // The Locale goes into the intent as a Serializable extra under SELECTED_LANGUAGE.
        data.putExtra(SELECTED_LANGUAGE, selectedLocal)
        setResult(RESULT_OK, data)
        finish()
    }

    private fun setAdapter(languages: List<Locale>) {
        originalLocal = Locale.getDefault()
        selectedLocal = originalLocal

        // The adapter has already moved its tick and redrawn before this callback runs.
        recyclerView.adapter = LanguagesAdapter(this, languages, selectedLocal) {
            selectedLocal = it
            updateTextToLocale(selectedLocal)
            selectButton.isEnabled = true
            selectButton.requestFocus()
        }
    }

    private fun updateTextToLocale(locale: Locale) {
        welcomeTextView.text = LanguageUtils.getLocalizedString(this, R.string.welcome, locale)
        selectButton.text = LanguageUtils.getLocalizedString(this, R.string.select_language, locale)
    }

    /**
     * defaultLocale is the ticked row; it starts as the activity's selectedLocal and is
     * overwritten by each click.
     */
    private class LanguagesAdapter(val context: Context,
                                   val languages: List<Locale>,
                                   var defaultLocale: Locale,
                                   val onLocaleSelected: (Locale) -> Unit) : RecyclerView.Adapter<LanguageViewHolder>() {

        private val inflater: LayoutInflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageViewHolder {
            return LanguageViewHolder(inflater.inflate(R.layout.language_selector_item, parent, false))
        }

        override fun getItemCount(): Int {
            return languages.size
        }

        @SuppressLint("DefaultLocale")
        override fun onBindViewHolder(holder: LanguageViewHolder, position: Int) {
            val locale = languages[position]
            // Read on every bind, so the names follow the locale in effect when each row is drawn.
            val currentLocale = LanguageUtils.getCurrentLocale(context)

            // A row shows its language in that language, plus its name in the current locale when
            // they differ; with English current, German reads "Deutsch (German)", while the
            // English row shows only "English".
            var displayName = locale.getDisplayName(locale).capitalize(locale)
            if (locale != currentLocale) {
                displayName += " (" + locale.getDisplayName(currentLocale).capitalize(currentLocale) + ")"
            }

            holder.textView.text = displayName
            // INVISIBLE rather than GONE keeps the tick's space, so text in ticked and unticked
            // rows stays aligned.
            holder.tickImageView.setVisibility(if (locale == defaultLocale) View.VISIBLE else View.INVISIBLE)

            holder.itemView.setOnClickListener {
                defaultLocale = locale
                // Rebinds every row so the tick disappears from the previously chosen language.
                notifyDataSetChanged()
                onLocaleSelected(locale)
            }
        }
    }

    private class LanguageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textView: TextView = itemView.findViewById(R.id.text_view)
        val tickImageView: ImageView = itemView.findViewById(R.id.tick)
    }

    companion object {
        const val CAN_CANCEL = "canCancel"
        const val SELECTED_LANGUAGE = "selectedLanguage"
        const val LANGUAGE_SELECTOR_RESULT_REQUEST = 123
    }
}
