/*
 * Runs the inherited picker with its TV flag set before the base onCreate.
 */
package com.jalrafen.audiobible.activity;

import android.os.Bundle;

public class TvFastPickerActivity extends FastPickerActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        setIsTv();

        super.onCreate(savedInstanceState);
    }
}
