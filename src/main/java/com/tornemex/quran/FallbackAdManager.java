/*
 * Drives a chain of fallback ad networks kept in static fields, so every instance shares the same
 * networks and position. dispatchStart, dispatchResume and dispatchPause forward the activity's
 * lifecycle to each network slot that has been created, in one fixed order. getNextFallbackNetwork
 * moves the shared position forward. When it picks a network, it links that network back to this
 * manager and shows its ad in the matching container of the given ad view. resetFallbackIndex
 * sends the chain back to its start.
 */
package com.tornemex.quran;

import android.app.Activity;
import android.view.View;

public final class FallbackAdManager implements FallbackListener {
    private static final boolean leadBoltEnabled = false;
    private static final boolean secondaryEnabled = false;
    /**
     * Position in the fallback chain, shared by all instances because it is static; 0 means no
     * fallback has been tried since the last reset.
     */
    private static int mCurrentFallbackIndex = 0;
    private static final int maxFallbackIndex;

    static {
        // Evaluates to 9 either way: Math.max(0, 9) with LeadBolt off and Math.max(1, 9) with it
        // on, so the scan's upper bound is 9.
        maxFallbackIndex = Math.max(leadBoltEnabled ? 1 : 0, 9);
    }

    /**
     * Network slots stay null until created; only the LeadBolt slot is created in this class, and
     * the dispatch methods skip every null slot.
     */
    private static FirstFallbackAdNetwork firstNetwork;
    private static SecondFallbackAdNetwork secondNetwork;
    private static ThirdFallbackAdNetwork thirdNetwork;
    private static FourthFallbackAdNetwork fourthNetwork;
    private static FifthFallbackAdNetwork fifthNetwork;
    private static SixthFallbackAdNetwork sixthNetwork;
    private static LeadBoltFallbackAdNetwork leadBoltNetwork;
    private static EighthFallbackAdNetwork eighthNetwork;
    private static NinthFallbackAdNetwork ninthNetwork;
    private static TenthFallbackAdNetwork tenthNetwork;
    private static EleventhFallbackAdNetwork eleventhNetwork;
    private static TwelfthFallbackAdNetwork twelfthNetwork;
    private static ThirteenthFallbackAdNetwork thirteenthNetwork;
    private static FourteenthFallbackAdNetwork fourteenthNetwork;
    private static FifteenthFallbackAdNetwork fifteenthNetwork;
    private static int firstIndex = -1;
    private static int secondIndex = -1;
    private static int thirdIndex = -1;
    private static int fourthIndex = -1;
    private static int fifthIndex = -1;
    private static int sixthIndex = -1;
    private static int seventhIndex = 0;
    private static int eighthIndex = -1;
    private static int ninthIndex = -1;
    private static int tenthIndex = -1;
    private static int eleventhIndex = -1;
    private static int twelfthIndex = -1;
    private static int thirteenthIndex = -1;
    private static int fourteenthIndex = -1;
    private static int fifteenthIndex = -1;
    private static int firstRepeatIndex = -1;
    private static int secondRepeatIndex = -1;
    private static int thirdRepeatIndex = -1;
    private static int fourthRepeatIndex = -1;
    private static int fifthRepeatIndex = -1;
    private static int sixthRepeatIndex = -1;
    private static int seventhRepeatIndex = -1;
    private static int eighthRepeatIndex = -1;
    private static int ninthRepeatIndex = -1;
    private static int tenthRepeatIndex = -1;
    private static int eleventhRepeatIndex = -1;
    private static int twelfthRepeatIndex = -1;
    private static int thirteenthRepeatIndex = -1;
    private static int fourteenthRepeatIndex = -1;
    private static int fifteenthRepeatIndex = -1;
    private static boolean isEnabled = false;

    /**
     * Forwards onStart to each created network, first through fifteenth with LeadBolt in the
     * seventh position; dispatchResume and dispatchPause follow the same order.
     */
    static void dispatchStart(Activity activity) {
        if (firstNetwork != null) firstNetwork.onStart(activity);
        if (secondNetwork != null) secondNetwork.onStart(activity);
        if (thirdNetwork != null) thirdNetwork.onStart(activity);
        if (fourthNetwork != null) fourthNetwork.onStart(activity);
        if (fifthNetwork != null) fifthNetwork.onStart(activity);

        if (sixthNetwork != null) sixthNetwork.onStart(activity);
        if (leadBoltNetwork != null) leadBoltNetwork.onStart(activity);
        if (eighthNetwork != null) eighthNetwork.onStart(activity);
        if (ninthNetwork != null) ninthNetwork.onStart(activity);
        if (tenthNetwork != null) tenthNetwork.onStart(activity);
        if (eleventhNetwork != null) eleventhNetwork.onStart(activity);
        if (twelfthNetwork != null) twelfthNetwork.onStart(activity);
        if (thirteenthNetwork != null) thirteenthNetwork.onStart(activity);
        if (fourteenthNetwork != null) fourteenthNetwork.onStart(activity);
        if (fifteenthNetwork != null) fifteenthNetwork.onStart(activity);
    }

