/*
 * Robolectric calls afterTest after every test because the class implements
 * TestLifecycleApplication. Each static field named there is set to null by reflection, so the
 * next test rebuilds it on first use.
 */
package com.ixlerel.dev739608.app942202;

import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The application under test: after each test it drops the process-wide state that Android would
 * lose with the process, so no test sees another's receivers, playlist, caches or services.
 */
public class TestAndromoApplication extends AndromoApplication implements TestLifecycleApplication {

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        // Clearing the broadcast manager's instance also drops every receiver the finished test
        // registered.
        clear(LocalBroadcastManager.class, "mInstance");
        clear(AudioCacheService.class, "cacheMaps");
        clear(AudioService.class, "running");
        clear(Audioplayer_1601407749_6f7b3efae5_PlaylistManager.class, "loadedPlaylist");
        clear(ImageLoader.class, "instance");
    }

    /**
     * The field must be static, since it is set on no object; a renamed or missing field fails the
     * test with an AssertionError.
     */
    private static void clear(Class<?> cls, String name) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
