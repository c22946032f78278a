/*
 * Stand-in for the outside youtubeExtractor library's stream entry: see YouTubeExtractor.
 */
package at.huber.youtubeExtractor;

public class YtFile {

    private String url;

    YtFile(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
