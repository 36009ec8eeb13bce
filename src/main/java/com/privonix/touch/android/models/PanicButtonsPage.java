/*
 * One page of panic options with ITEMS_PER_PAGE (4) fixed slots plus an enabled flag, compared
 * slot by slot.
 */
package com.privonix.touch.android.models;

import com.privonix.touch.android.api.volo.apimodels.PanicOption;

import java.util.Arrays;

public class PanicButtonsPage {
    public static final int ITEMS_PER_PAGE = 4;

    public PanicOption[] panicOptions = new PanicOption[ITEMS_PER_PAGE];
    public boolean enabled;
    
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;

        } else if (!(o instanceof PanicButtonsPage)) {
            return false;
        }

        PanicButtonsPage buttonsPage = (PanicButtonsPage) o;
        // Arrays.equals compares each slot with the option's equals, and a null slot matches only
        // null.
        return Arrays.equals(buttonsPage.panicOptions, panicOptions) && buttonsPage.enabled == enabled;
    }

    @Override
    public int hashCode() {
        // Hashes only the first slot, or 0 when it is empty, so pages that differ only in later
        // slots or enabled share a hash.
        return panicOptions[0] == null ? 0 : panicOptions[0].hashCode();
    }
}
