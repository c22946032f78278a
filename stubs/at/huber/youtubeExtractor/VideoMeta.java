/*
 * Stand-in for the outside youtubeExtractor library's video details, which the app only passes
 * along: see YouTubeExtractor.
 */
package at.huber.youtubeExtractor;

public class VideoMeta {
}
