/*
 * The host's clock: Robolectric's paused clock, except that SystemClock.sleep really sleeps, as
 * on a phone, so that the app's threads that poll with it wait in real time for the main thread.
 */
package com.soltelin.controller;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(SystemClock.class)
public class RealSleepClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
