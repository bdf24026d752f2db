package com.allefen.dilbar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the app under Robolectric: creates the services the app starts
 * or binds and hands them their intents, destroys those that stop themselves, and lets the
 * main looper and the background threads run.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * At most one instance per service class, keyed by class, as the system keeps one per
     * component.
     */
    private final Map<Class<?>, Service> live = new HashMap<>();
    /**
     * The latest start id of each service. It is -1 until the first start, which no stop id can
     * equal because ids count up from 1.
     */
    private final Map<Service, Integer> lastStartId = new HashMap<>();
    /**
     * Shared by all services, so start ids only grow across the host.
     */
    private int startIds;
    /** The playback service, bound by the screens. */
    final AudioService audioService;

    AppHost() {
        // A new process has a new LocalBroadcastManager; the library keeps one per process, which
        // would still carry the receivers of the screens of earlier tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        audioService = (AudioService) service(AudioService.class, new Intent(app, AudioService.class));
        // Binds go to the same instance the host runs, so screens and tests see one AudioService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent(app, AudioService.class)));
    }

    /** The running instance of a service class, or null. */
    @SuppressWarnings("unchecked")
    <T extends Service> T running(Class<T> cls) {
        return (T) live.get(cls);
    }

    /** Steps the host until the condition holds; false when the time runs out first. */
    boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        // Wall-clock time, because background threads run in real time. The main looper's clock is
        // not used here.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // Steps before the first check, so work that is due still runs even when the condition
            // already holds.
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt counts as running out of time.
                return false;
            }
        }
    }

    /** Lets the main looper's clock run on by the given time, stepping the host as it goes. */
    void advance(Duration time) {
        // Runs in 100 ms slices, rounding up: 250 ms runs three slices, or 300 ms. 50 ms runs one
        // slice, and 0 runs none.
        for (long ms = 0; ms < time.toMillis(); ms += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            step();
        }
    }

    /** Runs what is due on the main looper and delivers started and stopped services. */
    void step() {
        boolean busy = true;
        // Repeats until a pass does nothing, since a start can post work and a destroy can start
        // another service.
        while (busy) {
            busy = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Removed when found, so each bind hides exactly one listed intent. The set
                // compares by identity.
                if (BindRecorder.BOUND.remove(intent)) {
                    continue; // a bind request, which Robolectric also lists as started
                }
                // Creates the service on its first start and reuses the running instance after
                // that.
                Service s = service(classOf(intent), intent);
                int id = ++startIds;
                lastStartId.put(s, id);
                s.onStartCommand(intent, 0, id);
                busy = true;
            }
            // Iterates over a copy because destroy() removes from live.
            for (Service s : new ArrayList<>(live.values())) {
                // AudioService is never destroyed here, because the screens stay bound to it.
                if (stoppedBySelf(s) && s != audioService) {
                    destroy(s);
                    busy = true;
                }
            }
        }
    }

    /**
     * Android's rule: stopSelf() stops the service at once, stopSelf(id) and stopSelfResult(id)
     * only when id is its latest start id (an IntentService stops itself with the id of each intent
     * it has handled, while newer ones wait).
     */
    private boolean stoppedBySelf(Service s) {
        ShadowService shadow = Shadow.extract(s);
        // The service must be in live; otherwise the lookup gives null and unboxing throws.
        int last = lastStartId.get(s);
        return STOPPED.contains(shadow) || shadow.getStopSelfId() == last || shadow.getStopSelfResultId() == last;
    }

    private void destroy(Service s) {
        // Removed before onDestroy(), so a start sent from onDestroy() creates a new instance.
        live.remove(s.getClass());
        lastStartId.remove(s);
        STOPPED.remove(Shadow.extract(s));
        s.onDestroy();
    }

    private Service service(Class<? extends Service> cls, Intent intent) {
        Service s = live.get(cls);
        if (s == null) {
            // create() runs onCreate() only; step() delivers onStartCommand().
            s = Robolectric.buildService(cls, intent).create().get();
            live.put(cls, s);
            lastStartId.put(s, -1);
        }
        return s;
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Service> classOf(Intent intent) {
        try {
            // The intent needs an explicit component; getComponent() is null otherwise.
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Tells bind requests from starts: Robolectric lists both as started services. */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class BindRecorder extends ShadowContextImpl {
        /**
         * Compares by identity, so two equal intents from separate calls stay apart. Synchronized
         * because bindService may run off the main thread.
         */
        static final Set<Intent> BOUND = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

        @Implementation
        @Override
        protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
            // Marked before super adds the intent to the started list, so step() never sees it
            // unmarked.
            BOUND.add(service);
            return super.bindService(service, connection, flags);
        }
    }

    /** Shadows of the services that called stopSelf(), which the framework shadow flags like stopSelf(id). */
    static final Set<Object> STOPPED = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

    /** Records stopSelf() of a plain service. */
    @Implements(Service.class)
    public static class StopRecorder extends ShadowService {
        @Implementation
        @Override
        protected void stopSelf() {
            STOPPED.add(this);
            super.stopSelf();
        }
    }

    /**
     * The IntentService shadow is a StopRecorder too: Service.stopSelf() reaches the shadow cast to
     * the Service shadow class, which a ShadowIntentService subclass is not.
     */
    @Implements(IntentService.class)
    public static class IntentStopRecorder extends StopRecorder {
    }
}
