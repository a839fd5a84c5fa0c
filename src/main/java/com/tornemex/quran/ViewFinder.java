/*
 * Static wrapper over View.findViewById; a null root throws NullPointerException before any
 * lookup.
 */
package com.tornemex.quran;

import android.view.View;

/**
 * Looks up the view that holds a fallback network's ad.
 */
final class ViewFinder {
    private ViewFinder() {
    }

    /** Returns the view with the given id inside root (root itself included), or null. */
    static View find(View root, int id) {
        return root.findViewById(id);
    }
}
