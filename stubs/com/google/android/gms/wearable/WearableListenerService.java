// Stand-in for the Google Play Services class com.google.android.gms.wearable.WearableListenerService
// (Play Services is a host program these machines lack), written from its callers.
// The stand-in data layer finds the app's subclass through the manifest (a service with the action
// DATA_CHANGED, MESSAGE_RECEIVED or BIND_LISTENER), creates it once per process with the
// application context, and calls it on the main looper.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public abstract class WearableListenerService extends Service {
    static final String DATA_CHANGED = "com.google.android.gms.wearable.DATA_CHANGED";
    static final String MESSAGE_RECEIVED = "com.google.android.gms.wearable.MESSAGE_RECEIVED";
    static final String BIND_LISTENER = "com.google.android.gms.wearable.BIND_LISTENER";

    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    void attach(Context app) {
        attachBaseContext(app);
        onCreate();
    }

    // Used on the main thread only. Under Robolectric each test's new Application counts as a new process.
    private static Context owner;
    private static final Map<String, WearableListenerService> running = new HashMap<>();

    static void deliverData(Context app, final List<DataEvent> events) {
        post(app, DATA_CHANGED, s -> s.onDataChanged(new DataEventBuffer(events)));
    }

    static void deliverMessage(Context app, final MessageEvent event) {
        post(app, MESSAGE_RECEIVED, s -> s.onMessageReceived(event));
    }

    private static void post(final Context app, final String action, final Consumer<WearableListenerService> call) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (WearableListenerService s : listeners(app, action)) call.accept(s);
        });
    }

    private static List<WearableListenerService> listeners(Context app, String action) {
        if (app != owner) {
            running.clear();
            owner = app;
        }
        PackageManager pm = app.getPackageManager();
        List<ResolveInfo> found = new ArrayList<>(pm.queryIntentServices(new Intent(action).setPackage(app.getPackageName()), 0));
        found.addAll(pm.queryIntentServices(new Intent(BIND_LISTENER).setPackage(app.getPackageName()), 0));
        List<WearableListenerService> result = new ArrayList<>();
        for (ResolveInfo info : found) {
            String name = info.serviceInfo.name;
            WearableListenerService s = running.get(name);
            if (s == null) {
                try {
                    s = (WearableListenerService) Class.forName(name).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create " + name, e);
                }
                s.attach(app);
                running.put(name, s);
            }
            if (!result.contains(s)) result.add(s);
        }
        return result;
    }
}
