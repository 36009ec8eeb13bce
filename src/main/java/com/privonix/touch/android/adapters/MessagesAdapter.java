/*
 * Turns Message objects into ItemData rows and shows them through ViewHolder, inflated from
 * item_message by BaseAdapter. Each image slot of a row gets an int id that extractDrawable
 * resolves through one SparseArray shared by all holders. Positive ids are drawable resources that
 * are loaded and cached on first use. The constructor presets -1 with a blue corner background and
 * NO_INFO_TYPE with a small arrow. Any other id, such as the Integer.MIN_VALUE default, resolves
 * to null and clears that image. Clicks reach the Controller as adapter positions.
 */
package com.privonix.touch.android.adapters;

import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.privonix.touch.android.App;
import com.privonix.touch.android.R;
import com.privonix.touch.android.api.volo.apimodels.Message;
import com.privonix.touch.android.drawables.BlueCornerDrawable;
import com.privonix.touch.android.drawables.DrawableDrawer;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This adapter is similar to {@link MembersAdapter} - its purpose is to display
 * messages.
 *
 */

public class MessagesAdapter extends BaseAdapter<MessagesAdapter.ItemData, MessagesAdapter.ViewHolder, MessagesAdapter.Controller> {
    /**
     * Identifies drawable that will be displayed if {@link Message#resp} is NONE.
     */
    final static int NO_INFO_TYPE = -2;

    /**
     * Maps an id to its drawable; every row that uses the same id gets the same Drawable instance.
     */
    private SparseArray<Drawable> drawablesForItems = new SparseArray<>();


    /**
     * Holds data necessary to display message item in the list.
     */
    public static class ItemData {
        public String title = "";
        public String description = "";
        public int avatarDrawableId = Integer.MIN_VALUE;
        public int infoImageDrawableId = Integer.MIN_VALUE;
        /**
         * Stays at Integer.MIN_VALUE for read messages, so their rows get a null background.
         */
        public int backgroundDrawableId = Integer.MIN_VALUE;
        public Date date;


        public ItemData(Message message) {
            this.title = message.header;
            this.description = message.text;
            this.date = message.when;
            // Fallback avatar used when the message has no type.
            this.avatarDrawableId = R.drawable.mt_volo_os;
            if(message.type != null) {
                this.avatarDrawableId = message.type.getIconDrawableId();
            }
            if(!message.read){
                // unread messages get the blue corner background
                this.backgroundDrawableId = -1;
            }
            // NONE maps to the preset arrow; NEEDS_RESPONSE and ANSWERED map to resource ids that
            // are loaded on demand.
            switch (message.resp) {
                case NONE:
                    this.infoImageDrawableId = MessagesAdapter.NO_INFO_TYPE;
                    break;
                case NEEDS_RESPONSE:
                    this.infoImageDrawableId = R.drawable.icon_exclamation_red;
                    break;
                case ANSWERED:
                    this.infoImageDrawableId = R.drawable.green_check;
            }
        }
    }


    /**
     * Interface through which client receives data from adapter.
     */
    public interface Controller extends BaseAdapter.Controller<ItemData> {
        void onItemClicked(int position);
    }


    /**
     * ViewHolder for message item.
     */
    class ViewHolder extends BaseAdapter.ViewHolder<ItemData> implements View.OnClickListener {
        private TextView txvTitle;
        private TextView txvDate;
        private TextView txvDescription;
        private ImageView imvAvatar;
        private ImageView imvInfo;


        public ViewHolder(View itemView) {
            super(itemView);
            txvTitle = itemView.findViewById(R.id.txv_title);
            txvDate = itemView.findViewById(R.id.txv_date);
            txvDescription = itemView.findViewById(R.id.txv_description);
            imvAvatar = itemView.findViewById(R.id.imv_avatar);
            imvInfo = itemView.findViewById(R.id.imv_info);
            itemView.setOnClickListener(this);
        }


        private Drawable extractDrawable(int id) {
            Drawable result = MessagesAdapter.this.drawablesForItems.get(id);
            // The id > 0 test keeps preset keys and the default away from the resource loader; a
            // negative id that was never registered yields null.
            if(result == null && id > 0) {
                result = ContextCompat.getDrawable(App.getContext(), id);
                // Cached so that later rows with the same id reuse the loaded drawable.
                MessagesAdapter.this.drawablesForItems.put(id, result);
            }
            return result;
        }


        @Override
        void bind(ItemData itemData) {
            this.txvTitle.setText(itemData.title);
            this.txvDescription.setText(itemData.description);

            if(itemData.date != null) {
                // Month/day/two-digit year with a 12-hour clock and AM/PM marker, in the default
                // locale; a new formatter is built on each bind.
                String dateString = new SimpleDateFormat("M/d/yy h:mm a").format(itemData.date);
                this.txvDate.setText(dateString);
            }
            else {
                // Clears any date text left from a recycled row.
                this.txvDate.setText("");
            }

            this.imvAvatar.setImageDrawable(extractDrawable(itemData.avatarDrawableId));
            this.imvInfo.setImageDrawable(extractDrawable(itemData.infoImageDrawableId));
            // Setting the background on every bind also removes the blue corner when a recycled
            // row now shows a read message.
            this.itemView.setBackground(extractDrawable(itemData.backgroundDrawableId));
        }


        @Override
        public void onClick(View view) {
            // getAdapterPosition is NO_POSITION (-1) while the layout is pending, and the tap is
            // then ignored.
            if (getAdapterPosition() != RecyclerView.NO_POSITION)
                controller.onItemClicked(getAdapterPosition());
        }
    }


    public MessagesAdapter(Controller controller) {
        super(controller, R.layout.item_message);
        // -1 is the key that ItemData uses for unread messages.
        addDrawableForItem(-1, new BlueCornerDrawable());
        Drawable arrowDrawable = ContextCompat.getDrawable(App.getContext(), R.drawable.arrow);
        // The arrow is wrapped in a DrawableDrawer with 15 by 15 layout params before it is stored
        // as the NO_INFO_TYPE drawable.
        DrawableDrawer.LayoutParams layoutParams = new DrawableDrawer.LayoutParams(15.0F, 15.0F);
        DrawableDrawer arrowContainer = new DrawableDrawer(arrowDrawable, layoutParams);
        addDrawableForItem(NO_INFO_TYPE, arrowContainer);
    }


    /**
     * Add a pair - a drawable and its id - to be used for message items
     * as a background or as an message info drawable.
     */
    public void addDrawableForItem(int drawableId, Drawable newDrawable) {
        // A later call with the same id replaces the earlier drawable, including the presets.
        this.drawablesForItems.put(drawableId, newDrawable);
    }


    /**
     * BaseAdapter calls this with the view inflated from the layout passed to super.
     */
    @Override
    ViewHolder creteViewHolder(View inflatedView) {
        return new ViewHolder(inflatedView);
    }
}