    static void checkResumeNetworks() {
    }

    static void dispatchResume(Activity activity) {
        if (firstNetwork != null) firstNetwork.onResume(activity);
        if (secondNetwork != null) secondNetwork.onResume(activity);
        if (thirdNetwork != null) thirdNetwork.onResume(activity);
        if (fourthNetwork != null) fourthNetwork.onResume(activity);
        if (fifthNetwork != null) fifthNetwork.onResume(activity);

        if (sixthNetwork != null) sixthNetwork.onResume(activity);
        if (leadBoltNetwork != null) leadBoltNetwork.onResume(activity);
        if (eighthNetwork != null) eighthNetwork.onResume(activity);
        if (ninthNetwork != null) ninthNetwork.onResume(activity);
        if (tenthNetwork != null) tenthNetwork.onResume(activity);
        if (eleventhNetwork != null) eleventhNetwork.onResume(activity);
        if (twelfthNetwork != null) twelfthNetwork.onResume(activity);
        if (thirteenthNetwork != null) thirteenthNetwork.onResume(activity);
        if (fourteenthNetwork != null) fourteenthNetwork.onResume(activity);
        if (fifteenthNetwork != null) fifteenthNetwork.onResume(activity);
    }

    static void checkPauseNetworks() {
    }

    static void dispatchPause(Activity activity) {
        if (firstNetwork != null) firstNetwork.onPause(activity);
        if (secondNetwork != null) secondNetwork.onPause(activity);
        if (thirdNetwork != null) thirdNetwork.onPause(activity);
        if (fourthNetwork != null) fourthNetwork.onPause(activity);
        if (fifthNetwork != null) fifthNetwork.onPause(activity);

        if (sixthNetwork != null) sixthNetwork.onPause(activity);
        if (leadBoltNetwork != null) leadBoltNetwork.onPause(activity);
        if (eighthNetwork != null) eighthNetwork.onPause(activity);
        if (ninthNetwork != null) ninthNetwork.onPause(activity);
        if (tenthNetwork != null) tenthNetwork.onPause(activity);
        if (eleventhNetwork != null) eleventhNetwork.onPause(activity);
        if (twelfthNetwork != null) twelfthNetwork.onPause(activity);
        if (thirteenthNetwork != null) thirteenthNetwork.onPause(activity);
        if (fourteenthNetwork != null) fourteenthNetwork.onPause(activity);
        if (fifteenthNetwork != null) fifteenthNetwork.onPause(activity);
    }

    static void noop() {
    }

    @Override
    public final void resetFallbackIndex() {
        // Setting 0 makes the next getNextFallbackNetwork call start its scan at 1.
        mCurrentFallbackIndex = 0;
    }

    @Override
    public final void getNextFallbackNetwork(Activity act, View ad) {
        // A null ad view returns before the position moves, so no step of the chain is used up.
        if ((ad == null)) return;
        // The position advances before the scan, so each call with an ad view moves the chain
        // forward even if no network is chosen; from 0 the scan covers 1 through 9.
        int index = mCurrentFallbackIndex + 1;
        mCurrentFallbackIndex = index;
        FallbackAdNetwork network = null;

        // Only the LeadBolt slot can be picked, and only while it is enabled.
        for (; index <= maxFallbackIndex; index++) {
            if (leadBoltEnabled && index == -1) {
                // Records the slot actually chosen as the new position.
                mCurrentFallbackIndex = index;
                // Created once and reused by later calls, since the slot is static.
                if (leadBoltNetwork == null) {
                    leadBoltNetwork = new LeadBoltFallbackAdNetwork();
                }
                network = leadBoltNetwork;
                break;
            }
        }
        if (network != null) {
            // Makes the chosen network report to this manager and marks it as a fallback before
            // its ad is shown.
            network.listener = this;
            network.fallback = true;
        }
        if (network != null) {
            // The container is looked up by the network's id inside the ad view; if it is absent
            // nothing is shown, but the advanced position is kept.
            View container = ViewFinder.find(ad, network.getContainerId());
            if (container != null) {
                network.showAd(act, container);
            }
        }
    }
}
