/*
 * Tests MappingSelector and StringListAdapter outside any activity. The selector must turn a
 * mapping string into its views and back and report each new mapping to its listeners. The adapter
 * is laid out in a 300 by 600 RecyclerView, so its rows have views whose selected state the test
 * can read.
 */
package cylerel.android.yt3d.UI;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The rules under the mapping selector's string and the list's single selection.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectionRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void mappingSelectorStringRoundTrip() {
        MappingSelector selector = new MappingSelector(context);
        // Collects every mapping the listener reports. Only the last one is checked.
        final List<String> reported = new ArrayList<>();
        selector.addOnMappingChangedListener(new MappingSelector.OnMappingChangedListener() {
            @Override
            public void mappingChanged(String newMapping) {
                reported.add(newMapping);
            }
        });
        selector.fromMappingString("R - L R L");
        assertEquals("R - L R L", selector.getMappingString());
        assertEquals("R - L R L", reported.get(reported.size() - 1));
        // fewer tokens keep the other views, extra tokens are dropped
        selector.fromMappingString("L");
        // "L" sets only view 0. Views 1 to 4 keep "- L R L" from the previous string.
        assertEquals("L - L R L", selector.getMappingString());
        selector.fromMappingString("R R R R R R R");
        // Only the first five of the seven tokens are used.
        assertEquals("R R R R R", selector.getMappingString());
        // the same count keeps the mapping, another one starts again empty
        selector.setViewcount(5);
        assertEquals("R R R R R", selector.getMappingString());
        selector.setViewcount(3);
        // Dropping from five views to three leaves all three views at "-".
        assertEquals("- - -", selector.getMappingString());
    }

    @Test
    public void stringListAdapterKeepsOneSelection() {
        StringListAdapter adapter = new StringListAdapter();
        adapter.addData(new LinkedHashSet<>(Arrays.asList("a", "b", "c")));
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        // The list is in no window, so it is measured and laid out by hand. Without the layout
        // there would be no row views, and getChildAt would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 300, 600);

        adapter.setCurrentSelection("b");
        assertEquals("b", adapter.getCurrentSelection());
        // Row 1 is "b", and selecting it marks that row's view as selected.
        assertEquals(true, list.getChildAt(1).isSelected());
        adapter.setCurrentSelection("unknown");
        // A string that is not listed leaves the selection on "b".
        assertEquals("b", adapter.getCurrentSelection());
        // adding a listed string selects it instead
        adapter.addData("a");
        // "a" is already listed, so the count stays at 3 and "a" becomes selected. Row 1 ("b")
        // then loses its highlight.
        assertEquals(3, adapter.getItemCount());
        assertEquals("a", adapter.getCurrentSelection());
        assertEquals(false, list.getChildAt(1).isSelected());
        // any removal clears the selection; with none, deleteCurrent removes nothing
        adapter.deleteData("c");
        assertNull(adapter.getCurrentSelection());
        adapter.deleteCurrent();
        // With no selection, deleteCurrent removes nothing, so the two remaining rows stay.
        assertEquals(2, adapter.getItemCount());
    }
}
