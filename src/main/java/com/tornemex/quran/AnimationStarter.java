package com.tornemex.quran;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

/**
 * Holds the view weakly, so a pending post does not keep it alive. Views already collected or GONE
 * are skipped.
 */
final class AnimationStarter implements Runnable {
    private final Animation mAnim;
    private final WeakReference mViewRef;

    public AnimationStarter(View view, Animation factory) {
        mViewRef = new WeakReference(view);
        mAnim = factory;
    }

    @Override
    public final void run() {
        View v = (View) mViewRef.get();
        Animation anim = mAnim;
        if ((v != null) && (anim != null) && (v.getVisibility() != View.GONE)) {
            v.startAnimation(anim);
        }
    }
}
