/*
 * Builds and maintains the foreground media notification for a MusicService. It turns the
 * session's metadata and playback state into a notification with previous, play/pause and next
 * buttons, and turns those button broadcasts back into transport-control calls. The constructor
 * resolves the session controller through updateSessionToken and creates one broadcast
 * PendingIntent per button. startNotification then registers the controller callback and this
 * receiver and puts the service in the foreground. After that, the callback rebuilds notification
 * 103 on every state or metadata change, and stopNotification removes the registrations.
 * createNotification also refreshes the section, playlist and live-stream fields that
 * startNotification and onReceive read.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.obvizo.davidrovics.app.R;
import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.GBApplication;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants;

/**
 * Serves as the receiver for its own notification buttons, so the same instance is registered with
 * and unregistered from the service.
 */
public class MusicNotificationManager extends BroadcastReceiver {

    /**
     * Fixed dark gray, applied together with setColorized when each notification is built.
     */
    private final int mNotificationColor;

    private NotificationManagerCompat mNotificationManager;

    private MusicService mMusicService;

    private MediaSessionCompat.Token mSessionToken;
    private MediaControllerCompat mController;
    private MediaControllerCompat.TransportControls mTransportControls;

    private final PendingIntent mPlayIntent;
    private final PendingIntent mPauseIntent;
    private final PendingIntent mStopIntent;
    private final PendingIntent mPreviousIntent;

    private final PendingIntent mNextIntent;

    private MediaMetadataCompat mMetadata;
    private PlaybackStateCompat mPlaybackState;
    /**
     * Guards registration. The callback and receiver are registered only while this is true, and
     * stopNotification does nothing while it is false.
     */
    private boolean mNotificationDisplayed;
    /**
     * Refreshed from the latest metadata on every createNotification call, along with mSectionId
     * and mIsLiveStream.
     */
    private String mPlaylistId;
    private String mSectionId;
    private boolean mIsLiveStream;

