/*
 * Shows a dialog listing time zones fetched through VoloRequestHandler and reports the zone the
 * user picks. show builds the fragment with its callback and dialog params. onCreate makes the
 * list and adapter once, and onCreateView attaches them to the RecyclerView. onViewCreated starts
 * the request, and TimeZonesReceiver refills that same list with zones the platform recognises,
 * sorted by raw offset, while it toggles the waiting view. A tap in the adapter goes through
 * AdapterCallback, which closes the dialog and passes the java.util.TimeZone to the client
 * callback.
 */
package com.privonix.touch.android.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privonix.touch.android.R;
import com.privonix.touch.android.adapters.TimeZonesAdapter;
import com.privonix.touch.android.api.volo.VoloRequestHandler;
import com.privonix.touch.android.api.volo.apimodels.TimeZone2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TimeZone;

public class TimeZoneDialog extends BaseDialogFragment {

    private RecyclerView rvTimeZones;
    private View waitingView;

    private TimeZonesAdapter timeZonesAdapter;
    /**
     * Filled only by TimeZonesReceiver.onResponse, which clears and refills this same instance
     * rather than replacing it. The adapter was built with it in onCreate, so notifyDataSetChanged
     * is enough to show new contents.
     */
    private ArrayList<TimeZone> timeZones;

    private Callback clientCallback;

    public static void show( FragmentManager fm , Callback callback){
        BaseDialogFragment.DialogParams params= new BaseDialogFragment.DialogParams();
        params.height=0.5f;
        params.width=0.9f;

        TimeZoneDialog timeZoneDialog=new TimeZoneDialog();
        // The callback is stored before the dialog is shown, because AdapterCallback calls it
        // without a null check.
        timeZoneDialog.set(callback);
        timeZoneDialog.setDialogParams(params);

        timeZoneDialog.show(fm,(String) null);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        timeZones=new ArrayList<>();
        // Both are created here rather than in onCreateView, so they survive when the view is
        // destroyed and rebuilt.
        timeZonesAdapter =new TimeZonesAdapter(timeZones, new AdapterCallback());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view= inflater.inflate(R.layout.dialog_time_zone,container,false);

        waitingView =view.findViewById(R.id.waitingView);
        rvTimeZones=view.findViewById(R.id.rv_timeZones);

        View closeView=view.findViewById(R.id.imv_close);

        rvTimeZones.setLayoutManager(new LinearLayoutManager(getContext()));
        rvTimeZones.setAdapter(timeZonesAdapter);

        closeView.setOnClickListener( v -> dismiss());

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The waiting view starts hidden. TimeZonesReceiver.onTaskStarted makes it visible and
        // onTaskFinished hides it again.
        waitingView.setVisibility(View.GONE);

        VoloRequestHandler.getInstance().getTimezones(new TimeZonesReceiver());
    }

    @Override
    public void onDestroyView() {
        // The adapter lives longer than the view, so detaching it and the layout manager here lets
        // a later onCreateView attach it to a fresh RecyclerView.
        rvTimeZones.setAdapter(null);
        rvTimeZones.setLayoutManager(null);
        super.onDestroyView();
    }

    public void set(Callback callback){
        this.clientCallback=callback;
    }

    public interface Callback{
        void timeZoneSelected(TimeZone timeZone);
    }

    private class TimeZonesReceiver implements VoloRequestHandler.Callback<ArrayList<TimeZone2>,Void>{

        @Override
        public boolean onResponse(ArrayList<TimeZone2> timeZones2, int code, boolean fromCache, Void data) {
            // A null payload returns false and leaves the current list untouched.
            if(timeZones2==null){
                return false;
            }

            // With no rootView there are no views to refresh, so the list is left as it is but the
            // response is still reported as handled.
            if(rootView==null){
                return true;
            }
            TimeZoneDialog.this.timeZones.clear();

            for(TimeZone2 tz2:timeZones2){
                TimeZone tz=TimeZone.getTimeZone(tz2.timeZoneId);
                // unknown ids fall back to GMT, so keep only zones the system actually knows
                if( tz.getID().equals(tz2.timeZoneId)) {
                    TimeZoneDialog.this.timeZones.add(tz);
                }
            }

            // Sorts ascending by standard offset in milliseconds, so a zone at -18000000 (UTC-5)
            // comes before one at 3600000 (UTC+1). Offsets stay within a day, so the subtraction
            // cannot overflow an int. Collections.sort is stable, so zones that share an offset
            // keep the order the server sent them in.
            Comparator<TimeZone> comparator=( TimeZone tz1, TimeZone tz2) ->  tz1.getRawOffset()-tz2.getRawOffset();
            Collections.sort(TimeZoneDialog.this.timeZones,comparator);

            timeZonesAdapter.notifyDataSetChanged();
            return true;
        }

        @Override
        public boolean onTaskStarted() {
            if(rootView==null){
                return false;
            }

            waitingView.setVisibility(View.VISIBLE);
            return true;
        }

        @Override
        public void onTaskFinished() {
            if(rootView==null){
                return;
            }
            waitingView.setVisibility(View.GONE);
        }

        @Override
        public Context onFailure(Throwable e) {
            // Any failure closes the dialog instead of showing an error inside it.
            dismiss();
            return null;
        }

        @Override
        public void end() {

        }

        @Override
        public boolean onRequestFromCache() {
            return true;
        }
    }

    private class AdapterCallback implements TimeZonesAdapter.Callback{

        @Override
        public void timeZoneSelected(TimeZone timeZone) {
            // The dialog is dismissed first, then the chosen zone is handed to the callback given
            // to show or set.
            dismiss();
            TimeZoneDialog.this.clientCallback.timeZoneSelected(timeZone);
        }
    }
}
