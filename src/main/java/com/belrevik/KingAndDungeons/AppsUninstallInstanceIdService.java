/*
 * Runs when Google Play services refreshes the instance ID token. It fetches a new token for the
 * sender id in PluginManager and passes it to AppsFlyer as the uninstall token, which pairs with
 * the uninstall tracking enabled in AppsFlyerManager. A null token is not passed on, and any
 * failure is caught and logged.
 */
package com.belrevik.KingAndDungeons;

import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;

public class AppsUninstallInstanceIdService extends InstanceIDListenerService {
    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
        try {
            String refreshedToken = instanceID.getToken(PluginManager.google_gcm_sender_id, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            if(refreshedToken != null){
                AppsFlyerLib.getInstance().updateServerUninstallToken(this.getApplicationContext(), refreshedToken);
            }
        } catch (Throwable t) {
            Log.e("MyInstanceIdService", "onTokenRefresh: Couldn't get the refreshed token.", t);
        }
    }
}
