/*
 * Describes one panic button option with its text, display order, icon, color and type; fields
 * marked CustomDeserialization are flagged for custom handling during deserialization. Options
 * sort by ord through compareTo, and they count as equal by id and type. Icon ties an API name
 * string to a drawable resource that is looked up when asked for.
 */
package com.privonix.touch.android.api.volo.apimodels;

import android.graphics.drawable.Drawable;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.privonix.touch.android.App;
import com.privonix.touch.android.R;
import com.privonix.touch.android.api.anotations.ApiStringValue;
import com.privonix.touch.android.api.anotations.CustomDeserialization;

import java.io.Serializable;

public class PanicOption implements Serializable, Comparable<PanicOption> {
    /**
     * Known values that the type field is compared against.
     */
    public static final int TYPE_BASIC_PANIC = 451324568;
    public static final int TYPE_ACTIVE_SHOOTER = 1;
    private static final long serialVersionUID = 1L;

    public int id;
    public String txt;
    public int ord;
    @CustomDeserialization
    public Icon icon;
    @CustomDeserialization
    public int color;
    @CustomDeserialization
    public int type;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PanicOption)) { // includes null
            return false;
        }
        PanicOption other = (PanicOption) obj;
        // Both id and type must match, so an option with the same id but a different type counts
        // as a different option.
        return other.id == this.id && other.type == this.type;
    }

    @Override
    public int hashCode() {
        // Hashes on id alone, which agrees with equals because equal options always share an id;
        // options that differ only in type land in the same bucket.
        return this.id;
    }

    @Override
    public int compareTo(@NonNull PanicOption panicOption) {
        if (this.ord > panicOption.ord) {
            return 1;
        }
        if (this.ord < panicOption.ord) {
            return -1;
        }
        return 0;
    }

    /**
     * Each constant pairs an API name string, marked by ApiStringValue, with a drawable resource.
     */
    public enum Icon {

        ACTIVE_SHOOTER("aslive", R.drawable.p_aslive, -43188),
        BROADCAST("broadcast", R.drawable.p_broadcast, -8550767),
        CODEPINK("codepink", R.drawable.p_code_pink, -2251563),
        EMAIL("email", R.drawable.p_email, -8359955),
        EMERGENCY("emergency", R.drawable.p_emergency, -15236),
        EVACUATE("evacuate", R.drawable.p_evacuate, -8272951),
        EXPLOSION("explosion", R.drawable.p_explosion, -1142939),
        FIRE("fire", R.drawable.p_fire, -678365),
        MEDICAL("medical", R.drawable.p_medical, -9534564),
        NURSE("nurse", R.drawable.p_nurse, -11890462),
        PHONE("phone", R.drawable.p_phone, -9254694),
        POLICE("police", R.drawable.p_police, -12037248),
        ROBBERY("robbery", R.drawable.p_robbery, -2201494),
        SECURITY("security", R.drawable.p_security, -12826504),
        STAFF("staff", R.drawable.p_staff, -4658810),
        WEATHER("weather", R.drawable.p_weather, -398982),
        BOMB("", R.drawable.p_bomb, -10259795),
        CHEMICAL("", R.drawable.p_chemical, -2177942),
        BASIC("", R.drawable.panic, 0),
        DEFAULT("", R.drawable.transparent, 0xff808080);

        private int resourceId;
        @ApiStringValue
        private String name;

        Icon(String name, @DrawableRes int resourceId, int color) {
            this.name = name;
            this.resourceId = resourceId;
        }

        public String getName() {
            return this.name;
        }

        /**
         * Looks the resource up on every call through the context that App.getContext returns, so
         * nothing is cached here.
         */
        public Drawable getDrawable() {
            return ContextCompat.getDrawable(App.getContext(), resourceId);
        }
    }
}
