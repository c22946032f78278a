/*
 * Main settings screen: three toggles, three spinners and a mapping editor, each writing its
 * changes straight into Settings, with its starting state read back from Settings in onCreate. The
 * view count spinner drives the other two: each accepted count goes through actualizeViewElements,
 * which rebuilds the view shift and view mode options from it and then either restores the stored
 * choices (first pass) or resets them. Mapping strings move between the MappingSelector, the saved
 * list in StringListAdapter and Settings through the add, delete, item click and mapping changed
 * listeners. All listeners use fields that onCreate assigns before attaching them.
 */
package cylerel.android.yt3d;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.ToggleButton;

import java.util.ArrayList;

import cylerel.android.yt3d.UI.InfoDialog;
import cylerel.android.yt3d.UI.MappingSelector;
import cylerel.android.yt3d.UI.StringListAdapter;

public class MainActivity extends AppCompatActivity {

    /**
     * Persistent store shared by every listener below; widget state is read from it once and each
     * change is written back at once.
     */
    private Settings settings;

    // view elements
    Spinner spinner_viewcount;
    Spinner spinner_viewshift;
    Spinner spinner_viewmode;
    MappingSelector mappingSelector;
    StringListAdapter stringListAdapter;
    /**
     * True until the first view count selection has been handled. That one event restores the
     * stored view shift and view mode; every later one that changes the count resets both to
     * their first option.
     */
    private boolean selectionFromSettings;

    public MainActivity () {
        super();

        // first selection events restore the stored settings instead of resetting them
        selectionFromSettings = true;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // actionbar stuff
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.drawable.yt3d_banner);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setTitle("");

        // settings setup
        settings = new Settings(this);

        // toggle buttons
        final ToggleButton toggle_bgr = findViewById(R.id.main_toggle_bgr);
        final ToggleButton toggle_links = findViewById(R.id.main_toggle_links);
        final ToggleButton toggle_grad = findViewById(R.id.main_toggle_grad);

        spinner_viewcount = findViewById(R.id.main_spinner_viewcount);
        spinner_viewshift = findViewById(R.id.main_spinner_viewshift);
        spinner_viewmode = findViewById(R.id.main_spinner_viewmode);

        final ImageButton button_add = findViewById(R.id.main_button_addMapping);
        mappingSelector = findViewById(R.id.main_mappingSelector);
        final ImageButton button_delete = findViewById(R.id.main_button_deleteMapping);
        RecyclerView list_mappings = findViewById(R.id.main_list_mappings);
        list_mappings.setLayoutManager(new LinearLayoutManager(this));

        final Button button_help = findViewById(R.id.main_button_help);

        // setup adapter for spinner
        setupSpinnerAdapter(spinner_viewcount);
        setupSpinnerAdapter(spinner_viewshift);
        setupSpinnerAdapter(spinner_viewmode);

        stringListAdapter = new StringListAdapter();
        stringListAdapter.addData(settings.getMappings());
        list_mappings.setAdapter(stringListAdapter);

        // setup spinner_viewcount
        ArrayAdapter<String> spinnerArrayAdapter = (ArrayAdapter<String>) spinner_viewcount.getAdapter();
        spinnerArrayAdapter.addAll(getResources().getStringArray(R.array.options_viewcount));


        // setup listeners that store every change in the settings object
        toggle_bgr.setOnCheckedChangeListener(switch_bgr_onchecked);
        toggle_links.setOnCheckedChangeListener(switch_links_onchecked);
        toggle_grad.setOnCheckedChangeListener(switch_grad_onchecked);
        spinner_viewcount.setOnItemSelectedListener(spinner_viewcount_onItemClicked);
        spinner_viewshift.setOnItemSelectedListener(spinner_viewshift_onItemClicked);
        spinner_viewmode.setOnItemSelectedListener(spinner_viewmode_onItemClicked);
        button_add.setOnClickListener(button_add_onclick);
        button_delete.setOnClickListener(button_delete_onclick);
        mappingSelector.addOnMappingChangedListener(on_mapping_changed_listener);
        stringListAdapter.addOnItemClickedListener(list_mapping_onItemClicked);
        button_help.setOnClickListener(button_help_onclick);

