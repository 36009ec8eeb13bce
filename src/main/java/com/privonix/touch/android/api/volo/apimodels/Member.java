/*
 * Represents a member that can appear as a recipient in a round list item. Gson fills it from
 * either of two key spellings per field, and equality and hashing use recordId alone. When bound,
 * it shows the full name and an avatar loaded by recordId, with a placeholder built from the
 * initials source names.
 */
package com.privonix.touch.android.api.volo.apimodels;

import androidx.core.content.ContextCompat;

import com.google.gson.annotations.SerializedName;
import com.privonix.touch.android.App;
import com.privonix.touch.android.R;
import com.privonix.touch.android.adapters.viewHolders.RoundItemViewHolder;
import com.privonix.touch.android.api.anotations.CustomDeserialization;
import com.privonix.touch.android.drawables.AvatarPlaceholderDrawable;

import java.io.Serializable;

/**
 * Model used to represent a Member
 *
 */
public class Member implements QMRecipient, Serializable
{
	private static final long serialVersionUID = 1L;
	/**
	 * The color is looked up once when the class loads and is shared by every instance.
	 */
	private static final int ROUND_ITEM_BACKGROUND_COLOR = ContextCompat.getColor(App.getContext(), R.color.gray_xl);

	//values exposed by the server
	@SerializedName(value = "RecordID", alternate = "recId") public int recordId;
	@SerializedName(value="FirstName", alternate = "fName") public String firstName;
	@SerializedName(value="LastName", alternate = "lName") public String lastName;
	@SerializedName("Title") public String title;
	@SerializedName("CompanyID") public int companyId;
	@SerializedName(value = "PrimaryLocation", alternate = "loc") @CustomDeserialization public String primaryLocation;
	public boolean isDeleted;

	/**
	 * A null name part prints as "null" because of Java string concatenation.
	 */
	public String getFullName()
	{
		return this.firstName + " " + this.lastName;
	}

	/**
	 * Using recordId as the hash makes equals below the same as comparing record ids.
	 */
	@Override public int hashCode()
	{
		return recordId;
	}

	@Override public boolean equals(Object o)
	{
		if (o == this)
			return true;
		if (!(o instanceof Member))
			return false;
		Member objectToCompare = (Member)o;

		return hashCode() == objectToCompare.hashCode();
	}

	@Override public void bindToViewHolder(RoundItemViewHolder.Binder binder)
	{
		binder.setTitle(getFullName());
		// The text color is copied from the binder before the avatar load starts, so the
		// placeholder drawn in its place matches the item's text.
		AvatarPlaceholderDrawable.Params avatarParams = new AvatarPlaceholderDrawable.Params(this.firstName,this.lastName);
		avatarParams.textColor = binder.getTextColor();
		binder.loadMemberAvatar(this.recordId, avatarParams);
		binder.setBackgroundColor(ROUND_ITEM_BACKGROUND_COLOR);
	}
}
