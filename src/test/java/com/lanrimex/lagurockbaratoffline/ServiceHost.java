package com.lanrimex.lagurockbaratoffline;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * Android's part for services under Robolectric, which records started services and binds without
 * running them: it creates each service once, delivers the intents that the app starts, and
 * answers binds with the service's own binder.
 */
public final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
    private int startId;

    public ServiceHost() throws ReflectiveOperationException {
        newProcess();
    }

    /**
     * Each test is a new process: LocalBroadcastManager's instance, kept in a static field that
     * Robolectric doesn't reset, would otherwise hand earlier tests' receivers this test's broadcasts.
     */
    public static void newProcess() throws ReflectiveOperationException {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** A host for the player screens, which bind AudioService by its START action and AudioCacheService by class. */
    public static ServiceHost forScreens() throws ReflectiveOperationException {
        return new ServiceHost().bindable(AudioService.class, AudioService.PREFIX + "audio.action.START")
                .bindable(AudioCacheService.class, (String) null);
    }

    /** The running instance of the service, created on first use. */
    public <T extends Service> T get(Class<T> type) {
        return type.cast(services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get()));
    }

    /**
     * Answers binds to the service with each of the actions (null for none) with its binder.
     * Robolectric also records a bind as a started intent; those are not delivered.
     */
    public ServiceHost bindable(Class<? extends Service> type, String... actions) {
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            bindIntents.add(new Intent.FilterComparison(intent));
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    intent, new ComponentName(app, type), get(type).onBind(intent));
        }
        return this;
    }

    /** Delivers the started intents and runs the main looper for the given time. */
    public void run(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (bindIntents.contains(new Intent.FilterComparison(intent))) {
                    continue;
                }
                Class<? extends Service> type =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                get(type).onStartCommand(intent, 0, ++startId);
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }
}
