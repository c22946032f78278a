/*
 * Prints what the settings screen shows: the label of each toggle, each spinner's selection, the
 * selector's mapping and the visible list rows, with the highlighted row marked. When the link
 * property is set, it sends the link to the player screen as shared plain text. It then lets the
 * background work and the main looper run for about three seconds and prints the current media
 * item, the seek bar maximum, the time text and the play button state. Being a test, it runs
 * inside Robolectric's Android environment.
 */
package cylerel.android.yt3d;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.exoplayer2.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import cylerel.android.yt3d.UI.MappingSelector;
import cylerel.android.yt3d.mediaplayer.ExoPlayerShaderView;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric hosts the app as Android would. Opens the settings screen and prints what
 * it shows; with -Dlink=... it then shares that link to the player screen and prints what plays.
 * Run by the README's start command, not by the test command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int id : new int[] {R.id.main_toggle_bgr, R.id.main_toggle_links, R.id.main_toggle_grad}) {
            // A toggle's text is its current on or off label.
            System.out.println("toggle: " + ((ToggleButton) main.findViewById(id)).getText());
        }
        System.out.println("view count: " + ((Spinner) main.findViewById(R.id.main_spinner_viewcount)).getSelectedItem());
        System.out.println("view shift: " + ((Spinner) main.findViewById(R.id.main_spinner_viewshift)).getSelectedItem());
        System.out.println("view mode: " + ((Spinner) main.findViewById(R.id.main_spinner_viewmode)).getSelectedItem());
        System.out.println("mapping selector: " + ((MappingSelector) main.findViewById(R.id.main_mappingSelector)).getMappingString());
        RecyclerView list = main.findViewById(R.id.main_list_mappings);
        // Only rows with a laid-out view are printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = (TextView) list.getChildAt(i);
            System.out.println("listed mapping: " + row.getText() + (row.isSelected() ? " (highlighted)" : ""));
        }

        String link = System.getProperty("link");
        if (link == null) {
            // Without a link, the run ends after the settings output.
            return;
        }
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link);
        YoutubeIntentActivity player = Robolectric.buildActivity(YoutubeIntentActivity.class, share).setup().get();
        // the player thread schedules on the main looper's clock: let both run for a few seconds
        for (int i = 0; i < 300; i++) {
            // 300 rounds of 10 ms come to about 3 s. The real sleep gives the other threads time
            // to work, and idleFor advances the looper clock by the same 10 ms and runs the tasks
            // due.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        Player exo = ((ExoPlayerShaderView) player.findViewById(R.id.layout_exoplayer_yt3d_shaderview)).getPlayerManager().getPlayer();
        // "nothing" is printed when no media item was set, for example when the link names no
        // stream.
        System.out.println("playing: " + (exo.getCurrentMediaItem() == null ? "nothing" : exo.getCurrentMediaItem().playbackProperties.uri));
        System.out.println("seek bar maximum: " + ((SeekBar) player.findViewById(R.id.layout_exoplayer_yt3d_seekbar_time)).getMax());
        System.out.println("time: " + ((TextView) player.findViewById(R.id.layout_exoplayer_yt3d_text_time)).getText());
        System.out.println("play button activated: " + player.findViewById(R.id.layout_exoplayer_yt3d_button_play).isActivated());
    }
}
