package com.mivorio.dev519296.app769511;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference playModePreference;
	
	/**
	 * Installs the inflated preference screen, schedules binding of its preferences
	 * and looks up the play mode preference.
	 */
	@Override
	public final void a() {
		// Fails fast when a_4 is still null; per the exception text, this must run only after
		// super.onCreate.
		if (this.a_4 == null) {
			throw new RuntimeException("This should be called after super.onCreate.");
		}
		PreferenceScreen screen = this.a_4.a(d_3, b());
		PreferenceManager preferenceManager = this.a_4;
		boolean screenChanged;
		// The screen is swapped only when it differs from the current one, and l() is called on
		// the old screen first.
		if (screen != preferenceManager.c) {
			if (preferenceManager.c != null) {
				preferenceManager.c.l();
			}
			preferenceManager.c = screen;
			screenChanged = true;
		} else {
			screenChanged = false;
		}
		if (screenChanged && screen != null) {
			b = true;
			// Message 1 is posted only if none is already queued, so repeated calls don't stack
			// duplicates.
			if (c && !e.hasMessages(1)) {
				e.obtainMessage(1).sendToTarget();
			}
		}

		// The cast fails unless the DEFAULT_PLAY_MODE entry is a ListPreference, and onResume
		// dereferences this field without a null check.
		playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");		
	}
	
	@Override
	public void onPause() {
	    super.onPause();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPreferences != null) {
			sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
	    super.onResume();
	    
	    // Throws if f() returns null.
	    playModePreference.a((CharSequence) playModePreference.f().toString());

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPreferences != null) {
			// This is paired with the unregister in onPause, so changes are handled only while the
			// fragment is resumed.
			sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	    Preference connectionPref = a(key);
	    // a(key) may return null or another type; only ListPreference changes are reflected here.
	    if (connectionPref instanceof ListPreference) {
	        ListPreference listPref = (ListPreference) connectionPref;
	        connectionPref.a(listPref.f());
	    }
	}
}
