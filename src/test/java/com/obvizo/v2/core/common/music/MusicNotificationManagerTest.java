/*
 * Drives MusicService under Robolectric through a MediaControllerCompat on its session token. The
 * notification it posts, id 103, is then read back from the shadow NotificationManager. Every item
 * gets fake media info, so the shadow player prepares only after one second of main-looper time,
 * and play() and press() idle that second. Section ids pick the settings that apply: 20 is plain,
 * 30 hides the player, 40 and 10 differ in what Pause does, and 99 is absent. Helpers are static
 * and package-visible so NotificationExample can reuse them.
 */
package com.obvizo.v2.core.common.music;

import static android.os.Looper.getMainLooper;
import static android.support.v4.media.session.PlaybackStateCompat.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;

import com.obvizo.davidrovics.app.R;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.data.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicNotificationManagerTest {

    private ServiceController<MusicService> mServiceController;
    private MediaControllerCompat mClient;

    @Before
    public void startService() throws Exception {
        // A fresh service per test, created but not started, so no state is carried from one test
        // to the next.
        mServiceController = Robolectric.buildService(MusicService.class).create();
        mClient = new MediaControllerCompat(mServiceController.get(), mServiceController.get().getSessionToken());
    }

    /** An item of the section, whose audio takes a second to prepare. */
    static MediaMetadataCompat item(String sectionId, String itemId, String thumbnail) {
        // Each item id gets its own URL, so every item has its own registered media info.
        String url = "http://localhost/" + itemId + ".mp3";
        // 60000 ms duration and 1000 ms preparation delay: onPrepared fires only after the looper
        // advances a second.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 1000));
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, sectionId)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Song " + itemId)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "Artist " + itemId)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, url)
                .putString("__SECTION_ID__", sectionId)
                .putString("__PLAYLIST_ID__", "playlist " + sectionId)
                .putString("__UNFORMATTED_ID__", itemId)
                .putString("__LARGE_THUMBNAIL__", thumbnail)
                .build();
    }

    static void play(MediaControllerCompat client, MediaMetadataCompat... items) {
        Bundle extras = new Bundle();
        extras.putParcelableArrayList("__ITEMS__", new ArrayList<>(Arrays.asList(items)));
        // items must not be empty. After the idle, the first item is prepared and PLAYING.
        client.getTransportControls().playFromMediaId(items[0].getDescription().getMediaId(), extras);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static Notification shown() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Null when no notification with that id is shown.
        return shadowOf(manager).getNotification(103);
    }

    static List<String> labels(Notification notification) {
        List<String> labels = new ArrayList<>();
        for (Notification.Action action : notification.actions) {
            labels.add(action.title.toString());
        }
        return labels;
    }

    /** Sends the PendingIntent of the shown notification's button with this label. */
    static void press(String label) throws Exception {
        // Reads the buttons afresh each time, since they change with the state. A label that is
        // not shown gives index -1 and throws.
        shown().actions[labels(shown()).indexOf(label)].actionIntent.send();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String title() {
        return shown().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static boolean largeIconIs(Bitmap expected) {
        return shown().getLargeIcon().getBitmap().sameAs(expected);
    }

    @Test
    public void playingPostsTheNowPlayingNotification() {
        play(mClient, item("20", "a", null), item("20", "b", null));
        Notification notification = shown();
        // Low importance, so the channel shows without sound.
        assertEquals("media_channel", notification.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_LOW, RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class).getNotificationChannel("media_channel").getImportance());
        assertEquals(103, shadowOf(mServiceController.get()).getLastForegroundNotificationId());
        assertEquals("Song a", title());
        assertEquals("Artist a", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Arrays.asList("Pause", "Next"), labels(notification));
        // Only the Pause button, at index 0 here, stays in the compact view.
        assertArrayEquals(new int[] {0}, notification.extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));
        assertEquals(Color.DKGRAY, notification.color);
        assertTrue(notification.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
    }

    @Test
    public void notificationFollowsPlayback() {
        play(mClient, item("20", "a", null), item("20", "b", null));
        mClient.getTransportControls().pause();
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("Play", "Next"), labels(shown()));
        // A paused notification is not ongoing, so it can be swiped away.
        assertEquals(0, shown().flags & Notification.FLAG_ONGOING_EVENT);

        // Null extras mean no new playlist, so the service resumes its existing player.
        mClient.getTransportControls().playFromMediaId("20", null);
        shadowOf(getMainLooper()).idle();
        assertNotEquals(0, shown().flags & Notification.FLAG_ONGOING_EVENT);

        mClient.getTransportControls().stop();
        shadowOf(getMainLooper()).idle();
        // Stop leaves the foreground but keeps the notification shown.
        assertTrue(shadowOf(mServiceController.get()).isForegroundStopped());
        assertFalse(shadowOf(mServiceController.get()).getNotificationShouldRemoved());

        // The next item is still preparing, so only its metadata has changed
        mClient.getTransportControls().skipToNext();
        shadowOf(getMainLooper()).idle();
        assertEquals("Song b", title());
    }

    @Test
    public void buttonsControlPlayback() throws Exception {
        play(mClient, item("20", "a", null), item("20", "b", null));
        press("Pause");
        assertEquals(STATE_PAUSED, mClient.getPlaybackState().getState());
        press("Play");
        assertEquals(STATE_PLAYING, mClient.getPlaybackState().getState());
        press("Next");
        assertEquals("Song b", title());
        press("Previous");
        assertEquals("Song a", title());

        // Resuming an item outside a playlist must not make one press act twice
        MediaMetadataCompat[] loose = new MediaMetadataCompat[3];
        for (int i = 0; i < loose.length; i++) {
            // A copy of the item with its playlist id cleared, so the service passes the text
            // "null" as the playlist id.
            loose[i] = new MediaMetadataCompat.Builder(item("20", "" + i, null)).putString("__PLAYLIST_ID__", null).build();
        }
        play(mClient, loose);
        press("Pause");
        press("Play");
        press("Next");
        // Starting from Song 0, one Next must land on Song 1, not Song 2.
        assertEquals("Song 1", title());
    }

    @Test
    public void liveSectionShowsStopThatStopsOrResets() throws Exception {
        play(mClient, item("40", "a", null));
        // In section 40 the first button shows a stop icon, though its label stays "Pause".
        assertEquals(R.drawable.ic_stop_white_24dp, shown().actions[0].getIcon().getResId());
        assertFalse(shown().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        press("Pause");
        assertEquals(STATE_STOPPED, mClient.getPlaybackState().getState());
        // A known position shows the player was kept, as onStop does.
        assertNotEquals(PLAYBACK_POSITION_UNKNOWN, mClient.getPlaybackState().getPosition());

        play(mClient, item("10", "b", null));
        press("Pause");
        // The position is unknown here, which setPlaybackState reports only with no player or
        // while buffering, as after ACTION_RESET.
        assertEquals(PLAYBACK_POSITION_UNKNOWN, mClient.getPlaybackState().getPosition());
    }

    @Test
    public void actionsFollowThePlaylistPosition() throws Exception {
        play(mClient, item("20", "a", null), item("20", "b", null), item("20", "c", null));
        press("Next");
        assertEquals(Arrays.asList("Previous", "Pause", "Next"), labels(shown()));
        assertArrayEquals(new int[] {1}, shown().extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));
        press("Next");
        assertEquals(Arrays.asList("Previous", "Pause"), labels(shown()));
    }

    @Test
    public void tappingOpensTheAppAtTheItem() throws Exception {
        play(mClient, item("20", "a", null));
        shown().contentIntent.send();
        android.content.Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashscreenActivity.class.getName(), opened.getComponent().getClassName());
        // The link is the deep link scheme followed by the section id and the item's unformatted
        // id.
        assertEquals("davidrovics://#!section=20&item=a", opened.getDataString());

        play(mClient, item("20", null, null));
        // An item with no id gives the content intent empty data rather than a link.
        assertEquals("", shadowOf(shown().contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void largeIconIsTheCachedArtThenTheTrackIconOrTheAppIcon() throws Exception {
        // A drawable on disk serves as album art, so AlbumArtCache can open it through a file URL.
        String url = new File("src/main/res/drawable/ic_stop_white_24dp.png").toURI().toString();
        play(mClient, item("20", "a", url), item("20", "b", null));
        // Before the art is cached, the large icon is the audio track drawable.
        assertTrue(largeIconIs(BitmapFactory.decodeResource(mServiceController.get().getResources(),
                R.drawable.ic_audiotrack_white_24dp)));

        // Polls for up to 500 × 10 ms = 5 s while the loader thread decodes the file.
        for (int tries = 0; tries < 500 && AlbumArtCache.getInstance().getBigImage(url) == null; tries++) {
            Thread.sleep(10);
        }
        // Pausing rebuilds the notification, which then picks up the cached art.
        press("Pause");
        assertTrue(largeIconIs(AlbumArtCache.getInstance().getBigImage(url)));
        press("Next");
        // Item b has no thumbnail, so the app icon is used.
        assertTrue(largeIconIs(BitmapFactory.decodeResource(mServiceController.get().getResources(), R.drawable.icon)));
    }

    @Test
    public void stoppingCancelsTheNotificationAndUnregisters() {
        play(mClient, item("20", "a", null));
        // Creating a second service instance must leave no notification from the first one
        // showing.
        Robolectric.buildService(MusicService.class).create();
        assertNull(shown());

        play(mClient, item("20", "b", null));
        mServiceController.destroy();
        assertNull(shown());
        // Destroying the service must also unregister the manager as a broadcast receiver.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(wrapper -> wrapper.broadcastReceiver instanceof MusicNotificationManager));
    }

    @Test
    public void disabledNotificationPlayerShowsNothing() {
        // Section 30 still plays, but no notification is posted.
        play(mClient, item("30", "a", null));
        assertEquals(STATE_PLAYING, mClient.getPlaybackState().getState());
        assertNull(shown());
    }

    @Test
    public void sectionThatIsNotThereReadsAsOff() {
        // Section 99 is not in settings.json, so every getter gives its default.
        assertFalse(Settings.getGbsettingsSectionsDisablenotificationplayer("99"));
        assertFalse(Settings.getGbsettingsSectionsLivenobufferwhenstopped("99"));
        assertNull(Settings.getGbsettingsSectionsType("99"));
    }
}
