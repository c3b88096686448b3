/*
 * Shows the current Bible's logo, name and translation abbreviation above a fragment stack that
 * starts with the testaments list. A local broadcast with the "bibleChanged" action reruns the
 * same population step, so the header and title follow a Bible switch made elsewhere while this
 * screen exists. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.jalrafen.audiobible.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.fragment.TestamentsFragment;
import com.jalrafen.audiobible.manager.Managers;

public class ContentsActivity extends BaseFragmentActivity
{
	private BroadcastReceiver _localBroadcastReceiver;
	
	@Override
	public void onCreate(Bundle savedInstanceBundle)
	{
		super.onCreate(savedInstanceBundle);
		setContentView(R.layout.activity_contents);
		setDisplayHomeAsUpEnabled(true);
        if(!isFinishing())
        {
            populateCurrentBibleData();
    		LocalBroadcastManager.getInstance(this).registerReceiver(_localBroadcastReceiver = new BroadcastReceiver()
    		{
    			@Override
    			public void onReceive(Context context, Intent intent)
    			{
                    populateCurrentBibleData();
    			}
    		}, new IntentFilter("bibleChanged"));
    		
    		// Pushed only when there is no saved state; on recreation the framework restores the
    		// fragments itself, and pushing again would add another copy.
    		if(savedInstanceBundle == null)
    			push(new TestamentsFragment(), getString(R.string.player_menu_contents), false);
        }
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(_localBroadcastReceiver);
	}
	
	/**
	 * Public with a single View parameter, the form a layout's android:onClick handler takes; it
	 * opens the Bible list and closes this screen.
	 */
	public void onBibleChangePressed(View view)
	{
		startActivity(new Intent(this, BiblesActivity.class));
		finish();
	}
	
	private void populateCurrentBibleData()
	{
        Bible bible = Managers.get(Library.class).getCurrentBible();
		ImageView imageView;
		TextView textView;
		
		setTitle(bible.getName());
		
		// Each view is null-checked, so a layout missing one of them still fills in the rest. A
		// logo that cannot be decoded gives a null drawable, which clears the image.
		if((imageView = (ImageView)findViewById(R.id.contents_current_bible_image_view)) != null)
			imageView.setImageDrawable(BitmapDrawable.createFromPath(bible.getLogo()));
		
		if((textView = (TextView)findViewById(R.id.contents_current_bible_name_text_view)) != null)
			textView.setText(bible.getName());
		
		if((textView = (TextView)findViewById(R.id.contents_current_bible_translation_text_view)) != null)
			textView.setText(bible.getTranslationDisplayAbbreviation());
	}
}
