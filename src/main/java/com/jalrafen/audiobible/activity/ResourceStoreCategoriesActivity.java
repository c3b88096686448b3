/*
 * Shows only the user's purchased resources by placing a ResourceStoreCategoriesFragment with
 * showPurchasesOnly set into the details container layout.
 */
package com.jalrafen.audiobible.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.fragment.ResourceStoreCategoriesFragment;

public class ResourceStoreCategoriesActivity extends BaseActivity
{
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    if (!isFinishing())
    {
      setContentView(R.layout.activity_resource_store_item_details);
      setDisplayHomeAsUpEnabled(true);
      setTitle(R.string.my_purchases_title);
      Bundle bundle = new Bundle();
      bundle.putBoolean("showPurchasesOnly", true);

      // The fragment is added only on first creation; after recreation, the fragment manager
      // restores the existing one, which avoids a duplicate.
      if (savedInstanceState == null)
      {
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        Fragment fragment = new ResourceStoreCategoriesFragment();
        fragment.setArguments(bundle);
        tx.add(R.id.resource_store_item_details_fragment_container, fragment);
        tx.commit();
      }
    }
  }
}
