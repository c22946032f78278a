/*
 * Shows decoded video frames through a stereo shader on the GL thread. The player writes into a
 * Surface that wraps a SurfaceTexture bound to the shader's texture. Each new frame sets a flag
 * and asks the view to render, and the next draw latches that frame before the shader draws. The
 * flag is shared between the frame callback and the GL thread, so both use it only under the
 * renderer's lock.
 */
package cylerel.android.yt3d.mediaplayer;

import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.view.Surface;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import cylerel.android.yt3d.R;
import cylerel.android.yt3d.Settings;

public class ExoPlayerShaderRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener
{
    private ExoPlayerShader shader;
    private SurfaceTexture texture;
    private Surface surface;
    /**
     * Set when the player has delivered a frame that is not yet latched, and cleared once
     * updateTexImage has run, so a draw without a new frame reuses the last one.
     */
    private boolean updating = false;
    private ExoPlayerShaderView view;
    private ExoPlayerManager playerManager;

    public ExoPlayerShaderRenderer(ExoPlayerShaderView view, ExoPlayerManager playerManager)
    {
        this.view = view;
        this.playerManager = playerManager;
        shader = new ExoPlayerShader(R.raw.shader_3d_vert, R.raw.shader_3d_frag);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        gl.glClearColor(0.0f, 0.0f, 0.0f, 1.f);
        shader.setup(view.getContext());
        applySettings(view.getSettings());
        SurfaceTexture previousTexture = texture;
        Surface previousSurface = surface;
        // Needs the texture ID that shader.setup created above, so it must come after setup.
        texture = new SurfaceTexture(shader.getTextureID());
        texture.setOnFrameAvailableListener(this);
        // Runs on every surface creation, so a recreated GL context gets a fresh texture and the
        // player is pointed at it. The player has then left the previous ones, which are freed.
        surface = new Surface(texture);
        playerManager.getPlayer().setVideoSurface(surface);
        // Null on the first creation, when there is nothing yet to free.
        if (previousTexture != null)
        {
            previousSurface.release();
            previousTexture.release();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        gl.glViewport(0, 0, width, height);
        shader.setScreenSize(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl)
    {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        synchronized (this)
        {
            if (updating)
            {
                // updateTexImage must run on the thread that owns the GL context, so it is done
                // here and not in onFrameAvailable.
                texture.updateTexImage();
                updating = false;
            }
        }
        shader.draw();
    }

    @Override
    public void onFrameAvailable(SurfaceTexture texture)
    {
        synchronized (this)
        {
            updating = true;
            view.requestRender();
        }
    }

    public void applySettings(Settings settings)
    {
        shader.setIsbgr(settings.getBgr());
        shader.setIslinks(settings.getLinks());
        // Factor is 2/3 when get12Grad is set, otherwise 1.
        shader.setWinkel((float) (settings.get12Grad() ? (2. / 3.) : 1.));
        // parseInt throws NumberFormatException if the stored string is not an integer.
        shader.setViews(Integer.parseInt(settings.getViewcount()));
        shader.setViewshift(Integer.parseInt(settings.getViewshift()));
        shader.setViewmode(Integer.parseInt(settings.getViewmode()));
        int[] mapping = Settings.convertMapping(settings.getMapping());
        // When convertMapping returns null, the shader keeps the mapping it already had.
        if(mapping != null)
            shader.setMapping(mapping);
    }
}
