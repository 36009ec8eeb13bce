/*
 * Turns lists of record, group and location ids into Member, UserGroup and MapObject objects and
 * hands all three to one client callback. Members come through UserDataGetter, while groups and
 * locations come as full picker lists from VoloRequestHandler and are filtered here by id. Each
 * getRecipients call makes a fresh Result, and each receiver it starts holds that Result and fills
 * one slot of it. A null or empty id list fills its slot at once with an empty list. Result calls
 * onResult whenever a slot is set while all three are non-null, and the receivers pass task start,
 * finish and failure straight to the client.
 */
package com.privonix.touch.android.api.volo;

import android.content.Context;

import com.privonix.touch.android.api.volo.apimodels.MapObject;
import com.privonix.touch.android.api.volo.apimodels.Member;
import com.privonix.touch.android.api.volo.apimodels.QmTemplate;
import com.privonix.touch.android.api.volo.apimodels.UserGroup;

import java.util.ArrayList;

/**To get Members, UserGroups, and Locations by their ids
 */
public class QmRecipientsGetter {
	private final Callback clientCallback;
	/**
	 * Result of the latest getRecipients call; receivers copy it into their target field when
	 * constructed, so they must be created only after it is reassigned.
	 */
	private Result result;

	public QmRecipientsGetter(Callback callback){
		this.clientCallback = callback;
	}

	/**
	 * Keeps null as null so getRecipients treats a missing array the same as an empty one and
	 * requests nothing for it.
	 */
	private ArrayList<Integer> toList(int[] array){
		if(array == null){
			return null;
		}
		ArrayList<Integer> returnValue = new ArrayList<Integer>();
		for (int id: array) {
			returnValue.add(id);
		}
		return returnValue;
	}

	public void getRecipients(QmTemplate template){
		// The template must be non-null, but each of its three arrays may be null.
		getRecipients(template.records, template.groups, template.locations);
	}

	public void getRecipients(int[] records, int[] groups, int[] locations){
		getRecipients(toList(records), toList(groups),toList(locations));
	}

	public void getRecipients(ArrayList<Integer> records, ArrayList<Integer> groups, ArrayList<Integer> locations) {
		// A new Result each call drops any partial data from an earlier call; receivers of that
		// call keep writing into the Result they were created with.
		result = new Result();

		// When all three lists are null or empty, the third setter call completes the Result and
		// onResult runs before getRecipients returns.
		if(records != null && records.size() > 0) {
			//load member info
			UserDataGetter.getInstance().getMembers(new MemberReceiver(), records);
		}else{
			result.setMembers(new ArrayList<Member>());
		}
		if(groups != null && groups.size() > 0) {
			//get UserGroups
			VoloRequestHandler.getInstance().qmGetUserGroups(new GroupsReceiver(groups));
		}else{
			result.setUserGroups(new ArrayList<UserGroup>());
		}
		if(locations != null && locations.size() > 0) {
			//get locations
			VoloRequestHandler.getInstance().qmGetLocations(new LocationsReceiver(locations));
		}else{
			result.setLocations(new ArrayList<MapObject>());
		}
	}

	private class LocationsReceiver implements VoloRequestHandler.Callback<ArrayList<MapObject>, Void>{
		private final ArrayList<Integer> locationIdsToGet;
		private final Result target = result;
		LocationsReceiver(ArrayList<Integer> locations){
			this.locationIdsToGet = locations;
		}
		@Override
		public boolean onTaskStarted() {
			clientCallback.onTaskStarted();
			return true;
		}

		@Override
		public void onTaskFinished() {
			clientCallback.onTaskFinished();
		}

		@Override
		public boolean onResponse(ArrayList<MapObject> response, int statusCode, boolean fromCache, Void param) {
			// A null response leaves the locations slot unset, so this Result never reaches
			// onResult.
			if(response == null){
				return false;
			}
			ArrayList<MapObject> locations = new ArrayList<MapObject>();
			for (MapObject location : response){
				if(locationIdsToGet.contains(location.id)){
					locations.add(location);
				}
				// Stops early once as many matches as requested ids are found: for ids [3, 7] and
				// a response with ids 1, 3, 7, 9, the loop ends at 7. Output order follows the
				// response, and a repeated id such as [3, 3] can never reach the count, so the
				// whole list is scanned.
				if(locations.size() == locationIdsToGet.size()){
					break;
				}
			}
			target.setLocations(locations);
			return true;
		}

		@Override
		public void end(){

		}

		@Override
		public boolean onRequestFromCache() {
			return true;
		}

		@Override
		public Context onFailure(Throwable error) {
			return clientCallback.resolutionRequired();
		}
	};

	private class GroupsReceiver implements VoloRequestHandler.Callback<ArrayList<UserGroup>, Void>{
		private final ArrayList<Integer> groupIdsToGet;
		private final Result target = result;
		GroupsReceiver(ArrayList<Integer> groups){
			this.groupIdsToGet = groups;
		}
		@Override
		public boolean onTaskStarted() {
			clientCallback.onTaskStarted();
			return true;
		}

		@Override
		public void onTaskFinished() {
			clientCallback.onTaskFinished();
		}

		@Override
		public boolean onResponse(ArrayList<UserGroup> response, int statusCode, boolean fromCache, Void param) {
			// Same id filtering and early stop as LocationsReceiver, applied to groups.
			if(response == null){
				return false;
			}
			ArrayList<UserGroup> groups = new ArrayList<UserGroup>();
			for (UserGroup location : response){
				if(groupIdsToGet.contains(location.id)){
					groups.add(location);
				}
				if(groups.size() == groupIdsToGet.size()){
					break;
				}
			}
			target.setUserGroups(groups);
			return true;
		}

		@Override
		public void end(){

		}

		@Override
		public boolean onRequestFromCache() {
			return true;
		}

		@Override
		public Context onFailure(Throwable error) {
			return clientCallback.resolutionRequired();
		}
	};

	private class MemberReceiver implements UserDataGetter.Callback{
		private final Result target = result;
		@Override
		public void onMembersReceived(ArrayList<Member> members) {
			target.setMembers(members);
		}

		@Override
		public void onTaskStarted() {
			clientCallback.onTaskStarted();
		}

		@Override
		public void onTaskFinished() {
			clientCallback.onTaskFinished();
		}

		@Override
		public Context resolutionRequired() {
			return clientCallback.resolutionRequired();
		}
	};

	private class Result {
		private ArrayList<Member> members;
		private ArrayList<UserGroup> userGroups;
		private ArrayList<MapObject> locations;

		/**
		 * Fires only once no slot is null; a null slot means its request is still pending or its
		 * response was null.
		 */
		private void notifyIfComplete(){
			if(members != null && userGroups != null && locations != null){
				clientCallback.onResult(members, userGroups,  locations);
			}
		}

		void setMembers(ArrayList<Member> members){
			this.members = members;
			notifyIfComplete();
		}

		void setUserGroups(ArrayList<UserGroup> userGroups){
			this.userGroups = userGroups;
			notifyIfComplete();
		}

		void setLocations(ArrayList<MapObject> locations){
			this.locations = locations;
			notifyIfComplete();
		}

	}

	public interface Callback {
		void onResult(ArrayList<Member> members, ArrayList<UserGroup> userGroups, ArrayList<MapObject> locations);

		void onTaskStarted();
		void onTaskFinished();
		Context resolutionRequired();
	}
}
