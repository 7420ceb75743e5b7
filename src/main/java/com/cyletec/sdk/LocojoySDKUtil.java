/*
 * Lazily created singleton of device and app helpers: IPv4 formatting, string splitting, MD5 hex
 * digests, and package version, signature and locale lookups through the activity's
 * PackageManager. getAppCode chains them, hashing a string built from the handler tag, the package
 * name and the first signing certificate's hash code.
 */
package com.cyletec.sdk;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class LocojoySDKUtil {
    private static LocojoySDKUtil curInstance = null;

    private LocojoySDKUtil() {

    }

    public static LocojoySDKUtil getInstance() {
        if (curInstance == null) {
            curInstance = new LocojoySDKUtil();
        }
        return curInstance;
    }


    //int类型转IPV4String(低-》高)
    public String intToIpv4(int ipAddress) {
        String curRet = "%d.%d.%d.%d";
        curRet = String.format(curRet,
                (ipAddress & 0xff),
                (ipAddress >> 8 & 0xff),
                (ipAddress >> 16 & 0xff),
                (ipAddress >> 24 & 0xff));
        return curRet;
    }


    public UtilDevice getDevice() {
        return UtilDevice.getInstance();
    }

    public UtilSecurity getSecurity() {
        return UtilSecurity.getInstance();
    }

    public String getLastPartValueFromSplit(String src, String sperator) {
        String curResult = "";
        // The separator is a regular expression and trailing empty parts are dropped, so "a/b/"
        // with "/" yields "b"; a source made only of separators gives an empty array, and the
        // result stays empty.
        String[] spValues = src.split(sperator);
        if (spValues.length > 0) {
            curResult = spValues[spValues.length - 1];
        }
        return curResult;
    }

    public String simpleMD5(String srcStr) {
        String curResult = null;

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            // getBytes() with no charset uses the platform default encoding, so for non-ASCII
            // input the digest depends on that encoding.
            md.update(srcStr.getBytes());

            byte buf[] = md.digest();
            // 把摘要转换成十六进制的字符串形式
            int countBuf = buf.length;
            StringBuffer stringBuffer = new StringBuffer();
            for (int i = 0; i - countBuf < 0; i++) {
                // Java bytes are signed, and adding 256 maps -1 to 255; the zero padding below
                // keeps two digits per byte, so 10 becomes "0a" and the 16-byte digest always
                // yields 32 hex characters.
                int offset = buf[i];
                if (offset < 0) {
                    offset += 256;
                }
                if (offset < 16) {
                    stringBuffer.append("0");
                }
                stringBuffer.append(Integer.toHexString(offset));
            }
            curResult = stringBuffer.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return curResult;
    }

    //获取App VersionCode
    public int getVersionCode(Activity curActivity) {
        // Stays -1 when the package lookup fails.
        int curResult = -1;
        PackageManager pkManager = curActivity.getPackageManager();
        try {
            PackageInfo info = pkManager.getPackageInfo(curActivity.getPackageName(), 0);
            curResult = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return curResult;
    }

    //获取App VersionName
    public String getVersionName(Activity curActivity) {
        // Stays "-" when the package lookup fails.
        String curResult = "-";
        PackageManager pkManager = curActivity.getPackageManager();
        try {

            PackageInfo info = pkManager.getPackageInfo(curActivity.getPackageName(), 0);
            curResult = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return curResult;
    }

    //获取语言
    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    //获取签名
    public Signature[] getSigntures(Activity curActivity) {
        // Stays null when the lookup fails; GET_SIGNATURES is needed for PackageInfo.signatures to
        // be filled.
        Signature[] signInfoArr = null;
        PackageManager pkManager = curActivity.getPackageManager();
        try {
            PackageInfo packageInfo = pkManager.getPackageInfo(curActivity.getPackageName(), PackageManager.GET_SIGNATURES);
            signInfoArr = packageInfo.signatures;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return signInfoArr;
    }


    public String getAppCode(Activity curActivity) {
        // Returned unchanged when the activity is null or has no signatures.
        String appCode = "_AppCode_";
        if (curActivity != null) {
            Signature[] signInfoArr = LocojoySDKUtil.getInstance().getSigntures(curActivity);
            if (signInfoArr != null && signInfoArr.length > 0) {
                Signature signInfo = signInfoArr[0];
                appCode = LocojoySDKUtil.getInstance().simpleMD5(String.format("%s%s%s", Lua2JavaHandler.TAG, curActivity.getPackageName(), Integer.toHexString(signInfo.hashCode())));
            }
        }
        return appCode;
    }

}