    /**
     * Keeps notification 103 in step with the session once startNotification has registered this
     * callback.
     */
    private final MediaControllerCompat.Callback mCb = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            mPlaybackState = state;
            // STOPPED and NONE only take the service out of the foreground, passing false, whereas
            // stopNotification passes true and cancels id 103.
            if (state.getState() == PlaybackStateCompat.STATE_STOPPED ||
                    state.getState() == PlaybackStateCompat.STATE_NONE) {
                mMusicService.stopForegroundForMusicService(false);
            } else {
                Notification notification = createNotification();
                if (notification != null) {
                    // Id 103 is shared with startForeground and cancel, so each update replaces
                    // the same notification instead of adding another.
                    mNotificationManager.notify(103, notification);
                }
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            mMetadata = metadata;
            Notification notification = createNotification();
            if (notification != null) {
                mNotificationManager.notify(103, notification);
            }
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            try {
                // Re-reads the session token so a replacement session gets a new controller. A
                // RemoteException is dropped so the callback never throws.
                updateSessionToken();
            } catch (RemoteException e) {
            }
        }
    };

    public MusicNotificationManager(MusicService service) throws RemoteException {
        mMusicService = service;
        // Must run first: it creates mController and mTransportControls, which startNotification
        // and onReceive use. No callback is registered here because mNotificationDisplayed is
        // still false.
        updateSessionToken();

        mNotificationColor = Color.DKGRAY;
        mNotificationManager = NotificationManagerCompat.from(service);

        String pkg = mMusicService.getPackageName();
        // All five intents use request code 100. They stay distinct because their actions differ,
        // and FLAG_CANCEL_CURRENT replaces any earlier intent with the same action. setPackage
        // keeps each broadcast inside this app.
        mPauseIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent("com.obvizo.sampleapp.app.pause").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mPlayIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent("com.obvizo.sampleapp.app.play").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mStopIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent("com.obvizo.sampleapp.app.stop").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mPreviousIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent("com.obvizo.sampleapp.app.prev").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mNextIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent("com.obvizo.sampleapp.app.next").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);

        // Starts from an empty notification tray for this app, so no stale notification remains
        // beside id 103.
        mNotificationManager.cancelAll();
    }

    /**
     * Does nothing when the section's setting disables the notification player. It needs
     * mController to be non-null, so a session token must exist, and it needs playlistId to be
     * non-null for the equals check.
     */
    public void startNotification(String sectionId, String playlistId) {
        if(!Settings.getGbsettingsSectionsDisablenotificationplayer(sectionId)) {
            // Pulls the current values directly because the callback may not be registered yet.
            mMetadata = mController.getMetadata();
            mPlaybackState = mController.getPlaybackState();

            Notification notification = createNotification();

            // createNotification has just stored the metadata's playlist id in mPlaylistId.
            // Registration is redone on the first display or when the caller's playlistId differs
            // from that stored id, for example "B" passed while the metadata says "A".
            if (!mNotificationDisplayed || !playlistId.equals(mPlaylistId)) {
                if (notification != null) {
                    // Drops the earlier registrations, so each broadcast and state is handled once
                    if (mNotificationDisplayed) {
                        mController.unregisterCallback(mCb);
                        mMusicService.unregisterReceiver(this);
                    }
                    mController.registerCallback(mCb);
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("com.obvizo.sampleapp.app.next");
                    // mIsLiveStream was set by the createNotification call above, so the filter
                    // accepts whichever of stop or pause the play/pause button sends for this kind
                    // of stream.
                    filter.addAction(mIsLiveStream ? "com.obvizo.sampleapp.app.stop" : "com.obvizo.sampleapp.app.pause");
                    filter.addAction("com.obvizo.sampleapp.app.play");
                    filter.addAction("com.obvizo.sampleapp.app.prev");
                    mMusicService.registerReceiver(this, filter);

                }
            }

            if (notification != null) {
                // Set only after a non-null build, so a start with no metadata leaves the manager
                // undisplayed and unregistered.
                mNotificationDisplayed = true;
                mMusicService.startForegroundForMusicService(103, notification);
            }
        }
    }

    /**
     * Uses IMPORTANCE_LOW and private lockscreen visibility. Creating a channel whose id already
     * exists does not make a second one, so calling this on every rebuild is harmless.
     */
    private String createNotificationChannel(String channelId, String channelName){
        NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager service = (NotificationManager)GBApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        service.createNotificationChannel(chan);
        return channelId;
    }

    public void stopNotification() {
        if (mNotificationDisplayed) {
            mNotificationDisplayed = false;
            mController.unregisterCallback(mCb);
            // Passing true here, unlike the false used on STOPPED, pairs with cancelling id 103
            // below.
            mMusicService.stopForegroundForMusicService(true);
            try {
                mNotificationManager.cancel(103);
                mMusicService.unregisterReceiver(this);
            } catch (IllegalArgumentException ex) {
                // ignore if the receiver is not registered.
            }
        }
    }
    /**
     * Changes only the flag, without registering anything. It affects whether updateSessionToken
     * registers the callback and whether stopNotification acts.
     */
    public void setStarted(boolean started) {
        mNotificationDisplayed = started;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action == null) {
            return;
        }

        switch (action) {
            case "com.obvizo.sampleapp.app.pause":
                mTransportControls.pause();
                break;
            case "com.obvizo.sampleapp.app.play":
                // Plays the media id of the current metadata through the session instead of
                // calling a plain resume.
                mTransportControls.playFromMediaId(mMetadata.getDescription().getMediaId(), null);
                break;
            case "com.obvizo.sampleapp.app.stop":
                // Reset the live stream instead of stopping it when no buffering is wanted
                if(Settings.getGbsettingsSectionsLivenobufferwhenstopped(mSectionId))
                    mTransportControls.sendCustomAction("ACTION_RESET", null);
                else
                    mTransportControls.stop();
                break;
            case "com.obvizo.sampleapp.app.next":
                mTransportControls.skipToNext();
                break;
            case "com.obvizo.sampleapp.app.prev":
                mTransportControls.skipToPrevious();
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the controller only when the token changes, either from null to a value or to a
     * different token. The callback is moved off the old controller so that states are not handled
     * twice.
     */
    private void updateSessionToken() throws RemoteException {
        MediaSessionCompat.Token freshToken = mMusicService.getSessionToken();
        if (mSessionToken == null && freshToken != null ||
                mSessionToken != null && !mSessionToken.equals(freshToken)) {
            if (mController != null) {
                mController.unregisterCallback(mCb);
            }
            mSessionToken = freshToken;

            if (mSessionToken != null) {
                mController = new MediaControllerCompat(mMusicService, mSessionToken);
                mTransportControls = mController.getTransportControls();
                // Re-registers only while displayed, matching what startNotification did on the
                // previous controller.
                if (mNotificationDisplayed) {
                    mController.registerCallback(mCb);
                }
            }
        }
    }

    private PendingIntent createContentIntent(MediaDescriptionCompat description) {
        Intent openUI = new Intent(mMusicService, SplashscreenActivity.class);
        // SINGLE_TOP reuses the splash activity if it is already on top, and the deep link travels
        // as the intent data.
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openUI.setData(Uri.parse(createInternalLink(description)));

        return PendingIntent.getActivity(mMusicService, 100, openUI,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    // Create the deep linking URL for the item
    private String createInternalLink(MediaDescriptionCompat description) {
        // Stays empty unless both ids are present. For example, media id "12" and item "345" give
        // the scheme constant followed by "#!section=12&item=345".
        String link = "";
        String sectionId = description.getMediaId();
        String itemId = mMetadata.getString("__UNFORMATTED_ID__");
        if(!(TextUtils.isEmpty(sectionId)) && !(TextUtils.isEmpty(itemId))) {
            link = String.format(CommonConstants.DEEP_LINKING_CUSTOM_SCHEME + "#!section=%s&item=%s", sectionId, itemId);
        }
        return link;
    }

    private Notification createNotification() {
        // Returns null until both metadata and state are known. Every caller checks for null
        // before notifying or going foreground.
        if (mMetadata == null || mPlaybackState == null) {
            return null;
        }
        mSectionId = mMetadata.getString("__SECTION_ID__");
        mPlaylistId = mMetadata.getString("__PLAYLIST_ID__");
        // String.valueOf turns a missing section id into the string "null", so the settings lookup
        // always receives a string.
        mIsLiveStream = (Settings.getGbsettingsSectionsType(String.valueOf(mSectionId)) == SettingsConstants.ModuleType.LIVE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel("media_channel", "gb_media_channel");
        }
        // Notification channel ID is ignored for Android 7.1.1
        // (API level 25) and lower.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(mMusicService, "media_channel");

        MediaDescriptionCompat description = mMetadata.getDescription();

        Bitmap art = null;
        // Uses the cached large thumbnail when one exists. It falls back to the audio icon when
        // the URL is set but the cache returns null, and to the app icon when there is no URL.
        String imageUrl = mMetadata.getString("__LARGE_THUMBNAIL__");
        if (imageUrl != null && !imageUrl.isEmpty()) {
            art = AlbumArtCache.getInstance().getBigImage(imageUrl);
            if(art == null) {  // Custom Icon
                art = BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.ic_audiotrack_white_24dp);
            }
        } else {  // Default Icon
            art = BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.icon);
        }

        // Index of the play/pause action shown in the compact view
        int playPauseButtonPosition = 0;
        // Previous is added first when the session allows it, which pushes play/pause to index 1.
        // Otherwise play/pause sits at index 0.
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
            notificationBuilder.addAction(R.drawable.ic_skip_previous_white_24dp,
                    mMusicService.getString(R.string.label_previous), mPreviousIntent);
            playPauseButtonPosition = 1;
        }

        addPlayPauseAction(notificationBuilder);

        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
            notificationBuilder.addAction(R.drawable.ic_skip_next_white_24dp,
                    mMusicService.getString(R.string.label_next), mNextIntent);
        }

        notificationBuilder.setColorized(true);

        // The compact view shows only the play/pause button. The cancel button sends the
        // media-button broadcast from createActionIntent.
        androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle()
                .setShowActionsInCompactView(playPauseButtonPosition)
                .setMediaSession(mSessionToken)
                .setShowCancelButton(true)
                .setCancelButtonIntent(createActionIntent());
        notificationBuilder.setStyle(style);

        notificationBuilder
                .setColor(mNotificationColor)
                .setSmallIcon(R.drawable.ic_audiotrack_white_24dp)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(createContentIntent(description))
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setLargeIcon(art);

        // Live streams get no chronometer, because their elapsed position has no fixed length to
        // count against.
        if(!mIsLiveStream)
            notificationBuilder.setUsesChronometer(true);

        setNotificationPlaybackState(notificationBuilder);
        return notificationBuilder.build();
    }

    private PendingIntent createActionIntent() {
        // Sends a media-button broadcast carrying a KEYCODE_UNKNOWN key-down event to this
        // package, with request code 0 and no flags.
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setPackage(mMusicService.getPackageName());
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN));
        return PendingIntent.getBroadcast(mMusicService, 0, intent, 0);
    }

    private void addPlayPauseAction(NotificationCompat.Builder builder) {
        String label;
        int icon;
        PendingIntent intent;
        // While playing, live streams show the stop icon and send the stop action, while other
        // media send pause. The label reads pause in both cases.
        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            label = mMusicService.getString(R.string.label_pause);
            icon = mIsLiveStream ? R.drawable.ic_stop_white_24dp : R.drawable.ic_pause_white_24dp;
            intent = mIsLiveStream ? mStopIntent : mPauseIntent;
        } else {
            label = mMusicService.getString(R.string.label_play);
            icon = R.drawable.ic_play_arrow_white_24dp;
            intent = mPlayIntent;
        }
        builder.addAction(new NotificationCompat.Action(icon, label, intent));
    }

    private void setNotificationPlaybackState(NotificationCompat.Builder builder) {
        // When the manager is not displayed, which includes the first build inside
        // startNotification, the service leaves the foreground and no timing or ongoing flag is
        // set.
        if (mPlaybackState == null || !mNotificationDisplayed) {
            mMusicService.stopForegroundForMusicService(false);
            return;
        }

        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING
                && mPlaybackState.getPosition() >= 0) {
            builder
                    .setWhen(System.currentTimeMillis() - mPlaybackState.getPosition())
                    .setShowWhen(true);
            if(!mIsLiveStream)
                builder.setUsesChronometer(true);
        } else {
            // A paused or unknown position hides the time and stops the chronometer.
            builder
                    .setWhen(0)
                    .setShowWhen(false)
                    .setUsesChronometer(false);
        }

        // The notification is ongoing only while playing, so the user can swipe it away when
        // playback is paused.
        builder.setOngoing(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING);
    }
}
