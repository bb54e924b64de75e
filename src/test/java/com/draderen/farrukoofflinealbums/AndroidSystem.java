package com.draderen.farrukoofflinealbums;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Does the Android system's part for the tests and the start example: creates the services that
 * were started or bound, hands them their intents (onStartCommand, then an IntentService's worker
 * runs onHandleIntent), destroys those that stopped themselves, and delivers what was posted to
 * the main thread (local broadcasts, service connections, UI work). AsyncTasks run on the caller.
 */
final class AndroidSystem {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> running = new HashMap<>();
    private final Map<Service, Integer> lastStartId = new HashMap<>();
    private final Set<Object> bound = new HashSet<>();
    private int startId;

    AndroidSystem() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The support library's LocalBroadcastManager is a static that would outlive the test.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Creates the service and answers every bindService for it with its binder. */
    <T extends Service> T bind(Class<T> cls) {
        Intent intent = new Intent(app, cls);
        T service = cls.cast(instance(intent));
        bound.add(new Intent.FilterComparison(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, cls), service.onBind(intent));
        return service;
    }

    /** Hands the intent to its service, as startService does, without waiting for its worker. */
    Service start(Intent intent) {
        Service service = instance(intent);
        lastStartId.put(service, ++startId);
        service.onStartCommand(intent, 0, startId);
        return service;
    }

    /** Runs everything started and posted until nothing is left to do. */
    void run() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            // Robolectric lists a bindService intent among the started ones too.
            if (intent != null && !bound.contains(new Intent.FilterComparison(intent))) {
                start(intent);
            }
            for (Service service : running.values().toArray(new Service[0])) {
                ShadowService shadow = shadowOf(service);
                // After stopSelf() Android destroys the service at once, and its Looper.quit drops
                // the intents still queued for an IntentService's worker.
                if (service instanceof IntentService && !(shadow.isStoppedBySelf() && shadow.getStopSelfId() == 0)) {
                    Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                    shadowOf(looper).idle();
                }
                if (shadow.isStoppedBySelf() && !bound.contains(new Intent.FilterComparison(new Intent(app, service.getClass())))
                        && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == lastStartId.get(service))) {
                    running.remove(service.getClass().getName());
                    service.onDestroy();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            busy = intent != null || shadowOf(app).peekNextStartedService() != null;
        }
    }

    /** Runs the system until the condition holds, for work on threads of their own. */
    void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        run();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            run();
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    Service running(Class<? extends Service> cls) {
        return running.get(cls.getName());
    }

    private Service instance(Intent intent) {
        String name = intent.getComponent().getClassName();
        Service service = running.get(name);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent)
                        .create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            running.put(name, service);
        }
        return service;
    }
}
