/*
 * Sends a message plus an optional reply address to the server through LoginManager, with an
 * optional log attachment. send checks the message, then builds the Feedback object. If the box is
 * checked, it adds the files listed under app_logs in the app's files directory. While the request
 * runs, the button is disabled and the progress bar is shown. Success ends in a dialog that cannot
 * be cancelled and whose OK closes the screen; an error shows the server's text and leaves the
 * form open for another try.
 */
package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.login.Feedback;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.util.FileUtils;

/**
 * Sends the user's feedback (email, message, optionally the app logs) to the login server. The
 * app's settings report is always attached by the Feedback object.
 */
public class FeedbackActivity extends BaseActivity
{
    private EditText _emailEditText;
    private EditText _messageEditText;
    private CheckBox _includeLogsCheckBox;
    private Button _sendButton;
    private ProgressBar _progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (!isFinishing())
        {
            setContentView(R.layout.activity_feedback);
            setDisplayHomeAsUpEnabled(true);
            setTitle(R.string.feedback_activity_title);
            setGAScreenName("Feedback");

            _emailEditText = findViewById(R.id.feedback_email_edit_text);
            _messageEditText = findViewById(R.id.feedback_message_edit_text);
            _includeLogsCheckBox = findViewById(R.id.feedback_include_logs_check_box);
            _sendButton = findViewById(R.id.feedback_send_button);
            _progressBar = findViewById(R.id.feedback_progress_bar);

            // A signed-in user's address is filled in; it can still be changed.
            LoginManager loginManager = LoginManager.manager();
            // Only on a fresh start, so an address the user edited is not overwritten after
            // recreation.
            if (savedInstanceState == null && loginManager.isLoggedIn())
                _emailEditText.setText(loginManager.getUserSession().getEmailAddress());

            _sendButton.setOnClickListener(v -> send());
        }
    }

    private void send()
    {
        // Trimming means a whitespace-only message counts as empty; the field shows an error and
        // nothing is sent.
        String message = _messageEditText.getText().toString().trim();
        if (TextUtils.isEmpty(message))
        {
            _messageEditText.setError(getString(R.string.feedback_message_required));
            return;
        }

        Feedback feedback = new Feedback();
        // The address is sent trimmed and may be empty; it is not checked here.
        feedback.setEmailAddress(_emailEditText.getText().toString().trim());
        feedback.setUserNote(message);

        if (_includeLogsCheckBox.isChecked())
            feedback.addFiles(FileUtils.listWithPath(FileUtils.combine(getFilesDir().getAbsolutePath(), "app_logs")));

        // Blocks a second send until the callback clears it.
        setSending(true);

        LoginManager.manager().putUserFeedback(feedback, new ManagerHelper.CallbackUIWithResult<String>()
        {
            @Override
            public void onSuccess(String status)
            {
                // The reply can arrive after the screen has closed; the UI is then left alone.
                if (isFinishing()) return;

                setSending(false);
                new AlertDialog.Builder(FeedbackActivity.this)
                        .setTitle(R.string.feedback_activity_title)
                        .setMessage(R.string.feedback_sent_message)
                        .setPositiveButton(R.string.ok, (dialog, which) -> finish())
                        .setCancelable(false)
                        .show();
            }

            @Override
            public void onError(int errorCode, String errorText)
            {
                // Same guard as on success. The button is re-enabled, so the user can send again.
                if (isFinishing()) return;

                setSending(false);
                new AlertDialog.Builder(FeedbackActivity.this)
                        .setTitle(R.string.feedback_activity_title)
                        .setMessage(getString(R.string.feedback_send_failed_format, errorText))
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        });
    }

    private void setSending(boolean sending)
    {
        _sendButton.setEnabled(!sending);
        _progressBar.setVisibility(sending ? View.VISIBLE : View.GONE);
    }
}
