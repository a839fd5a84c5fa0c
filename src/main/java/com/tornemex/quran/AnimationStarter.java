/*
 * Runnable that starts an animation on a view held only weakly, so a queued start cannot keep the
 * view alive.
 */
package com.tornemex.quran;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
    private final Animation mAnim;
    private final WeakReference<View> mViewRef;

    public AnimationStarter(View view, Animation anim) {
        mViewRef = new WeakReference<View>(view);
        mAnim = anim;
    }

    @Override
    public final void run() {
        View v = mViewRef.get();
        // Skipped if the view was collected, the animation is null, or the view is GONE.
        if ((v != null) && (mAnim != null) && (v.getVisibility() != View.GONE)) {
            v.startAnimation(mAnim);
        }
    }
}
