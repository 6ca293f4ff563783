/*
 * Small Robolectric checks of helpers the screens use: the decode format Glide starts with,
 * AnimationStarter's visibility rule, and a screen's list releasing its adapter once the screen is
 * destroyed.
 */
package com.ixlerel.dev470543.app713301;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The small parts the screens are built from. */
@RunWith(RobolectricTestRunner.class)
public class PartsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void glideStartsWithTheManifestsModuleAndItsDecodeFormat() throws Exception {
        // The field is read by reflection; Glide.get builds the Glide instance for this context on
        // first use.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(Glide.get(context)));
    }

    @Test
    public void animationStarterStartsOnAVisibleViewAndNotOnAGoneOne() {
        Animation animation = new AlphaAnimation(0f, 1f);
        View visible = new View(context);
        // run() starts the animation on a visible view, so getAnimation returns it; on a GONE view
        // nothing is set and getAnimation stays null.
        new AnimationStarter(visible, animation).run();
        assertSame(animation, visible.getAnimation());
        View gone = new View(context);
        gone.setVisibility(View.GONE);
        new AnimationStarter(gone, animation).run();
        assertNull(gone.getAnimation());
    }

    @Test
    public void theScreensListDropsItsAdapterWhenDetached() {
        ScreenHarness harness = new ScreenHarness(Audioplayer_1588300144_197a7a5569.class);
        RecyclerView list = harness.list();
        assertNotNull(list.getAdapter());
        // The screen is destroyed here, so closeAll skips it and only destroys the services; the
        // adapter must already be gone after the screen's own destroy.
        harness.controller.pause().stop().destroy();
        ScreenHarness.closeAll();
        assertNull(list.getAdapter());
    }
}
