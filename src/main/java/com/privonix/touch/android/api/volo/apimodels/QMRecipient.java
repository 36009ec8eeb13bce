/*
 * Common type for quick-message recipients, with static helpers that filter a mixed recipient list
 * by class. extractAllOfType keeps the elements that are instances of the given class, in list
 * order. getAllIdsOfType turns those elements into an int array, using each one's hashCode as its
 * id.
 */
package com.privonix.touch.android.api.volo.apimodels;

import com.privonix.touch.android.adapters.viewHolders.RoundItemViewHolder;

import java.util.ArrayList;
import java.util.List;

public interface QMRecipient extends RoundItemViewHolder.Item{

    static <T extends QMRecipient> ArrayList<T> extractAllOfType(List<QMRecipient> allRecipients, Class<T> clsToFilterOn) {
        ArrayList<T> filteredRecipients = new ArrayList<>();
        for (QMRecipient oneRecipient : allRecipients) {
            // isInstance is false for null and true for subclasses, so every element cast to T is
            // really a T.
            if (clsToFilterOn.isInstance(oneRecipient)) {
                filteredRecipients.add((T) oneRecipient);
            }
        }
        return filteredRecipients;
    }

    static <T extends QMRecipient> int[] getAllIdsOfType(List<QMRecipient> allRecipients, Class<T> clsToFilterOn) {
        ArrayList<T> filteredRecipients = extractAllOfType(allRecipients, clsToFilterOn);
        int[] idsToReturn = new int[filteredRecipients.size()];
        for (int i = 0; i < idsToReturn.length; i++) {
            // The id comes from hashCode, so each recipient class's hashCode has to return the id
            // the server expects.
            idsToReturn[i] = filteredRecipients.get(i).hashCode();
        }
        return idsToReturn;
    }
}
