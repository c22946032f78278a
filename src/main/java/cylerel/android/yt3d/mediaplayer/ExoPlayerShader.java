/*
 * Owns a GLES 2 program that draws an external OES texture across the whole viewport as two
 * triangles, with uniforms that set the view count, the per-view mapping and the display options.
 * setup() must run on a thread with a current GL context before any setter or draw. It builds the
 * program from two raw-resource shader sources, uploads the quad into a VBO, creates the texture,
 * looks up the attribute and uniform locations, and writes the defaults. Each setter binds the
 * program before writing its uniform, so after setup they can be called in any order. setMapping
 * depends on the count last given to setViews.
 */
package cylerel.android.yt3d.mediaplayer;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class ExoPlayerShader {
    /**
     * Each vertex is x, y, z followed by u, v: 5 floats, or 20 bytes, which matches the stride of
     * 20 and the texture offset of 12 in draw. The top edge (y = 1) maps to v = 0.
     */
    private static final float VERTICES[] = {
            -1f, 1f, 0f,  0f, 0f,
            -1f, -1f, 0f,  0f, 1f,
            1f, 1f, 0f,  1f, 0f,

            -1f, -1f, 0f,  0f, 1f,
            1f, -1f, 0f,  1f, 1f,
            1f, 1f, 0f,  1f, 0f
    };

    /**
     * Zero before setup and after a failed link.
     */
    private int programID;

    private int vertID, fragID;

    private int textureID;
    private int vboID;


    private int uTexture;
    private int uMapping;
    private int uScreenSize;
    private int uViews, uViewshift;
    private int uViewmode;
    private int uIsbgr;
    private int uIslinks;
    private int uWinkel;

    private int atTexCoord;
    private int aPosition;

    /**
     * Sixteen default entries, but setMapping uploads only the first viewcount of them, so the
     * default 5 views receive 1, 1, 1, 0, 0.
     */
    private static final int[] MAPPING = new int[] {
            1, 1, 1, 0,
            0, 1, 1, 1,
            0, 0, 1, 1,
            1, 0, 0, 0
    };

    /**
     * The last count given to setViews; it sets how many ints setMapping uploads.
     */
    private int viewcount;
    /**
     * Raw resource IDs that are only stored here and read in setupProgram.
     */
    private int vertSource, fragSource;

    /**
     * readLine drops line terminators, so "\n" is added back after each line. Without it, every
     * line would run together and a line comment would swallow the code after it. A read failure
     * becomes a RuntimeException, while a close failure is only logged.
     */
    public static String readShaderSource(Context ctx, int textfileID) {
        StringBuilder builder = new StringBuilder();
        BufferedReader bufferedReader = null;

        try {
            bufferedReader = new BufferedReader(
                    new InputStreamReader(
                            ctx.getResources().openRawResource(textfileID)));

            String line;

            while ((line = bufferedReader.readLine()) != null) {
                builder.append(line + "\n");
            }
        } catch (IOException e) {
            throw new RuntimeException("could not read shader source");
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    Log.e("yt3d", "filestream failed to close!");
                }
            }
        }

        return builder.toString();
    }

    /**
     * Makes no GL calls, so it can be constructed before a context exists.
     */
    public ExoPlayerShader(int vert_shader, int frag_shader) {
        vertSource = vert_shader;
        fragSource = frag_shader;
    }

    private void setupLocations() {
        // Queried after linking. Because of the binds in setupProgram, aPosition is 0 and
        // aTexCoord is 1 while they are active. A missing or unused name gives -1, and GL ignores
        // uniform writes to location -1.
        aPosition = GLES20.glGetAttribLocation(programID, "aPosition");
        atTexCoord = GLES20.glGetAttribLocation(programID, "aTexCoord");

        uTexture = GLES20.glGetUniformLocation(programID, "uTexture");
        uMapping = GLES20.glGetUniformLocation(programID, "uMapping");
        uScreenSize = GLES20.glGetUniformLocation(programID, "uScreenSize");
        uViews = GLES20.glGetUniformLocation(programID, "uViews");
        uViewshift = GLES20.glGetUniformLocation(programID, "uViewshift");
        uViewmode = GLES20.glGetUniformLocation(programID, "uViewmode");
        uIsbgr = GLES20.glGetUniformLocation(programID, "uIsbgr");
        uIslinks = GLES20.glGetUniformLocation(programID, "uIslinks");
        uWinkel = GLES20.glGetUniformLocation(programID, "uWinkel");
    }

    private void setupDefaultUniforms() {
        // setMapping sends as many entries as the view count, so the count is set first.
        setViews(5);
        setMapping(MAPPING);
        setViewshift(0);
        setViewmode(15);
        setIsbgr(false);
        setIslinks(false);
        setWinkel(2f/3f);
    }

    public void setMapping(int map[]) {
        // Example: with viewcount 7 and a 5-entry map, the upload is the five entries followed by
        // -1, -1. Entries beyond viewcount are dropped.
        int[] fixed = new int[viewcount];

        for(int i=0; i<viewcount; i++) {
            if(i < map.length) {
                fixed[i] = map[i];
            }
            else {
                fixed[i] = -1;
            }
        }

        // glUniform writes to the program that is currently in use, so every setter binds it
        // first.
        GLES20.glUseProgram(programID);
        GLES20.glUniform1iv(uMapping, fixed.length, fixed, 0);
    }

    public void setScreenSize(int width, int height) {
        GLES20.glUseProgram(programID);
        // The int sizes are converted to floats for the vec2 uniform.
        GLES20.glUniform2f(uScreenSize, width, height);
    }

    public void setViews(int newviews) {
        // The mapping is not uploaded again here; after changing the count, call setMapping so the
        // uploaded array length matches.
        viewcount = newviews;
        GLES20.glUseProgram(programID);
        GLES20.glUniform1i(uViews, newviews);
    }

    public void setViewshift(int newviewshift) {
        GLES20.glUseProgram(programID);
        GLES20.glUniform1i(uViewshift, newviewshift);
    }

    public void setViewmode(int newViewmode) {
        GLES20.glUseProgram(programID);
        GLES20.glUniform1i(uViewmode, newViewmode);
    }

    public void setIsbgr(boolean isBgr) {
        GLES20.glUseProgram(programID);
        GLES20.glUniform1i(uIsbgr, isBgr ? 1 : 0);
    }

    public void setIslinks(boolean isLinks) {
        GLES20.glUseProgram(programID);
        GLES20.glUniform1i(uIslinks, isLinks ? 1 : 0);
    }

    public void setWinkel(float winkel) {
        GLES20.glUseProgram(programID);
        GLES20.glUniform1f(uWinkel, winkel);
    }

    public void draw() {
        GLES20.glUseProgram(programID);

        // activate vbo
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboID);

        GLES20.glEnableVertexAttribArray(aPosition);
        GLES20.glVertexAttribPointer(aPosition, 3, GLES20.GL_FLOAT, false, 20, 0);

        GLES20.glEnableVertexAttribArray(atTexCoord);
        GLES20.glVertexAttribPointer(atTexCoord, 2, GLES20.GL_FLOAT, false, 20, 12);


        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureID);
        // The sampler is given texture unit 0, the same unit activated above.
        GLES20.glUniform1i(uTexture, 0);


        // the actual draw call
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);


        // cleanup
        GLES20.glDisableVertexAttribArray(aPosition);
        GLES20.glDisableVertexAttribArray(atTexCoord);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * The order matters: the locations can only be read from a linked program, and the defaults
     * need those locations.
     */
    public void setup(Context ctx) {
        setupProgram(ctx);
        setupVBO();
        setupTexture();
        setupLocations();
        setupDefaultUniforms();
    }

    private void setupProgram(Context ctx)
    {
        programID = GLES20.glCreateProgram();

        if (programID == 0) {
            throw new RuntimeException("failed to create program");
        }

        vertID = createShader(ctx, GLES20.GL_VERTEX_SHADER, vertSource);
        fragID = createShader(ctx, GLES20.GL_FRAGMENT_SHADER, fragSource);

        GLES20.glAttachShader(programID, vertID);
        GLES20.glAttachShader(programID, fragID);

        // Attribute bindings take effect only at link time, so they must come before
        // glLinkProgram.
        GLES20.glBindAttribLocation(programID, 0, "aPosition");
        GLES20.glBindAttribLocation(programID, 1, "aTexCoord");

        GLES20.glLinkProgram(programID);

        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(programID, GLES20.GL_LINK_STATUS, linkStatus, 0);

        if (linkStatus[0] == 0) {
            // The program is deleted and its ID reset to zero before the exception is thrown.
            GLES20.glDeleteProgram(programID);
            programID = 0;

            throw new RuntimeException("failed to link program");
        }
    }

    /**
     * Returns the shader handle. A compile failure throws with the GL info log attached.
     */
    private int createShader(Context ctx, int shaderType, int resourceID)
    {
        int shader = GLES20.glCreateShader(shaderType);

        if (shader != 0) {
            GLES20.glShaderSource(shader, readShaderSource(ctx, resourceID));
            GLES20.glCompileShader(shader);

            // Get the compilation status.
            int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

            // If the compilation failed, abort with the info log.
            if (compileStatus[0] == 0) {
                throw new RuntimeException("shader failed to compile\n" + GLES20.glGetShaderInfoLog(shader));
            }
        }

        return shader;
    }


    private void setupVBO()
    {
        // GL reads vertex data from native memory, so the buffer is direct and in native byte
        // order: 30 floats take 120 bytes.
        FloatBuffer sourceBuffer = ByteBuffer.allocateDirect(VERTICES.length * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // put advances the position, so it is reset to 0 so that glBufferData reads from the first
        // float.
        sourceBuffer.put(VERTICES).position(0);

        int[] buffers = new int[1];
        GLES20.glGenBuffers(1, buffers, 0);
        vboID = buffers[0];

        // upload to vram
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboID);
        // The quad is uploaded once and never changed, which suits GL_STATIC_DRAW.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, Float.BYTES * sourceBuffer.capacity(), sourceBuffer, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    private void setupTexture() {
        int[] temp = new int[1];
        GLES20.glGenTextures(1, temp, 0);

        if(temp[0] == 0) {
            throw new RuntimeException("failed generating texture");
        }

        textureID = temp[0];

        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureID);
        // Nearest filtering for both minification and magnification means each sample takes a
        // single texel without blending its neighbours.
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }

    /**
     * Frees the program, both shaders, the VBO and the texture. It must run in the same GL context
     * as setup().
     */
    public void release() {
        GLES20.glDeleteProgram(programID);
        GLES20.glDeleteShader(vertID);
        GLES20.glDeleteShader(fragID);

        int[] bufferids = {vboID};
        GLES20.glDeleteBuffers(1, bufferids, 0);

        int[] textureids = {textureID};
        GLES20.glDeleteTextures(1, textureids, 0);
    }

    /**
     * Zero until setup has created the texture.
     */
    public int getTextureID() {
        return textureID;
    }
}
