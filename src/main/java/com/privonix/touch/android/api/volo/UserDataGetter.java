/*
 * Caches Member records by record id for the whole process and serves lookups from that cache,
 * asking the server only for ids it lacks. A MembersRequestHandler first calls getUsersData for
 * the missing ids. If some are still absent after caching that reply, it asks getDeletedUsersData
 * once for those and marks them deleted. The client gets one list in requiredIds order, built from
 * the cache, with ids the server never returned left out.
 */
package com.privonix.touch.android.api.volo;

import android.content.Context;
import android.util.SparseArray;

import com.privonix.touch.android.api.volo.apimodels.Member;

import java.util.ArrayList;

/**Class to get User's info about name and avatar
 */
public class UserDataGetter {

	private static UserDataGetter instance;
	private final SparseArray<Member> members = new SparseArray<Member>();

	public static UserDataGetter getInstance() {
		if(instance == null) {
			instance = new UserDataGetter();
		}
		return instance;
	}

	private UserDataGetter(){

	}

	public void getMember(Callback callback, int recordId){
		ArrayList<Integer> ids = new ArrayList<Integer>();
		ids.add(recordId);
		getMembers(callback, ids);
	}

	public void getMembers(Callback clientCallback, ArrayList<Integer> requiredIds){
		ArrayList<Integer> ids = new ArrayList<Integer>();
		ArrayList<Member> members = new ArrayList<Member>();
		// Repeated ids give repeated entries: [5, 5] with 5 cached yields member 5 twice.
		for (Integer id : requiredIds) {
			Member member = this.members.get(id);
			if( member != null){
				members.add(member);
			}else{
				ids.add(id);
			}
		}
		if(ids.isEmpty()){
			clientCallback.onMembersReceived(members);
		}else{
			// Gets all requiredIds, not just the missing ones, so its reply can include members
			// that were already cached.
			MembersRequestHandler requestHandler = new MembersRequestHandler(clientCallback, requiredIds);
			requestHandler.getUsers(ids);
		}
	}

	public void clearFromCache(int recordId){
		members.remove(recordId);
	}

	private class MembersRequestHandler implements VoloRequestHandler.Callback<ArrayList<Member>, Void>{

		private final Callback clientCallback;
		private boolean responseContainsDeletedUsers;
		private final ArrayList<Integer> requiredIds;

		MembersRequestHandler(Callback clientCallback, ArrayList<Integer> requiredIds){
			this.clientCallback = clientCallback;
			this.requiredIds = requiredIds;
		}

		void getUsers(ArrayList<Integer> ids){
			responseContainsDeletedUsers = false;
			VoloRequestHandler.getInstance().getUsersData(ids, this);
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
		public boolean onResponse(ArrayList<Member> response, int statusCode, boolean fromCache, Void param) {
			if(response == null){
				return false;
			}
			for (Member member : response) {
				// First-pass members are stored with isDeleted false and second-pass members with
				// true; either overwrites any cached entry with the same id.
				member.isDeleted = responseContainsDeletedUsers;
				members.put(member.recordId, member);
			}

			ArrayList<Integer> ids = new ArrayList<Integer>();
			ArrayList<Member> members = new ArrayList<Member>();
			for (Integer id : requiredIds) {
				Member member = UserDataGetter.this.members.get(id);
				if( member != null){
					members.add(member);
				}else{
					ids.add(id);
				}
			}
			// After the deleted-users pass the reply goes out even if ids remain: for [1, 2, 3]
			// with 3 on neither list, the client gets members 1 and 2.
			if(ids.size() == 0 || responseContainsDeletedUsers){
				clientCallback.onMembersReceived(members);
			}else{
				responseContainsDeletedUsers = true;
				VoloRequestHandler.getInstance().getDeletedUsersData(ids, this);
			}
			return true;
		}

		@Override
		public void end(){

		}

		@Override
		public boolean onRequestFromCache() {
			return false;
		}

		@Override
		public Context onFailure(Throwable error) {
			return clientCallback.resolutionRequired();
		}
	};

	public interface Callback{
		void onMembersReceived(ArrayList<Member> members);
		void onTaskStarted();
		void onTaskFinished();
		Context resolutionRequired();
	}

}
