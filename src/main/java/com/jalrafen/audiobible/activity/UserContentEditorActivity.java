package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.usercontent.Tag;
import com.jalrafen.audiobible.data.usercontent.UserContent;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.Managers;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for the user content editors. It offers Save and Tags in the menu, asks before leaving
 * with unsaved changes, saves the chosen tags with the content, and reports a save to the caller
 * with result code 1.
 */
public abstract class UserContentEditorActivity extends BaseActivity
{
    /**
     * Result code sent back when the content was saved.
     */
    public static final int RESULT_SAVED = 1;

    /**
     * Menu item ids; onOptionsItemSelected and onPrepareOptionsMenu find the items by these.
     */
    private static final int MENU_TAGS = 1;
    private static final int MENU_SAVE = 2;

    private UserContent _userContent;
    private boolean _tagsEnabled;
    /**
     * The tags chosen in this editor; null until the content is set.
     */
    private List<Tag> _tags;
    /**
     * True only when the chosen tags differ from the stored ones. setUserContent and a tag save
     * clear it; onBackPressed reads it.
     */
    private boolean _tagsChanged;

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // Subclasses set their layout in onCreate, so the toolbar exists only now.
        if (!isFinishing())
            setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Sets the content whose tags are edited; its current tags are loaded.
     */
    protected void setUserContent(UserContent userContent)
    {
        _userContent = userContent;
        // The tags are copied into a new list, so setTags can replace _tags without touching the
        // list the manager returned.
        _tags = new ArrayList<>(Managers.get(UserContentManager.class).getUserContentTags(userContent));
        _tagsChanged = false;
    }

    protected void setTagsEnabled(boolean enabled)
    {
        _tagsEnabled = enabled;
        // The menu is prepared again, so the Tags item shows or hides at once.
        invalidateOptionsMenu();
    }

    protected abstract boolean hasContentChanges();

    protected abstract boolean saveContentChanges();

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuItem tags = menu.add(Menu.NONE, MENU_TAGS, Menu.NONE, R.string.user_content_editor_tags);
        tags.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        MenuItem save = menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, R.string.save);
        save.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem tags = menu.findItem(MENU_TAGS);
        // Tags shows only when enabled and content is set. Without content, saveAndFinish could
        // not store the tags.
        if (tags != null)
            tags.setVisible(_tagsEnabled && _userContent != null);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == MENU_SAVE)
        {
            saveAndFinish();
            return true;
        }
        else if (item.getItemId() == MENU_TAGS)
        {
            showTags();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        // The prompt appears only when something changed. Its Cancel button has no listener, so it
        // just closes the dialog and the editor stays open.
        if (hasContentChanges() || _tagsChanged)
        {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.user_content_editor_save_changes_title)
                    .setMessage(R.string.user_content_editor_save_changes_message)
                    .setPositiveButton(R.string.save, (dialog, which) -> saveAndFinish())
                    .setNegativeButton(R.string.user_content_editor_discard, (dialog, which) -> finish())
                    .setNeutralButton(R.string.cancel, null)
                    .show();
        }
        else
        {
            super.onBackPressed();
        }
    }

    private void saveAndFinish()
    {
        // This is read before saving because a successful save can make hasContentChanges() false.
        // After the save it could no longer show that the content got a new id.
        boolean contentChanged = hasContentChanges();

        // Content is saved first, so new content has its id before its tags are stored.
        if (contentChanged && !saveContentChanges())
        {
            Toast.makeText(this, R.string.user_content_editor_save_failed, Toast.LENGTH_SHORT).show();
            // When the save fails, the editor stays open and keeps its changes. No tags are stored
            // and no result is set.
            return;
        }

        // Tags are only stored while they can be edited; a highlight cleared to no colour keeps
        // none. Saved content has a new id (UserContentManager replaces the row), so the tags it
        // had are stored again even when they did not change.
        if ((_tagsChanged || (contentChanged && !_tags.isEmpty())) && _tagsEnabled && _userContent != null)
        {
            Managers.get(UserContentManager.class).setUserContentTags(_tags, _userContent, false);
            _tagsChanged = false;
        }

        // RESULT_SAVED is sent whenever Save is chosen, even if nothing changed.
        setResult(RESULT_SAVED);
        finish();
    }

    private void showTags()
    {
        UserContentManager manager = Managers.get(UserContentManager.class);
        final List<Tag> allTags = manager.getTags();
        final String[] names = new String[allTags.size()];
        final boolean[] checked = new boolean[allTags.size()];

        for (int i = 0; i < allTags.size(); i++)
        {
            Tag tag = allTags.get(i);
            names[i] = tag.name;
            // Tags are matched by name_lower, not by object identity, so Tag objects loaded
            // separately still match.
            checked[i] = containsTag(_tags, tag);
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.user_content_editor_tags)
                .setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(R.string.ok, (dialog, which) ->
                {
                    List<Tag> chosen = new ArrayList<>();
                    for (int i = 0; i < allTags.size(); i++)
                    {
                        if (checked[i])
                            chosen.add(allTags.get(i));
                    }
                    setTags(chosen);
                })
                .setNeutralButton(R.string.user_content_editor_new_tag, (dialog, which) -> createTag())
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void setTags(List<Tag> tags)
    {
        // The order is ignored. Pressing OK without changing any check leaves _tagsChanged false,
        // so no unsaved-change prompt appears.
        boolean same = tags.size() == _tags.size();
        for (int i = 0; same && i < tags.size(); i++)
            same = containsTag(_tags, tags.get(i));

        if (!same)
        {
            _tags = tags;
            _tagsChanged = true;
        }
    }

    /**
     * Asks for a new tag name; the new tag is added to the chosen ones, then the tag list opens
     * again.
     */
    private void createTag()
    {
        View view = View.inflate(this, R.layout.dialog_edit_text, null);
        final EditText text = view.findViewById(R.id.edit_text);

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.create_tag_prompt))
                .setView(view)
                .setPositiveButton(getString(R.string.save), null)
                .setNegativeButton(getString(R.string.cancel), null)
                .show();

        // The listener is set after show() so it replaces the builder's auto-dismiss. An empty or
        // existing name then keeps the dialog open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v ->
        {
            UserContentManager manager = Managers.get(UserContentManager.class);
            String tagName = text.getText().toString().trim();

            // A name that is blank after trimming is ignored, and the dialog stays open.
            if (!TextUtils.isEmpty(tagName))
            {
                if (!manager.tagExists(tagName))
                {
                    Tag tag = new Tag();
                    tag.name = tagName;

                    // If setTag fails, the list reopens without the new tag and nothing is marked
                    // changed.
                    if (manager.setTag(tag))
                    {
                        // A new list is built, so setTags compares against the unchanged _tags and
                        // sees the added tag.
                        List<Tag> tags = new ArrayList<>(_tags);
                        tags.add(tag);
                        setTags(tags);
                    }

                    dialog.dismiss();
                    showTags();
                }
                else
                    text.setError(getString(R.string.tag_create_prompt_error));
            }
        });
    }

    /**
     * Every tag in the list and the searched tag must have a non-null name_lower.
     */
    private static boolean containsTag(List<Tag> tags, Tag tag)
    {
        for (Tag t : tags)
        {
            if (t.name_lower.equals(tag.name_lower))
                return true;
        }
        return false;
    }
}
