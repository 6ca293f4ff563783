/*
 * Runnable that starts an animation on a view later, holding the view weakly and doing nothing if
 * the view was collected or is GONE.
 */
package com.ixlerel.dev470543.app713301;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(View view, Animation animation) {
        viewRef = new WeakReference<>(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        View view = viewRef.get();
        Animation anim = animation;
        if (view == null || anim == null)
            return;

        // Only GONE is skipped; an INVISIBLE view still gets the animation.
        if (view.getVisibility() == View.GONE)
            return;

        view.startAnimation(anim);
    }

}
