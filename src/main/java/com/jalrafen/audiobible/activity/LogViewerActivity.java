/*
 * Shows the app's own log files. An action-bar spinner lists the files in app_logs newest first,
 * and picking one reads it into a scrolling monospace text view with error and warning blocks
 * coloured. The spinner's adapter supplies the file names and displays them as readable
 * timestamps. onStart selects the first entry so a log is visible as soon as the screen opens.
 */
package com.jalrafen.audiobible.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.util.PixelUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

public class LogViewerActivity extends AppCompatActivity
        implements AdapterView.OnItemSelectedListener {
    private Spinner _spinner;
    private TextView _logTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isFinishing()) {
            // The up arrow and the custom spinner share the action bar, and the spinner replaces
            // the title.
            getSupportActionBar().setDisplayOptions(
                    ActionBar.DISPLAY_HOME_AS_UP
                            | ActionBar.DISPLAY_SHOW_CUSTOM);
            _spinner = new Spinner(this, Spinner.MODE_DROPDOWN);
            _spinner.setAdapter(createAdapter());
            _spinner.setOnItemSelectedListener(this);

            getSupportActionBar().setCustomView(_spinner);

            int horizontal = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
            int vertical = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
            _logTextView = new TextView(this);
            _logTextView.setPadding(horizontal, vertical,
                    horizontal, vertical);
            _logTextView.setTextColor(Color.BLACK);
            _logTextView.setTextSize(12);
            _logTextView.setTypeface(Typeface.MONOSPACE);

            // The ScrollView lets long logs scroll; the white background matches the black text.
            ScrollView view = new ScrollView(this);
            view.addView(_logTextView);
            view.setBackgroundColor(Color.WHITE);

            setContentView(view);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Shows the newest log on start; this is skipped when listing failed and left no adapter,
        // or when there are no files.
        if (_spinner.getAdapter() != null && _spinner.getAdapter().getCount() > 0) {
            onItemSelected(_spinner, null, 0, 0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        try {
            // A read failure is swallowed, leaving the previous text on screen.
            String item = (String) parent.getAdapter().getItem(position);
            String text = FileUtils.read(FileUtils.combine(getLogsPath(), item));
            _logTextView.setText(highlightText(text));
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Clears the text when nothing is selected.
        _logTextView.setText(null);
    }

    private CharSequence highlightText(String text){
        SpannableStringBuilder ssb = new SpannableStringBuilder();

        // Splits on blank lines so each log block is coloured as a whole: a block containing ERROR
        // is red, otherwise one containing WARN is orange (255, 165, 0). Separators are put back
        // between blocks but not after the last one, so 'a\n\nb' becomes two blocks rejoined as
        // 'a\n\nb'.
        String[] sectionGroups = text.split("\n\n");
        int count = 0;
        for (String group : sectionGroups) {
            SpannableString section = new SpannableString(group);
            if (group.contains("ERROR")) {
                section.setSpan(
                        new ForegroundColorSpan(Color.RED),
                        0,
                        section.length(),
                        0);
            } else if (group.contains("WARN")) {
                section.setSpan(
                        new ForegroundColorSpan(Color.rgb(255, 165, 0)),
                        0,
                        section.length(),
                        0);
            }
            ssb.append(section);
            if (count < sectionGroups.length - 1) {
                ssb.append("\n\n");
            }
            count += 1;
        }

        return ssb;
    }

    private SpinnerAdapter createAdapter() {
        SpinnerAdapter ret = null;
        try {
            String path = getLogsPath();
            String[] items = FileUtils.list(path);
            // Reverse string order puts the newest first, because names carrying
            // yyyy-MM-dd__HH-mm-ss-SSS stamps sort in time order.
            Arrays.sort(
                    items,
                    (o1, o2) -> o2.compareTo(o1));
            if (items != null) {
                ret = new LogsAdapter(this, items);
            }
        } catch (Exception ignore) {
        }

        // Any failure while listing yields a null adapter.
        return ret;
    }

    private String getLogsPath() {
        return FileUtils.combine(getFilesDir().getAbsolutePath(), "app_logs");
    }

    private static class LogsAdapter extends BaseAdapter {
        private final Context _context;
        private final String[] _items;

        public LogsAdapter(Context context,
                           String[] items) {
            _context = context;
            _items = items;
        }

        @Override
        public int getCount() {
            return _items.length;
        }

        @Override
        public Object getItem(int position) {
            return _items[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Drop-down rows reuse the normal row and add the app-bar colour as the background.
            TextView txtView = (TextView) getView
                    (position, convertView, parent);
            txtView.setBackgroundColor(
                    _context.getResources().getColor(R.color.app_bar_color));
            return txtView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView ret;
            // Reuses a recycled row when it is a TextView; otherwise it creates one with 8dp
            // padding.
            if (convertView instanceof TextView) {
                ret = (TextView) convertView;
            } else {
                int padding = PixelUtils.fromDip(8);
                ret = new TextView(_context);
                ret.setPadding(padding, padding, padding, padding);
            }
            // Strips the 'audiobible.' prefix and the '.log' suffix, then reformats the remaining
            // yyyy-MM-dd__HH-mm-ss-SSS stamp as MM/dd/yyyy HH:mm:ss, dropping the milliseconds. A
            // name that does not parse keeps its stripped text.
            String item = _items[position]
                    .replace("audiobible.", "")
                    .replace(".log", "");

            SimpleDateFormat inFormat = new SimpleDateFormat(
                    "yyyy-MM-dd__HH-mm-ss-SSS", Locale.US);
            SimpleDateFormat outFormat = new SimpleDateFormat(
                    "MM/dd/yyyy HH:mm:ss", Locale.US);
            try {
                item = outFormat.format(inFormat.parse(item));
            } catch (Exception ignore) {
            }

            ret.setText(item);
            ret.setTextColor(Color.WHITE);
            ret.setBackgroundColor(Color.TRANSPARENT);
            return ret;
        }
    }
}
