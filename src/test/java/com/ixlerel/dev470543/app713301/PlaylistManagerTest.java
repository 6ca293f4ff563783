/*
 * Runs each screen's PlaylistManager IntentService through a load, a save and a second load, then
 * through a cancel that arrives before an expansion. For each screen the manager class and the
 * action prefix are formed from the screen id, and a receiver records each broadcast's last name
 * part and status. handleIntent runs on a freshly built service every time, so the manager's
 * static current playlist, reached by reflection, is the state that passes from one call to the
 * next. The main looper is idled before asserting, since local broadcasts are delivered through
 * it.
 */
package com.ixlerel.dev470543.app713301;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each screen's playlist manager saves its current list, loads it back and answers a cancel once. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.ixlerel.dev470543.app713301.PlaylistManager.extra.";

    /**
     * Returns the first declared method whose name is any of the given names, made accessible, so
     * one helper covers managers whose accessors use either name; when none matches it throws with
     * the first name.
     */
    static Method method(Class<?> type, String... names) throws NoSuchMethodException {
        for (Method method : type.getDeclaredMethods()) {
            if (Arrays.asList(names).contains(method.getName())) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new NoSuchMethodException(names[0]);
    }

    @Test
    public void eachManagerSavesAndLoadsItsPlaylist() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        for (String screenClass : ScreenTest.SCREENS) {
            // For example "Audioplayer_1588298996_b10eadace5" gives "1588298996_b10eadace5", from
            // which the manager class name and the action prefix are built.
            String screen = screenClass.substring("Audioplayer_".length());
            @SuppressWarnings("unchecked")
            Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(
                    "com.ixlerel.dev470543.app713301.Audioplayer_" + screen + "_PlaylistManager");
            String prefix = "com.ixlerel.dev470543.app713301.Audioplayer_" + screen + ".PlaylistManager.";
            final List<String> heard = new ArrayList<>();
            IntentFilter filter = new IntentFilter();
            for (String name : new String[] {"PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + name);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    String status = intent.getStringExtra(EXTRA + "STATUS");
                    // Records entries such as "PLAYLIST_NOT_LOADED NOT_FOUND": the text after the
                    // action's last dot, then the status extra when there is one. Receivers of
                    // earlier screens stay registered, but their filters carry another screen's
                    // prefix.
                    heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
                }
            }, filter);

            String file = screen + "_playlist.json";
            // The file has not been written yet, so the first load must answer NOT_LOADED with
            // status NOT_FOUND.
            Intent load = new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
            Robolectric.buildIntentService(type, load).create().handleIntent();

            Playlist playlist = new Playlist.PlaylistExpander("Audioplayer_" + screen + "/playlist", "List")
                    .expand(new String[] {"tone_a.wav", "http://localhost:8000/b.mp3"}, new String[] {"A", "B"},
                            new String[] {"", ""}, new String[] {"asset", "remote"}).getPlaylist();
            // The playlist is handed in through the static setter and saved, then the setter gets
            // null so that the second load has to fill it from the file.
            method(type, "setCurrentPlaylist", "setSharedPlaylist").invoke(null, playlist);
            Intent save = new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", file);
            Robolectric.buildIntentService(type, save).create().handleIntent();
            method(type, "setCurrentPlaylist", "setSharedPlaylist").invoke(null, (Playlist) null);
            Robolectric.buildIntentService(type, load).create().handleIntent();
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(screen, Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), heard);
            Playlist loaded = (Playlist) method(type, "getCurrentPlaylist", "getSharedPlaylist").invoke(null);
            assertTrue(screen, loaded.hasSameOrder(playlist) && loaded.isSamePlaylist(playlist));
            // isLoading takes a Context and must be false once the load has finished.
            assertTrue(screen, !(Boolean) method(type, "isLoading").invoke(null, context));

            // An expansion that a cancel comes before is answered once, as cancelled.
            IntentServiceController<? extends IntentService> manager = Robolectric.buildIntentService(type, new Intent(prefix + "action.EXPAND")).create();
            // The cancel reaches onStartCommand before the queued expand is handled, so the
            // expansion must answer only with the cancelled error: the fourth broadcast, with none
            // after it.
            manager.get().onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
            manager.handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screen, "ERROR CANCELLED_EXPANDING", heard.get(3));
            assertEquals(screen, 4, heard.size());
        }
    }
}
