/*
 * Delivers the services that tests start and idles the main looper in rounds until a condition
 * holds. step() drains the recorded starts into the service instances kept in `running`, then
 * destroys any service whose stopSelf call matches its last start. runUntil and runFor repeat
 * step(), while service(), bind() and destroy() let tests reach or remove an instance directly.
 */
package com.MiraLor.cardib.latestsongs.allsongsoffline;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the services that the app starts as Android runs them: one instance per class, created on
 * its first start, each start intent handed to onStartCommand with a rising start id; a service
 * that stops itself (stopSelf(), or stopSelf(id) with its last start id) is destroyed, and a later
 * start creates it anew. IntentService work runs on its own thread; the main looper is idled
 * between rounds, so local broadcasts reach their receivers.
 */
final class ServiceRunner {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per class; a class missing from this map has no live instance, and its next
     * start creates one.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private final Map<Class<?>, Integer> lastStartId = new HashMap<>();
    /**
     * The stop id last read from each service's shadow, used to tell stopSelf() from stopSelf(id).
     */
    private final Map<Class<?>, Integer> seenStopId = new HashMap<>();
    /**
     * Shared by all classes, so ids rise across the whole runner rather than per service.
     */
    private int nextStartId = 1;

    /** Delivers started services and idles the main looper until the condition holds. */
    void runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // Steps before each check, so a condition that already holds still gets one round; the
            // timeout is tested only after the condition, so success in the last round counts.
            step();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not met within " + timeoutMillis + " ms");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Keeps delivering and idling for the given time, for checks that something does not happen. */
    void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The extra 5 s of timeout lets the time condition always fire before runUntil gives up.
        runUntil(() -> System.currentTimeMillis() >= end, millis + 5000);
    }

    /** One round: every pending start is delivered, the main looper idled, stopped services destroyed. */
    void step() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            deliver(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Copies the keys first because destroy() removes entries from the map during the loop.
        for (Class<?> cls : running.keySet().toArray(new Class<?>[0])) {
            ShadowService shadow = shadowOf(running.get(cls).get());
            if (!shadow.isStoppedBySelf())
                continue;
            int stopId = shadow.getStopSelfId();
            Integer seen = seenStopId.put(cls, stopId);
            // A stop id unchanged since the last round is read as stopSelf() with no argument; for
            // example, a fresh service calling stopSelf() still shows 0, which equals the 0 stored
            // on creation.
            boolean noArgStop = seen != null && seen == stopId;
            // stopSelf(id) destroys only when id is the last start id: after starts 3 and 5,
            // stopSelf(3) keeps the service running.
            if (noArgStop || stopId == lastStartId.get(cls))
                destroy(cls);
            else
                ReflectionHelpers.setField(shadow, "selfStopped", false);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The running instance of the class, created (as a bind would) when there is none. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = running.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            running.put(cls, controller);
            // Zeros seed the comparisons in step() for an instance that has not yet been started
            // or stopped.
            seenStopId.put(cls, 0);
            lastStartId.put(cls, 0);
        }
        return (T) controller.get();
    }

    IBinder bind(Class<? extends Service> cls) {
        // Calls onBind directly on the single instance, creating it first if needed, without going
        // through the recorded starts.
        return service(cls).onBind(new Intent(app, cls));
    }

    void destroy(Class<?> cls) {
        ServiceController<? extends Service> controller = running.remove(cls);
        if (controller != null)
            controller.destroy();
    }

    void destroyAll() {
        for (Class<?> cls : running.keySet().toArray(new Class<?>[0]))
            destroy(cls);
    }

    private void deliver(Intent intent) {
        try {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = service(cls);
            // Recording the id before onStartCommand lets step() match a stopSelf(id) made during
            // the call.
            int startId = nextStartId++;
            lastStartId.put(cls, startId);
            service.onStartCommand(intent, 0, startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
