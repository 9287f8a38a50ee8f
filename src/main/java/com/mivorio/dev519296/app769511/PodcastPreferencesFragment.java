/*
 * Shows the app's preference screen and keeps the play mode list's summary set to its selected
 * entry. The summary is set once when the fragment resumes. After that, a shared preference
 * listener keeps it current. The listener is registered in onResume and removed in onPause, so
 * changes are tracked only while the fragment is in the foreground.
 */
package com.mivorio.dev519296.app769511;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Looked up in onCreatePreferences and read in onResume, so it is set before it is first used.
	 */
	private ListPreference playModePreference;
	
	/**
	 * Installs the preference screen and looks up the play mode preference.
	 */
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.preferences);

		// The key must match the one declared in the preferences XML, or this is null and onResume
		// throws.
		playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
	}
	
	@Override
	public void onPause() {
	    super.onPause();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPreferences != null) {
			// Mirrors the registration in onResume so the listener is not called while the
			// fragment is paused.
			sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
	    super.onResume();
	    
	    // Throws if getEntry() returns null.
	    playModePreference.setSummary(playModePreference.getEntry().toString());

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPreferences != null) {
			sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	    Preference connectionPref = findPreference(key);
	    // findPreference(key) may return null or another type; only ListPreference changes are reflected here.
	    if (connectionPref instanceof ListPreference) {
	        ListPreference listPref = (ListPreference) connectionPref;
	        // Any ListPreference on this screen gets its summary updated here, not just play mode;
	        // the summary shows the entry label rather than the stored value.
	        connectionPref.setSummary(listPref.getEntry());
	    }
	}
}
