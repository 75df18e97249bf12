/*
 * Shows the podcast settings screen by inflating its preference hierarchy from the
 * podcast_preferences XML resource.
 */
package com.ixlerel.dev739608.app942202;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);
    }
}
