/*
 * Builds the user settings screen from an XML preference resource stored under the "user_settings"
 * shared preferences name, then fits it to the device and the current Bible. It removes entries
 * for features that are not available, fills in summaries and opens picker activities when entries
 * are clicked. Changes that affect stored data (audio quality, audio format, storage location) go
 * through change listeners that return false, so the preference does not save itself. A
 * confirmation dialog then decides whether to write the value, in some cases after background
 * work. Background jobs run on the io scheduler, report back on the main thread and are held in
 * one CompositeDisposable that is disposed in onDestroy. A local broadcast receiver, registered
 * from onAttach to onDetach, reacts to "userSettingsChanged" by re-running refreshSettings or a
 * single summary update, depending on which setting key the broadcast names.
 */
package com.jalrafen.audiobible.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.text.TextUtils;
import android.util.Pair;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.AppearancePickerActivity;
import com.jalrafen.audiobible.activity.ColorPickerActivity;
import com.jalrafen.audiobible.activity.FontPickerActivity;
import com.jalrafen.audiobible.activity.IndicatorStylePickerActivity;
import com.jalrafen.audiobible.activity.LanguageSelectorActivity;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.cast.CastManager;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.Book;
import com.jalrafen.audiobible.data.bible.Chapter;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.bible.Testament;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.data.settings.AppearanceStyle;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.preference.ColorPreference;
import com.jalrafen.audiobible.storage.StorageLocation;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.DeviceUtils;
import com.jalrafen.audiobible.util.FileUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Preference screen whose listeners write to UserSettings themselves for the entries that need
 * confirmation; other entries rely on the standard preference persistence under the
 * "user_settings" name.
 */
public class UserSettingsFragment extends PreferenceFragment {
    /**
     * Hook that deleteAudio runs on the main thread after every audio file has been visited; the
     * audio quality and format handlers use it to store the new value only once the old files are
     * gone.
     */
    public interface Callback {
        void onFinished();
    }

    /**
     * Created and registered in onAttach and unregistered in onDetach, so setting broadcasts reach
     * this fragment only while it is attached to an activity.
     */
    private LocalBroadcastReceiver _settingsReceiver;

    /**
     * Holds the subscriptions from deleteAudio and handleStorageLocationChange, so onDestroy can
     * cancel any that are still running.
     */
    private final CompositeDisposable _compositeDisposable = new CompositeDisposable();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set the name first, before inflating the xml, so that it will store the preferences
        // with that name in the shared preferences xml file
        getPreferenceManager().setSharedPreferencesName("user_settings");

        // Inflating after the name is set makes every preference in the resource read and write
        // the "user_settings" file.
        addPreferencesFromResource(R.xml.general_settings);

