package com.cyletec.sdk.wechat;

/**
 * Standard Base64 for the pay check's messages.
 */
public class Base64
{
	public static String encode(String data)
	{
		// getBytes() uses Android's default charset, UTF-8. NO_WRAP keeps the output on one line.
		return android.util.Base64.encodeToString(data.getBytes(), android.util.Base64.NO_WRAP);
	}

	//null in, null out: a failed request stays recognisable to the caller
	public static byte[] decode(byte[] data)
	{
		if (data == null)
		{
			return null;
		}
		return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
	}
}
