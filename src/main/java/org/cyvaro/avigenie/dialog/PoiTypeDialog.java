/*
 * Multi-select dialog of POI category groups that reports the numeric codes of the chosen groups.
 * onCreate starts with every group checked: selectedIndices holds group positions and checked
 * mirrors them for the adapter. Row clicks update both, and the neutral button toggles all of
 * them. On OK, rebuildSelection expands the chosen positions into selectedIds, which the callback
 * receives.
 */
package org.cyvaro.avigenie.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cyvaro.avigenie.R;
import org.cyvaro.avigenie.places.PlaceCategory;

public final class PoiTypeDialog extends AlertDialog {
    Context context;
    SelectionListener callback;
    private String[] names;
    private List poiTypes;
    /**
     * Group positions in the order they were chosen; rebuildSelection follows this order.
     */
    ArrayList selectedIndices;
    /**
     * Flattened codes of the chosen groups; holds every code until rebuildSelection runs.
     */
    int[] selectedIds;
    boolean[] checked;
    private ListView listView;
    private int count;

    public PoiTypeDialog(Context context, SelectionListener _listener) {
        super(context);

        this.context = context;
        callback = _listener;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        // Data is loaded here, so these fields stay null until onCreate runs.
        poiTypes = PlaceCategory.getGroups();
        selectedIndices = new ArrayList();
        count = poiTypes.size();
        names = new String[count];
        ArrayList poiList = new ArrayList();
        for (int i = 0; i < count; ++i) {
            int[] sub = ((PlaceCategory) poiTypes.get(i)).getCodes();
            for (int j = 0; j < sub.length; ++j) {
                poiList.add(sub[j]);
            }
            names[i] = ((PlaceCategory) poiTypes.get(i)).getName();
            selectedIndices.add(i);
        }
        // Starts with every code of every group, matching the all-checked start.
        selectedIds = new int[poiList.size()];
        for (int i = 0; i < selectedIds.length; ++i) {
            selectedIds[i] = ((Integer) poiList.get(i)).intValue();
        }
        checked = new boolean[count];
        Arrays.fill(checked, true);

        ListView listview = new ListView(context);
        listview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        listview.setId(android.R.id.list);
        listview.setAdapter(new PoiTypeAdapter(this, context, names));
        listview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listview.setOnItemClickListener(new PoiItemClickListener(this));

        // The view and buttons must be set before super.onCreate, where AlertDialog builds its
        // layout; getButton returns a button only after that.
        setView(listview);
        listView=listview;

        // set buttons
        setTitle(context.getResources().getString(R.string.dlg_title_select_poi_type));
        setButton(DialogInterface.BUTTON_POSITIVE, "OK", new PoiOkListener(this));
        setButton(DialogInterface.BUTTON_NEUTRAL, "Un-Check All", new PoiNoOpClickListener(this));

        super.onCreate(savedInstanceState);

        // set uncheck all listener to override dialog behaviour
        getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new PoiUncheckAllListener(this));
        // Also labels the button and installs the toggle listener in place of the one just set.
        setAllChecked(true);
    }

    /**
     * Applies one state to every row, to selectedIndices and to checked, then relabels the neutral
     * button and gives it a listener that asks for the opposite state.
     */
    final void setAllChecked(boolean _checked) {
        Button uncheckBox = getButton(DialogInterface.BUTTON_NEUTRAL);
        if (!_checked) {
            selectedIndices.clear();
            for (int i = 0; i < count; ++i) {
                listView.setItemChecked(i, false);
                checked[i] = false;
            }
            uncheckBox.setText("Check All");
        } else {
            selectedIndices.clear();
            for (int i = 0; i < count; ++i) {
                selectedIndices.add(i);
                listView.setItemChecked(i, true);
                checked[i] = true;
            }
            uncheckBox.setText("Uncheck All");
        }
        uncheckBox.setOnClickListener(new PoiCheckAllListener(this, _checked));
    }

    /**
     * Example: group A with codes {1,2} and group B with {3}, chosen B then A, give
     * selectedIndices [1,0] and selectedIds [3,1,2].
     */
    protected final void rebuildSelection() {
        ArrayList poiList = new ArrayList();
        for (int i = 0; i < selectedIndices.size(); ++i) {
            int index = ((Integer) selectedIndices.get(i));
            int[] sub = ((PlaceCategory) poiTypes.get(index)).getCodes();
            for (int j = 0; j < sub.length; ++j) {
                poiList.add(sub[j]);
            }
        }
        selectedIds = new int[poiList.size()];
        for (int i = 0; i < selectedIds.length; ++i) {
            selectedIds[i] = ((Integer) poiList.get(i)).intValue();
        }
    }
}
