/*
 * Shows strings in a RecyclerView as clickable text rows and keeps at most one row selected. A
 * click first reports the row's text and position to listeners and then moves the highlight.
 * Adding data selects the new row and scrolls to it. If that row has no view yet, its position is
 * stored as pending, and onBindViewHolder applies the selection when it binds that position.
 * Programmatic selection does nothing until the adapter is attached to a RecyclerView.
 */
package cylerel.android.yt3d.UI;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Set;

import cylerel.android.yt3d.R;

/**
 * Adapter for a list of strings with a single selection. The selection is held as the selected
 * row's position; its view is highlighted while bound to that row.
 */
public class StringListAdapter extends RecyclerView.Adapter<StringListAdapter.StringListViewHolder> {

    public static interface OnItemClickedListener {
        public void itemClicked(String data, int position);
    }

    public static class StringListViewHolder extends RecyclerView.ViewHolder {
        public TextView textview;

        public StringListViewHolder(TextView view) {
            super(view);
            textview = view;
        }
    }

    /**
     * The row's position is read from the tag set in onBindViewHolder, so it matches the row's
     * latest binding. Listeners run before selectionSwap, so during their callback
     * getCurrentSelection still returns the earlier row.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String posstring = (String) v.getTag();
            if(posstring == null) {
                return;
            }

            int pos = Integer.parseInt(posstring);
            String data = ((TextView) v).getText().toString();

            notifyItemClickedListeners(data, pos);
            selectionSwap(v, pos);

        }
    };

    private ArrayList<String> data = new ArrayList<String>();
    private ArrayList<OnItemClickedListener> listeners = new ArrayList<OnItemClickedListener>();
    /**
     * Stays null until onAttachedToRecyclerView runs; until then selectItemAt returns without
     * selecting anything.
     */
    private RecyclerView listview = null;
    /**
     * The highlighted view, or null when nothing is selected; selectionSwap always changes it
     * together with currentposition.
     */
    private View currentview = null;
    private int currentposition = -1;
    /**
     * A position that should become selected once its view is bound; -1 when nothing is waiting.
     */
    private int pendingSelectionIndex = -1;

    @Override
    @NonNull
    public StringListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        TextView view = (TextView) inflater.inflate(R.layout.layout_listview_textitem, parent, false);
        StringListViewHolder holder = new StringListViewHolder(view);
        view.setOnClickListener(onClickListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull StringListViewHolder holder, int position) {
        holder.textview.setText(data.get(position));
        holder.textview.setTag(""+position);
        // A recycled view is highlighted only while it shows the selected row.
        holder.textview.setSelected(position == currentposition);
        if(position == currentposition) {
            // A recycled holder bound to the selected position becomes the current view, so the
            // next swap clears the highlight on the right view.
            currentview = holder.textview;
        }

        // Uses the same lock as the list additions in addData.
        synchronized (this) {
            if(position == pendingSelectionIndex) {
                pendingSelectionIndex = -1;
                // The pending selection is used once and then cleared, so later rebinds of this
                // position do not select it again.
                selectionSwap(holder.textview, position);
            }
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        listview = recyclerView;
    }

    private void notifyItemClickedListeners(String data, int position) {
        for(OnItemClickedListener listener : listeners) {
            listener.itemClicked(data, position);
        }
    }

    public void addOnItemClickedListener(OnItemClickedListener listener) {
        listeners.add(listener);
    }


    /**
     * Duplicates are not added; the existing entry is selected instead.
     */
    public void addData(String newdata) {
        if(data.contains(newdata)) {
            selectItemAt(data.indexOf(newdata));
            return;
        }

        synchronized (this) {
            data.add(newdata);
        }

        // The row is selected before notifyItemInserted, so it usually has no view yet and
        // selectItemAt defers the selection through pendingSelectionIndex.
        selectLastItem();

        notifyItemInserted(data.size()-1);
    }

    /**
     * Removes the first matching entry and clears the selection, whichever row was removed.
     * Example: removing index 2 from five rows sends notifyItemRemoved(2) and then
     * notifyItemRangeChanged(2, 2).
     */
    public void deleteData(String toRemove) {
        int actualIndex = data.indexOf(toRemove);

        if(actualIndex == -1) {
            return;
        }

        data.remove(toRemove);
        selectionSwap(null, -1);

        notifyItemRemoved(actualIndex);
        // The rows below are bound again, so their tags hold their new positions.
        notifyItemRangeChanged(actualIndex, data.size()-actualIndex);
    }

    public void deleteCurrent() {
        // With no selection this passes null, and indexOf finds no match unless the list contains
        // null.
        deleteData(getCurrentSelection());
    }

    /**
     * Example: with 3 rows, adding a set of 2 selects index 4 and reports 2 rows inserted starting
     * at position 3.
     */
    public void addData(Set<String> newdata) {
        synchronized (this) {
            data.addAll(newdata);
        }

        selectLastItem();

        notifyItemRangeInserted(data.size()-newdata.size(), newdata.size());
    }

    /**
     * Returns null whenever no view holds the selection, including while a selection is only
     * pending.
     */
    public String getCurrentSelection() {
        if(currentview == null) {
            return null;
        }

        return data.get(currentposition);
    }
    public void setCurrentSelection(String data) {
        int actualIndex = this.data.indexOf(data);
        if(actualIndex == -1) {
            return;
        }

        selectItemAt(actualIndex);
    }

    /**
     * Scrolls first so the row will be laid out. The view usually appears only on the next layout
     * pass, so a null result defers the selection to onBindViewHolder.
     */
    private void selectItemAt(int index) {
        if(listview == null) {
            return;
        }

        listview.getLayoutManager().scrollToPosition(index);

        View childAt = listview.getLayoutManager().findViewByPosition(index);
        if(childAt == null) {
            pendingSelectionIndex = index;
        }
        else {
            selectionSwap(childAt, index);
        }
    }

    private void selectLastItem() {
        selectItemAt(data.size()-1);
    }

    /**
     * Passing null and -1 clears the selection, which deleteData relies on.
     */
    private void selectionSwap(View newSelection, int position) {
        if(currentview != null) {
            currentview.setSelected(false);
        }

        currentview = newSelection;
        currentposition = position;

        if(currentview != null) {
            currentview.setSelected(true);
        }

    }
}
