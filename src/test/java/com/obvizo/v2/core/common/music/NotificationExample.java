/*
 * Launches the splash activity, then builds a service of its own and plays a two-item playlist
 * whose items come from sections 20 and 10. It presses Pause and then Next on the notification and
 * prints its title, text and button labels after each step. It reuses the test helpers, so every
 * step idles the main looper for a second and reads notification 103 from the app-wide
 * NotificationManager.
 */
package com.obvizo.v2.core.common.music;

import static com.obvizo.v2.core.common.music.MusicNotificationManagerTest.item;
import static com.obvizo.v2.core.common.music.MusicNotificationManagerTest.labels;
import static com.obvizo.v2.core.common.music.MusicNotificationManagerTest.play;
import static com.obvizo.v2.core.common.music.MusicNotificationManagerTest.press;
import static com.obvizo.v2.core.common.music.MusicNotificationManagerTest.shown;

import android.app.Activity;
import android.app.Notification;
import android.support.v4.media.session.MediaControllerCompat;

import com.obvizo.v2.core.common.activities.SplashscreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start, left out of the test run: starts the app under Robolectric, plays a
 * playlist and presses the notification's buttons, printing what the notification shows.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationExample {

    @Test
    public void run() throws Exception {
        // setup() runs the activity through create, start and resume, so the icon view is in
        // place.
        Activity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
        System.out.println("Launched " + splash.getLocalClassName());

        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        MediaControllerCompat client = new MediaControllerCompat(service, service.getSessionToken());
        // Both items are prepared one second apart in looper time, so after play the first one is
        // PLAYING.
        play(client, item("20", "1", null), item("10", "2", null));
        print("Playing");
        press("Pause");
        print("After pause");
        // Next moves to item "2" of section 10, and the printed title is that item's.
        press("Next");
        print("After next");
    }

    private static void print(String when) {
        // Read fresh at each step, since each press reposts the notification.
        Notification notification = shown();
        System.out.println(when + ": " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                + " " + labels(notification));
    }
}
