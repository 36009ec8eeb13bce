/*
 * Round-item model holding a fixed title and icon. They are given directly or looked up from
 * string and drawable resources, and pushed to the holder's binder when bound.
 */
package com.privonix.touch.android.models;

import android.graphics.drawable.Drawable;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.privonix.touch.android.App;
import com.privonix.touch.android.adapters.viewHolders.RoundItemViewHolder;

public class SimpleRoundItem implements RoundItemViewHolder.Item {

    public final String text;
    public final Drawable icon;

    public SimpleRoundItem(String text, Drawable icon) {
        this.text = text;
        this.icon = icon;
    }

    public SimpleRoundItem(@StringRes int textId, @DrawableRes int iconId) {
        // Resolves both resources once, through the application context, when the item is created,
        // so binding uses ready values rather than ids.
        this.text = App.getContext().getString(textId);
        this.icon = ContextCompat.getDrawable(App.getContext(), iconId);
    }

    @Override
    public void bindToViewHolder(RoundItemViewHolder.Binder binder) {
        binder.setTitle(text);
        binder.setImage(icon);
    }
}
