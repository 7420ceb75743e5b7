/*
 * Stand-in for TalkingData's TDGAAccount (com.tendcloud.tenddata): the player's account, kept
 * and logged (tag "TalkingData stand-in").
 */
package com.tendcloud.tenddata;

import android.util.Log;

public class TDGAAccount {
    public enum AccountType { ANONYMOUS }

    public enum Gender { UNKNOW }

    private static TDGAAccount sAccount = null;
    private String mAccountId;

    private TDGAAccount(String accountId) {
        mAccountId = accountId;
    }

    public static TDGAAccount setAccount(String accountId) {
        if (sAccount == null) {
            sAccount = new TDGAAccount(accountId);
        }
        sAccount.mAccountId = accountId;
        Log.i(TalkingDataGA.TAG, "account " + accountId);
        return sAccount;
    }

    /**
     * Name, type, level, gender and age are only logged here and not kept on the account, whereas
     * TalkingData's SDK reports them with the account.
     */
    public void setAccountName(String name) {
        Log.i(TalkingDataGA.TAG, "account " + mAccountId + " name " + name);
    }

    public void setAccountType(AccountType type) {
        Log.i(TalkingDataGA.TAG, "account " + mAccountId + " type " + type);
    }

    public void setLevel(int level) {
        Log.i(TalkingDataGA.TAG, "account " + mAccountId + " level " + level);
    }

    public void setGender(Gender gender) {
        Log.i(TalkingDataGA.TAG, "account " + mAccountId + " gender " + gender);
    }

    public void setAge(int age) {
        Log.i(TalkingDataGA.TAG, "account " + mAccountId + " age " + age);
    }
}
