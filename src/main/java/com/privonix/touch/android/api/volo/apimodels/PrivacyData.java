/*
 * Marker interface with no members, implemented by PrivacySettings.
 */
package com.privonix.touch.android.api.volo.apimodels;

public interface PrivacyData {
}
