/*
 * Binds to the billing service: startSetup reports through its listener whether billing v3 is
 * supported for the owner's package, and later calls use the service it stored.
 * launchPurchaseFlow, queryInventoryAsync and consumeAsync each claim one in-progress flag through
 * flagStartAsync, which throws while the flag is held. The flag is released by
 * handleActivityResult, by the completion that a background thread posts, or at once when a
 * purchase cannot start. dispose refuses to run while the flag is held, and after it the query and
 * consume listeners are not called.
 */
package com.cyletec.sdk.googlepay.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.cyletec.sdk.LocojoySDKUtil;
import com.cyletec.sdk.googlepay.SDKGooglePay;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * The app's client of Google Play's in-app billing service (version 3). One async operation runs
 * at a time; queries and consumes run off the main thread, and every listener is called on the
 * main thread. Each purchase's signature is checked against the app's public key.
 */
public class IabHelper {
    /**
     * The service codes here are 0 and 3, and the helper's own codes run down from -1001, so both
     * kinds fit in one IabResult code without clashing.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    /**
     * Passed with every service call below.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** Thrown when an async operation starts while another one runs. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private final Context mContext;
    private final String mSignatureBase64;
    private final String mPackageName;
    /**
     * The background threads post their results through this handler so that listeners run on the
     * main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    private String mDebugTag = "IabHelper";
    /**
     * Set by dispose; onServiceConnected and the posted completions check it.
     */
    private boolean mDisposed = false;
    /**
     * Read and written under this object's monitor in flagStartAsync, flagEndAsync and dispose.
     */
    private boolean mAsyncInProgress = false;
    private String mAsyncOperation = "";
    private IInAppBillingService mService = null;
    private ServiceConnection mServiceConn = null;
    /**
     * Stays -1 until a purchase starts; handleActivityResult compares the incoming request code
     * with it.
     */
    private int mRequestCode = -1;
    /**
     * Non-null only while a purchase waits for its result; handleActivityResult clears it, so the
     * same result is refused if it arrives again.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener = null;

    public IabHelper(Activity activity, String base64PublicKey, SDKGooglePay owner) {
        mContext = activity.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
        mPackageName = owner.getPackage();
    }

    public void enableDebugLogging(boolean enable, String tag) {
        mDebugLog = enable;
        mDebugTag = tag;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after dispose is ignored, and the setup listener is
                // not called.
                if (mDisposed) {
                    return;
                }
                mService = IInAppBillingService.Stub.asInterface(service);
                if (mService == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
                    return;
                }
                try {
                    // The service's code alone decides success; any code other than 0 is passed on
                    // as the failure code.
                    int response = mService.isBillingSupported(API_VERSION, mPackageName, ITEM_TYPE_INAPP);
                    listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Setup successful." : "Billing v3 not supported."));
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                }
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        logDebug("Starting in-app billing setup.");
        // When bindService returns false, the listener is called at once on the caller's thread,
        // and the connection is dropped so that dispose will not unbind it.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    public void dispose() throws IabAsyncInProgressException {
        // Only the check runs under the lock; the unbinding and clearing below run outside it.
        synchronized (this) {
            if (mAsyncInProgress) {
                throw new IabAsyncInProgressException("Can't dispose because an async operation (" + mAsyncOperation + ") is in progress.");
            }
        }
        logDebug("Disposing.");
        if (mServiceConn != null) {
            // Unbinds only when setup bound a connection, since mServiceConn is null otherwise.
            mContext.unbindService(mServiceConn);
        }
        mDisposed = true;
        mService = null;
        mServiceConn = null;
        mPurchaseListener = null;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                   String extraData) throws IabAsyncInProgressException {
        // The flag is claimed first; if that throws, no service call is made and the listener is
        // not called.
        flagStartAsync("launchPurchaseFlow");
        IabResult result;
        try {
            logDebug("Constructing buy intent for " + sku);
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mPackageName, sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Stored before the launch so the activity result can be matched; the flag stays
                // held until handleActivityResult runs.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            result = new IabResult(response, "Unable to buy item");
        } catch (IntentSender.SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        // Reached only on failure; the flag is released before the listener runs, so the listener
        // can start another operation.
        flagEndAsync();
        listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Hands the purchase flow's activity result over; false when it is not the result of a
     * purchase that this helper started.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for another request code, or results that arrive after the listener was used,
        // are left to the caller; requestCode 10001 against a stored 10002 returns false.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        // Released before the result is judged, so every branch below ends with the flag free.
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        } else if (resultCode == Activity.RESULT_OK && getResponseCode(data.getExtras()) == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (purchaseData == null || dataSignature == null) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData or dataSignature");
            } else if (!verifyPurchase(purchaseData, dataSignature)) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            } else {
                try {
                    purchase = new Purchase(purchaseData, dataSignature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        } else if (resultCode == Activity.RESULT_OK) {
            // The activity returned OK but the response code is not 0; the service's code is
            // passed on.
            result = new IabResult(getResponseCode(data.getExtras()), "Problem purchasing item.");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        }
        logDebug(result.toString());
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("refresh inventory");
        // The service calls run on a new thread, and the result comes back through mMainHandler.
        new Thread(new Runnable() {
            public void run() {
                final Inventory inv = new Inventory();
                IabResult result;
                try {
                    int response = queryPurchases(inv);
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        // Product details are requested only after the purchase query succeeded,
                        // and only for the owned skus.
                        response = querySkuDetails(inv);
                    }
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Inventory refresh successful." : "Error refreshing inventory.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                final IabResult finalResult = result;
                mMainHandler.post(new Runnable() {
                    public void run() {
                        // The flag is released on the main thread before the disposed check, so it
                        // is cleared even when the listener is skipped.
                        flagEndAsync();
                        if (!mDisposed) {
                            listener.onQueryInventoryFinished(finalResult, inv);
                        }
                    }
                });
            }
        }).start();
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        flagStartAsync("consume");
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    // The token comes from the purchase's JSON; a purchase without purchaseToken
                    // gives the empty string here.
                    int response = mService.consumePurchase(API_VERSION, mPackageName, purchase.getToken());
                    result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
                            ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
                }
                final IabResult finalResult = result;
                mMainHandler.post(new Runnable() {
                    public void run() {
                        flagEndAsync();
                        if (!mDisposed) {
                            listener.onConsumeFinished(purchase, finalResult);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Public, so code outside this class can release the flag as well.
     */
    public synchronized void flagEndAsync() {
        mAsyncInProgress = false;
        mAsyncOperation = "";
    }

    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        // For example, consumeAsync called during "refresh inventory" throws, and the message
        // names both operations.
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    private int queryPurchases(Inventory inv) throws RemoteException, JSONException {
        // null asks for the first page; each page can return a token for the next one.
        String continueToken = null;
        do {
            Bundle ownedItems = mService.getPurchases(API_VERSION, mPackageName, ITEM_TYPE_INAPP, continueToken);
            int response = getResponseCode(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            if (purchaseDataList == null || signatureList == null) {
                return IABHELPER_BAD_RESPONSE;
            }
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                // The two lists are paired by index; a purchase whose signature fails is logged
                // and left out, and the query still returns OK.
                if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
                    inv.addPurchase(new Purchase(purchaseDataList.get(i), signatureList.get(i)));
                } else {
                    Log.w(mDebugTag, "Purchase signature verification FAILED, not adding: " + purchaseDataList.get(i));
                }
            }
            continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
        } while (continueToken != null && !continueToken.isEmpty());
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(Inventory inv) throws RemoteException, JSONException {
        ArrayList<String> skuList = new ArrayList<>(inv.getOwnedSkus());
        // With no owned skus, this returns OK without calling the service.
        if (skuList.isEmpty()) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        Bundle skuDetails = mService.getSkuDetails(API_VERSION, mPackageName, ITEM_TYPE_INAPP, querySkus);
        ArrayList<String> detailsList = skuDetails.getStringArrayList("DETAILS_LIST");
        // With no list, a non-OK code is returned as it is, and an OK code counts as a bad
        // response; code 0 without DETAILS_LIST gives -1002.
        if (detailsList == null) {
            int response = getResponseCode(skuDetails);
            return response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response;
        }
        for (String details : detailsList) {
            inv.addSkuDetails(new SkuDetails(details));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /** A key that can't be decoded fails the check, as a wrong signature does. */
    private boolean verifyPurchase(String purchaseData, String signature) {
        try {
            // The key, the data and the signature go to the SDK util's security object; an
            // IllegalArgumentException from it counts as a failed check.
            return LocojoySDKUtil.getInstance().getSecurity().verifyGoogle(mSignatureBase64, purchaseData, signature);
        } catch (IllegalArgumentException e) {
            Log.e(mDebugTag, "Purchase verification failed: " + e.getMessage());
            return false;
        }
    }

    private static int getResponseCode(Bundle b) {
        // A null bundle and a missing key both give null here.
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        // A missing code counts as OK, any Number gives its int value, and any other type counts
        // as a bad response.
        if (o == null) {
            return BILLING_RESPONSE_RESULT_OK;
        } else if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        return IABHELPER_BAD_RESPONSE;
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(mDebugTag, msg);
        }
    }
}
