/*
 * Read-only content provider that maps the path of a content URI to a file in the app's assets and
 * hands out its descriptor. createAssetUri builds such URIs, openFile unwraps the asset
 * descriptor, and the query, insert, update, delete and getType operations return empty results.
 */
package com.privonix.touch.android;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

/**
 * Serves files from the app's assets through content URIs whose authority is this class's name.
 * 
 * Use case example:
 * 
 Uri assetsUri = AssetContentProvider.createAssetUri("my/asset/subfolder/file1.png");
 WebView webView = new WebView(activity);
 webView.loadUrl(assetsUri.toString());
 *
 */
public class AssetContentProvider extends ContentProvider {

	public static Uri createAssetUri(String path) {
		return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AssetContentProvider.class.getName()).path(path).build();
	}
	
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) {
		// Delegates to openAssetFile and returns that descriptor's underlying
		// ParcelFileDescriptor.
		return openAssetFile(uri, mode).getParcelFileDescriptor();
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) {
		// The mode argument is not consulted. replaceFirst removes only the first slash, since
		// asset paths are relative to the assets root: /fonts/a.ttf becomes fonts/a.ttf.
		String assetFilePath = uri.getPath().replaceFirst("/", "");
		AssetFileDescriptor assetFileDescriptor = null;
		try {
			// An asset that cannot be opened yields null instead of an IOException.
			assetFileDescriptor = getContext().getResources().getAssets().openFd(assetFilePath);
		} catch (IOException e) {
		}
		return assetFileDescriptor;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * Writes and queries are not supported, so these stubs report no rows and no result.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

}
