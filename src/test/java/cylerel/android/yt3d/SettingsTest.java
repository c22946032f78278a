/*
 * Tests Settings on its own. A mapping string turns into one int code per token, and the stored
 * mapping set ignores a duplicate add and the removal of a mapping it does not hold. A new
 * Settings reads the stored values, so it shows what the earlier calls kept.
 */
package cylerel.android.yt3d;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules under the stored mappings: the codes the shader gets, and the mapping set.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void convertMappingReadsCodesInAnyCase() {
        new Settings(context);
        // "-" gives -1, "l" or "L" gives 0, and "r" or "R" gives 1. For example, "- l L r R" gives
        // {-1, 0, 0, 1, 1}.
        assertArrayEquals(new int[] {-1, 0, 0, 1, 1}, Settings.convertMapping("- l L r R"));
        // a token matching no code shows the left image
        assertArrayEquals(new int[] {0, -1}, Settings.convertMapping("x -"));
    }

    @Test
    public void mappingSetAddsOnceAndRemovesOnlyListed() {
        // The set starts with the three defaults. After one new mapping, a repeated add and an
        // ignored removal, four remain. Removing a listed default then leaves three.
        Settings settings = new Settings(context);
        assertEquals(3, settings.getMappings().size());
        settings.addMapping("R R - L L");
        settings.addMapping("R R - L L");
        settings.removeMapping("- - - - -");
        assertEquals(4, new Settings(context).getMappings().size());
        settings.removeMapping("L L L R R");
        Settings restarted = new Settings(context);
        assertTrue(restarted.getMappings().contains("R R - L L"));
        assertFalse(restarted.getMappings().contains("L L L R R"));
        assertEquals(3, restarted.getMappings().size());
    }
}
