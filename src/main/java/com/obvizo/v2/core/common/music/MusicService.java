/*
 * Plays a queue of media items and publishes their state through a media session that clients
 * reach by the session token. A playFromMediaId with a playlist replaces the queue and starts
 * index 0. play() swaps in a fresh MediaPlayer and prepares it asynchronously. onPrepared then
 * starts it and asks the notification manager to show the item. Every state change goes through
 * setPlaybackState, which derives the allowed actions from mCurrentIndex and the queue size, so
 * both must be updated before it is called. Completion advances through the queue until the last
 * item.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Owns the media session and the player. A client plays a playlist with playFromMediaId, its items
 * under "__ITEMS__" in the extras.
 */
public class MusicService extends MediaBrowserServiceCompat
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    private MediaSessionCompat mSession;
    private MusicNotificationManager mMusicNotificationManager;
    private MediaPlayer mPlayer;
    /**
     * Replaced, not merged, by each incoming playlist, and never empty once one has been played.
     */
    private List<MediaMetadataCompat> mQueue = new ArrayList<>();
    /**
     * Index into mQueue of the current item; it is set before the player is ready, so during
     * buffering it already points at the new item.
     */
    private int mCurrentIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setCallback(new MediaSessionCallback());
        setSessionToken(mSession.getSessionToken());
        try {
            mMusicNotificationManager = new MusicNotificationManager(this);
        } catch (RemoteException e) {
            // Turns the checked exception into an unchecked one, so the service fails to start
            // instead of running without a notification manager.
            throw new IllegalStateException("Could not create a MusicNotificationManager", e);
        }
    }

    @Override
    public void onDestroy() {
        // Takes the notification down before the player and the session are released.
        mMusicNotificationManager.stopNotification();
        releasePlayer();
        mSession.release();
        super.onDestroy();
    }

    public void startForegroundForMusicService(int id, Notification notification) {
        startForeground(id, notification);
    }

    public void stopForegroundForMusicService(boolean removeNotification) {
        stopForeground(removeNotification);
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client gets the same root, with no check on its package or uid.
        return new BrowserRoot("__ROOT__", null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        for (MediaMetadataCompat item : mQueue) {
            items.add(new MediaBrowserCompat.MediaItem(item.getDescription(),
                    MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        result.sendResult(items);
    }

    /**
     * index must be within 0..size-1, or mQueue.get throws. The metadata is set before preparing,
     * so controllers show the new item while it still buffers.
     */
    private void play(int index) {
        mCurrentIndex = index;
        MediaMetadataCompat item = mQueue.get(index);
        mSession.setActive(true);
        mSession.setMetadata(item);
        // Only one player exists at a time; the previous one is released even if it was still
        // preparing.
        releasePlayer();
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        try {
            mPlayer.setDataSource(item.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
        } catch (IOException e) {
            // A bad source leaves no player and reports ERROR, but mCurrentIndex still points at
            // the failed item.
            releasePlayer();
            setPlaybackState(PlaybackStateCompat.STATE_ERROR);
            return;
        }
        // Returns at once; onPrepared calls resume when the source is ready.
        mPlayer.prepareAsync();
        setPlaybackState(PlaybackStateCompat.STATE_BUFFERING);
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        resume();
    }

    /**
     * Expects mPlayer to be set. It reposts the notification on every resume, passing the current
     * item's section id and playlist id.
     */
    private void resume() {
        mPlayer.start();
        setPlaybackState(PlaybackStateCompat.STATE_PLAYING);
        MediaMetadataCompat item = mQueue.get(mCurrentIndex);
        // String.valueOf turns a missing playlist id into the text "null", so the notification
        // manager never receives null there.
        mMusicNotificationManager.startNotification(item.getString("__SECTION_ID__"),
                String.valueOf(item.getString("__PLAYLIST_ID__")));
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // With a queue of 3, completion at index 1 plays index 2; at index 2 it reports STOPPED
        // and keeps the finished player.
        if (hasNext()) {
            play(mCurrentIndex + 1);
        } else {
            setPlaybackState(PlaybackStateCompat.STATE_STOPPED);
        }
    }

    private boolean hasNext() {
        // False for an empty queue, since size - 1 is then -1.
        return mCurrentIndex < mQueue.size() - 1;
    }

    private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    private void setPlaybackState(int state) {
        // With 3 items at index 1, both skip actions are added; at index 0 of 2, only skip to next
        // is added.
        long actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID;
        if (mCurrentIndex > 0) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        }
        if (hasNext()) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        }
        // Position is unknown while buffering or with no player, for example after ACTION_RESET.
        // Speed is 1 only while playing.
        long position = mPlayer != null && state != PlaybackStateCompat.STATE_BUFFERING
                ? mPlayer.getCurrentPosition() : PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN;
        mSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(state, position, state == PlaybackStateCompat.STATE_PLAYING ? 1f : 0f)
                .build());
    }

    private final class MediaSessionCallback extends MediaSessionCompat.Callback {

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // Null extras are treated the same as extras without a playlist.
            ArrayList<MediaMetadataCompat> playlist = extras == null ? null
                    : extras.<MediaMetadataCompat>getParcelableArrayList("__ITEMS__");
            if (playlist != null && !playlist.isEmpty()) {
                mQueue = playlist;
                play(0);
            } else if (mPlayer != null) {
                resume();
            } else if (!mQueue.isEmpty()) {
                play(mCurrentIndex);
            }
        }

        @Override
        public void onPause() {
            if (mPlayer != null) {
                mPlayer.pause();
            }
            // PAUSED is reported even when there is no player.
            setPlaybackState(PlaybackStateCompat.STATE_PAUSED);
        }

        @Override
        public void onStop() {
            // The player keeps what it buffered, so a later play resumes it
            if (mPlayer != null) {
                mPlayer.pause();
            }
            setPlaybackState(PlaybackStateCompat.STATE_STOPPED);
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            // Drops the stream, so a later play prepares it afresh
            if ("ACTION_RESET".equals(action)) {
                // Any other custom action name is ignored.
                releasePlayer();
                setPlaybackState(PlaybackStateCompat.STATE_STOPPED);
            }
        }

        @Override
        public void onSkipToNext() {
            // Out of range skips do nothing, and no state is published.
            if (hasNext()) {
                play(mCurrentIndex + 1);
            }
        }

        @Override
        public void onSkipToPrevious() {
            if (mCurrentIndex > 0) {
                play(mCurrentIndex - 1);
            }
        }
    }
}
