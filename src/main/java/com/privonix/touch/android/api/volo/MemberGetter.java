/*
 * Pages through member search results in two steps. It first gets a search id for the current
 * name, then requests pages of recordsPerPage starting at the number of members already loaded.
 * Each request gets a new receiver stored in a field. A receiver compares itself with that field
 * and ignores its events once it has been replaced or reset, so responses from an old search are
 * dropped. taskStartCount merges overlapping start and finish events into one onTaskStarted and
 * one onTaskFinished for the client.
 */
package com.privonix.touch.android.api.volo;

import android.content.Context;

import com.privonix.touch.android.api.volo.apimodels.Id;
import com.privonix.touch.android.api.volo.apimodels.Member;

import java.util.ArrayList;

public class MemberGetter
{
	public interface Callback
	{
		Context onFailure(Throwable exception);

		void onTaskStarted();

		void onTaskFinished();

		void onPageReceived(ArrayList<Member> members);
	}

	private final int recordsPerPage;
	private final Callback clientCallback;
	private final ArrayList<Member> members;

	private String currentSearchName;
	/**
	 * -1 means no search id has been obtained yet for currentSearchName.
	 */
	private int currentSearchId;

	private boolean endReached;

	private int taskStartCount;

	public MemberGetter(int recordsPerPage, Callback clientCallback)
	{
		this.recordsPerPage = recordsPerPage;
		this.clientCallback = clientCallback;
		members = new ArrayList<>();
		// Starts with an empty name, which loadNextPage sends as a null key.
		reset("");
	}

	/**
	 * For example, the id request starts (count 1, client notified), then the page request starts
	 * (2). The id request finishes (1), then the page request finishes (0, client notified).
	 */
	private void notifyTaskStart()
	{
		taskStartCount++;
		if (taskStartCount == 1)
			clientCallback.onTaskStarted();
	}

	private void notifyTaskFinished()
	{
		taskStartCount--;
		if (taskStartCount == 0)
			clientCallback.onTaskFinished();
		// Clamping at zero matters because a count of -1 would make the next start reach 0 rather
		// than 1, and onTaskStarted would never fire.
		if (taskStartCount < 0)
			taskStartCount = 0;
	}

	private SearchIdReceiver searchIdReceiver;
	private MembersReceiver membersReceiver;

	private class SearchIdReceiver implements VoloRequestHandler.Callback<Id, Void>
	{
		@Override
		public boolean onRequestFromCache()
		{
			return false;
		}

		@Override
		public boolean onTaskStarted()
		{
			if (searchIdReceiver != this)
				return false;
			notifyTaskStart();
			return true;
		}

		@Override
		public void onTaskFinished()
		{
			if (searchIdReceiver != this)
				return;
			notifyTaskFinished();
		}

		@Override
		public boolean onResponse(Id data, int status, boolean isCache, Void userData)
		{
			if (data == null)
				return false;
			// A replaced receiver still reports the response as handled but discards the id.
			if (searchIdReceiver != this)
				return true;
			// Saves the id so later pages skip the id request, then fetches the first page at
			// once.
			currentSearchId = data.id;
			getNextPage();
			return true;
		}

		@Override
		public Context onFailure(Throwable exception)
		{
			if (searchIdReceiver != this)
				return null;
			return clientCallback.onFailure(exception);
		}

		@Override
		public void end()
		{
			if (searchIdReceiver == this)
				searchIdReceiver = null;
		}
	}

	private class MembersReceiver implements VoloRequestHandler.Callback<ArrayList<Member>, Void>
	{
		@Override
		public boolean onRequestFromCache()
		{
			// Only the current receiver accepts cached data.
			return membersReceiver == this;
		}

		@Override
		public boolean onTaskStarted()
		{
			if (membersReceiver != this)
				return false;
			notifyTaskStart();
			return true;
		}

		@Override
		public void onTaskFinished()
		{
			if (membersReceiver != this)
				return;
			notifyTaskFinished();
		}

		@Override
		public boolean onResponse(ArrayList<Member> data, int status, boolean isCache, Void userData)
		{
			if (data == null)
				return false;
			if (membersReceiver != this)
				return true;
			// A short page ends the search. With recordsPerPage 20, a page of 7 sets endReached. A
			// full page of 20 leads to one more request, and if that comes back with 0 records,
			// endReached is set then.
			if (data.size() < recordsPerPage)
				endReached = true;
			members.addAll(data);
			// Passes only the new page; the full list is available through getMembersArray.
			clientCallback.onPageReceived(data);
			return true;
		}

		@Override
		public Context onFailure(Throwable exception)
		{
			if (membersReceiver != this)
				return null;
			return clientCallback.onFailure(exception);
		}

		@Override
		public void end()
		{
			if (membersReceiver == this)
				membersReceiver = null;
		}
	}

	private void getNextPage()
	{
		// Once the end is reached, an empty page is reported right away and no request is made.
		if (endReached)
		{
			clientCallback.onPageReceived(new ArrayList<Member>());
			return;
		}
		membersReceiver = new MembersReceiver();
		// members.size() is used as the offset, so offsets follow what has actually been loaded.
		VoloRequestHandler.getInstance().qmSearchUsers(currentSearchId, members.size(), recordsPerPage, membersReceiver);
	}

	public void reset(String searchName)
	{
		currentSearchName = searchName;
		endReached = false;
		currentSearchId = -1;
		// Clearing the receivers makes any request still in flight stale, so its results are
		// ignored.
		searchIdReceiver = null;
		membersReceiver = null;
		members.clear();
		// Closes a start that was already reported, because the stale receivers will no longer
		// send onTaskFinished.
		if (taskStartCount > 0)
			clientCallback.onTaskFinished();
		taskStartCount = 0;
	}

	public ArrayList<Member> getMembersArray()
	{
		// Returns the live list, which later pages add to and reset clears.
		return members;
	}

	public boolean endReached()
	{
		return endReached;
	}

	public void loadNextPage()
	{
		if (currentSearchId == -1)
		{
			String key = currentSearchName.isEmpty() ? null : currentSearchName;
			searchIdReceiver = new SearchIdReceiver();

			VoloRequestHandler.getInstance().qmCreateUserSearchId(key, searchIdReceiver);
		}
		else
		{
			getNextPage();
		}
	}

	public String getCurrentSearchName()
	{
		return currentSearchName;
	}
}
