/*
 * Serves one asset, named by SystemShare.SHARE_IMG, to whatever opens a matching URI; any other
 * URI fails with FileNotFoundException. Query, insert, delete and update do nothing and return
 * null or 0.
 */
package com.sdk.share;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Lets the app that the share sheet picks read the share image from the game's assets.
 */
public class ShareImageProvider extends ContentProvider
{
	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException
	{
		// Only the last path segment is compared, so a URI with any path before a matching name is
		// accepted.
		if (!SystemShare.SHARE_IMG.equals(uri.getLastPathSegment()))
		{
			throw new FileNotFoundException(uri.toString());
		}
		try
		{
			// openFd works only on assets stored uncompressed; an IOException from it is turned
			// into FileNotFoundException.
			return getContext().getAssets().openFd(SystemShare.SHARE_IMG);
		}
		catch (IOException e)
		{
			throw new FileNotFoundException(e.getMessage());
		}
	}

	@Override
	public String getType(Uri uri)
	{
		// Reports image/png for every URI, including the ones that openAssetFile refuses.
		return "image/png";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
