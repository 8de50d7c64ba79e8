/*
 * Each test builds one AppHost, which resets the app's static singletons and installs its shadows
 * before any app code runs. Tests call launch to open the launcher screen, drive it, and call
 * settle to run everything the app queued. settle repeats settleStarts, idles the IntentService
 * workers, drains the single AsyncTask thread and idles the main looper, until a whole pass finds
 * nothing left. services keeps one instance per class name until that service stops itself, and
 * screen renders what is shown as text for assertions.
 */
package com.ixnovia.hiebmotiva;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Does the system's part for the app under Robolectric, which records startService and
 * bindService but runs no service: it builds the real services, answers binds with their
 * binders, delivers started intents to them, destroys those that stopped themselves, and lets
 * their worker threads, the AsyncTasks and the main looper run until the app settles.
 */
class AppHost {
    /**
     * Every data source reports this duration, 180000 ms (3:00), with no preparation delay.
     */
    static final int TRACK_MILLIS = 180000;
    /**
     * The intents the app only binds with: START for the player, none for the cache.
     */
    private static final List<String> BIND_INTENTS = Arrays.asList(
            AudioService.class.getName() + " com.ixnovia.hiebmotiva.audio.action.START",
            AudioCacheService.class.getName() + " null");

    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, Service> services = new HashMap<String, Service>();
    /**
     * A single thread runs AsyncTasks in the order they were submitted, which settle relies on to
     * know they have all finished.
     */
    private final ExecutorService asyncTasks = Executors.newSingleThreadExecutor();
    /**
     * Counts up so that each onStartCommand gets a new start id, as the system would give.
     */
    private int startId;
    ActivityController<? extends Activity> controller;

    AppHost() {
        // A new process: the app's static state starts empty
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(Audio446384_PlaylistManager.class, "currentPlaylist", null);
        ReflectionHelpers.setStaticField(AudioService.class, "instance", null);
        // From here on, every AsyncTask the app starts runs on asyncTasks.
        ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
        // The device has its external storage mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // The cache first: the player binds it as it is created
        answerBinds(AudioCacheService.class, (String) null);
        answerBinds(AudioService.class, "com.ixnovia.hiebmotiva.audio.action.START",
                "com.ixnovia.hiebmotiva.audio.action.PLAY");
    }

