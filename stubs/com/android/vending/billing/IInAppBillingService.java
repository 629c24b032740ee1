/*
 * Ignores the binder and answers getPurchases locally with RESPONSE_CODE 0 and empty lists, where
 * Play's AIDL stub forwards calls through the binder.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * Stand-in for the Play in-app billing service (not rebuilt): it always answers that nothing was bought.
 */
public interface IInAppBillingService {
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    class Stub {
        public static IInAppBillingService asInterface(IBinder binder) {
            return new IInAppBillingService() {
                @Override
                public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                    Bundle unpaid = new Bundle();
                    unpaid.putInt("RESPONSE_CODE", 0);
                    unpaid.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
                    unpaid.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
                    unpaid.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
                    return unpaid;
                }
            };
        }
    }
}
