package com.privonix.touch.android.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.privonix.touch.android.R;

/**
 * This adapter similar to {@link MembersAdapter} - its purpose is to display
 * organisations inside of RecyclerView
 *
 */
public class OrganizationsAdapter extends BaseAdapter<String, OrganizationsAdapter.ViewHolder, OrganizationsAdapter.Controller> {
    /**
     * Through Controller interface adapter informs its client
     * about item selection change.
     */
    public interface Controller extends BaseAdapter.Controller<String> {
        void onItemSelected(int position);
    }

    /**
     * Starts at 0, so the first item shows as selected until setSelection is called.
     */
    private int selectedIndex;


    /**
     * ViewHolder for each item in RecyclerView.
     */
    class ViewHolder extends BaseAdapter.ViewHolder<String> implements View.OnClickListener {
        private TextView txvOrganisationName;
        private View imvSelection;


        public ViewHolder(View itemView) {
            super(itemView);

            txvOrganisationName = itemView.findViewById(R.id.txv_organisationName);
            imvSelection = itemView.findViewById(R.id.imv_selection);
            itemView.setOnClickListener(this);
        }


        @Override
        void bind(String name) {
            txvOrganisationName.setText(name);
            // Compares with the adapter position at bind time, so a full rebind is needed whenever
            // selectedIndex changes.
            if (getAdapterPosition() == selectedIndex) {
                imvSelection.setVisibility(View.VISIBLE);
            }
            else {
                // INVISIBLE rather than GONE keeps the row layout the same width whether or not it
                // is selected.
                imvSelection.setVisibility(View.INVISIBLE);
            }
        }


        @Override
        public void onClick(View v) {
            // The adapter does not change selectedIndex itself; the controller has to call
            // setSelection.
            // NO_POSITION (-1) while an update is pending; the tap is then ignored.
            if (getAdapterPosition() != RecyclerView.NO_POSITION)
                OrganizationsAdapter.this.controller.onItemSelected(getAdapterPosition());
        }
    }


    public OrganizationsAdapter(Controller callback) {
        super(callback, R.layout.item_organisation);
    }


    /**
     * It is creating {@link OrganizationsAdapter.ViewHolder} object for
     * organisation item view.
     */
    @Override
    ViewHolder creteViewHolder(View inflatedView) {
        return new ViewHolder(inflatedView);
    }


    /**
     * It sets which item in adapter list is selected (different from other in view state)
     *
     * @param position index of the selected item
     */
    public void setSelection(int position) {
        selectedIndex = position;
        // Rebinds every row because both the old and the new selected rows need a new indicator
        // state.
        this.notifyDataSetChanged();
    }

}
