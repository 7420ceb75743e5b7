package com.cyletec.sdk;

import android.app.Activity;
import android.util.Base64;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Random;

/**
 * Description: 安全工具类
 */
public class UtilSecurity {
    private static UtilSecurity curInstance = null;

	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private final static int[][] ARR2_RND_POSITION = 
    	new int[][] {
    		{8, 27, 63, 115, 173}
    		, {11, 67, 155, 247, 300}
    		, {29, 44, 99, 176, 252}
    		, {98, 146, 189, 215, 273}
    	};
    
    private char[] curOffset = new char[] {'S', 'A', 'L', 'T'};
    private char[] curSecretKey = new char[] {'K', 'E', 'Y'};

    private UtilSecurity() {
    }
    
    protected static UtilSecurity getInstance() {
        if (curInstance == null) {
            curInstance = new UtilSecurity();
        }
        
        return curInstance;
    }
    
    /**
	 * 判断是否是破解版本
	 */
	public boolean isCracked(Activity activity, String key) {
		String appCode = LocojoySDKUtil.getInstance().getAppCode(activity);
		// If both values are null, the result is false; a null key with a non-null app code gives
		// true.
		return appCode == null ? key != null : !appCode.equals(key);
	}
	
	

	/**
	 * True only when purchaseToken is longer than 25 characters and, if orderId is present,
	 * orderId splits on '-' into exactly four parts whose first part starts with "GPA.". A missing
	 * orderId leaves the token result standing.
	 */
	public boolean verifyGoogleOriginalJson(JSONObject originalJson) {
		boolean result = false;
		
		if (originalJson != null) {
			try {
				String purchaseToken = originalJson.getString("purchaseToken");
				
				if (purchaseToken.length() - 25 > 0) {
					result = true;
				}
				
				if (result) {
					String orderId = originalJson.getString("orderId");
					
					if (orderId != null) {
						String[] orderInfoArr = orderId.split("-");

						if (orderInfoArr.length == 4 && orderInfoArr[0].indexOf("GPA.") == 0) {
							result = true;
						} else {
							result = false;
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
     * Check the signature is valid
     * @param base64Code Google Public Key
     * @param signedData Purchase Json Str
     * @param signature Purchase encrypt
     */
	public boolean verifyGoogle(String base64Code, String signedData, String signature) {
		// The key and the signature are Base64-decoded. An IllegalArgumentException from a
		// malformed key reaches the caller, while the three caught exceptions give false.
		// signedData is encoded in the platform default charset.
		boolean result = false;
		
        try {
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(this.getGooglePublicKey(base64Code));
            sig.update(signedData.getBytes());
            
            result = sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (SignatureException e) {
            e.printStackTrace();
        }
        
        return result;
    }
	
	/**
     * Get the google public key
     */
    private PublicKey getGooglePublicKey(String base64PublicKey) {
        try {
            byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            throw new IllegalArgumentException(e);
        }
    }
    
    /**
     * Uses the last dot-separated segment of secretKey as the marker, so "a.b.XYZ" gives "XYZ",
     * and keeps it in curSecretKey for later calls.
     */
    private int checkObfuscation(String keyObfuscation, String secretKey) {
		String[] keys = secretKey.split("\\.");
		curSecretKey = keys[keys.length - 1].toCharArray();
		
		return this.checkObfuscation(keyObfuscation);
    }
    
    /**
     * Returns the first row whose positions hold the marker characters, or -1. offset grows by one
     * per character, so row {8, 27, 63, ...} with "XYZ" expects 'X' at index 7, 'Y' at 27 and 'Z'
     * at 64. A string too short for a position throws StringIndexOutOfBoundsException.
     */
    private int checkObfuscation(String keyObfuscation) {
    	int result = -1;
    	
		int countI = UtilSecurity.ARR2_RND_POSITION.length;
		int countJ = Math.min(UtilSecurity.ARR2_RND_POSITION[0].length, curSecretKey.length);
    	
		for (int i = 0, offset = 0; i - countI < 0; ++i, offset = 0) {
			for (int j = 0; j - countJ < 0; ++j) {
				int i1 = ARR2_RND_POSITION[i][j] - 1;
				char curChar = keyObfuscation.charAt(i1 + offset++);
				
				if (curChar == curSecretKey[j]) {
					if (j == countJ - 1) {
						result = i;
					}
				} else {
					break;
				}
			}
			
			if (result != -1) {
				break;
			}
		}
		
    	return result;
    }
    
    public String getGoogleBase64Key(String keyObfuscation, String secretKey) {
    	String result = keyObfuscation;
    	
    	int checkId = this.checkObfuscation(keyObfuscation, secretKey);
    	
    	// Deleting index p-1 of the already shortened string for each position p removes exactly
    	// the characters the check matched. Without a matching row the input is returned
    	// unchanged.
    	if (checkId + 1 > 0) {
    		int count = Math.min(ARR2_RND_POSITION[checkId].length, secretKey.toCharArray().length);
    		
    		for (int i = 0; i - count < 0; ++i) {
    			result = String.format("%s%s", result.substring(0, ARR2_RND_POSITION[checkId][i] - 1), result.substring(ARR2_RND_POSITION[checkId][i]));
    		}
    	}
    	
    	return result;
    }

    /**
     * Returns null for null or empty input. payload is the current milliseconds modulo 10000.
     * purchaseId is Base64 of level and payload written together, so level 3 with payload 427
     * gives "3427".
     */
    public JSONObject generatePurchasVerifyInfo(String oriStr, int level) {
    	JSONObject result = null;
    	
    	if (oriStr != null && !oriStr.isEmpty()) {
    		result = new JSONObject();
	    	String b64Str = Base64.encodeToString(oriStr.getBytes(), Base64.NO_WRAP);
	    	String sign = this.mix(b64Str, level);
	    	long payload = System.currentTimeMillis() % 10000;
	    	
	    	try {
				result.put("payload", payload);
				result.put("sign", sign);
				result.put("purchaseId", Base64.encodeToString(String.format("%d%d", level, payload).getBytes(), Base64.NO_WRAP));
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	
    	return result;
    }
    
    public JSONObject checkPurchaseVerifyInfo(String payload, String verifyInfo) {
    	JSONObject result = null;
    	
    	if (payload != null && verifyInfo != null) {
    		try {
				// verifyInfo is URL-decoded, Base64-decoded and parsed as JSON; a decode or parse
				// failure is caught and null is returned.
				String decodeStr = URLDecoder.decode(verifyInfo, "utf-8");
				String base64Str = new String(Base64.decode(decodeStr, Base64.DEFAULT));
				
				result = JSONObject.parseObject(base64Str);
				String token = result.getString("token");

				if(token != null){
					// Without a token no "result" key is added; otherwise it holds whether md5 of
					// the first 8 hex characters of md5(payload) equals token.
					result.put("result", this.md5(this.md5(payload).substring(0, 8)).equals(token));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				//Unsupported BASE64 String
				e.printStackTrace();
			}
    	}
    	
    	return result;
    }
    
    /**
     * Reverses mix for the same level; parts are len / level + 1 characters long. For example,
     * mix("abcdefghij", 3) stores "acba", "efed" and "iihg" in random order, then "j". "acba"
     * reversed is "abca", and 'a' - 'a' puts "abc" in slot 0.
     */
    public String deMix(String oriStr, int level) {
    	StringBuffer result = new StringBuffer();
    	
		int len = oriStr.length() - level;
		int countPerPart = len / level + 1;
		int countInLastPart = (len - level) % level;
		
		String[] container = new String[level + 1];
		StringBuffer tmpSb = new StringBuffer();
		
		for (int i = 0; i - level < 0; ++i) {
			int curPosition = countPerPart * i;
			String subString = oriStr.substring(curPosition, curPosition + countPerPart);
			tmpSb = tmpSb.append(subString).reverse();
			
			int oriPosition = tmpSb.charAt(tmpSb.length() - 1) - tmpSb.charAt(0);
			if (oriPosition < 0 || oriPosition - level >= 0) {
				// mix writes i + 64 where the part's first char + i passes 'z'
				oriPosition = tmpSb.charAt(tmpSb.length() - 1) - 64;
			}
			container[oriPosition] = tmpSb.substring(0, tmpSb.length() - 1);
			tmpSb.delete(0, tmpSb.length());
		}
		
		if (countInLastPart > 0) {
			container[level] = oriStr.substring(oriStr.length() - countInLastPart);
		}

		for (int j = 0; j - level <= 0; ++j) {
			String value = container[j];
			if (value != null) {
				result.append(container[j]);
			}
		}
		
    	return result.toString();
    }
    
	/**
	 * Cuts oriStr into level parts of len / level characters. Each part gets a flag appended, is
	 * reversed, and goes into a random free slot; the remainder goes into the last slot. The flag
	 * is the first character plus i, or i + 64 past 'z' (122), so deMix recovers i. level must be
	 * positive. Input no longer than level gives "".
	 */
	public String mix(String oriStr, int level) {
		StringBuffer result = new StringBuffer();
		
		if (oriStr != null && !oriStr.isEmpty()) {
			int len = oriStr.length();
			
			if (len - level > 0) {
				int countPerPart = len / level;
				int countInLastPart = len % level;
				
				String[] container = new String[level + 1];
				Random rnd = new Random(System.currentTimeMillis());
				StringBuffer tmpSb = new StringBuffer();

				for (int i = 0; i - level < 0; ++i) {
					int curIndex = rnd.nextInt(level);
					if (container[curIndex] != null) {
						// A taken slot retries the same i with a new random index, so every part
						// lands in a distinct slot.
						--i;
					} else {
						int curPosition = countPerPart * i;
						String subString = oriStr.substring(curPosition, curPosition + countPerPart);

						char firstChar = subString.charAt(0);
						int flag = firstChar + i;
						
						if (flag - 122 > 0) {
							flag = i + 64;
						}
						
						tmpSb.append(subString).append((char)flag);
						container[curIndex] = tmpSb.reverse().toString();
						tmpSb = tmpSb.delete(0, tmpSb.length());
					}
				}
				
				if (countInLastPart > 0) {
					container[level] = oriStr.substring(len - countInLastPart);
				}

				for (int j = 0; j - level <= 0; ++j) {
					if (container[j] != null) {
						result.append(container[j]);
					}
				}
			}
		}

		return result.toString();
	}
    
    /**
     * Hashes String.valueOf(oriStr) with curOffset appended, so null hashes as "null". Returns 32
     * lowercase hex characters, or null if MD5 is unavailable.
     */
    public String md5(String oriStr) {
    	String result = null;
    	
    	try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			
			md5.update(new StringBuilder(String.valueOf(oriStr)).append(new String(curOffset)).toString().getBytes());
			byte[] buf = md5.digest();
			
			StringBuffer stringBuffer = new StringBuffer();
			int offset;
			
			for (int i = 0, countBuf = buf.length; i - countBuf < 0; ++i) {
				offset = buf[i];
				// Bytes are signed, so -1 becomes 255 and prints "ff". Values under 16 get a
				// leading zero, which keeps two digits per byte.
				if (offset < 0) {
					offset += 256;
				}

				if (offset < 16) {
					stringBuffer.append("0");
				}

				stringBuffer.append(Integer.toHexString(offset));
			}
			
			result = stringBuffer.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
    	
    	return result;
    }
}
