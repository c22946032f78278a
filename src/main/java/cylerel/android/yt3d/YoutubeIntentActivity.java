/*
 * Plays, in fullscreen on an ExoPlayerYT3D view, a video whose link arrives as the EXTRA_TEXT of
 * the starting intent. onCreate hands the text to YouTubeExtractor; when extraction completes, the
 * first itag found while scanning the preference list from its end supplies the stream URL given
 * to the player. onPause and onResume forward to the player, and the fullscreen flags are set
 * again on each resume.
 */
package cylerel.android.yt3d;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import at.huber.youtubeExtractor.VideoMeta;
import at.huber.youtubeExtractor.YouTubeExtractor;
import at.huber.youtubeExtractor.YtFile;

import cylerel.android.yt3d.mediaplayer.ExoPlayerYT3D;

public class YoutubeIntentActivity extends AppCompatActivity {

    private ExoPlayerYT3D view;

    /**
     * Ordered so that later entries are preferred.
     */
    private int[] itags = {17, 92, 43, 18, 82, 93, 44, 83, 94, 45, 22, 84, 95, 46, 37, 85, 96, 38};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_intent);

        view = findViewById(R.id.activity_youtube_intent_exoplayeryt3d);
        Intent intent = getIntent();
        String videoUrl = intent.getStringExtra(Intent.EXTRA_TEXT);
        // Without the extra nothing is extracted and the player gets no URL.
        if (videoUrl != null) {
            playVideo(videoUrl);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void playVideo(final String videoUrl) {

        // The anonymous extractor subclass holds this activity, for view and itags, until its
        // callback runs.
        new YouTubeExtractor(this) {
            @Override
            public void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta vMeta) {
                // A null result means nothing was extracted, and nothing is played.
                if (ytFiles != null) {

                    printAvailableItags(ytFiles);

                    // pick the last available itag of the preference list
                    for (int i=itags.length-1; i>=0; i--) {
                        if (ytFiles.indexOfKey(itags[i]) >= 0) {

                            String downloadUrl = ytFiles.get(itags[i]).getUrl();

                            view.playVideo(downloadUrl);

                            break;
                        }
                    }
                }
            }
        }.extract(videoUrl, true, true);
    }


    @Override
    protected void onPause() {
        super.onPause();
        view.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        view.onResume();
        // Reapplied on every resume so the system bars are hidden again after returning to the
        // activity.
        setToFullscreen();
    }

    private void setToFullscreen() {
        //hiding system navigation
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(uiOptions);
    }

    private void printAvailableItags(SparseArray<YtFile> ytFiles) {
        StringBuilder sb = new StringBuilder();

        // Probes every key from 0 to 399 and logs the present ones, comma-separated, at error
        // level.
        for (int i = 0; i < 400; ++i) {
            if (ytFiles.indexOfKey(i) >= 0) {
                sb.append(i).append(", ");
            }
        }
        Log.e("PHIL-ITAGS", sb.toString());
    }
}
