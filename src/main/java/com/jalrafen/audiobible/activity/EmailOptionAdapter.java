/*
 * Binds each EmailOption to a row with its title, its description and a checkbox, and reuses a
 * recycled row when one is given. Ticking the checkbox writes the new state straight into the
 * option object and marks it dirty. FSAccountEmailOptionsActivity later looks for that dirty flag
 * to decide whether to save.
 */
package com.jalrafen.audiobible.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.login.EmailOption;

import java.util.List;

public class EmailOptionAdapter extends ArrayAdapter<EmailOption>  {

  public EmailOptionAdapter(Context context, List<EmailOption> options) {
    super(context, R.layout.email_option_row, options);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View v = convertView;
    if (v == null) {
      LayoutInflater vi = (LayoutInflater)getContext().getSystemService(
          Context.LAYOUT_INFLATER_SERVICE);
      v = vi.inflate(R.layout.email_option_row, null);
    }

    EmailOption option = getItem(position);
    ((TextView)v.findViewById(R.id.optiontitle)).setText(option.option);
    ((TextView)v.findViewById((R.id.optionDescription))).setText(option.description);
    CheckBox cb = (CheckBox)v.findViewById(R.id.optionCheckbox);
    cb.setChecked(option.enabled);
    // The tag and listener are set on every bind, so a recycled row's checkbox always writes to
    // the option it currently shows.
    cb.setTag(option);
    cb.setOnClickListener((View cv) -> {
        CheckBox ccb = (CheckBox)cv;
        EmailOption eo = (EmailOption)ccb.getTag();
        eo.enabled = ccb.isChecked();
        eo.dirty = true;
    });

    return v;
  }

}
