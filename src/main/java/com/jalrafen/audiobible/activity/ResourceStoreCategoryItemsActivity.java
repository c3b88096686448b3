package com.jalrafen.audiobible.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.fragment.ResourceStoreCategoryItemsFragment;

/**
 * Lists the resources of one store category. The intent extras ("resourceCategory",
 * "showRelatedContentOnly", "showOwnedContentOnly", "relatedPosition", ...) are handed to the
 * fragment as its arguments; the fragment sets the title.
 */
public class ResourceStoreCategoryItemsActivity extends BaseActivity
{
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    if (!isFinishing())
    {
      // The same single-fragment host layout as the other store screens.
      setContentView(R.layout.activity_resource_store_item_details);
      setDisplayHomeAsUpEnabled(true);

      // Only on first creation. On recreation the fragment manager restores the fragment with its
      // arguments, and adding it again would stack a second copy.
      if (savedInstanceState == null)
      {
        Bundle args = new Bundle();
        // getExtras() is null for an intent without extras; the fragment then gets an empty
        // bundle, not null arguments.
        if (getIntent().getExtras() != null)
          args.putAll(getIntent().getExtras());

        Fragment fragment = new ResourceStoreCategoryItemsFragment();
        fragment.setArguments(args);

        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        tx.add(R.id.resource_store_item_details_fragment_container, fragment);
        tx.commit();
      }
    }
  }
}
