/*
 * Wraps the default SharedPreferences: each getter reads one key with a fixed default, and each
 * setter writes one key through its own editor with apply. The constructor loads the three mapping
 * codes from string resources into static fields and builds the default mapping strings from them,
 * so a Settings must be constructed before convertMapping or getMapping is used. Saved mappings
 * are a string set, cached in a field and copied before every change.
 */
package cylerel.android.yt3d;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

public class Settings {

    private static final String BGR = "bgr";
    private static final String LINKS = "links";
    private static final String GRAD = "grad";
    private static final String VIEWCOUNT = "viewcount";
    private static final String VIEWSHIFT = "viewshift";
    private static final String VIEWMODE = "viewmode";
    private static final String MAPPING = "mapping";
    private static final String MAPPINGS = "mappings";
    /**
     * Token codes for an empty, left and right view; set from resources by the first constructor
     * call and shared by all instances and by convertMapping.
     */
    private static String CODE_EMPTY;
    private static String CODE_L;
    private static String CODE_R;

    private SharedPreferences preferences;

    /**
     * Returned by getMappings when nothing is stored: three five-token mappings.
     */
    private Set<String> default_mappings;
    private static String DEFAULT_MAPPING;
    /**
     * Cached copy of the stored set, used for the duplicate and presence checks in addMapping and
     * removeMapping.
     */
    private Set<String> mappings;

    /**
     * Turns a space-separated mapping string into view codes: empty gives -1, left 0, right 1.
     * Tokens are upper-cased before comparison, so the codes must be upper case to match, and a
     * token matching none stays 0. For the default CODE_L CODE_L CODE_EMPTY CODE_R CODE_R the
     * result is [0, 0, -1, 1, 1].
     */
    public static int[] convertMapping(String mappingString) {
        String[] parts = mappingString.split(" ");
        // split drops trailing empty tokens, so only a string made only of spaces reaches this
        // null.
        if (parts.length == 0) {
            return null;
        }
        int[] mapping = new int[parts.length];
        for (int i=0; i<mapping.length; i++) {
            if (CODE_EMPTY.equals(parts[i].toUpperCase())) {
                mapping[i] = -1;
            }
            if (CODE_L.equals(parts[i].toUpperCase())) {
                mapping[i] = 0;
            }
            if (CODE_R.equals(parts[i].toUpperCase())) {
                mapping[i] = 1;
            }
        }
        return mapping;
    }


    public Settings (Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // load default mappings
        default_mappings = new HashSet<>();
        // Loaded only while still null, so later instances reuse the values from the first.
        if (CODE_EMPTY == null) CODE_EMPTY = context.getResources().getString(R.string.mapping_view_empty);
        if (CODE_L == null) CODE_L = context.getResources().getString(R.string.mapping_view_left);
        if (CODE_R == null) CODE_R = context.getResources().getString(R.string.mapping_view_right);
        default_mappings.add(CODE_L + " "+CODE_L+" "+CODE_EMPTY+" "+CODE_R+" "+CODE_R);
        default_mappings.add(CODE_L + " "+CODE_R+" "+CODE_EMPTY+" "+CODE_L+" "+CODE_R);
        default_mappings.add(CODE_L + " "+CODE_L+" "+CODE_L+" "+CODE_R+" "+CODE_R);
        // Reassigned on every construction; it is getMapping's default, five left codes.
        DEFAULT_MAPPING = CODE_L + " "+CODE_L+" "+CODE_L+" "+CODE_L+" "+CODE_L;

        // May be the stored set or default_mappings itself.
        mappings = getMappings();
    }


    public boolean getBgr() {
        return preferences.getBoolean(BGR, false);
    }

    public boolean getLinks() {
        return preferences.getBoolean(LINKS, false);
    }

    public boolean get12Grad() {
        return preferences.getBoolean(GRAD, true);
    }

    public String getViewcount() {
        // Default count 5 with shift 0 and mode 15 matches the options actualizeViewElements
        // builds for five views.
        return preferences.getString(VIEWCOUNT, "5");
    }

    public String getViewshift() {
        return preferences.getString(VIEWSHIFT, "0");
    }

    public String getViewmode() {
        return preferences.getString(VIEWMODE, "15");
    }

    public String getMapping() {
        return preferences.getString(MAPPING, DEFAULT_MAPPING);
    }

    public Set<String> getMappings() {
        return preferences.getStringSet(MAPPINGS, this.default_mappings);
    }


    public void setBgr(boolean bgr) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(BGR, bgr);
        // apply updates memory at once and writes to disk in the background, so a getter called
        // right after sees the new value.
        editor.apply();
    }

    public void setLinks(boolean links) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(LINKS, links);
        editor.apply();
    }

    public void set12Grad(boolean grad) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(GRAD, grad);
        editor.apply();
    }

    public void setViewcount(String viewcount) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(VIEWCOUNT, viewcount);
        editor.apply();
    }

    public void setViewshift(String viewshift) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(VIEWSHIFT, viewshift);
        editor.apply();
    }

    public void setViewmode(String viewmode) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(VIEWMODE, viewmode);
        editor.apply();
    }

    public void setMapping(String mapping) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(MAPPING, mapping);
        editor.apply();
    }

    public void addMapping(String newMapping) {

        if (this.mappings.contains(newMapping)) return;

        // Copied into a new set because the one returned by getStringSet must not be modified;
        // this also refreshes the cache from storage before adding.
        this.mappings = new HashSet<>(getMappings());
        this.mappings.add(newMapping);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet(MAPPINGS, mappings);
        editor.apply();
    }

    public void removeMapping(String mapping) {

        // Does nothing for a string not in the cached set.
        if (!this.mappings.contains(mapping)) return;

        this.mappings = new HashSet<>(getMappings());
        this.mappings.remove(mapping);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet(MAPPINGS, mappings);
        editor.apply();
    }
}
