/*
 * Starts Android's share chooser for share.png, offered as a content URI under the app package's
 * ".share" authority, then reports the share to the script through BridgeManage.
 */
package com.sdk.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.telvirix.lua.BridgeManage;

/**
 * Shares the game's share image (assets/share.png) through Android's share sheet.
 */
public class SystemShare
{
	private static final String TAG = "SystemShare";
	static final String SHARE_IMG = "share.png";

	public void setShareImg()
	{
		Activity activity = BridgeManage.getCurrentActivity();
		Uri imgUri = Uri.parse("content://" + activity.getPackageName() + ".share/" + SHARE_IMG);
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/png");
		shareIntent.putExtra(Intent.EXTRA_STREAM, imgUri);
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		Log.d(TAG, "share " + imgUri);
		activity.startActivity(Intent.createChooser(shareIntent, "Share"));
		// This callback fires as soon as the chooser is launched, not when the user finishes
		// sharing.
		BridgeManage.SystemShareCallBack(SHARE_IMG);
	}
}