        // Must run after inflation, because it looks up each entry by its key and does nothing for
        // keys it cannot find.
        refreshSettings();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result of the language selector started below. The app restarts so the new locale
        // is applied everywhere.
        if (requestCode == LanguageSelectorActivity.LANGUAGE_SELECTOR_RESULT_REQUEST && resultCode == Activity.RESULT_OK) {
            // The selector is expected to return a Serializable Locale under the
            // "selectedLanguage" extra; the cast fails for any other type.
            UserSettings.setPreferredLocale((Locale) data.getSerializableExtra("selectedLanguage"));

            BibleApplication.restart();
        }
    }

    /**
     * Called from onCreate and again by the receiver when the appearance or indicator style
     * changes, which re-attaches listeners and recomputes enabled states. Each step checks for
     * null first, so entries removed on an earlier pass are simply skipped on later passes.
     */
    private void refreshSettings() {
        Preference preference = findPreference("preferredLanguage");
        if (preference != null) {
            preference.setOnPreferenceClickListener(preference1 -> {
                Intent intent = new Intent(getActivity(), LanguageSelectorActivity.class);
                startActivityForResult(intent, LanguageSelectorActivity.LANGUAGE_SELECTOR_RESULT_REQUEST);
                return true;
            });
        }

        preference = findPreference("storageLocation");
        if (preference != null) {
            StorageManager storageManager = Managers.get(StorageManager.class);
            List<StorageLocation> locations = storageManager.getAvailableLocations();
            // The storage choice is shown only when there are at least two locations; a null list
            // or a single location removes the entry from the general category.
            if (locations != null && locations.size() > 1) {
                prepareStoragePreference((ListPreference)preference, locations, storageManager.getAbsolutePath(""));
            } else {
                PreferenceCategory category = (PreferenceCategory)findPreference("generalCategory");
                if (category != null) {
                    category.removePreference(preference);
                }
            }
        }

        preference = findPreference("useHighQualityAudio");
        if (preference != null) {
            // The quality toggle exists only when the app settings report that high quality audio
            // is available. The listener returns false, so the checkbox keeps its state until the
            // confirmation dialog sets it.
            if (AppSettings.getBoolean("hasHighQualityAudio")) {
                preference.setOnPreferenceChangeListener((preference1, newValue) -> {
                    handleAudioQualityChangeRequest(preference1, (Boolean)newValue);
                    return false;
                });

            } else {
                PreferenceCategory category = (PreferenceCategory)findPreference("generalCategory");
                if (category != null) {
                    category.removePreference(preference);
                }
            }
        }

        preference = findPreference("autoDownload");
        if (preference != null) {
            // On devices with telephony, turning auto-download on must pass a cellular data
            // warning. Without telephony no listener is attached, so the checkbox changes and
            // saves directly.
            if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                preference.setOnPreferenceChangeListener((preference1, newValue) -> {
                    handleAutoDownloadChangeRequest(preference1, (Boolean)newValue);
                    return false;
                });
            }
        }

        preference = findPreference("autoCheckForNewBibleContent");
        preference = findPreference("showDownloadStatusNotifications");

        preference = findPreference("audioFormat");
        if (preference != null) {
            // The summary shows the stored format string as it is, and is updated again only after
            // a confirmed change.
            preference.setSummary(UserSettings.getString("audioFormat"));
            preference.setOnPreferenceChangeListener((preference1, newValue) -> {
                handleAudioFormatChangeRequest(preference1, (String)newValue);
                return false;
            });
        }

        preference = findPreference("multicolumn");
        if (preference != null) {
            // Multicolumn layout is offered only when the Bible currently selected in the library
            // allows it.
            if (!Library.manager().getCurrentBible().getAllowMulticolumn()) {
                PreferenceCategory category = (PreferenceCategory)findPreference("generalCategory");
                if (category != null) {
                    category.removePreference(preference);
                }
            }
        }

        preference = findPreference("appearance");
        if (preference != null) {
            if (DeviceUtils.supportsDarkMode()) {
                // Summary reflects the stored AppearanceStyle; the entry is removed entirely on
                // devices where DeviceUtils reports no dark mode support.
                switch (UserSettings.getObject("appearance", AppearanceStyle.class)) {
                    case LIGHT:
                        preference.setSummary(R.string.appearance_light);
                        break;

                    case DARK:
                        preference.setSummary(R.string.appearance_dark);
                        break;

                    case SYSTEM:
                        preference.setSummary(R.string.appearance_system);
                        break;
                }

                preference.setOnPreferenceClickListener(preference1 -> {
                    startActivity(new Intent(getActivity(), AppearancePickerActivity.class));
                    return true;
                });
            } else {
                PreferenceCategory category = (PreferenceCategory)findPreference("generalCategory");
                if (category != null) {
                    category.removePreference(preference);
                }
            }
        }

        preference = findPreference("font");
        if (preference != null) {
            preference.setOnPreferenceClickListener(preference1 -> {
                startActivity(new Intent(getActivity(), FontPickerActivity.class));
                return true;
            });
            updateFontSummary();
        }

        preference = findPreference("textColor");
        if (preference != null) {
            // Text colors can be edited only while appearance is SYSTEM; with LIGHT or DARK this
            // entry and the other colour entries are shown disabled.
            preference.setEnabled(canCustomizeColorSettings());
            preference.setOnPreferenceClickListener(preference1 -> {
                Intent intent = new Intent(getActivity(), ColorPickerActivity.class);
                intent.putExtra("colorProperty", "textColor");
                startActivity(intent);
                return true;
            });
            updateColorIndicator("textColor");
        }

        preference = findPreference("textBackgroundColor");
        if (preference != null) {
            preference.setEnabled(canCustomizeColorSettings());
            preference.setOnPreferenceClickListener(preference1 -> {
                Intent intent = new Intent(getActivity(), ColorPickerActivity.class);
                intent.putExtra("colorProperty", "textBackgroundColor");
                startActivity(intent);
                return true;
            });
            updateColorIndicator("textBackgroundColor");
        }

        preference = findPreference("currentVerseTextColor");
        if (preference != null) {
            preference.setEnabled(canCustomizeColorSettings());
            preference.setOnPreferenceClickListener(preference1 -> {
                Intent intent = new Intent(getActivity(), ColorPickerActivity.class);
                intent.putExtra("colorProperty", "currentVerseTextColor");
                startActivity(intent);
                return true;
            });
            updateColorIndicator("currentVerseTextColor");
        }

        preference = findPreference("currentVerseIndicatorColor");
        if (preference != null) {
            // The indicator colour needs SYSTEM appearance and a style that uses a colour: style 1
            // (highlight) or 2 (underline) enables it, while 0 (none) and 3 (bold) disable it.
            preference.setEnabled(canCustomizeIndicatorColorSettings());
            preference.setOnPreferenceClickListener(preference1 -> {
                Intent intent = new Intent(getActivity(), ColorPickerActivity.class);
                intent.putExtra("colorProperty", "currentVerseIndicatorColor");
                startActivity(intent);
                return true;
            });
            updateColorIndicator("currentVerseIndicatorColor");
        }

        preference = findPreference("currentVerseIndicatorStyle");
        if (preference != null) {
            // Unlike the indicator color, the style picker depends only on the appearance being
            // SYSTEM.
            preference.setEnabled(canCustomizeColorSettings());
            preference.setOnPreferenceClickListener(preference1 -> {
                startActivity(new Intent(getActivity(), IndicatorStylePickerActivity.class));
                return true;
            });
            updateIndicatorStyleSummary();
        }

        preference = findPreference("resetTextSettings");
        if (preference != null) {
            preference.setOnPreferenceClickListener(preference1 -> {
                UserSettings.resetTextSettings();
                return true;
            });
        }

        // The cast category stays only when the cast manager reports casting support, in which
        // case its position summary is filled in.
        if (Managers.get(CastManager.class).isCastingSupported()) {
            updateSecondScreenTextPositionSummary();

        } else {
            preference = findPreference("castCategory");
            if (preference != null) {
                getPreferenceScreen().removePreference(preference);
            }
        }

        // The video category is removed from the whole screen when the device does not support
        // ExoPlayer.
        if (!DeviceUtils.supportsExoPlayer()) {
            preference = findPreference("videoCategory");
            if (preference != null) {
                getPreferenceScreen().removePreference(preference);
            }
        }
    }

    /**
     * Turning the option on asks for confirmation against a cellular data warning: Yes checks the
     * box and No leaves it unchecked. Turning it off applies at once. Because the listener
     * returned false, setChecked is what stores the value.
     */
    private void handleAutoDownloadChangeRequest(final Preference preference, Boolean newValue) {
        if (newValue) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getActivity().getString(R.string.data_warning_msg_title))
                    .setMessage(getActivity().getString(R.string.cellular_data_download_warning))
                    .setPositiveButton(getActivity().getString(R.string.yes), (dialog, which) -> ((CheckBoxPreference)preference).setChecked(true))
                    .setNegativeButton(getActivity().getString(R.string.no), (dialog, which) -> ((CheckBoxPreference)preference).setChecked(false))
                    .show();

        } else {
            ((CheckBoxPreference)preference).setChecked(false);
        }
    }

    /**
     * Does nothing when no format is stored or the choice matches the stored one ignoring case,
     * for example "MP3" against "mp3". Yes deletes all downloaded audio before storing the new
     * format; No writes the current value back and restores its summary.
     */
    private void handleAudioFormatChangeRequest(final Preference preference, final String newValue) {
        String currentValue = UserSettings.getString("audioFormat");
        if (currentValue == null || newValue.compareToIgnoreCase(currentValue) == 0) {
            return;
        }

        String message = getActivity().getString(R.string.audio_format_change_prompt);

        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(getActivity().getString(R.string.yes), (dialog, which) -> deleteAudio(() -> {
                    UserSettings.setString("audioFormat", newValue);
                    preference.setSummary(newValue);
                }))
                .setNegativeButton(getActivity().getString(R.string.no), (dialog, which) -> {
                    UserSettings.setString("audioFormat", currentValue);
                    preference.setSummary(currentValue);
                })
                .show();
    }

    /**
     * Walks every Bible in the library, emitting each Book before deleting the audio file of each
     * of its chapters, so the progress dialog names the book being cleared. The dialog cannot be
     * cancelled; when the walk completes the callback runs first and then the dialog is dismissed.
     */
    private void deleteAudio(Callback callback) {
        final ProgressDialog progress = new ProgressDialog(getActivity());

        _compositeDisposable.add(Observable.create(emitter -> {
            for (Bible bible : Library.manager().getBibles()) {
                boolean releaseBible = false;
                // Null testaments mean the Bible is not loaded. It is loaded only for this walk,
                // and releaseBible makes sure it is unloaded again afterwards.
                if (bible.getTestaments() == null) {
                    bible.loadBible();
                    releaseBible = true;
                }

                for (Testament testament : bible.getTestaments()) {
                    // Testaments without audio have no chapter files to delete, so their books are
                    // neither reported nor visited.
                    if (testament.hasAudio()) {
                        for (Book book : testament.getBooks()) {
                            emitter.onNext(book);

                            for (Chapter chapter : book.getChapters()) {
                                // Failures are ignored file by file, so one file that cannot be
                                // deleted does not stop the rest of the walk.
                                try {
                                    FileUtils.delete(chapter.getAudioFile());
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                }

                if (releaseBible) {
                    bible.unloadBible();
                }
            }
            emitter.onComplete();

        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> {
                    progress.setTitle(getActivity().getString(R.string.please_wait));
                    progress.setMessage(getActivity().getString(R.string.deleting_audio_general_msg));
                    progress.setIndeterminate(true);
                    progress.setCancelable(false);
                    progress.show();
                })
                .doOnComplete(() -> {
                    callback.onFinished();
                    progress.dismiss();
                })
                .subscribe(book -> progress.setMessage(getActivity().getString(R.string.deleting_audio_with_book_name_format, ((Book)book).getName()))));
    }

    /**
     * Same flow as the format change: nothing happens when the value is unchanged. Yes deletes all
     * downloaded audio before storing the new quality and checking the box; No writes the current
     * value back to both.
     */
    private void handleAudioQualityChangeRequest(final Preference preference, final Boolean newValue) {
        boolean currentValue = UserSettings.getBoolean("useHighQualityAudio");
        if (newValue == currentValue) {
            return;
        }

        String message;
        // A current value of true means the request is to go down to standard quality, so that
        // prompt is shown; otherwise the high quality prompt is shown.
        if (currentValue) {
            message = getActivity().getString(R.string.standard_quality_prompt);
        } else {
            message = getActivity().getString(R.string.high_quality_audio_prompt);
        }

        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(getActivity().getString(R.string.yes), (dialog, which) -> deleteAudio(() -> {
                    UserSettings.setBoolean("useHighQualityAudio", newValue);
                    ((CheckBoxPreference)preference).setChecked(newValue);
                }))
                .setNegativeButton(getActivity().getString(R.string.no), (dialog, which) -> {
                    UserSettings.setBoolean("useHighQualityAudio", currentValue);
                    ((CheckBoxPreference)preference).setChecked(currentValue);
                })
                .show();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        _settingsReceiver = new LocalBroadcastReceiver();
        // Registering with the activity context ties the receiver to this fragment's attachment,
        // matching the unregister call in onDetach.
        LocalBroadcastManager.getInstance(activity).registerReceiver(_settingsReceiver, new IntentFilter("userSettingsChanged"));
    }

    @Override
    public void onDetach() {
        // Unregisters before super.onDetach, while getActivity still returns the activity the
        // receiver was registered with.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_settingsReceiver);

        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels any audio deletion or data copy still in progress when the fragment is
        // destroyed.
        _compositeDisposable.dispose();
    }

    /**
     * Builds parallel label and path arrays for the list. External labels get their list index
     * appended only when there are more than two locations: for internal, external and external
     * the labels become the internal label, external label plus " 1" and external label plus " 2".
     * The summary is the label whose path equals the current location.
     */
    private void prepareStoragePreference(final ListPreference pref, final List<StorageLocation> locations, final String current) {
        String internalLabel = getString(R.string.storage_type_internal);
        String externalLabel = getString(R.string.storage_type_external);
        String[] labels = new String[locations.size()];
        String[] values = new String[locations.size()];

        int i = 0;
        for (StorageLocation location : locations) {
            if (location.getType() == StorageLocation.Type.INTERNAL) {
                labels[i] = internalLabel;
            } else {
                labels[i] = externalLabel;
                if (locations.size() > 2) {
                    labels[i] += " " + i;
                }
            }
            values[i] = location.getPath();
            if (values[i].equals(current)) {
                pref.setSummary(labels[i]);
            }
            ++i;
        }
        pref.setEntries(labels);
        pref.setEntryValues(values);
        pref.setValue(current);

        // Always returns false, so the list value changes only through the dialog buttons. Cancel
        // keeps the old location. No switches without copying, because the null argument skips the
        // copy. Yes copies user data from the location in use when this list was built.
        pref.setOnPreferenceChangeListener((preference, newValue) -> {
            if (!((String)newValue).equals(current)) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.storage_change_prompt_title)
                        .setMessage(R.string.storage_change_prompt_message)
                        .setNegativeButton(R.string.no, (dialog, which) -> {
                            pref.setValue((String)newValue);
                            handleStorageLocationChange(null);
                        })
                        .setPositiveButton(R.string.yes, (dialog, which) -> {
                            pref.setValue((String)newValue);
                            handleStorageLocationChange(current);
                        })
                        .setNeutralButton(R.string.cancel, null)
                        .show();
            }
            return false;
        });
    }

    /**
     * With a null or empty old location the app restarts at once. Otherwise user data is copied
     * from the old location on the io scheduler behind a dialog that cannot be cancelled, and the
     * app restarts after the copy whether it succeeded or failed.
     */
    private void handleStorageLocationChange(final String oldLocation) {
        final StorageManager storageManager = Managers.get(StorageManager.class);

        if (!TextUtils.isEmpty(oldLocation)) {
            ProgressDialog progressDialog = ProgressDialog.show(getActivity(),
                    getString(R.string.storage_copying_prompt_title),
                    getString(R.string.storage_copying_prompt_message),
                    true);
            progressDialog.setCancelable(false);

            _compositeDisposable.add(Observable.fromCallable(() -> {
                        storageManager.copyUserData(oldLocation);
                        return true;
                    })
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(aBoolean -> {
                                progressDialog.dismiss();

                                BibleApplication.restart();
                            }, throwable -> {
                                progressDialog.dismiss();

                                BibleApplication.restart();
                            }));

        } else {
            BibleApplication.restart();
        }
    }

    /**
     * Maps the stored font value to its display name through the two parallel lists returned by
     * getAvailableFonts and falls back to the raw value when it is not listed. A size of 12 with a
     * listed font gives "12pt, " followed by that font's display name.
     */
    private void updateFontSummary() {
        Preference preference = findPreference("font");
        if (preference != null) {
            String fontSetting = UserSettings.getString("font");

            Pair<ArrayList<String>, ArrayList<String>> fonts = FontPickerActivity.getAvailableFonts(getActivity());

            int index = fonts.first.indexOf(fontSetting);
            String summary = index > -1 ? fonts.second.get(index) : fontSetting;

            preference.setSummary(UserSettings.getInt("fontSize") + "pt, " + summary);
        }
    }

    private void updateColorIndicator(String key) {
        Preference preference = findPreference(key);
        // The instanceof test also rejects a missing entry, so keys without a ColorPreference are
        // ignored.
        if (preference instanceof ColorPreference) {
            ((ColorPreference)preference).refreshValue();
        }
    }

    /**
     * Stored styles map as 1 highlight, 2 underline and 3 bold; 0 and any unknown number show
     * "none".
     */
    private void updateIndicatorStyleSummary() {
        Preference preference = findPreference("currentVerseIndicatorStyle");
        if (preference != null) {
            int setting = UserSettings.getInt("currentVerseIndicatorStyle");

            String summary;
            switch (setting) {
                case 1:
                    summary = getString(R.string.highlight);
                    break;
                case 2:
                    summary = getString(R.string.underline);
                    break;
                case 3:
                    summary = getString(R.string.bold);
                    break;
                case 0:
                default:
                    summary = getString(R.string.none);
                    break;
            }

            preference.setSummary(summary);
        }
    }

    /**
     * The keep-screen-on flag is set on the hosting activity's window, so it takes effect while
     * this screen is showing, without waiting for another activity to apply it.
     */
    private void updateScreenTimeout() {

        if (UserSettings.getBoolean("disableAutoScreenLock")) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Stores the new position, then reads it back so the summary shows exactly what was saved.
     */
    private void handleSecondScreenTextPositionChangeRequest(Preference preference, String newValue) {
        UserSettings.setString("secondScreenTextPosition", newValue);

        preference.setSummary(UserSettings.getString("secondScreenTextPosition"));
    }

    /**
     * The values and display strings are parallel resource arrays. The stored position is matched
     * against the values ignoring case, and the display string at the same index becomes the
     * summary; with no match the summary stays as it was.
     */
    private void updateSecondScreenTextPositionSummary() {
        Preference preference = findPreference("secondScreenTextPosition");

        String secondScreenTextPositionSetting = UserSettings.getString("secondScreenTextPosition");

        String[] values = getResources().getStringArray(R.array.secondScreenTextPositionsValues);
        String[] strings = getResources().getStringArray(R.array.secondScreenTextPositions);

        int index = 0;
        for (String value : values) {
            if (value.equalsIgnoreCase(secondScreenTextPositionSetting)) {
                preference.setSummary(strings[index]);
            }
            index++;
        }
    }

    /**
     * Custom colours apply only while appearance is SYSTEM, which keeps user colours from
     * overriding the fixed light and dark styles.
     */
    private boolean canCustomizeColorSettings() {
        return UserSettings.getObject("appearance", AppearanceStyle.class) == AppearanceStyle.SYSTEM;
    }

    private boolean canCustomizeIndicatorColorSettings() {
        return UserSettings.getObject("appearance", AppearanceStyle.class) == AppearanceStyle.SYSTEM &&
                UserSettings.getInt("currentVerseIndicatorStyle") != 3 &&
                UserSettings.getInt("currentVerseIndicatorStyle") != 0;
    }

    /**
     * Dispatches on the setting key carried in the "userSettingsChangedSettings" extra. Appearance
     * and indicator style changes re-run the full refresh because they change which other entries
     * are enabled. Colour keys refresh only their own indicator, and unlisted keys are ignored.
     */
    private class LocalBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getStringExtra("userSettingsChangedSettings")) {
                case "appearance":
                    refreshSettings();
                    break;

                case "font":
                case "fontSize":
                    updateFontSummary();
                    break;

                case "textColor":
                case "textBackgroundColor":
                case "currentVerseTextColor":
                case "currentVerseIndicatorColor":
                    updateColorIndicator(intent.getStringExtra("userSettingsChangedSettings"));
                    break;

                case "currentVerseIndicatorStyle":
                    refreshSettings();
                    break;

                case "disableAutoScreenLock":
                    updateScreenTimeout();
                    break;

                case "secondScreenTextPosition":
                    updateSecondScreenTextPositionSummary();
                    break;
            }
        }
    }
}
