/*
 * Wraps one ExoPlayer instance that is built in the constructor and reused for every play call. It
 * plays a URL as HLS or as progressive media, pauses and resumes through the play-when-ready flag,
 * and seeks. Registered listeners receive the media duration whenever the player reaches the ready
 * state.
 */
package cylerel.android.yt3d.mediaplayer;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;

public class ExoPlayerManager {

    public interface OnReadyListener {
        public void onReady(long duration);
    }

    private DefaultDataSourceFactory dataSourceFactory;
    private SimpleExoPlayer player;

    private ArrayList<OnReadyListener> onReadyListeners = new ArrayList<>();

    public ExoPlayerManager(Context ctx) {
        // One bandwidth meter is shared by the data source factory and the player, so adaptive
        // track selection works from the bandwidth measured on the real downloads.
        DefaultBandwidthMeter meter = new DefaultBandwidthMeter();
        dataSourceFactory = new DefaultDataSourceFactory(ctx, Util.getUserAgent(ctx, "yt3d"), meter);

        AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(trackSelectionFactory);

        player = new SimpleExoPlayer.Builder(ctx).setTrackSelector(trackSelector).setBandwidthMeter(meter).build();
        player.addListener(playerEventListener);
    }

    public void play(String videoURL) {
        Uri videoUri = Uri.parse(videoURL);
        MediaSource videoSource;

        // Example: ".../index.M3U8?token=x" goes to the HLS factory because the check is
        // case-insensitive and matches anywhere in the URL; any other URL is treated as a single
        // progressive file.
        if(videoURL.toLowerCase().contains("m3u8")) {
            videoSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(videoUri);
        }
        else {
            videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(videoUri);
        }

        // Replaces any source prepared earlier. Whether playback starts depends on the
        // play-when-ready flag that pause and resume set.
        player.prepare(videoSource);
    }

    public void pause() {
        player.setPlayWhenReady(false);
    }

    public void resume() {
        player.setPlayWhenReady(true);
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }

    public boolean isPlaying() {
        // Reports the play-when-ready flag, so it is true while buffering or before the media is
        // ready, not only during actual playback.
        return player.getPlayWhenReady();
    }

    public void setTime(int timeMs) {
        // The int milliseconds are widened to the long position that ExoPlayer seeks to.
        player.seekTo(timeMs);
    }

    private Player.EventListener playerEventListener = new Player.EventListener() {
        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

        }

        @Override
        public void onLoadingChanged(boolean isLoading) {

        }

        @Override
        public void onPlayerStateChanged(boolean play_when_ready, int playbackState) {
            // ExoPlayer calls this when either the play-when-ready flag or the state changes.
            // Listeners may therefore get onReady several times, for example after a seek
            // rebuffers or when playback is paused while ready.
            if(playbackState == Player.STATE_READY) {
                // The duration is in milliseconds and can be C.TIME_UNSET when the player does not
                // know it.
                notifyOnReadyListeners(player.getDuration());
            }
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {

        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // Errors are only logged; no listener is told.
            Log.e("yt3d", error.getMessage());
        }

        @Override
        public void onPositionDiscontinuity(int reason) {

        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

        }

        @Override
        public void onSeekProcessed() {

        }
    };

    private void notifyOnReadyListeners(long duration) {
        for(OnReadyListener listener : onReadyListeners) {
            listener.onReady(duration);
        }
    }

    public void addReadyListener(OnReadyListener listener) {
        onReadyListeners.add(listener);
    }
}
