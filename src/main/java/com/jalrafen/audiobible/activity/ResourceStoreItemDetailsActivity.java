package com.jalrafen.audiobible.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.fragment.ResourceStoreItemDetailsFragment;

/**
 * Shows one store resource; the intent extras ("resourceID", "hideBuy", "showNowPlaying") are
 * handed to the details fragment as its arguments.
 */
public class ResourceStoreItemDetailsActivity extends BaseActivity
{
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    if (!isFinishing())
    {
      setContentView(R.layout.activity_resource_store_item_details);
      setDisplayHomeAsUpEnabled(true);
      // The title is fixed here, unlike the category screen, where the fragment sets it.
      setTitle(R.string.resource_store_item_details_activity_title);

      // On recreation the fragment manager restores the fragment itself.
      if (savedInstanceState == null)
      {
        Bundle args = new Bundle();
        // An intent without extras gives null here; the fragment still gets an empty bundle as its
        // arguments.
        if (getIntent().getExtras() != null)
          args.putAll(getIntent().getExtras());

        Fragment fragment = new ResourceStoreItemDetailsFragment();
        fragment.setArguments(args);

        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        // Added rather than replaced, because the container is empty on first creation.
        tx.add(R.id.resource_store_item_details_fragment_container, fragment);
        tx.commit();
      }
    }
  }
}
