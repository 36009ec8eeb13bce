/*
 * Shows a list of map locations in the sliding list dialog, with a title that counts them. Its
 * adapter gets no item callback, so the client hears only about dismissal. show sets the data and
 * the callback before showing, since the hooks read both.
 */
package com.privonix.touch.android.dialogs;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privonix.touch.android.R;
import com.privonix.touch.android.adapters.LocationAdapter;
import com.privonix.touch.android.api.volo.apimodels.MapObject;

import java.util.ArrayList;
import java.util.Locale;

public class LocationListDialog extends BaseSlidingListDialog {

    private ArrayList<MapObject> locations;
    private Callback clientCallback;

    public static void show(FragmentManager fragmentManager, ArrayList<MapObject> events, Callback callback){
        LocationListDialog dialog = new LocationListDialog();
        dialog.setDialogParams(getBaseVisualParams());
        dialog.setData(events);
        dialog.setCallback(callback);
        dialog.show(fragmentManager,null);
    }

    @Override
    RecyclerView.Adapter createListAdapter() {
        return new LocationAdapter(locations);
    }

    @Override
    CharSequence getListTitle() {
        String format = getString(R.string.location_nr_format);
        // Puts locations.size() into location_nr_format, formatted with the US locale.
        return String.format(Locale.US,format,locations.size());
    }

    @Override
    void onDismiss() {
        // The callback must be set, as it is called without a null check.
        clientCallback.onDismiss();
    }

    public void setData(ArrayList<MapObject> data){
        this.locations = data;
    }

    public void setCallback(Callback callback){
        this.clientCallback = callback;
    }

    public interface Callback{
        void onDismiss();
    }

}
