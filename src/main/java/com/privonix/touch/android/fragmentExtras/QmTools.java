/*
 * Builds a recipient count summary in the form "N Group(s), N User(s), N Location(s)". Zero counts
 * are skipped and a count of 1 takes the singular. One method writes the text to a TextView with "
 * Selected" appended, and the other returns it without.
 */
package com.privonix.touch.android.fragmentExtras;

import android.widget.TextView;

public class QmTools {
	public static void setSelectedRecipientsNumbers(TextView tv_recipientsNumbersInstruction, int size1Overall, int size1Users, int size1Locations)  {
		StringBuilder recipientsNumbers = new StringBuilder();

		// size1Overall is printed as the group count.
		if(size1Overall > 0) {
			if(size1Overall == 1) recipientsNumbers.append("1 Group");
			else recipientsNumbers.append(size1Overall+" Groups");
		}
		if(size1Users > 0) {
			// The separator is added only after an earlier part, so (0, 2, 1) gives "2 Users, 1
			// Location".
			if(recipientsNumbers.length() > 0) recipientsNumbers.append(", ");
			if(size1Users == 1) recipientsNumbers.append("1 User");
			else recipientsNumbers.append(size1Users+" Users");
		}
		if(size1Locations > 0) {
			if(recipientsNumbers.length() > 0) recipientsNumbers.append(", ");
			if(size1Locations == 1) recipientsNumbers.append("1 Location");
			else recipientsNumbers.append(size1Locations+" Locations");
		}
		// With all three counts at zero the text is just " Selected", with a leading space.
		tv_recipientsNumbersInstruction.setText(recipientsNumbers.append(" Selected").toString());
	}

	public static String getFormattedRecipientsNumbers(int size1Overall, int size1Users, int size1Locations)  {
		StringBuilder recipientsNumbers = new StringBuilder();

		if(size1Overall > 0) {
			if(size1Overall == 1) recipientsNumbers.append("1 Group");
			else recipientsNumbers.append(size1Overall+" Groups");
		}
		if(size1Users > 0) {
			if(recipientsNumbers.length() > 0) recipientsNumbers.append(", ");
			if(size1Users == 1) recipientsNumbers.append("1 User");
			else recipientsNumbers.append(size1Users+" Users");
		}
		if(size1Locations > 0) {
			if(recipientsNumbers.length() > 0) recipientsNumbers.append(", ");
			if(size1Locations == 1) recipientsNumbers.append("1 Location");
			else recipientsNumbers.append(size1Locations+" Locations");
		}
		// Same text as above without the " Selected" suffix; all zeros give an empty string.
		return recipientsNumbers.toString();
	}


}
