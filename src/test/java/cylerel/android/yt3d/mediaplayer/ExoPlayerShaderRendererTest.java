/*
 * Checks what the shader renderer hands to GL. Under the recording GLES20 shadow, each shader
 * source sent is kept, each attribute or uniform lookup is answered with the name's 1-based
 * position in a list, and each uniform value is kept under its location. uniform(name) reverses
 * that mapping, so a test can read a value by the name the renderer looked up. The recorded lists
 * are static, so they are cleared before every test.
 */
package cylerel.android.yt3d.mediaplayer;

import android.opengl.GLES20;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.microedition.khronos.opengles.GL10;

import cylerel.android.yt3d.R;
import cylerel.android.yt3d.Settings;
import cylerel.android.yt3d.YoutubeIntentActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 12: GL is the device and does not run here, so the renderer runs on a GLES20 shadow that
 * records what reaches GL: the shader sources, the names looked up and the uniform values.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExoPlayerShaderRendererTest.RecordingGLES20.class)
public class ExoPlayerShaderRendererTest {

    @Implements(GLES20.class)
    public static class RecordingGLES20 extends ShadowGLES20 {
        /**
         * Vertex then fragment source, in the order they reach glShaderSource.
         */
        static List<String> sources = new ArrayList<>();
        static List<String> names = new ArrayList<>();
        static Map<Integer, Object> uniforms = new HashMap<>();

        @Implementation
        protected static void glShaderSource(int shader, String source) {
            sources.add(source);
        }

        @Implementation
        protected static int glGetAttribLocation(int program, String name) {
            // Returns the name's 1-based position in the list. For example, the third name looked
            // up gets location 3, and no name ever gets 0.
            names.add(name);
            return names.size();
        }

        @Implementation
        protected static int glGetUniformLocation(int program, String name) {
            names.add(name);
            return names.size();
        }

        @Implementation
        protected static void glUniform1i(int location, int x) {
            uniforms.put(location, x);
        }

        @Implementation
        protected static void glUniform1f(int location, float x) {
            uniforms.put(location, x);
        }

        @Implementation
        protected static void glUniform1iv(int location, int count, int[] v, int offset) {
            // Keeps the count values starting at offset, as a new array, so later changes to v do
            // not show here.
            uniforms.put(location, Arrays.copyOfRange(v, offset, offset + count));
        }
    }

    @Before
    public void forgetEarlierCalls() {
        // These lists are static and shared by both tests. Without clearing, earlier calls would
        // shift each name's position and so its location.
        RecordingGLES20.sources.clear();
        RecordingGLES20.names.clear();
        RecordingGLES20.uniforms.clear();
    }

    private static Object uniform(String name) {
        // indexOf + 1 is the location the shadow gave that name. A name never looked up gives key
        // 0, which holds nothing, so the result is null.
        return RecordingGLES20.uniforms.get(RecordingGLES20.names.indexOf(name) + 1);
    }

    @Test
    public void job12_storedSettingsReachTheShaderThatDeclaresEveryName() {
        YoutubeIntentActivity activity = Robolectric.buildActivity(YoutubeIntentActivity.class).setup().get();
        Settings settings = new Settings(activity);
        settings.setViewcount("3");
        settings.setViewshift("2");
        settings.setViewmode("9");
        settings.setBgr(true);
        settings.setLinks(true);
        settings.set12Grad(false);
        settings.setMapping("L - R");
        ExoPlayerShaderView view = activity.findViewById(R.id.layout_exoplayer_yt3d_shaderview);
        // Every call on this GL10 does nothing and returns null. The renderer's GL work is seen
        // through the static GLES20 calls that the shadow records.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> null);

        // The settings are stored before the renderer exists, so the values it sends at surface
        // creation must be the stored ones.
        new ExoPlayerShaderRenderer(view, view.getPlayerManager()).onSurfaceCreated(gl, null);

        // what the renderer reads from R.raw declares every name looked up: a mismatch renders nothing
        assertEquals(Arrays.asList(ExoPlayerShader.readShaderSource(activity, R.raw.shader_3d_vert),
                ExoPlayerShader.readShaderSource(activity, R.raw.shader_3d_frag)), RecordingGLES20.sources);
        String sources = String.join("\n", RecordingGLES20.sources);
        // Eleven lookups in all. A repeated name would count twice, while uniform() reads only its
        // first location.
        assertEquals(11, RecordingGLES20.names.size());
        for (String name : RecordingGLES20.names) {
            // Each name must be declared as a whole word after attribute or uniform and a type,
            // for example "uniform int uViews".
            assertTrue(name, Pattern.compile("(attribute|uniform)\\s+\\w+\\s+" + name + "\\b").matcher(sources).find());
        }
        assertEquals(3, uniform("uViews"));
        assertEquals(2, uniform("uViewshift"));
        assertEquals(9, uniform("uViewmode"));
        assertEquals(1, uniform("uIsbgr"));
        assertEquals(1, uniform("uIslinks"));
        assertEquals(1f, uniform("uWinkel"));
        // "L - R" gives {0, -1, 1} under the codes SettingsTest checks.
        assertArrayEquals(new int[] {0, -1, 1}, (int[]) uniform("uMapping"));
    }

    @Test
    public void job12_setupSendsTheDefaultMappingForFiveViews() {
        // Only the application context is given, and nothing is stored in this test, so setup
        // sends the defaults. Under the same codes, {1, 1, 1, 0, 0} reads as "R R R L L".
        new ExoPlayerShader(R.raw.shader_3d_vert, R.raw.shader_3d_frag).setup(RuntimeEnvironment.getApplication());
        assertEquals(5, uniform("uViews"));
        assertArrayEquals(new int[] {1, 1, 1, 0, 0}, (int[]) uniform("uMapping"));
    }
}
