/*
 * Content provider that serves the file named by a URI's path. generateUri puts a File's path into
 * a content URI whose authority is this class's name, and openFile turns the URI path back into a
 * File and opens it with flags derived from the mode string. When a cancellation signal is
 * supplied, cancelling it closes the returned descriptor. Query and modification operations return
 * null or zero.
 */
package com.privonix.touch.android;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class FileContentProvider extends ContentProvider {

	/**
	 * Holds the descriptor so a cancel can close it. Close failures are swallowed, and the
	 * reference is dropped afterward.
	 */
	private class CancelListener implements CancellationSignal.OnCancelListener {

		private ParcelFileDescriptor parcelFileDescriptor;

		CancelListener(ParcelFileDescriptor parcelFileDescriptor) {
			this.parcelFileDescriptor = parcelFileDescriptor;
		}

		@Override
		public void onCancel() {
			try {
				parcelFileDescriptor.close();
			} catch (Throwable e) {
			}
			parcelFileDescriptor = null;
		}

	}

	public static Uri generateUri(File file) {
		return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(FileContentProvider.class.getName()).path(file.getPath()).build();
	}

	/**
	 * Maps content-provider mode strings to ParcelFileDescriptor flags. r is read-only, w and wt
	 * create and truncate for writing, wa creates and appends, rw creates without truncating, and
	 * rwt creates and truncates for read-write. Anything else, such as an uppercase "R", throws
	 * IllegalArgumentException.
	 */
	private int parseMode(final String mode) {
		int fileMode;
		if ("r".equals(mode)) {
			fileMode = ParcelFileDescriptor.MODE_READ_ONLY;
		} else if ("w".equals(mode) || "wt".equals(mode)) {
			fileMode = ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE;
		} else if ("wa".equals(mode)) {
			fileMode = ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_APPEND;
		} else if ("rw".equals(mode)) {
			fileMode = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE;
		} else if ("rwt".equals(mode)) {
			fileMode = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE;
		} else {
			throw new IllegalArgumentException("Bad mode '" + mode + "'");
		}
		return fileMode;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Without a signal, no cancel listener is installed.
		return openFile(uri, mode, null);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode, CancellationSignal signal) throws FileNotFoundException {
		if (uri == null) {
			return null;
		}
		// A null mode is treated as read-only.
		mode = mode == null ? "r" : mode;
		// The URI path is used directly as the file path, so a URI from generateUri resolves back
		// to the same File.
		File file = new File(uri.getPath());
		// ParcelFileDescriptor.open throws FileNotFoundException when the file cannot be opened
		// with these flags.
		ParcelFileDescriptor parcelFileDescriptor = ParcelFileDescriptor.open(file, parseMode(mode));
		if (signal != null) {
			CancelListener cancelListener = new CancelListener(parcelFileDescriptor);
			signal.setOnCancelListener(cancelListener);
		}
		return parcelFileDescriptor;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
