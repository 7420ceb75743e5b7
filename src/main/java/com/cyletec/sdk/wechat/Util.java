/*
 * Sends one form-encoded POST with 8-second connect and read timeouts and reads the whole reply
 * into memory. Every failure, a non-200 code or any exception, is logged and returns null, which
 * Base64.decode passes through.
 */
package com.cyletec.sdk.wechat;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP helper for the pay check.
 */
public class Util
{
	private static final String TAG = "Util";

	/**
	 * Posts body as a form and returns the response body, or null when the request fails.
	 */
	public static byte[] httpPost(String url, String body)
	{
		HttpURLConnection conn = null;
		try
		{
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setConnectTimeout(8000);
			conn.setReadTimeout(8000);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream os = conn.getOutputStream();
			os.write(body.getBytes("UTF-8"));
			os.close();
			// Only 200 counts as success; for any other code the body is not read and null is
			// returned.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				Log.e(TAG, "httpPost " + url + ": " + conn.getResponseCode());
				return null;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Reads in 4 KB chunks until read returns -1; a 10000-byte reply takes at least three
			// reads.
			byte[] buf = new byte[4096];
			int len;
			while ((len = is.read(buf)) != -1)
			{
				out.write(buf, 0, len);
			}
			is.close();
			return out.toByteArray();
		}
		catch (Exception e)
		{
			Log.e(TAG, "httpPost " + url + ": " + e);
			return null;
		}
		finally
		{
			if (conn != null)
			{
				conn.disconnect();
			}
		}
	}
}
