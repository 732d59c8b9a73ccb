/*
 * Checks where a launcher start lands: LoginActivity without an account, and MainActivity after
 * TestSupport.signIn. Both tests go through start(), which builds WelcomeActivity and takes the
 * intent it started. start() then builds the target activity from that intent, prints its class
 * name and visible texts, and returns it.
 */
package com.melderio.eventship;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.melderio.eventship.activity.MainActivity;
import com.melderio.eventship.activity.WelcomeActivity;
import com.melderio.eventship.activity.account.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start from its launcher, against the server replacement. The README's start command
 * runs this class: it prints the screen the app lands on and the texts a person sees there.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void withNoAccountLandsOnLogin() {
        TestSupport.server();
        assertEquals(LoginActivity.class, start().getClass());
    }

    @Test
    public void withStoredSessionLandsOnMainScreen() {
        TestSupport.server();
        // The sign-in happens before start(), so WelcomeActivity sees a stored session.
        TestSupport.signIn(RuntimeEnvironment.getApplication(), "13800000001", "secret1");
        assertEquals(MainActivity.class, start().getClass());
    }

    /** Launches WelcomeActivity, follows it to the screen it opens and prints that screen. */
    @SuppressWarnings("unchecked")
    private static Activity start() {
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Only the intent is taken from the welcome screen; the target activity is then built here
        // with that intent's extras.
        Intent next = TestSupport.nextStarted(welcome);
        Activity screen;
        try {
            // The target class comes from the intent's component name, so whatever screen the
            // welcome screen chose gets launched.
            screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(
                    next.getComponent().getClassName()), next).setup().get();
        } catch (ClassNotFoundException e) {
            // An intent that names a class which cannot be loaded fails the test instead of being
            // declared as a checked exception.
            throw new AssertionError(e);
        }
        TestSupport.await(() -> true);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : TestSupport.visibleTexts(screen)) {
            System.out.println("  " + text);
        }
        return screen;
    }
}
