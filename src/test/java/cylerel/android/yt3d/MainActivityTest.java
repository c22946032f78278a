/*
 * Drives the settings screen under Robolectric and checks both what it shows and what it stores.
 * The helpers find views by id, pick spinner options by their text, set the mapping selector's
 * per-view spinners, and read the list rows. Every action is followed by idle(), so work the views
 * queue on the main looper has run before anything is read. Each test gets a fresh application and
 * so starts from the defaults, which job1 asserts. Calling start() a second time within a test
 * builds a new activity that reads what the first one stored.
 */
package cylerel.android.yt3d;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import cylerel.android.yt3d.UI.MappingSelector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1 to 9: the settings screen, used through its views; a restart is a new MainActivity
 * reading the stored values back.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The three mappings on a fresh list. Tests compare them as sets because the row order is
     * never asserted.
     */
    private static final List<String> DEFAULT_MAPPINGS = Arrays.asList("L L L R R", "L R - L R", "L L - R R");

    /**
     * setup() takes the activity through create, start and resume and makes it visible. The idle
     * that follows lets its queued work finish before a test reads the views.
     */
    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Runs every task queued on the main looper up to now. Without it, callbacks the views queue,
     * such as selection and layout work, could still be pending when an assertion reads the
     * screen.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Spinner spinner(MainActivity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * The adapter item at the selected position. These spinners hold strings, so it compares equal
     * to "5", "0" and so on.
     */
    private static Object selected(MainActivity activity, int id) {
        return spinner(activity, id).getSelectedItem();
    }

    /** The view count, view shift and view mode that the spinners show. */
    private static void assertShown(MainActivity activity, String count, String shift, String mode) {
        // Comparing the three values as one list puts all of them in the message of a failing
        // test.
        assertEquals(Arrays.asList(count, shift, mode), Arrays.asList(selected(activity, R.id.main_spinner_viewcount),
                selected(activity, R.id.main_spinner_viewshift), selected(activity, R.id.main_spinner_viewmode)));
    }

    /**
     * Every adapter item in order. job3 reads these to see the options rebuilt after the view
     * count changes.
     */
    private static List<Object> options(MainActivity activity, int id) {
        List<Object> options = new ArrayList<>();
        for (int i = 0; i < spinner(activity, id).getCount(); i++) {
            options.add(spinner(activity, id).getItemAtPosition(i));
        }
        return options;
    }

    /**
     * Finds the option's position by its text, so the option must be among the spinner's current
     * options.
     */
    private static void choose(MainActivity activity, int id, String option) {
        spinner(activity, id).setSelection(options(activity, id).indexOf(option));
        idle();
    }

    private static MappingSelector selector(MainActivity activity) {
        return activity.findViewById(R.id.main_mappingSelector);
    }

    /** Sets view i of the mapping selector to "-", "L" or "R" as a user does. */
    private static void setView(MainActivity activity, int i, String code) {
        // The selector's children are its per-view spinners, in view order. Child i sets view i.
        Spinner view = (Spinner) selector(activity).getChildAt(i);
        // The positions assume each view spinner lists "-", "L", "R" in that order, so "R" selects
        // position 2.
        view.setSelection(Arrays.asList("-", "L", "R").indexOf(code));
        idle();
    }

    private static RecyclerView list(MainActivity activity) {
        return activity.findViewById(R.id.main_list_mappings);
    }

    /**
     * Counts only the rows that have a laid-out view, that is, the visible ones. job8 relies on
     * this after scrolling.
     */
    private static List<String> listed(MainActivity activity) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list(activity).getChildCount(); i++) {
            rows.add(((TextView) list(activity).getChildAt(i)).getText().toString());
        }
        return rows;
    }

    /**
     * Returns the text of the first visible row whose view is selected. It returns null when no
     * visible row is selected, as when the selected row has scrolled away.
     */
    private static String highlighted(MainActivity activity) {
        for (int i = 0; i < list(activity).getChildCount(); i++) {
            TextView row = (TextView) list(activity).getChildAt(i);
            if (row.isSelected()) {
                return row.getText().toString();
            }
        }
        return null;
    }

    private static void tapRow(MainActivity activity, String mapping) {
        // A row's index in listed() is also its child index, because both walk the same children.
        // The mapping must be on a visible row.
        list(activity).getChildAt(listed(activity).indexOf(mapping)).performClick();
        idle();
    }

    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    @Test
    public void job1_opensWithBannerAndDefaults() {
        MainActivity activity = start();
        Toolbar bar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        assertEquals(R.drawable.yt3d_banner, shadowOf(bar.getLogo()).getCreatedFromResId());
        assertShown(activity, "5", "0", "15");
        assertFalse(((ToggleButton) activity.findViewById(R.id.main_toggle_bgr)).isChecked());
        assertFalse(((ToggleButton) activity.findViewById(R.id.main_toggle_links)).isChecked());
        assertTrue(((ToggleButton) activity.findViewById(R.id.main_toggle_grad)).isChecked());
        assertEquals(5, selector(activity).getChildCount());
        assertEquals("L L L L L", selector(activity).getMappingString());
        assertEquals(new HashSet<>(DEFAULT_MAPPINGS), new HashSet<>(listed(activity)));
    }

    @Test
    public void job2_togglesAreStored() {
        // One click flips each toggle. The restarted screen shows every flipped value, so each
        // change is stored as soon as it is made.
        MainActivity activity = start();
        click(activity, R.id.main_toggle_bgr);
        click(activity, R.id.main_toggle_links);
        click(activity, R.id.main_toggle_grad);
        MainActivity restarted = start();
        assertTrue(((ToggleButton) restarted.findViewById(R.id.main_toggle_bgr)).isChecked());
        assertTrue(((ToggleButton) restarted.findViewById(R.id.main_toggle_links)).isChecked());
        assertFalse(((ToggleButton) restarted.findViewById(R.id.main_toggle_grad)).isChecked());
    }

    @Test
    public void job3_viewCountRebuildsTheDependentOptions() {
        // The shift and the mapping are set for five views first, so the test can see them adapt
        // when the count drops to three.
        MainActivity activity = start();
        choose(activity, R.id.main_spinner_viewshift, "3");
        tapRow(activity, "L R - L R");
        choose(activity, R.id.main_spinner_viewcount, "3");
        // For three views the shift options become 0 to 2 and the mode options 3 and 9. The chosen
        // shift 3 is no longer listed, and the screen falls back to shift 0 and mode 3.
        assertEquals(Arrays.asList("0", "1", "2"), options(activity, R.id.main_spinner_viewshift));
        assertEquals(Arrays.asList("3", "9"), options(activity, R.id.main_spinner_viewmode));
        assertShown(activity, "3", "0", "3");
        assertEquals(3, selector(activity).getChildCount());
        // The selector shrinks to three views and keeps the first three tokens of the tapped "L R
        // - L R".
        assertEquals("L R -", selector(activity).getMappingString());
        // A restart shows the same count, shift and mode, so the rebuilt values were stored as
        // well.
        assertShown(start(), "3", "0", "3");
    }

    @Test
    public void job4_viewShiftAndModeAreStored() {
        MainActivity activity = start();
        // The count is set first because the shift and mode options depend on it: 2 and 9 are only
        // among the options for three views.
        choose(activity, R.id.main_spinner_viewcount, "3");
        choose(activity, R.id.main_spinner_viewshift, "2");
        choose(activity, R.id.main_spinner_viewmode, "9");
        assertShown(start(), "3", "2", "9");
    }

    @Test
    public void job5_mappingIsStoredAndKeptOnRecreate() {
        // This controller's activity stays alive while start() builds a second one, so the second
        // can only see what the first stored.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        setView(controller.get(), 1, "-");
        setView(controller.get(), 4, "R");
        // Two per-view changes already read back as "L - L L R" from a new activity, so each
        // change is stored when it is made.
        assertEquals("L - L L R", selector(start()).getMappingString());
        setView(controller.get(), 0, "R");
        // recreate() rebuilds the same activity, as a configuration change does. The later change
        // to view 0 survives it.
        controller.recreate();
        idle();
        assertEquals("R - L L R", selector(controller.get()).getMappingString());
    }

    @Test
    public void job5_mappingIsRestoredWithAnotherViewCount() {
        MainActivity activity = start();
        choose(activity, R.id.main_spinner_viewcount, "3");
        setView(activity, 0, "L");
        setView(activity, 1, "-");
        setView(activity, 2, "R");
        // The stored three-view mapping reads back into a three-view selector after the restart.
        assertEquals("L - R", selector(start()).getMappingString());
    }

    @Test
    public void job6_addListsAndStoresTheMappingOnce() {
        MainActivity activity = start();
        // "L L L L R" is not yet listed, so adding it grows the list from three rows to four and
        // highlights the new row.
        setView(activity, 4, "R");
        click(activity, R.id.main_button_addMapping);
        assertEquals(4, listed(activity).size());
        assertEquals("L L L L R", highlighted(activity));
        assertTrue(new Settings(activity).getMappings().contains("L L L L R"));
        // a listed mapping set by hand is only highlighted
        setView(activity, 3, "R");
        click(activity, R.id.main_button_addMapping);
        assertEquals(4, listed(activity).size());
        assertEquals("L L L R R", highlighted(activity));
        assertEquals(4, new Settings(activity).getMappings().size());
    }

    @Test
    public void job7_tapHighlightsAndShowsTheMapping() {
        MainActivity activity = start();
        tapRow(activity, "L R - L R");
        assertEquals("L R - L R", highlighted(activity));
        assertEquals("L R - L R", selector(activity).getMappingString());
    }

    @Test
    public void job8_deleteRemovesTheHighlightedMapping() {
        MainActivity activity = start();
        click(activity, R.id.main_button_deleteMapping);
        assertEquals(3, listed(activity).size());
        tapRow(activity, "L R - L R");
        click(activity, R.id.main_button_deleteMapping);
        assertEquals(new HashSet<>(Arrays.asList("L L L R R", "L L - R R")), new HashSet<>(listed(activity)));
        assertEquals(new HashSet<>(listed(activity)), new Settings(activity).getMappings());
        assertEquals(new HashSet<>(listed(activity)), new HashSet<>(listed(start())));
    }

    /**
     * Thirty mappings is more than the screen can show at once. That lets the test scroll the
     * tapped row away and check which mapping delete acts on.
     */
    @Test
    public void job8_deleteRemovesTheTappedRowAfterScrollingOrAnEarlierDelete() {
        Settings settings = new Settings(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 27; i++) {
            // The index i picks the first, second and third tokens from "LR-" by i % 3, i / 3 % 3
            // and i / 9. For example, i = 5 gives "- R L - -". This yields all 27 combinations
            // ending in "- -", none of which equals a default, so 30 mappings are stored.
            settings.addMapping("LR-".charAt(i % 3) + " " + "LR-".charAt(i / 3 % 3) + " " + "LR-".charAt(i / 9) + " - -");
        }
        MainActivity activity = start();
        // the tapped row scrolls out of sight and its view is reused for another row
        String tapped = listed(activity).get(0);
        tapRow(activity, tapped);
        // After this scroll the tapped row's view holds another row. Delete must still remove the
        // tapped mapping, so 30 becomes 29.
        list(activity).scrollBy(0, 5000);
        idle();
        assertNull(highlighted(activity));
        click(activity, R.id.main_button_deleteMapping);
        assertEquals(29, new Settings(activity).getMappings().size());
        assertFalse(new Settings(activity).getMappings().contains(tapped));
        // the rows below a deleted one report their new positions
        List<String> rows = listed(activity);
        // The last visible row now sits one position higher than it did before the delete.
        // Deleting it removes exactly that mapping, leaving 28.
        tapped = rows.get(rows.size() - 1);
        tapRow(activity, tapped);
        click(activity, R.id.main_button_deleteMapping);
        assertFalse(new Settings(activity).getMappings().contains(tapped));
        assertEquals(28, new Settings(activity).getMappings().size());
    }

    @Test
    public void job9_helpShowsTheHelpText() {
        // The help button opens a dialog whose text is R.string.info_help, and its OK button
        // closes it.
        MainActivity activity = start();
        click(activity, R.id.main_button_help);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(activity.getString(R.string.info_help),
                ((TextView) dialog.findViewById(R.id.layout_dialog_info_textview_info)).getText().toString());
        dialog.findViewById(R.id.layout_dialog_info_button_ok).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }
}
