/*
 * Shows the user's on-device playlists as expandable cards with sorting, tag filtering and
 * per-card actions. The list is rebuilt from the content manager in a fixed order: needsSort
 * reloads and orders every playlist into the adapter, then needsFilter narrows that list by tags.
 * The _sortFilterProcessStarted flag lets either method be the entry point and still run the pair
 * in that order. Sort and filter dialogs and local broadcasts all feed this path. Card clicks
 * reach the fragment through PlaylistsAdapter's listener, which resets, deletes, shares, edits,
 * lists sections or opens the playlist, mostly by starting other activities.
 */
package com.jalrafen.audiobible.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.activity.PlaylistEditorActivity;
import com.jalrafen.audiobible.activity.PlaylistsActivity;
import com.jalrafen.audiobible.activity.WebActivity;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.PlaylistSection;
import com.jalrafen.audiobible.data.usercontent.Tag;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.login.NetworkHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.network.CryptoSupport;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.util.NetworkUtils;
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter;
import com.jalrafen.audiobible.widget.PercentageIndicatorView;
import com.jalrafen.audiobible.widget.Snackbar;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnDevicePlaylistsFragment extends CardListFragment {
	/**
	 * Settings key under which the chosen sort option is persisted across launches.
	 */
	private static final String SORT_OPTION = "sortOption";
	/**
	 * The three option values double as indices into the sort_options_playlist string array in
	 * showSortOptions, so that array must list newest, oldest and title in this order.
	 */
	protected static final int SORT_OPTION_NEWEST = 0;
	protected static final int SORT_OPTION_OLDEST = 1;
	protected static final int SORT_OPTION_TITLE = 2;

	/**
	 * Argument key for a tag name that locks the list to a single tag.
	 */
	public static final String ARG_TAG = "tag";
	
	private LocalBroadcastReceiver _localBroadcastReceiver;
	private Logger _logger;
	/**
	 * True only while needsSort is running, so that needsFilter knows the adapter already holds a
	 * freshly sorted list.
	 */
	private boolean _sortFilterProcessStarted;	
	private int _sortOption;
	/**
	 * When set, filtering always uses this tag and ignores _tags and _selectedTags.
	 */
	private Tag _defaultTag;
	/**
	 * _tags, _tagNames and _selectedTags are parallel arrays of equal length, where index i
	 * describes the same tag in all three; they stay null until the filter dialog first opens.
	 */
	private Tag[] _tags;
	private String[] _tagNames;
	private boolean[] _selectedTags;

	/**
	 * Creates the logger lazily on first use, keyed by the runtime class so that subclasses log
	 * under their own name.
	 */
	protected Logger getLogger() {
		if (_logger == null) {
			_logger = LoggerFactory.getLogger(getClass());
		}
		return _logger;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// An empty or missing tag argument leaves _defaultTag null, so the list shows all
		// playlists and the filter menu stays available.
		Bundle arguments = getArguments();
		if (arguments != null) {
			final String tagName = arguments.getString(ARG_TAG);
			if (!TextUtils.isEmpty(tagName)) {
				_defaultTag = Managers.get(UserContentManager.class).getTag(tagName);
			}
		}
		// Falls back to newest first when no sort option has been saved yet.
		_sortOption = UserSettings.getInt(SORT_OPTION, SORT_OPTION_NEWEST);
		// Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
		// fragment.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		setEmptyListText(getString(R.string.playlists_empty_title), 
		                 getString(R.string.playlists_empty_message));
		prepareFab();
		// The adapter starts with the manager's playlists in their stored order, and needsSort
		// just below immediately replaces them with the sorted and filtered list.
		setAdapter(createAdapter());
		getRecyclerView().addItemDecoration(new DividerItemDecoration(this.requireContext(), 
		                                                              DividerItemDecoration.VERTICAL));
		needsSort();
		
		// One receiver is registered under four separate filters; for any of these actions it
		// rebuilds the list through needsFilter, which starts a full sort pass.
		this._localBroadcastReceiver = new LocalBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter("playlistsRefresh");
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(requireActivity());
		localBroadcastManager.registerReceiver(this._localBroadcastReceiver, intentFilter);
		intentFilter = new IntentFilter("playlistsUpdated");
		localBroadcastManager.registerReceiver(this._localBroadcastReceiver, intentFilter);
		intentFilter = new IntentFilter("playlistRemoved");
		localBroadcastManager.registerReceiver(this._localBroadcastReceiver, intentFilter);
		intentFilter = new IntentFilter("bibleChanged");
		localBroadcastManager.registerReceiver(this._localBroadcastReceiver, intentFilter);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.list_actions, menu);

		// With a fixed default tag, needsFilter ignores the user's tag choices, so the filter
		// action is removed rather than shown with no effect.
		if (_defaultTag != null) {
			menu.removeItem(R.id.action_filter);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning true marks the filter and sort actions as handled; other items go to the
		// superclass.
		if (item.getItemId() == R.id.action_filter) {
			showFilterOptions();
		} else if (item.getItemId() == R.id.action_sort) {
			showSortOptions();
		} else {
			return super.onOptionsItemSelected(item);
		}
		
		return true;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// A single unregister call removes the receiver for all four filters it was registered
		// with in onViewCreated.
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(requireActivity());
		localBroadcastManager.unregisterReceiver(this._localBroadcastReceiver);
	}
	
	/**
	 * Copies the manager's tags into the parallel arrays with every tag unchecked. For example,
	 * tags [A, B] give _tagNames ["A","B"] and _selectedTags [false,false].
	 */
	private void createTagList() {
		List<Tag> tags = Managers.get(UserContentManager.class).getTags();
		this._tags = new Tag[tags.size()];
		this._tagNames = new String[tags.size()];
		this._selectedTags = new boolean[tags.size()];
		int i = 0;
		for (Tag tag : tags) {
			this._tags[i] = tag;
			this._tagNames[i] = tag.name;
			this._selectedTags[i] = false;
			i++;
		}
	}
	
	private void showFilterOptions() {
		// The arrays are built only when missing, so checked states are kept between openings of
		// the dialog.
		if (this._tags == null || this._tagNames == null || this._selectedTags == null) {
			createTagList();
		}
		
		// Each checkbox change is written straight into _selectedTags at the index of the clicked
		// row. Done applies the filter, while Cancel only closes the dialog.
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.tag_prompt_title))
		       .setMultiChoiceItems(this._tagNames,
		                            this._selectedTags,
		                            (dialog, which, isChecked) -> OnDevicePlaylistsFragment.this._selectedTags[which] = isChecked)
		       .setPositiveButton(getString(R.string.done),
		                          (dialog, which) -> OnDevicePlaylistsFragment.this.needsFilter())
		       .setNegativeButton(getString(R.string.cancel),
		                          null).show();
	}
	
	private void showSortOptions() {
		// The current _sortOption preselects its row. Picking a row saves it as the new option,
		// persists it, rebuilds the list and closes the dialog, so no confirm button is needed.
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.sort)
			   .setSingleChoiceItems(getResources().getStringArray(R.array.sort_options_playlist),
					                 this._sortOption,
					                 (dialog, which) -> {
                                            OnDevicePlaylistsFragment.this._sortOption = which;
                                            UserSettings.setInt(SORT_OPTION, which);
                                            needsSort();
                                            dialog.dismiss();
                                        })
	           .setNegativeButton(getString(R.string.cancel),
                                  null).show();
	}

	// Filtering works on the sorted list, so a filter request outside a sort pass triggers a sort first.
	private void needsFilter() {
		// When called from a broadcast or the dialog's Done button, the flag is false, so control
		// goes to needsSort, which sets the flag and calls back into this method to take the else
		// branch.
		if (!this._sortFilterProcessStarted) {
			needsSort();
		} else {
			final List<Tag> filterTags = new ArrayList<Tag>();

			// A default tag takes priority over any checked tags. Otherwise the checked indices
			// select tags; for example, _selectedTags [false,true,true] with _tags [A,B,C] gives
			// filter tags [B,C].
			if (this._defaultTag != null) {
				filterTags.add(this._defaultTag);
			} else if (this._selectedTags != null && this._tags != null) {
				int filterTagsIndex = 0;
				for (boolean select : this._selectedTags) {
					if (select) {
						filterTags.add(this._tags[filterTagsIndex]);
					}
					filterTagsIndex++;
				}
			}

			filterByTags(filterTags);
		}
	}	
	
	/**
	 * Reloads and reorders every playlist, then filters. Setting the flag before calling
	 * needsFilter is what stops needsFilter from calling back here, and clearing it afterwards
	 * returns later filter requests to the full path.
	 */
	private void needsSort() {
		if (!this._sortFilterProcessStarted) {
			this._sortFilterProcessStarted = true;
		}
		
		switch(this._sortOption) {
		case SORT_OPTION_TITLE:
			sortByTitle();
			break;
		case SORT_OPTION_OLDEST:
			sortByOldest();
			break;
		case SORT_OPTION_NEWEST:
			sortByNewest();
			break;
		// An unknown stored option skips sorting and leaves the adapter's current items in place
		// before filtering.
		default:
			break;
		}
		
		needsFilter();
		
		this._sortFilterProcessStarted = false;		
	}

	/**
	 * Keeps each adapter playlist that carries at least one of the filter tags, in its sorted
	 * order. For example, filters [B,C] keep a playlist tagged [C] and drop one tagged [A]. An
	 * empty filter list changes nothing, so the full sorted list stays.
	 */
	private void filterByTags(List<Tag> filterTags) {
		if (filterTags.size() > 0) {
			UserContentManager userContentManager = Managers.get(UserContentManager.class);
			PlaylistsAdapter adapter = (PlaylistsAdapter)getAdapter();
			List<Playlist> items = new ArrayList<Playlist>();
			
			for (Playlist playlist : adapter.getItems()) {
				List<Tag> playlistTags = userContentManager.getUserContentTags(playlist);
				for (Tag tag : filterTags) {
					// The inner loop breaks on the first match, so a playlist that carries several
					// filter tags is still added only once.
					if (playlistTags.contains(tag)) {
						items.add(playlist);
						break;
					}
				}
			}
			
			adapter.setItems(items);
		}
	}
	
	/**
	 * Each sort method fetches the full playlist list from the manager and sorts it in place
	 * before giving it to the adapter. This is why a sort pass undoes any earlier filtering.
	 */
	private void sortByTitle() {
		UserContentManager userContentManager = Managers.get(UserContentManager.class);
		PlaylistsAdapter adapter = (PlaylistsAdapter)getAdapter();		
		List<Playlist> playlists = userContentManager.getPlaylists();
		
		// Uses String.compareTo, so the order is case-sensitive by character code; for example,
		// "Zebra" sorts before "apple".
		Collections.sort(playlists, (p1, p2) -> p1.getName().compareTo(p2.getName()));
		adapter.setItems(playlists);
	}
	
	private void sortByNewest() {
		UserContentManager userContentManager = Managers.get(UserContentManager.class);
		PlaylistsAdapter adapter = (PlaylistsAdapter)getAdapter();		
		List<Playlist> playlists = userContentManager.getPlaylists();
		
		// Comparing p2 to p1 reverses the natural date order, so the most recently created
		// playlist comes first.
		Collections.sort(playlists, (p1, p2) -> p2.getDateCreated().compareTo(p1.getDateCreated()));
		adapter.setItems(playlists);
	}
	
	private void sortByOldest() {
		UserContentManager userContentManager = Managers.get(UserContentManager.class);
		PlaylistsAdapter adapter = (PlaylistsAdapter)getAdapter();		
		List<Playlist> playlists = userContentManager.getPlaylists();
		
		Collections.sort(playlists, (p1, p2) -> p1.getDateCreated().compareTo(p2.getDateCreated()));
		adapter.setItems(playlists);
	}
	
	/**
	 * The add button opens the editor with no playlist, which starts a new one.
	 */
	private void prepareFab() {
		showFab(true);
		setFabIcon(R.drawable.ic_fab_add);
		setFabClickListener(v -> edit(null));
	}

	
	/**
	 * Opens the given URL in WebActivity under the import-playlist title and closes the floating
	 * menu.
	 */
	private void showPlaylistURL(String url) {
		Intent intent = new Intent(getActivity(), WebActivity.class);
		intent.putExtra("title", getString(R.string.import_playlist_activity_title));
		intent.putExtra("url", url);
		startActivity(intent);
		closeFabMenu();
	}
	
	private PlaylistsAdapter createAdapter() {
		PlaylistsAdapter adapter = new PlaylistsAdapter(getActivity());
		adapter.addItems(Managers.get(UserContentManager.class).getPlaylists());
		// The clicked view's id selects the action. Any id not listed, such as the card itself,
		// opens the playlist from its saved position.
		adapter.setOnItemClickListener((viewId, position, playlist) -> {
                                           if (viewId == R.id.playlist_card_restart_button) {
                                               reset(playlist);
                                           } else if (viewId == R.id.playlist_card_delete_button) {
                                               delete(playlist, position);
                                           } else if (viewId == R.id.playlist_card_share_button) {
                                               share(playlist);
                                           } else if (viewId == R.id.playlist_card_edit_button) {
                                               edit(playlist);
                                           }  else if (viewId == R.id.playlist_card_list_button) {
                                               showSections(playlist);
                                           }else {
                                               open(playlist, false);
                                           }
                                       });
		return adapter;		
	}
	
	private void share(Playlist playlist) {
        // A link is shared only when the playlist has a source URL and the app defines a deep-link
        // domain. Otherwise the playlist file itself is attached.
        if (playlist.getSourceUrl() != null && !TextUtils.isEmpty(getString(R.string.app_deep_link_domain))) {
            final Bible currentBible = Library.manager().getCurrentBible();
            // The link carries the playlist UUID, the fixed value 1 for val2 and val3, the current
            // Bible's language and the source URL. Locale.US keeps %d in ASCII digits whatever the
            // device locale.
            String url = String.format(Locale.US,
                                       "https://%s/read?type=playlist&val1=%s&val2=%d&val3=1&lang=%s&source=%s",
                                       getString(R.string.app_deep_link_domain),
                                       playlist.getUUID(),
                                       1,
                                       currentBible.getLanguage(),
                                       playlist.getSourceUrl());
            if (this.getResources().getBoolean(R.bool.use_shortener)) {
                final String longUrl = url;
                // The network call runs on its own thread, off the main thread.
                ExecutorService executor = Executors.newSingleThreadExecutor();                
                executor.execute(() -> {
                    HttpURLConnection connection = null;
                    // Starts as the long URL, so a non-200 status or any exception still shares a
                    // working link.
                    String transformedUrl = longUrl;
                    
                    try {
                        JSONObject postData = new JSONObject();
                        postData.put("url", transformedUrl);
                        postData.put("appid", "YOUR_APP_ID");
                        postData.put("isapplink", true);
                        postData.put("key", CryptoSupport.fromBase64ToUTF8("NDJEMkU2RjAzNjZBNDVBMjgwOTlGOTdBMzNDNkQ2QkQ"));
    
                        connection = NetworkUtils.openUrlPOSTConnection("https://shortener.example/shorten",
                                                                        NetworkHelper.getUserAgent(),
                                                                        postData);
                        final int status = connection.getResponseCode();
                        if (status == HttpURLConnection.HTTP_OK) {
                            final String content = FileUtils.read(connection.getInputStream());
                            JSONObject jsonObject = new JSONObject(content);
                            // On HTTP 200, the response's "url" field replaces the long link.
                            transformedUrl = jsonObject.getString("url");
                        }                
                    } catch (Exception ex) {
                        getLogger().error("Failed to shorten url: " + longUrl, ex);
                    } finally {                    
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                    
                    final String finalUrl = transformedUrl;
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    // The share chooser is started from the main thread, so the result is posted
                    // back through the main looper, and only while the list is still shown.
                    mainHandler.post(() -> {
                        if (getActivity() != null) {
                            sharePlaylistLink(finalUrl);
                        }
                    });
                });
            } else {
                sharePlaylistLink(url);
            }
        } else {
            UserContentManager userContentManager = Managers.get(UserContentManager.class);
            // The subject joins the full app name and the playlist name, and
            // Html.fromHtml(...).toString() turns any markup or entities in the names into plain
            // text.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, Html.fromHtml(String.format("%s : %s",
                                                                              getString(R.string.app_name_full),
                                                                              playlist.getName())).toString());
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(playlist.getName()).toString());
    
            try {
                // The playlist file in the manager's playlists folder is exposed through a
                // FileProvider whose authority is the package name plus ".fileprovider", so the
                // receiving app gets a content URI rather than a file path.
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(BibleApplication.getContext(),
                                                                                String.format("%s.fileprovider",
                                                                                              BibleApplication.getContext().getPackageName()),
                                                                                new File(FileUtils.combine(userContentManager.getPlaylistsPath(),
                                                                                         playlist.getFilename()))));
                intent.setType("application/vnd.fs-playlist2");
                requireActivity().startActivity(Intent.createChooser(intent, 
                        requireActivity().getString(R.string.share_your_playlist_activity_title)));
            } catch (Exception ex) {
                // Any failure while building the URI or starting the chooser is logged, and the
                // share is dropped without telling the user.
                getLogger().error("Error sharing custom playlist: " + ex.getMessage(), ex);
            }
        }
	}
    
    /**
     * Shares the link as plain text through a chooser, with the subject string used as title,
     * subject and the first line of the message body.
     */
    private void sharePlaylistLink(String url) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        
        sharingIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.sharePlaylistLinkSubject));
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.sharePlaylistLinkSubject));
        sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.sharePlaylistLinkSubject) + "\n" + url);
        startActivity(Intent.createChooser(sharingIntent, 
                                           getActivity().getString(R.string.sharePlaylistLinkSubject)));    	
    }
	
	/**
	 * Resumes from the section and item saved under the playlist's UUID keys, which default to 0.
	 * Passing reset as true starts from the beginning whatever was saved.
	 */
	private void open(Playlist playlist, boolean reset) {
		int section = UserSettings.getInt(playlist.getUUID() + "_section", 0);
		int item = UserSettings.getInt(playlist.getUUID() + "_item", 0);
		
		if (reset) {
			section = 0;
			item = 0;
		}
		
		// MainActivity receives the "newPlaylist" action, the UUID and the start position as
		// extras.
		Intent intent = new Intent(getActivity(), MainActivity.class);
		intent.setAction("newPlaylist");
		intent.putExtra("playlistUUID", playlist.getUUID());
		intent.putExtra("playlistSection", section);
		intent.putExtra("playlistSectionItem", item);
		startActivity(intent);
	}
	
	private void reset(final Playlist playlist) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(playlist.getName())
		       .setMessage(R.string.reset_playlist)
		       .setPositiveButton(R.string.yes, (dialog, which) -> {
                                      playlist.resetProgress();
                                      UserSettings.setInt(playlist.getUUID() + "_section", 0);
                                      UserSettings.setInt(playlist.getUUID() + "_item", 0);
                                      Managers.get(UserContentManager.class).addPlaylist(playlist, true, false);
                                      getAdapter().notifyDataSetChanged();
                                  })
		       .setNegativeButton(getString(R.string.no), null).show();
	}
	
	private void showSections(Playlist playlist) {
		// Opens the section list for the playlist, identified by its UUID.
		Intent intent = new Intent(requireActivity(), PlaylistsActivity.class);
		intent.putExtra("playlist_uuid", playlist.getUUID());
		startActivity(intent);
	}
	
	/**
	 * The card leaves the list at once, but the manager removes the playlist only when the
	 * snackbar ends without undo. Undo puts the same object back at its old position.
	 */
	private void delete(final Playlist playlist, final int position) {
		final UserContentManager userContentManager = Managers.get(UserContentManager.class);
		final PlaylistsAdapter adapter = (PlaylistsAdapter)getAdapter();
		
		adapter.removeItem(position);
		Snackbar.show(getRecyclerView(),
		              getString(R.string.playlist_removed_message_format, playlist.getName()),
		              getString(R.string.undo),
		              wasUndone -> {
                            if (wasUndone) {
                                adapter.insertItem(playlist, position);
                            } else {
                                userContentManager.removePlaylist(playlist, false);
                            }
                        });
	}
	
	private void edit(Playlist playlist) {
		// A null playlist sends no UUID extra, which the FAB uses to create a new playlist.
		Intent intent = new Intent(getActivity(), PlaylistEditorActivity.class);
		
		if (playlist != null) {
			intent.putExtra("playlistUUID", playlist.getUUID());
		}
		
		startActivity(intent);
		closeFabMenu();
	}
	
	@SuppressWarnings("unused")
	private void copy(Playlist playlist) {
		Playlist copy = playlist.copy();
		copy.setName(String.format("%s%s", copy.getName(), getString(R.string.playlist_copy_suffix)));
		Managers.get(UserContentManager.class).addPlaylist(copy);
	}
	
	/**
	 * Reacts the same way to each registered action, by running a full sort and filter rebuild.
	 */
	private class LocalBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			needsFilter();
		}
	}
	
	private static class PlaylistsAdapter extends AnimatedRecyclerViewAdapter<Playlist, PlaylistCardViewHolder> implements View.OnClickListener {
		public interface OnItemClickListener {
			public void onItemClick(int viewId, int position, Playlist playlist);
		}
		/**
		 * Position of the one card whose extra buttons are shown, or -1 when all cards are
		 * collapsed.
		 */
		private int _expandedIndex = -1;
		private final LayoutInflater _inflater;
		private OnItemClickListener _itemClickListener;
		
		public PlaylistsAdapter(Context context) {
			super(context);
			this._inflater = LayoutInflater.from(context);
		}
		
		public void setOnItemClickListener(OnItemClickListener listener) {
			this._itemClickListener = listener;
		}

		@Override
		public PlaylistCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			final View view = this._inflater.inflate(R.layout.card_playlist, parent, false);
			final PlaylistCardViewHolder holder = new PlaylistCardViewHolder(view);
			holder.setOnClickListener(this);
			holder.expandedContent.setVisibility(View.GONE);
			holder.expandButton.setOnClickListener(button -> {
                                                       if (holder.expandedContent.getVisibility() == View.GONE) {
                                                           holder.expandedContent.setVisibility(View.VISIBLE);
                                                           holder.expandButton.setRotation(180);
                                                           
                                                           // Before the new index is saved, the old expanded
                                                           // card is marked changed. Its rebind, which runs on
                                                           // a later layout pass, sees a different
                                                           // _expandedIndex and collapses it, so only one card
                                                           // stays open.
                                                           if (_expandedIndex >= 0) {
                                                               PlaylistsAdapter.this.notifyItemChanged(_expandedIndex);
                                                           }
                                                           
                                                           // The position is looked up from the playlist tag
                                                           // rather than taken from the holder, matching how
                                                           // onClick finds positions.
                                                           _expandedIndex = getItemPosition((Playlist)holder.itemView.getTag());
                                                       } else {
                                                           holder.expandedContent.setVisibility(View.GONE);
                                                           holder.expandButton.setRotation(0);
                                                           _expandedIndex = -1;
                                                       }
                                                   });
			return holder;
		}

		@Override
		public void onBindViewHolder(PlaylistCardViewHolder holder, int position) {
			final Playlist playlist = getItem(position);
			// The default of -1 means no position has been saved. Restart is offered only when a
			// section was saved and still exists in the playlist.
			final int lastSection = UserSettings.getInt(playlist.getUUID() + "_section", -1);
			final float progressPercentage = getPlaylistProgress(playlist);
			final boolean showRestart = lastSection != -1 && playlist.getSection(lastSection) != null;
			holder.editButton.setEnabled(!playlist.isReadOnly());
			// The tag must be set on every bind because onClick reads the playlist back from the
			// clicked view's tag.
			holder.setTag(playlist);			
			holder.titleTextView.setText(playlist.getName());			
			holder.percentageView.setPercentage(progressPercentage);
			holder.restartButton.setVisibility(showRestart ? View.VISIBLE : View.GONE);
			// Recycled holders may still show expanded content, so visibility is reset here from
			// _expandedIndex.
			holder.expandedContent.setVisibility(_expandedIndex == position ? View.VISIBLE : View.GONE);
		}

		@Override
		public void onClick(View v) {
			// The view id tells the fragment which button was pressed; the playlist comes from the
			// tag set in onBindViewHolder.
			notifyClick(v.getId(), (Playlist)v.getTag());
		}
		
		private void notifyClick(int viewId, Playlist playlist) {
			if (this._itemClickListener != null) {
				// The position is looked up from the playlist at click time, so it reflects any
				// inserts or removals made since binding.
				this._itemClickListener.onItemClick(viewId, getItemPosition(playlist), playlist);
			}
		}
		
	    /**
	     * Returns the completed fraction from 0 to 1. For example, 3 completed sections out of 4
	     * give 0.75. With no sections it returns 0, which avoids dividing by zero. A null section
	     * list counts as none completed.
	     */
	    private float getPlaylistProgress(Playlist playlist) {
			final int sectionCount = playlist.getSectionCount();
			float progressPercentage = 0;

			if (sectionCount > 0) {
				int sectionsCompleted = 0;
				final List<PlaylistSection> sections = playlist.getSections();

				if (sections != null) {
					for (PlaylistSection section : sections) {
						if (section.getCompleted()) {
							sectionsCompleted++;
						}
					}
				}

				progressPercentage = (float)sectionsCompleted / (float)sectionCount;
			}

			return progressPercentage;
		}
	}
	
	/**
	 * Holds the card's views, looked up once when the holder is created.
	 */
	private static class PlaylistCardViewHolder extends RecyclerView.ViewHolder {
		public TextView titleTextView;
		public PercentageIndicatorView percentageView;
		public Button restartButton;
		public Button editButton;
		public Button deleteButton;
		public Button shareButton;
		public Button listButton;
		public View expandButton;
		public View expandedContent;
		
		public PlaylistCardViewHolder(View itemView) {
			super(itemView);
			this.titleTextView = (TextView)itemView.findViewById(R.id.playlist_card_title_text_view);
			this.percentageView = (PercentageIndicatorView)itemView.findViewById(R.id.playlist_card_percentage_view);
			this.restartButton = (Button)itemView.findViewById(R.id.playlist_card_restart_button);
			this.editButton = (Button)itemView.findViewById(R.id.playlist_card_edit_button);
			this.deleteButton = (Button)itemView.findViewById(R.id.playlist_card_delete_button);
			this.shareButton = (Button)itemView.findViewById(R.id.playlist_card_share_button);
			this.listButton = (Button)itemView.findViewById(R.id.playlist_card_list_button);
			this.expandButton = itemView.findViewById(R.id.playlist_card_expand_button);
			this.expandedContent = itemView.findViewById(R.id.playlist_card_expanded_content);
		}
		
		/**
		 * The tag goes on the card and each action button, but not on the expand button, since
		 * each of these views is read by onClick.
		 */
		public void setTag(Object tag) {
			this.itemView.setTag(tag);
			this.restartButton.setTag(tag);
			this.deleteButton.setTag(tag);
			this.shareButton.setTag(tag);
			this.editButton.setTag(tag);
			this.listButton.setTag(tag);
		}
		
		/**
		 * Every tagged view gets the same listener, which tells buttons apart by view id.
		 */
		public void setOnClickListener(View.OnClickListener listener) {
			this.itemView.setOnClickListener(listener);
			this.restartButton.setOnClickListener(listener);
			this.deleteButton.setOnClickListener(listener);
			this.shareButton.setOnClickListener(listener);
			this.editButton.setOnClickListener(listener);
			this.listButton.setOnClickListener(listener);
		}
	}
}
