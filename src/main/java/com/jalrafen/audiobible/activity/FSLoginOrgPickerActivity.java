/*
 * Shows the organizations available to the user as an alphabetical list in letter sections and
 * returns the chosen one to the caller. onCreate asks the login manager for the list, optionally
 * filtered by an intent extra, and loadOrgs sorts it and binds it through createAdapter.
 * createAdapter puts a single default-organization entry in an untitled first section, then groups
 * the rest by first letter into OrgSectionAdapter instances. GroupedListAdapter flattens those
 * sections into one list of header and item rows. Tapping an item asks the user to accept that
 * organization's terms, after which pick sets name, orgID and smallImageUrl as the activity result
 * and finishes.
 */
package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.settings.OrganizationSettings;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.widget.FSImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FSLoginOrgPickerActivity extends BaseLoginActivity {

    /**
     * Optional filter taken from the orgFilter extra; when null, an empty string is sent instead.
     */
    String _orgFilter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        setGAScreenName("User Organization Chooser");

        Intent intent = getIntent();

        if (intent != null) {
            _orgFilter = intent.getStringExtra("orgFilter");
        }

        setContentView(R.layout.org_picker);
        setTitle(R.string.account_available_org_selector_title);

        showWaiting("Retrieving available organizations.");

        Managers.get(LoginManager.class).getOrganizationList(_orgFilter != null ? _orgFilter : "", new ManagerHelper.CallbackUIWithResult<JSONArray> () {
            @Override
            public void onSuccess(JSONArray result) {
                // The list arrives asynchronously, so the activity may already be finishing. The
                // indicator is stopped either way, but the list is built only if the activity is
                // still open.
                stopWaiting();
                if (!isFinishing()) {
                    loadOrgs(result);
                }
            }

            @Override
            public void onError(int nErrorCode, String strErrorMessage) {
                displayMessage("Account Error", strErrorMessage, true);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * A null array still yields an adapter that holds only the default section.
     */
    private void loadOrgs (JSONArray orgs) {
        ArrayList<JSONObject> list = new ArrayList<>();

        if (orgs != null) {
            for (int i = 0; i < orgs.length(); i++) {
                list.add(orgs.optJSONObject(i));
            }

            sort(list);
        }

        ListView listView = (ListView)findViewById(R.id.orgListView);

        if (listView != null) {
            listView.setAdapter(createAdapter(list));
            listView.setOnItemClickListener(_itemClickListener);
            listView.setFastScrollAlwaysVisible(true);
            listView.setFastScrollEnabled(true);
        }
    }

    /**
     * GroupedListAdapter.isEnabled disables header rows, so the clicked position maps to an
     * organization object. Accept returns the pick, View opens the terms and leaves the picker
     * open, and Don't Accept just closes the dialog.
     */
    private final AdapterView.OnItemClickListener _itemClickListener = (parent, view, position, id) -> {
        JSONObject item = (JSONObject)parent.getItemAtPosition(position);

        new AlertDialog.Builder(this).setTitle("Register").
                setMessage(String.format("Do you agree to the privacy and usage terms for the following organization?\n\n%s\n", item.optString("name"))).
                setPositiveButton("Accept", (dialog, which) -> {
                    pick(item);
                }).
                setNeutralButton("View", (dialog, which) -> {
                    showTerms(item);
                }).
                setNegativeButton("Don't Accept", null).
                show();
    };

    private void showTerms (JSONObject item) {
        Intent intent = new Intent(this, WebActivity.class);

        // A missing privacyUrl, or the literal text "null", falls back to a fixed
        // privacy-and-usage page with the orgID passed as the org query parameter.
        String url = item.optString("privacyUrl", "");

        if (url.length() == 0 || url.equalsIgnoreCase("null")) {
            url = String.format("https://cdn.example/orgserver/organizations/privacyandusage/pandu.html?org=%s", item.optString("orgID"));
        }

        intent.putExtra("url", url);
        intent.putExtra("title", getString(R.string.login_privacy_and_terms));
        startActivity(intent);
    }

    /**
     * These three extras are the ones FSEditAccountActivity.onActivityResult reads, and finishing
     * here returns straight to it.
     */
    private void pick(JSONObject item) {
        String name = item.optString("name");
        String orgID = item.optString("orgID");
        String smallImageUrl = item.optString("smallImageUrl");

        final Intent intent = new Intent();
        intent.putExtra("name", name);
        intent.putExtra("orgID", orgID);
        intent.putExtra("smallImageUrl", smallImageUrl);

        setResult(RESULT_OK, intent);
        finish();
    }

    private void sort (ArrayList<JSONObject> list) {

        if (list != null) {
            // String.compareTo is case-sensitive, so uppercase names come first: "Zeta" sorts
            // before "apple".
            Collections.sort(list, (o1, o2) -> o1.optString("name").compareTo(o2.optString("name")));
        }
    }

    private GroupedListAdapter createAdapter (ArrayList<JSONObject> list) {

        GroupedListAdapter adapter = new GroupedListAdapter();
        JSONObject defaultOrg = createDefaultSection();
        OrgSectionAdapter defaultSectionAdapter = createDefaultSectionAdapter(defaultOrg);
        adapter.addSection(defaultSectionAdapter);

        // The list is assumed sorted. A new section opens whenever the uppercased first letter
        // differs from the previous item's, so the sorted order "Alpha", "Beta", "alpha" gives
        // sections A, B and a second A.
        if (list != null) {
            List<JSONObject> group = null;
            String currentSection = null;

            for (JSONObject org : list) {
                String orgName = org.optString("name");

                // Organizations with an empty name are left out of every section.
                if (orgName.length() > 0) {
                    String firstLetter = orgName.substring(0, 1).toUpperCase();

                    if (currentSection == null || !currentSection.equals(firstLetter)) {
                        group = new ArrayList<>();
                        currentSection = firstLetter;

                        OrgSectionAdapter orgSectionAdapter = new OrgSectionAdapter(this, firstLetter, group);
                        adapter.addSection(orgSectionAdapter);

                        // Only the organization that opens a section is checked for the "default"
                        // ID. On a match, its name, description and image replace those of the
                        // default entry the adapter already holds, so the first row shows them.
                        // That organization also stays listed in its letter section. Failed puts
                        // are ignored.
                        if (org.optString("orgID").equalsIgnoreCase("default")) {
                            try {
                                defaultOrg.put("name", org.optString("name"));
                                defaultOrg.put("orgID", "default");
                                defaultOrg.put("description", org.optString("description"));
                                defaultOrg.put("smallImageUrl", org.optString("smallImageUrl"));
                            } catch (JSONException e) {
                            }
                        }
                    }

                    group.add(org);
                }
            }
        }

        return adapter;
    }

    /**
     * Builds the entry for the untitled first section from the configured default name,
     * description and image, using a string resource when no name is configured. An exception
     * leaves whatever fields were already set.
     */
    private JSONObject createDefaultSection() {
        JSONObject item = new JSONObject();

        try {
            String defaultName = OrganizationSettings.getOrganizationDefaultName();

            if (defaultName == null || defaultName.isEmpty()) {
                defaultName = getString(R.string.default_org_name);
            }

            item.put("name", defaultName);
            item.put("orgID", "default");
            item.put("description", OrganizationSettings.getOrganizationDefaultDescription());
            item.put("smallImageUrl", OrganizationSettings.getOrganizationDefaultSmallImageUrl());
        } catch (Exception e) {
        }

        return item;
    }

    /**
     * Wraps the default entry in a section whose header text is empty.
     */
    private OrgSectionAdapter createDefaultSectionAdapter (JSONObject item) {
        List<JSONObject> group = new ArrayList<>();
        group.add(item);

        return new OrgSectionAdapter(this, "", group);
    }

    /**
     * Renders one section's header and organization rows.
     */
    private static class OrgSectionAdapter extends GroupAdapter<JSONObject> {
        public OrgSectionAdapter(final Context context, String headerText, final List<JSONObject> section) {
            super(context, 0, section);

            setHeaderText(headerText);
        }

        @Override
        public View getHeaderView(View originalView) {
            final View view;

            // A recycled view is reused only when it carries the list_header ID. Anything else,
            // such as a recycled item row, makes it inflate a fresh section_header.
            if (originalView == null || originalView.getId() != R.id.list_header) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.section_header, null);

                int nbackground = 0;
                // Transparent background for the header root
                view.setBackgroundColor(nbackground);
            } else {
                view = originalView;
            }

            ((TextView) view.findViewById(R.id.headerTitle)).setText(getHeaderText());

            return (view);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View view = convertView;

            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                int nLayoutID = R.layout.org_picker_item;

                view = inflater.inflate(nLayoutID, parent, false);
            }

            JSONObject item = getItem(position);

            ((TextView)view.findViewById(R.id.orgItemTitle)).setText(item.optString("name"));
            ((TextView)view.findViewById(R.id.orgItemSubTitle)).setText(item.optString("description"));
            ((FSImageView)view.findViewById(R.id.orgItemImage)).setImageURI(Uri.parse(item.optString("smallImageUrl")), 0);

            return(view);
        }
    }

    /**
     * Base for one section: an ArrayAdapter of its items plus a header text and a way to build the
     * header row.
     */
    private static abstract class GroupAdapter<T> extends ArrayAdapter<T> {
        private String headerText;

        public GroupAdapter(final Context context, int resource, final List<T> section) {
            super(context, resource, section);
        }

        public void setHeaderText(String text) {
            headerText = text;
        }

        public String getHeaderText() {
            return(headerText);
        }

        public abstract View getHeaderView(View view);
    }

    /**
     * Maps flat list positions onto sections, where each section takes one header row followed by
     * its items. With section sizes 1 and 2, position 0 is a header, 1 is the first section's
     * item, 2 is a header, and 3 and 4 are the second section's items.
     */
    public static class GroupedListAdapter extends BaseAdapter {
        private final Integer GROUP_HEADER_TYPE = 0;
        private final Integer GROUP_ITEM_TYPE = 1;
        private final ArrayList<GroupAdapter<?>> groups = new ArrayList<>();

        public void addSection(GroupAdapter<?> adapter) {
            groups.add(adapter);
        }

        @Override
        public int getCount() {
            int nCount = 0;

            for (GroupAdapter<?> adapter : groups) {
                // Each section adds its item count plus one header row, so sizes 1 and 2 give a
                // total of 5.
                nCount += 1 + adapter.getCount();
            }

            return nCount;
        }

        public int getViewTypeCount() {
            // Adds one to the sum of the sections' own type counts, giving three for two
            // ArrayAdapter-based sections, although getItemViewType returns only 0 or 1.
            int nCount = 1;

            for (GroupAdapter<?> adapter : groups) {
                nCount += adapter.getViewTypeCount();
            }

            return nCount;
        }

        @Override
        public int getItemViewType(int position) {
            // Walks the sections, subtracting each one's header and items from position until it
            // falls inside one. A position past the end returns -1.
            for (GroupAdapter<?> adapter : groups) {
                int size = adapter.getCount();
                if (position == 0) {
                    return GROUP_HEADER_TYPE;
                }
                if (position <= size) {
                    return GROUP_ITEM_TYPE;
                }
                position -= (size + 1);
            }
            return -1;
        }

        @Override
        public Object getItem(int position) {
            for (GroupAdapter<?> adapter : groups) {
                int size = adapter.getCount();
                if (position == 0) return adapter.getHeaderText();
                // Example for sizes 1 and 2: position 3 is outside the first section (3 > 1),
                // becomes 1 after subtracting 2, and returns the second section's item 0. Header
                // positions return the section's header text.
                if (position <= size) return adapter.getItem(position - 1);
                position -= (size + 1);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        public boolean isEnabled(int position) {
            // Header rows are disabled so they cannot be clicked; item rows defer to their own
            // section's isEnabled.
            return getItemViewType(position) != GROUP_HEADER_TYPE &&
                    groups.get(getItemGroupIndex(position)).isEnabled(getItemIndexInGroup(position));
        }

        /**
         * Returns the index of the section whose header-and-items range contains position; for
         * sizes 1 and 2, position 3 maps to section 1.
         */
        public int getItemGroupIndex(int position) {
            int iter = 0;

            for (GroupAdapter<?> adapter : groups) {
                int nItemCount = adapter.getCount();

                if (position <= nItemCount) {
                    return iter;
                }

                position -= nItemCount + 1;
                iter++;
            }

            return -1;
        }

        public int getItemIndexInGroup(int position) {
            for (GroupAdapter<?> adapter : groups) {
                int size = adapter.getCount();
                // Gives the index within the section, or -1 for the section's header row.
                if (position <= size) return position - 1;
                position -= (size + 1);
            }
            return -1;
        }

        @Override
        public View getView(int position, final View convertView, final ViewGroup parent) {
            for (GroupAdapter<?> adapter : groups) {
                int size = adapter.getCount();

                if (position == 0) {
                    View view = adapter.getHeaderView(convertView);
                    // The tag records whether the row is a header or an item.
                    view.setTag(GROUP_HEADER_TYPE);
                    return (view);

                } else if (position <= size) {
                    View view = adapter.getView(position - 1, convertView, parent);
                    view.setTag(GROUP_ITEM_TYPE);
                    return (view);

                }

                position -= (size + 1);
            }

            // Reached only for a position past the last row.
            return (null);
        }
    }
}
