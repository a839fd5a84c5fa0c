/*
 * Relays interstitial ad events to an InterstitialManager. On close it drops the manager's ad. If
 * InterstitialHelperBase holds a closing context and a resume request, it restores that context
 * and then either asks AudioService to play the pending item if paused or clears the paused flag.
 */
package com.tornemex.quran;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.ads.AdListener;

final class InterstitialAdListener extends AdListener {
    final InterstitialManager owner;

    InterstitialAdListener(InterstitialManager m) {
        owner = m;
    }

    @Override
    public final void onAdClosed() {
        owner.interstitialAd = null;
        Context ctx = InterstitialHelperBase.closingContext;
        if ((ctx != null) && (InterstitialHelperBase.shouldResume)) {
            InterstitialHelperBase.restore(ctx);
            if (InterstitialHelperBase.pendingAudioItem != null) {
                Intent i = new Intent("com.tornemex.quran.audio.action.PLAY_IF_PAUSED", null, ctx, AudioService.class);
                i.putExtra("com.tornemex.quran.extra.AUDIO_ITEM", InterstitialHelperBase.pendingAudioItem);
                ctx.startService(i);
                // Cleared after sending, so the same item is not sent again on a later close.
                InterstitialHelperBase.pendingAudioItem = null;
            } else {
                InterstitialHelperBase.audioPaused = false;
            }
        }
        InterstitialHelperBase.closingContext = null;
        owner.onAdDismissed();
    }

    @Override
    public final void onAdFailedToLoad(final int errorCode) {
        // Both load outcomes end the loading state; a failure also drops the ad before
        // onLoadFailed.
        owner.onLoadFinished();
        owner.interstitialAd = null;
        owner.onLoadFailed();
    }

    @Override
    public final void onAdLoaded() {
        owner.onLoadFinished();
    }
}
