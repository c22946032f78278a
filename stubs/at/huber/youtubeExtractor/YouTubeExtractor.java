/*
 * Stand-in for the outside youtubeExtractor library (at.huber.youtubeExtractor), which no reachable
 * registry serves, and for the video site it reads, which can't be had here. A local folder plays
 * the site: <folder>/<video id>/<itag>.<extension>, e.g. 18.mp4, 22.mp4 or 93.m3u8. The folder is
 * the system property yt3d.videos, by default stubs/videos.
 */
package at.huber.youtubeExtractor;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.SparseArray;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class YouTubeExtractor {

    public static final String FOLDER_PROPERTY = "yt3d.videos";

    /**
     * The id in a watch link's v= parameter or after a short youtu.be/ link.
     */
    private static final Pattern VIDEO_ID = Pattern.compile("(?:[?&]v=|youtu\\.be/)([\\w-]+)");

    /**
     * Only files named <itag>.<extension> are streams.
     */
    private static final Pattern STREAM_NAME = Pattern.compile("(\\d+)\\.(\\w+)");

    private Handler mainHandler;

    public YouTubeExtractor(Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }

    /**
     * Lists the streams off the main thread and calls onExtractionComplete back on it; with no id
     * in the link or no stream for it, both arguments are null.
     */
    public void extract(final String link, boolean parseDashManifest, final boolean includeWebM) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final SparseArray<YtFile> files = listStreams(link, includeWebM);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onExtractionComplete(files, files == null ? null : new VideoMeta());
                    }
                });
            }
        }).start();
    }

    public abstract void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta videoMeta);

    private static SparseArray<YtFile> listStreams(String link, boolean includeWebM) {
        Matcher matcher = VIDEO_ID.matcher(link);
        if (!matcher.find()) {
            return null;
        }
        File[] files = new File(System.getProperty(FOLDER_PROPERTY, "stubs/videos"), matcher.group(1)).listFiles();
        SparseArray<YtFile> streams = new SparseArray<>();
        for (File file : files == null ? new File[0] : files) {
            // .webm streams count only when asked for
            Matcher name = STREAM_NAME.matcher(file.getName());
            if (name.matches() && (includeWebM || !name.group(2).equals("webm"))) {
                streams.put(Integer.parseInt(name.group(1)), new YtFile(Uri.fromFile(file).toString()));
            }
        }
        return streams.size() == 0 ? null : streams;
    }
}
