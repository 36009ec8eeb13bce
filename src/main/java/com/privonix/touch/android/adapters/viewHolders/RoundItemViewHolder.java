/*
 * Renders a generic round item whose content is supplied by the item itself: bind hands a Binder
 * to Item.bindToViewHolder, and the item calls Binder methods to set the title, image, avatar and
 * icon background. Params, fixed per holder, choose the layout, the title color and the remove
 * button's visibility. The remove button reports onItemRemove, and a tap on the row reports
 * onItemClicked only when the remove button is not set visible.
 */
package com.privonix.touch.android.adapters.viewHolders;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privonix.touch.android.R;
import com.privonix.touch.android.drawables.AvatarPlaceholderDrawable;
import com.privonix.touch.android.utils.image.imageLoader.AvatarLoader;

public class RoundItemViewHolder extends BaseViewHolder<RoundItemViewHolder.Item> {
    /**
     * One Binder per holder, reused on every bind; it writes into this holder's views, so calls
     * made through it later still change whatever item the holder shows at that time.
     */
    private final Binder binder = new Binder();
    private final Callback clientCallback;
    private final Params params;

    private TextView txvTitle;
    private View btnRemove;
    private ImageView imvIcon;
    private AvatarLoader avatarLoader;

    private Item item;

    public static RoundItemViewHolder createInstance(Callback clientCallback, ViewGroup parent, Params params) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The layout resource comes from params.layout, so SMALL and LARGE holders share this
        // class but not their view tree; both layouts must contain txv_title, imv_remove and
        // imv_icon.
        View itemView = inflater.inflate(params.layout.layoutId, parent, false);
        return new RoundItemViewHolder(clientCallback, itemView, params);
    }

    private RoundItemViewHolder(Callback clientCallback, View itemView, Params params) {
        super(itemView, false);
        this.clientCallback = clientCallback;
        this.params = params;
        initViews(itemView);
    }

    @Override
    public void initViews(View itemView) {
        txvTitle = itemView.findViewById(R.id.txv_title);
        btnRemove = itemView.findViewById(R.id.imv_remove);
        imvIcon = itemView.findViewById(R.id.imv_icon);

        //set initial config
        btnRemove.setVisibility(params.removeButtonVisibility);
        // Title color and remove button visibility are set once here rather than per bind, since
        // Params is final for the holder.
        txvTitle.setTextColor(params.textColor);

        avatarLoader = new AvatarLoader(imvIcon);
        GlobalClickListener globalClickListener = new GlobalClickListener();
        btnRemove.setOnClickListener(globalClickListener);
        // One listener serves both the row and the remove button; a tap on the remove button goes
        // only to its own branch.
        itemView.setOnClickListener(globalClickListener);
    }

    @Override
    public void bind(Item item) {
        // The icon background is cleared after this, so a color set by an earlier item does not
        // carry over; the item may set a new one through Binder.setBackgroundColor.
        this.item = item;

        //reset background
        imvIcon.setBackgroundColor(0);

        //set data
        item.bindToViewHolder(binder);
    }

    private class GlobalClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // With a visible remove button, row taps do nothing; with removeButtonVisibility set
            // to View.GONE or View.INVISIBLE, a row tap reports onItemClicked.
            if (v == btnRemove)
                clientCallback.onItemRemove(item);
            else if (params.removeButtonVisibility != View.VISIBLE)
                clientCallback.onItemClicked(item);
        }
    }

    public static class Params {
        private final Layout layout;
        private final int textColor, removeButtonVisibility;

        public Params(Layout layout, int textColor, int removeButtonVisibility) {
            this.layout = layout;
            this.textColor = textColor;
            this.removeButtonVisibility = removeButtonVisibility;
        }

    }

    public class Binder {
        private Binder() {
        }

        public void setTitle(CharSequence title) {
            txvTitle.setText(title);
        }

        public void setImage(Drawable drawable) {
            avatarLoader.cancel();
            imvIcon.setImageDrawable(drawable);
        }

        public void loadMemberAvatar(int recordId, AvatarPlaceholderDrawable.Params params) {
            avatarLoader.load(recordId, params);
        }

        /**
         * Returns the title color from Params, the only Params value an item can read through
         * Binder.
         */
        public int getTextColor() {
            return params.textColor;
        }

        public void setBackgroundColor(int color) {
            imvIcon.setBackgroundColor(color);
        }
    }

    public interface Callback {
        void onItemRemove(Item item);

        void onItemClicked(Item item);
    }

    public interface Item {
        void bindToViewHolder(Binder binder);
    }

    /**
     * Maps each size to the layout inflated by createInstance; SMALL uses the same layout as
     * Member2ViewHolder.
     */
    public enum Layout {
        SMALL(R.layout.item_round2),
        LARGE(R.layout.item_round);

        private int layoutId;

        Layout(int layoutId) {
            this.layoutId = layoutId;
        }
    }
}
