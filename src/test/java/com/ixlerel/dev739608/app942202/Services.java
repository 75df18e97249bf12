/*
 * Keeps one live instance per service class for the current application and replays against them
 * the starts Robolectric has recorded. Instances come from bind, or from the first start of a
 * service that is not an IntentService. Callers bind before building an activity so its
 * bindService calls connect, then call runStarted after any step that may start services; idle
 * only drains the main looper. The map is cleared whenever a new application object appears, so
 * instances never carry over between tests.
 */
package com.ixlerel.dev739608.app942202;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs the app's services under Robolectric as Android runs them: Robolectric itself only records
 * startService and connects bindService to binders registered beforehand.
 */
final class Services {

    /**
     * Keyed by service class; only services that keep running live here, IntentServices are built
     * fresh per intent.
     */
    private static final Map<Class<?>, Service> live = new HashMap<>();
    /**
     * The application the live instances belong to, compared on every call to spot a new test.
     */
    private static Application owner;

    private Services() {
    }

    /**
     * Creates the bound services and registers their binders for bindService: the cache service's
     * for its plain intent, the audio service's for the START and PLAY intents it is bound with.
     */
    static void bind() {
        Application app = app();
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        Service cache = Robolectric.buildService(AudioCacheService.class).create().get();
        Service audio = Robolectric.buildService(AudioService.class).create().get();
        live.put(AudioCacheService.class, cache);
        live.put(AudioService.class, audio);
        // The audio service's binder is registered by component name, so any intent naming that
        // component, whatever its action, connects to it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent(app, AudioService.class)));
        // The cache service's binder is registered for this exact intent, which has no action.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(),
                cache.onBind(cacheIntent));
    }

    /** The live instance of a bound or started service, or null. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T get(Class<T> cls) {
        // Called for its side effect: a new application clears instances left from an earlier
        // test.
        app();
        return (T) live.get(cls);
    }

    /**
     * Runs every recorded start, and the starts those make, until none is left: an IntentService
     * handles its intent and stops; any other service gets it on its live instance.
     */
    static int runStarted() {
        Application app = app();
        int count = 0;
        // Idling first lets work already posted on the main looper record its starts before the
        // queue is read.
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            run(intent);
            count++;
            // Idling after each run lets the service's posted work make further starts, which the
            // loop then picks up, so the count includes them.
            idle();
        }
        return count;
    }

    @SuppressWarnings("unchecked")
    static void run(Intent intent) {
        app();
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Service service = live.get(cls);
            if (service != null) {
                // Robolectric records each bindService as a start too; the app starts its bound
                // services with an action, and binds the cache service with none.
                if (intent.getAction() != null) {
                    // The flags 0 and start id 1 are used for every start.
                    service.onStartCommand(intent, 0, 1);
                }
            } else if (IntentService.class.isAssignableFrom(cls)) {
                // Created, handed the intent and destroyed at once, as one IntentService start
                // runs.
                Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().handleIntent().destroy();
            } else {
                // The instance is kept so later starts of the same class reach it instead of
                // creating another.
                live.put(cls, Robolectric.buildService(cls, intent).create().startCommand(0, 1).get());
            }
        } catch (ClassNotFoundException e) {
            // A recorded start naming a class that cannot be loaded fails the test at once.
            throw new AssertionError(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        if (app != owner) {
            // Robolectric gives each test a new application, so a changed one means the stored
            // instances belong to a finished test.
            live.clear();
            owner = app;
        }
        return app;
    }
}
