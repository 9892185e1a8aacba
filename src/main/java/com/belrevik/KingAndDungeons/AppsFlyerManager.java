/*
 * Forwards game analytics calls to the AppsFlyer SDK. onCreate must run first: it stores the
 * activity, turns on uninstall tracking with the sender id held in PluginManager, and starts
 * tracking with the app key from PluginManager. Every later trackEvent call passes the stored
 * activity. sendDataToTalkingData turns an event name and a string array into one of these: a
 * customer user id, a one-value or two-value event, a purchase event, or a free-form event whose
 * parameters are parsed from "key:value" strings.
 */
package com.belrevik.KingAndDungeons;

import android.app.Activity;
import android.util.Log;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerManager {

    /**
     * Set by onCreate and null until then.
     */
    private Activity mAct = null;

    public void onCreate(Activity activity) {
        mAct = activity;
        AppsFlyerLib.getInstance().enableUninstallTracking(PluginManager.google_gcm_sender_id);
        String devKey = PluginManager.appsflyer_app_key;
        AppsFlyerLib.getInstance().startTracking(mAct.getApplication(), devKey);
    }

    public void sendDataToTalkingData(String eventName, String[] params) {
        Map<String, Object> valMap = new HashMap<String, Object>();
        // setAccountId only sets the customer user id and tracks no event, and only when params is
        // non-null and its first element is not empty.
        if (eventName.equals("setAccountId")) {
            if (params != null && !params[0].equals("")) {
                valMap.put(eventName, params[0]);
                AppsFlyerLib.getInstance().setCustomerUserId(params[0]);
            }
        } else if (params != null){
            if (eventName.equals("setAccountName")) {
                // One-value events key the parameter by the event name itself, so setLevel with
                // ["12"] sends event setLevel with {setLevel: "12"}.
                valMap.put(eventName, params[0]);
                AppsFlyerLib.getInstance().trackEvent(this.mAct, eventName, valMap);
            } else if (eventName.equals("setGameServer")) {
                valMap.put(eventName, params[0]);
                AppsFlyerLib.getInstance().trackEvent(this.mAct, eventName, valMap);
            } else if (eventName.equals("setLevel")) {
                valMap.put(eventName, params[0]);
                AppsFlyerLib.getInstance().trackEvent(this.mAct, eventName, valMap);
            } else if (eventName.equals("onBegin")) {
                valMap.put(eventName, params[0]);
                AppsFlyerLib.getInstance().trackEvent(this.mAct, eventName, valMap);
            } else if (eventName.equals("onCompleted")) {
                valMap.put(eventName, params[0]);
                AppsFlyerLib.getInstance().trackEvent(this.mAct, eventName, valMap);
            } else if (eventName.equals("onFailed")) {
                // Two-value events suffix the keys instead, so onUse with ["potion", "3"] sends
                // {onUse_name: "potion", onUse_count: "3"}.
                valMap.put(eventName + "_name", params[0]);
                valMap.put(eventName + "_2", params[1]);
                AppsFlyerLib.getInstance().trackEvent(this.mAct, eventName, valMap);
            } else if (eventName.equals("onUse")) {
                valMap.put(eventName + "_name", params[0]);
                valMap.put(eventName + "_count", params[1]);
                AppsFlyerLib.getInstance().trackEvent(this.mAct, eventName, valMap);
            } else if (eventName.equals("onChargeRequest")) {
                // Expects at least six elements in this order: order id, charge id, amount,
                // currency, virtual currency amount, payment type. Double.parseDouble throws
                // NumberFormatException on a non-numeric amount.
                String orderId = params[0];
                String chargeID = params[1];
                double totalMoney = Double.parseDouble(params[2]);
                String currencyType = params[3];
                double virtualCurrencyAmount = Double.parseDouble(params[4]);
                String paymentType = params[5];

                Map<String, Object> eventValue = new HashMap<String, Object>();
                eventValue.put(AFInAppEventParameterName.REVENUE, totalMoney);
                eventValue.put(AFInAppEventParameterName.CONTENT_TYPE, "gold");
                eventValue.put(AFInAppEventParameterName.CONTENT_ID, chargeID);
                eventValue.put(AFInAppEventParameterName.CURRENCY, currencyType);
                eventValue.put("totem_order_id", orderId);
                // Sent under the SDK's standard purchase event type rather than under eventName,
                // with the content type fixed to "gold".
                AppsFlyerLib.getInstance().trackEvent(this.mAct, AFInAppEventType.PURCHASE, eventValue);
            } else if (eventName.equals("onChargeSuccess")) {
                valMap.put(eventName, params[0]);
                AppsFlyerLib.getInstance().trackEvent(this.mAct, eventName, valMap);
            } else if (eventName.equals("onEvent")) {
                // params[0] names the tracked event, and each remaining entry becomes one extra.
                String event = params[0];
                Map<String, Object> extras = new HashMap<>();

                // Each further entry is "key:value" or "key:name=value"
                for (int i = 1; i < params.length; i++) {
                    String info = params[i];

                    String val = null;
                    // An entry without a colon is stored under the literal key "null" with a null
                    // value, and a repeated key overwrites the earlier value.
                    String key = "null";

                    if (info.contains(":")) {
                        // The -1 limit keeps trailing empty pieces, so "score:" yields key "score"
                        // and value "". "level:7" gives level=7, and "level:name=5" gives level=5.
                        // Only the second piece is read, so "a:b:c" gives a=b.
                        String[] afInAppEvent = info.split(":", -1);

                        key = afInAppEvent[0];
                        String v = afInAppEvent[1];

                        if (v.contains("=")) {
                            val = v.split("=", -1)[1];
                        } else {
                            val = v;
                        }
                    }

                    extras.put(key, val);
                }

                AppsFlyerLib.getInstance().trackEvent(this.mAct, event, extras);
            } else {
                // Unknown names are only logged and nothing is tracked.
                Log.e("PluginManager", "TalkingData doesn't have this method : " + eventName);
            }
        }
    }
}
