/*
 * Stand-in for the Play Store's in-app billing service (IInAppBillingService, billing API 3),
 * whose interface is normally generated from the Play Store's AIDL and answered by the Play Store
 * app, which these machines lack. BubbleCloudActivity and BillingActivity call it; the app's
 * billing helper pieces (util/SkuDetails, ResourceIndex, CodedException) belong to it too.
 * They bind the service and turn the binder into this interface with Stub.asInterface.
 * A binder that carries its own implementation (a Stub subclass) is used as it is; any other
 * binder, or none, gets the built-in service, which always answers unpaid: billing is supported,
 * product and purchase queries answer OK with empty lists, a buy request answers "item
 * unavailable" and a consume request answers "item not owned".
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder != null) {
                IInterface local = binder.queryLocalInterface(DESCRIPTOR);
                if (local instanceof IInAppBillingService)
                    return (IInAppBillingService) local;
            }
            return new Unpaid();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** The built-in service: nothing is ever bought through it, so it owns nothing. */
        private static class Unpaid extends Stub {
            private static final int OK = 0;
            private static final int ITEM_UNAVAILABLE = 4;
            private static final int ITEM_ALREADY_OWNED = 7;
            private static final int ITEM_NOT_OWNED = 8;

            /** Product ids bought; stays empty because a buy request is never granted. */
            private final ArrayList<String> purchases = new ArrayList<>();

            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return OK;
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                Bundle result = response(OK);
                result.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
                return result;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                       String developerPayload) {
                return response(purchases.contains(sku) ? ITEM_ALREADY_OWNED : ITEM_UNAVAILABLE);
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                ArrayList<String> data = new ArrayList<>();
                ArrayList<String> signatures = new ArrayList<>();
                for (String sku : purchases) {
                    data.add("{\"productId\":\"" + sku + "\",\"purchaseState\":0,\"purchaseToken\":\"" + sku + "\"}");
                    signatures.add("");
                }
                Bundle result = response(OK);
                result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(purchases));
                result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                return result;
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                return purchases.remove(purchaseToken) ? OK : ITEM_NOT_OWNED;
            }

            private static Bundle response(int code) {
                Bundle result = new Bundle();
                result.putInt("RESPONSE_CODE", code);
                return result;
            }
        }
    }
}