        // Selects the stored count; the resulting selection event, not this call, builds the
        // dependent spinners. getPosition gives -1 when the stored value is not among the options.
        spinner_viewcount.setSelection(spinnerArrayAdapter.getPosition(settings.getViewcount()));
        toggle_bgr.setChecked(settings.getBgr());
        toggle_links.setChecked(settings.getLinks());
        toggle_grad.setChecked(settings.get12Grad());
        // Loads the stored active mapping into the selector, then marks the selector's string form
        // of it as selected in the saved list.
        mappingSelector.fromMappingString(settings.getMapping());
        stringListAdapter.setCurrentSelection(mappingSelector.getMappingString());
    }

    /**
     * Gives a spinner an empty, growable ArrayAdapter with the shared item and drop-down layouts;
     * callers fill it later through getAdapter().
     */
    private void setupSpinnerAdapter(Spinner spinner){
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                this,
                R.layout.spinner_item,
                new ArrayList<String>());
        // set drop down resource
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        // set adapter
        spinner.setAdapter(spinnerArrayAdapter);
    }

    /**
     * Rebuilds the options that depend on the view count and chooses their selection; called only
     * from the view count listener, after the new count has been stored.
     */
    private void actualizeViewElements(int view_count) {

        // update the mapping selector to the new view count
        mappingSelector.setViewcount(view_count);

        // spinner viewshift
        ArrayAdapter<String> spinnerArrayAdapter_viewshift = (ArrayAdapter<String>) spinner_viewshift.getAdapter();
        spinnerArrayAdapter_viewshift.clear();
        // Shift options run from 0 to view_count - 1, e.g. a count of 5 gives "0" to "4".
        for (int i=0; i<view_count; i++) {
            spinnerArrayAdapter_viewshift.add(""+i);
        }

        // spinner viewmode
        ArrayAdapter<String> spinnerArrayAdapter_viewmode = (ArrayAdapter<String>) spinner_viewmode.getAdapter();
        spinnerArrayAdapter_viewmode.clear();
        // Mode options are the count and three times the count, e.g. 5 gives "5" and "15",
        // matching the stored defaults of shift "0" and mode "15".
        spinnerArrayAdapter_viewmode.add(""+view_count);
        spinnerArrayAdapter_viewmode.add(""+view_count*3);

        if (selectionFromSettings) {
            spinner_viewshift.setSelection(spinnerArrayAdapter_viewshift.getPosition(settings.getViewshift()));
            spinner_viewmode.setSelection(spinnerArrayAdapter_viewmode.getPosition(settings.getViewmode()));
            // finished with defaults, now let the selection events be changes from the user
            selectionFromSettings = false;

        } else {
            // Jumps to the first option of each rebuilt list.
            spinner_viewshift.setSelection(0);
            spinner_viewmode.setSelection(0);

            // Stores the reset values directly instead of waiting for the spinners' own selection
            // events, so Settings matches the new option lists at once.
            settings.setViewshift(spinner_viewshift.getSelectedItem().toString());
            settings.setViewmode(spinner_viewmode.getSelectedItem().toString());
            // Reapplies the list's current mapping to the selector after setViewcount changed the
            // selector's count.
            mappingSelector.fromMappingString(stringListAdapter.getCurrentSelection());
        }
    }


    /**
     * Each toggle writes its new state straight to Settings; no other view depends on it.
     */
    CompoundButton.OnCheckedChangeListener switch_bgr_onchecked = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            settings.setBgr(isChecked);
        }
    };

    CompoundButton.OnCheckedChangeListener switch_links_onchecked = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            settings.setLinks(isChecked);
        }
    };

    CompoundButton.OnCheckedChangeListener switch_grad_onchecked = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            settings.set12Grad(isChecked);
        }
    };

    /**
     * Stores the chosen count and rebuilds the dependent spinners; the first event handled is the
     * one caused by the restore in onCreate.
     */
    AdapterView.OnItemSelectedListener spinner_viewcount_onItemClicked = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int pos, long id) {

            String val = parent.getItemAtPosition(pos).toString();
            // After the first pass, a repeated event for the stored count (the first layout
            // fires it again) changes nothing.
            if (!selectionFromSettings && val.equals(settings.getViewcount())) {
                return;
            }
            settings.setViewcount(val);
            // Throws NumberFormatException for an option that is not an integer string.
            actualizeViewElements(Integer.parseInt(val));
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // do nothing
        }
    };

    AdapterView.OnItemSelectedListener spinner_viewshift_onItemClicked = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int pos, long id) {

            String val = parent.getItemAtPosition(pos).toString();
            settings.setViewshift(val);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // do nothing
        }
    };

    AdapterView.OnItemSelectedListener spinner_viewmode_onItemClicked = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int pos, long id) {
            String val = parent.getItemAtPosition(pos).toString();
            settings.setViewmode(val);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // do nothing
        }
    };
    /**
     * Saves the selector's current mapping both in the visible list and in the persisted set;
     * Settings ignores a string it already holds.
     */
    View.OnClickListener button_add_onclick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            String active_mapping = mappingSelector.getMappingString();
            stringListAdapter.addData(active_mapping);
            settings.addMapping(active_mapping);
        }
    };
    View.OnClickListener button_delete_onclick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // The selection is read before deleteCurrent so Settings removes the same string the
            // list is about to drop.
            String active_mapping = stringListAdapter.getCurrentSelection();
            settings.removeMapping(active_mapping);
            stringListAdapter.deleteCurrent();
        }
    };

    /**
     * Clicking a saved mapping loads it into the selector for editing.
     */
    StringListAdapter.OnItemClickedListener list_mapping_onItemClicked = new StringListAdapter.OnItemClickedListener() {

        @Override
        public void itemClicked(String item, int pos) {
            mappingSelector.fromMappingString(item);
        }
    };

    /**
     * Persists the active mapping on every edit made in the selector.
     */
    MappingSelector.OnMappingChangedListener on_mapping_changed_listener = new MappingSelector.OnMappingChangedListener() {

        @Override
        public void mappingChanged(String mapping) {
            settings.setMapping(mapping);
        }
    };

    View.OnClickListener button_help_onclick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Shows the help text from resources in an InfoDialog built on the clicked view's
            // context.
            new InfoDialog(view.getContext(), view.getResources().getString(R.string.info_help)).show();
        }
    };

}