    /**
     * Binds with each of the actions the app binds the service with get its binder.
     */
    private void answerBinds(Class<? extends Service> serviceClass, String... actions) {
        // Creating the service here runs its onCreate now, before the app binds.
        Service service = service(serviceClass.getName());
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, serviceClass);
            // Registers the binder for an intent with this action and component.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, serviceClass), service.onBind(intent));
        }
    }

    @SuppressWarnings("unchecked")
    Service service(String className) {
        // One instance per class name. A self-stopped IntentService is removed by settle, so the
        // next start builds a fresh instance with a new onCreate.
        Service service = services.get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create().get();
            } catch (ClassNotFoundException e) {
                // An unknown class name fails the test at once.
                throw new AssertionError(e);
            }
            services.put(className, service);
        }
        return service;
    }

    /**
     * Starts the launcher activity that the manifest names, as the launcher does.
     */
    @SuppressWarnings("unchecked")
    <T extends Activity> T launch() {
        // Takes the activity from the manifest's launch intent, so the test names no class.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            controller = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // setup takes the activity through create, start and resume; settle then lets the services
        // and tasks it started finish.
        controller.setup();
        settle();
        return (T) controller.get();
    }

    /**
     * The screen is closed and opened again, as after leaving the app and coming back.
     */
    <T extends Activity> T restart() {
        close();
        return launch();
    }

    /**
     * The screen is left and closed; the services stay.
     */
    void close() {
        // The lifecycle calls run in the system's order. The services map is untouched, so the
        // services keep their state for the next launch.
        controller.pause().stop().destroy();
        settle();
    }

    /**
     * Collects the app's local broadcasts of the actions as they arrive.
     */
    List<Intent> broadcasts(String... actions) {
        final List<Intent> received = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Delivery goes through the main looper, so the list grows only when that looper is idled,
        // for example in settle. The receiver stays registered until a new AppHost clears the
        // manager.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * Hands the started intents to their services, without waiting for the services' work.
     */
    void settleStarts() {
        Intent intent;
        // BIND_INTENTS keys are the class name, a space and the action. A null action concatenates
        // to the text null, which is how the cache's bind is recognised.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric records binds among the started intents; a bind starts nothing
            if (!BIND_INTENTS.contains(intent.getComponent().getClassName() + " " + intent.getAction())) {
                // Work that an IntentService queues here runs only when its worker looper is
                // idled.
                service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
            }
        }
    }

    /**
     * Hands started intents to their services until none is left and every worker is idle.
     */
    void settle() {
        // 500 passes bound the wait: an app that keeps queueing work fails with "did not settle"
        // rather than hanging.
        for (int pass = 0; pass < 500; pass++) {
            settleStarts();
            for (Service service : new ArrayList<Service>(services.values())) {
                if (service instanceof IntentService) {
                    // IntentService keeps its worker looper in a private field, which is read by
                    // reflection.
                    Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                    shadowOf(worker).idle();
                }
            }
            try {
                // An empty task on the single thread finishes only after every task queued before
                // it.
                asyncTasks.submit(() -> { }).get();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // Taken before idling, so a pass that runs a main-looper message or still has a start
            // pending cannot count as quiet.
            boolean quiet = shadowOf(Looper.getMainLooper()).isIdle()
                    && shadowOf(app).peekNextStartedService() == null;
            shadowOf(Looper.getMainLooper()).idle();
            for (Map.Entry<String, Service> entry : new ArrayList<>(services.entrySet())) {
                // A self-stopped IntentService gets onDestroy, as from the system, and leaves the
                // map so that a later start creates it again.
                if (entry.getValue() instanceof IntentService && shadowOf(entry.getValue()).isStoppedBySelf()) {
                    entry.getValue().onDestroy();
                    services.remove(entry.getKey());
                }
            }
            // Returns only when nothing was pending both before and after the main looper ran.
            if (quiet && shadowOf(Looper.getMainLooper()).isIdle()
                    && shadowOf(app).peekNextStartedService() == null) {
                return;
            }
        }
        throw new AssertionError("the app did not settle");
    }

    static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        // A missing or hidden view reads as empty, so a hidden state column prints nothing.
        return (view != null && view.getVisibility() == View.VISIBLE) ? view.getText().toString() : "";
    }

    /**
     * What the screen shows: its title, each row of the list, the status line and the controls.
     */
    String screen() {
        AppCompatActivity activity = (AppCompatActivity) controller.get();
        View root = activity.getWindow().getDecorView();
        RecyclerView list = activity.findViewById(R.id.recycler);
        StringBuilder out = new StringBuilder(activity.getSupportActionBar().getTitle() + "\n");
        // Every row of the list, also those scrolled out of view
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int row = 0; adapter != null && row < adapter.getItemCount(); row++) {
            // Each row gets its own holder, created and bound outside the list's layout.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, row);
            // Each row prints as two spaces, then title | description | state.
            out.append("  ").append(text(holder.itemView, R.id.row_title)).append(" | ")
                    .append(text(holder.itemView, R.id.row_description)).append(" | ")
                    .append(text(holder.itemView, R.id.row_state)).append('\n');
        }
        // The button line reads play when the play control is visible and pause otherwise.
        out.append("status: ").append(text(root, R.id.track_title)).append('\n')
                .append("time: ").append(text(root, R.id.time_current)).append(" / ")
                .append(text(root, R.id.time_total)).append('\n')
                .append("button: ").append(root.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause")
                .append('\n');
        return out.toString();
    }
}
