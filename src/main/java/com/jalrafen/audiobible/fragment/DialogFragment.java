/*
 * Resizes each dialog window to fixed width and height dimension resources on every resume, so the
 * size is applied again whenever the fragment returns to the foreground.
 */
package com.jalrafen.audiobible.fragment;

import android.app.Dialog;
import android.content.res.Resources;

import com.jalrafen.audiobible.R;

public class DialogFragment extends androidx.fragment.app.DialogFragment
{
	@Override
	public void onResume()
	{
		super.onResume();
		Dialog dialog = getDialog();
		if (dialog != null)
		{
			Resources resources = getResources();
			dialog.getWindow().setLayout(resources.getDimensionPixelSize(R.dimen.fragment_dialog_width), resources.getDimensionPixelSize(R.dimen.fragment_dialog_height));
		}
	}
}
