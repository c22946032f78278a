/*
 * A horizontal row of equal-width spinners, one per view, each offering the empty, left and right
 * labels. The chosen labels are joined with spaces into a mapping string. Listeners get that
 * string on every spinner selection event, and it is saved and restored with the view's instance
 * state. Changing the view count rebuilds every spinner, so the current choices are lost.
 */
package cylerel.android.yt3d.UI;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cylerel.android.yt3d.R;

public class MappingSelector extends LinearLayout {
    public interface OnMappingChangedListener {
        void mappingChanged(String newMapping);
    }

    /**
     * Also used as the weight sum, so each spinner with weight 1 gets 1/viewcount of the row's
     * width.
     */
    private int viewcount;

    /**
     * The order sets the spinner positions: 0 is empty, 1 is left and 2 is right.
     * fromMappingString finds a label's position by looking it up here.
     */
    private String[] mappingData;
    private ArrayList<Spinner> spinners;
    private ArrayList<OnMappingChangedListener> listeners;

    public MappingSelector(Context context) {
        super(context);
        init(context, null, 0);
    }

    public MappingSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public MappingSelector(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle out = new Bundle();
        out.putParcelable("super", super.onSaveInstanceState());
        out.putInt("viewcount", viewcount);
        // The mapping is stored as label text, so restoring it relies on the same labels being in
        // mappingData.
        out.putString("currentMapping", getMappingString());
        return out;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if(!(state instanceof Bundle)) {
            return;
        }

        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("super"));

        // The count is restored first so the right number of spinners exists before the saved
        // mapping is applied to them.
        setViewcount(bundle.getInt("viewcount"));

        fromMappingString(bundle.getString("currentMapping"));
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        String left = context.getResources().getString(R.string.mapping_view_left);
        String right = context.getResources().getString(R.string.mapping_view_right);
        String empty = context.getResources().getString(R.string.mapping_view_empty);
        // The labels come from string resources, so the mapping string holds this display text
        // rather than fixed codes.
        mappingData = new String[] {empty, left, right};

        spinners = new ArrayList<>();
        listeners = new ArrayList<>();

        setViewcount(5);
        setupSpinners();

    }

    /**
     * Setting the same count does nothing and keeps the current choices; any other count replaces
     * every spinner, and each new one starts at position 0.
     */
    public void setViewcount(int newcount) {
        if(viewcount == newcount) {
            return;
        }

        viewcount = newcount;

        setupSpinners();
    }

    private void setupSpinners() {
        setWeightSum(viewcount);

        removeAllViews();
        spinners.clear();

        LayoutInflater inflater = LayoutInflater.from(getContext());

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item, mappingData);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        for(int i=0; i<viewcount; i++) {
            // Inflated with no parent so that addView gives it default LinearLayout params; the
            // cast below depends on that.
            Spinner spinner = (Spinner) inflater.inflate(R.layout.layout_spinner_mapping, null);
            spinner.setId(View.generateViewId());
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(spinner_mapping_onSelected);
            spinner.setTag(""+i);

            addView(spinner);
            LayoutParams params = (LayoutParams) spinner.getLayoutParams();

            params.weight = 1;
            // A zero width with weight 1 makes the spinners share the row's width equally.
            params.width = 0;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;

            params.leftMargin = 1;
            params.rightMargin = 1;
            spinner.setLayoutParams(params);

            spinners.add(spinner);
        }

    }

    /**
     * Example: three spinners set to empty, left and right give "empty left right" (using the
     * resource labels). The final setLength trims the trailing space.
     */
    public String getMappingString() {
        StringBuilder result = new StringBuilder();

        for(int i=0; i<viewcount; i++) {
            result.append(spinners.get(i).getSelectedItem().toString());
            result.append(" ");
        }

        result.setLength(result.length()-1);

        return result.toString();
    }

    public void fromMappingString(String mapping) {
        if(mapping == null) {
            return;
        }

        // Extra entries beyond the spinner count are ignored. Spinners with no matching entry keep
        // their current choice.
        String[] split = mapping.split(" ");

        List<String> mappingDatalist = Arrays.asList(mappingData);

        for(int i=0; i<split.length && i<spinners.size(); i++) {
            // setSelection can fire onItemSelected, which sends the updated mapping to listeners.
            spinners.get(i).setSelection(mappingDatalist.indexOf(split[i]));
        }
    }

    private void notifyOnMappingChangedListeners(String newMapping) {
        for(OnMappingChangedListener listener : listeners) {
            listener.mappingChanged(newMapping);
        }
    }

    public void addOnMappingChangedListener(OnMappingChangedListener listener) {
        listeners.add(listener);
    }

    /**
     * One listener is shared by all spinners. Whichever spinner changed, listeners receive the
     * whole mapping string.
     */
    private AdapterView.OnItemSelectedListener spinner_mapping_onSelected = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            notifyOnMappingChangedListeners(getMappingString());
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };
}
