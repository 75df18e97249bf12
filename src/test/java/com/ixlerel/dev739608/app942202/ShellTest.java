/*
 * Checks the app's navigation with Robolectric: the dashboard's buttons open the audio player and
 * photo gallery, Up from a screen returns to the dashboard with the back stack cleared, the
 * dashboard has no parent, and the preferences screen stores the chosen default play mode. Each
 * test builds its activities fresh and reads the intents they would start from the shadow
 * activity, so no target screen is actually launched.
 */
package com.ixlerel.dev739608.app942202;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    @Test
    public void dashboardOpensEachScreen() {
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        ShadowActivity shadow = shadowOf(dashboard);

        dashboard.findViewById(R.id.open_audio_player).performClick();
        // Each click records one started intent, read back in click order.
        assertEquals(Audioplayer_1601407749_6f7b3efae5.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        dashboard.findViewById(R.id.open_photo_gallery).performClick();
        assertEquals(Photogallery_1601407794_7cd6d278a9.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void upLeadsBackToTheDashboard() {
        Photogallery_1601407794_7cd6d278a9 gallery = Robolectric.buildActivity(Photogallery_1601407794_7cd6d278a9.class).setup().get();
        // Clicking home must be handled, which shows the gallery has a parent to go up to.
        assertTrue(shadowOf(gallery).clickMenuItem(android.R.id.home));

        Intent up = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Dashboard.class.getName(), up.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP must be set so going up drops the screens above the existing
        // dashboard.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void theDashboardHasNoParentToGoUpTo() {
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        // Checked directly and through the menu: with no parent, home is not handled and nothing
        // is started.
        assertFalse(new AndromoActivity.ParentChecker().check(dashboard, "material"));
        assertFalse(shadowOf(dashboard).clickMenuItem(android.R.id.home));
    }

    @Test
    public void preferencesStoreTheChosenPlayMode() {
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        assertTrue(shadowOf(dashboard).clickMenuItem(R.id.preferences));
        Intent open = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), open.getComponent().getClassName());
        // Before any choice is stored the default play mode reads as STREAM.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(RuntimeEnvironment.getApplication()));

        // Built from the recorded intent, so the screen starts the way the dashboard asked for it.
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, open).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) preferences.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // Setting the value through the preference is what stores it; the static getter then reads
        // it back.
        playMode.setValue(PlayMode.DOWNLOAD.name());

        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(preferences));
        shadowOf(preferences).clickMenuItem(android.R.id.home);
        assertTrue(preferences.isFinishing());
    }
}
