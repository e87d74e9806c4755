/*
 * Checks that the launcher Splash activity finishes itself and starts MainActivity once its
 * main-looper tasks have run for three simulated seconds.
 */
package org.tortera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void launcherPlaysItsAnimationThenOpensSignIn() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // idleFor moves the paused main looper's clock forward, so delayed posts that fall due
        // within three seconds run without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
