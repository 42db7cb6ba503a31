package com.normera.pult;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits the name, the terminal's address and the Menu button setting that PultActivity reads in
 * onResume.
 */
public class SettingsActivity extends PreferenceActivity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
