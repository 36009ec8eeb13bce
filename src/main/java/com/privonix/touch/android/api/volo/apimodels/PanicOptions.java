/*
 * Holds the list of panic options, with the list flagged for custom deserialization.
 */
package com.privonix.touch.android.api.volo.apimodels;

import com.privonix.touch.android.api.anotations.CustomDeserialization;

import java.util.List;

public class PanicOptions {

    @CustomDeserialization
    public List<PanicOption> panicOptions;
}
