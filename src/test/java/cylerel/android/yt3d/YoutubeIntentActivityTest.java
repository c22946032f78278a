/*
 * Sends links to the player screen as shared plain text and checks what ExoPlayer is given and how
 * the controls behave. share() builds the screen and then runs the extractor thread and the main
 * looper together, both in real time and in looper time, until the player is ready. The extractor
 * reads streams from the yt3d.videos folder, or from stubs/videos when that property is unset; one
 * test points it at a temporary folder. tearDown clears that property and releases the player, so
 * the next test starts from the default folder.
 */
package cylerel.android.yt3d;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.hls.HlsManifest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import cylerel.android.yt3d.mediaplayer.ExoPlayerShaderView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 10 and 11: a link shared to the player screen plays, over the sample folder of the
 * extractor stand-in in stubs/videos.
 */
@RunWith(RobolectricTestRunner.class)
public class YoutubeIntentActivityTest {

    /**
     * The video id, and also the name of its folder under stubs/videos.
     */
    private static final String SAMPLE = "sbs3dSample";

    /**
     * The most recently shared screen. share() releases the previous player before building a new
     * one.
     */
    private ActivityController<YoutubeIntentActivity> controller;

    @After
    public void tearDown() {
        System.clearProperty("yt3d.videos");
        // Every test calls share(), so controller is set when this runs.
        player().release();
    }

    /**
     * A null link gives an intent with no text at all.
     */
    private void share(String link) {
        if (controller != null) {
            player().release();
        }
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain");
        if (link != null) {
            intent.putExtra(Intent.EXTRA_TEXT, link);
        }
        controller = Robolectric.buildActivity(YoutubeIntentActivity.class, intent).setup();
        // the extractor, the player thread and the controls' timer run until the screen is ready
        // (at most 5 s), then 2 s on
        for (int i = 0; i < 250 && ((SeekBar) view(R.id.layout_exoplayer_yt3d_seekbar_time)).getMax() == 0; i++) {
            step();
        }
        for (int i = 0; i < 100; i++) {
            step();
        }
    }

    /**
     * The real sleep gives the extractor and player threads time to work. idleFor advances the
     * looper clock by the same 20 ms and runs the tasks due, so the two clocks stay roughly
     * together.
     */
    private static void step() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private Player player() {
        return ((ExoPlayerShaderView) controller.get().findViewById(R.id.layout_exoplayer_yt3d_shaderview))
                .getPlayerManager().getPlayer();
    }

    private View view(int id) {
        return controller.get().findViewById(id);
    }

    private String played() {
        // null when the player was given no media item.
        return player().getCurrentMediaItem() == null ? null
                : player().getCurrentMediaItem().playbackProperties.uri.toString();
    }

    @Test
    public void job10_playsTheMostPreferredListedStream() {
        share("https://www.youtube.com/watch?feature=share&v=" + SAMPLE);
        assertTrue(played(), played().endsWith("/" + SAMPLE + "/22.mp4"));
        assertEquals(Player.STATE_READY, player().getPlaybackState());
        assertEquals(player().getDuration(), ((SeekBar) view(R.id.layout_exoplayer_yt3d_seekbar_time)).getMax());
        assertTrue(view(R.id.layout_exoplayer_yt3d_button_play).isActivated());
        assertTrue(player().getPlayWhenReady());
    }

    @Test
    public void job10_m3u8StreamPlaysAsHls() throws Exception {
        // The temporary folder holds only the playlist and its segment, copied from the sample.
        // The short youtu.be link gives the id hlsOnly, so the extractor lists 93.m3u8 alone.
        File videos = Files.createTempDirectory("videos").toFile();
        File folder = new File(videos, "hlsOnly");
        folder.mkdir();
        for (String name : new String[] {"93.m3u8", "93_0.ts"}) {
            Files.copy(new File("stubs/videos/" + SAMPLE, name).toPath(), new File(folder, name).toPath());
        }
        System.setProperty("yt3d.videos", videos.getPath());
        share("https://youtu.be/hlsOnly");
        assertTrue(played(), played().endsWith("/93.m3u8"));
        // The HLS manifest shows the playlist was played through an HLS source, not as a plain
        // file.
        assertTrue(player().getCurrentManifest() instanceof HlsManifest);
        assertTrue(view(R.id.layout_exoplayer_yt3d_button_play).isActivated());
    }

    @Test
    public void job10_nothingPlaysWithoutLinkOrStreams() {
        // First no link text, then an id with no folder. In both cases the extractor reports
        // nothing, so no media item is set and the play button stays off.
        share(null);
        assertNull(played());
        share("https://www.youtube.com/watch?v=unknownId00");
        assertNull(played());
        assertFalse(view(R.id.layout_exoplayer_yt3d_button_play).isActivated());
    }

    @Test
    public void job11_controls() {
        share("https://youtu.be/" + SAMPLE);
        View screen = view(R.id.activity_youtube_intent_exoplayeryt3d);
        View button = view(R.id.layout_exoplayer_yt3d_button_play);
        SeekBar seekbar = (SeekBar) view(R.id.layout_exoplayer_yt3d_seekbar_time);
        TextView time = (TextView) view(R.id.layout_exoplayer_yt3d_text_time);

        // a tap shows the controls, another hides them
        assertEquals(View.INVISIBLE, button.getVisibility());
        tap(screen);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(View.VISIBLE, seekbar.getVisibility());
        assertEquals(View.VISIBLE, time.getVisibility());
        tap(screen);
        assertEquals(View.INVISIBLE, time.getVisibility());

        // the time text and the seek bar follow the position
        assertTrue(time.getText().toString(), time.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d / 00:00:05"));
        assertTrue(seekbar.getProgress() > 0);
        // The seek bar may lag the player position by up to 1500 ms.
        assertEquals(player().getCurrentPosition(), seekbar.getProgress(), 1500);

        // the button pauses and resumes
        button.performClick();
        assertFalse(button.isActivated());
        assertFalse(player().getPlayWhenReady());
        button.performClick();
        assertTrue(button.isActivated());
        assertTrue(player().getPlayWhenReady());

        // releasing the seek bar seeks there
        seekbar.setProgress(500);
        shadowOf(seekbar).getOnSeekBarChangeListener().onStopTrackingTouch(seekbar);
        assertEquals(500, player().getCurrentPosition(), 100);

        // leaving pauses, coming back resumes
        controller.pause();
        assertFalse(player().getPlayWhenReady());
        assertFalse(button.isActivated());
        controller.resume();
        assertTrue(player().getPlayWhenReady());
    }

    private static void tap(View view) {
        // A down and an up at the same point and time, which the screen takes as a single tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
    }
}
