/*
 * Lets a screen activity run against real service objects under Robolectric. Each harness
 * registers its AudioService and AudioCacheService as what binding to those components returns,
 * builds and resumes the activity, and then settles. Robolectric only records startService calls,
 * so settle hands each recorded intent to the matching instance, or runs any other class as an
 * IntentService, until none is left. Harnesses are kept in a static list so that closeAll can
 * destroy screens and services at the end of a test; tapRow and tap click a view and settle again.
 */
package com.ixlerel.dev470543.app713301;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs a screen as the system would: binds it to real AudioService and AudioCacheService
 * instances, delivers the services it starts, and runs tasks and posted work to the end.
 */
final class ScreenHarness {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;
    /**
     * Drives the screen's lifecycle; tests call pause, stop, start and resume on it to turn the
     * screen away and back.
     */
    final ActivityController<? extends Activity> controller;
    final Activity activity;
    /** Screens still open: each test closes its own and their services, whose receivers outlive it. */
    private static final List<ScreenHarness> open = new ArrayList<>();

    ScreenHarness(Class<? extends Activity> screen) {
        this(screen, Robolectric.buildService(AudioService.class).create().get(), Robolectric.buildService(AudioCacheService.class).create().get());
    }

    /** Another screen, bound to the same services as a running one. */
    ScreenHarness(ScreenHarness running, Class<? extends Activity> screen) {
        this(screen, running.audioService, running.cacheService);
    }

    private ScreenHarness(Class<? extends Activity> screen, AudioService audioService, AudioCacheService cacheService) {
        // AsyncTasks run inline on the submitting thread, so a task the screen starts has finished
        // by the time the call that started it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every source lasts 1000 ms and prepares at once, unless a test sets another provider
        // after building the harness.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        this.audioService = audioService;
        this.cacheService = cacheService;
        // Binding by component, and for the cache service by exact intent, now connects to these
        // instances; this is registered before setup so that the screen's first bind finds it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), new ServiceBinder<>(audioService));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), new ServiceBinder<>(cacheService));
        // setup() runs create, start, postCreate, resume and visible in turn.
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        open.add(this);
        // The screen's start-up may already have started services; settling delivers them before
        // the constructor returns.
        settle();
    }

    static void closeAll() {
        Set<Service> services = new HashSet<>();
        for (ScreenHarness harness : open) {
            // Screens a test already destroyed are skipped; services go into a set so that
            // harnesses sharing them destroy each only once.
            if (!harness.activity.isDestroyed()) harness.controller.pause().stop().destroy();
            services.add(harness.audioService);
            services.add(harness.cacheService);
        }
        for (Service service : services) service.onDestroy();
        open.clear();
    }

    /** Delivers every started service's intent and runs what it posts, until all is done. */
    @SuppressWarnings("unchecked")
    void settle() {
        // At most 100 rounds: each round idles the main looper, then hands one started intent to
        // its service, whose work may start more; the round number serves as the start id.
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            // No started intent left after idling means all work is done.
            if (next == null) return;
            String type = next.getComponent().getClassName();
            if (type.equals(AudioService.class.getName())) {
                audioService.onStartCommand(next, 0, round);
            } else if (type.equals(AudioCacheService.class.getName())) {
                cacheService.onStartCommand(next, 0, round);
            } else {
                try {
                    // Any other component is taken for an IntentService and its intent is handled
                    // on a fresh instance.
                    Robolectric.buildIntentService((Class<? extends IntentService>) Class.forName(type), next).create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("services keep starting each other");
    }

    RecyclerView list() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Measuring and laying out at 480 by 1600 px makes the RecyclerView bind its rows, so
        // findViewHolderForAdapterPosition finds the visible ones.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    /** Taps the row at a position, as a user would. */
    void tapRow(int position) {
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        settle();
    }

    void tap(int id) {
        activity.findViewById(id).performClick();
        settle();
    }
}
