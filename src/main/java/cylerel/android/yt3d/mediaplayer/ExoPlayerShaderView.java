/*
 * Hosts the GL surface that shows the video. It builds the settings, player manager and renderer,
 * and ties pausing and resuming of GL rendering to the player.
 */
package cylerel.android.yt3d.mediaplayer;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import cylerel.android.yt3d.Settings;

public class ExoPlayerShaderView extends GLSurfaceView
{
    private ExoPlayerShaderRenderer renderer;
    private ExoPlayerManager playerManager;
    private Settings settings;

    public ExoPlayerShaderView(Context context)
    {
        this(context, null);
    }

    public ExoPlayerShaderView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Must come before setRenderer, because the shader runs in an OpenGL ES 2 context.
        setEGLContextClientVersion(2);
        settings = new Settings(context);
        // Created before the renderer, which takes it and points its player at the video surface
        // once the GL surface exists.
        playerManager = new ExoPlayerManager(context);
        renderer = new ExoPlayerShaderRenderer(this, playerManager);
        setRenderer(renderer);
    }

    public void playVideo(String url)
    {
        playerManager.play(url);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        playerManager.pause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        playerManager.resume();
    }

    public ExoPlayerManager getPlayerManager()
    {
        return playerManager;
    }

    public Settings getSettings()
    {
        return settings;
    }
}
