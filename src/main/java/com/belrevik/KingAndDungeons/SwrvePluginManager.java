/*
 * Runs the Swrve SDK for one activity: onCreate stores the activity, builds an EU-stack instance
 * from PluginManager's static Swrve settings and registers the activity, and the other lifecycle
 * methods pass through to SwrveSDK with that stored activity, so onCreate must run first.
 * sendDataToTalkingData maps game statistics calls by method name onto Swrve user updates, named
 * events or a purchase.
 */
package com.belrevik.KingAndDungeons;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.swrve.sdk.SwrveSDK;
import com.swrve.sdk.config.SwrveConfig;
import com.swrve.sdk.config.SwrveStack;

import java.util.HashMap;
import java.util.Map;

public class SwrvePluginManager {
	
	/**
	 * Set in onCreate; onResume and onDestroy pass it to the SDK, so they must not run before it.
	 */
	private Activity mAct;
	
	public void onCreate(Activity act){
		
		mAct = act;
		
		try {
			SwrveConfig config = new SwrveConfig();
			config.setSelectedStack(SwrveStack.EU);
			config.setSenderId(PluginManager.google_gcm_sender_id);

			// An IllegalArgumentException, including NumberFormatException from a non-numeric app
			// id, is only logged, and SwrveSDK.onCreate below still runs.
			SwrveSDK.createInstance(mAct.getApplication(), Integer.parseInt(PluginManager.swrve_app_id), PluginManager.swrve_app_key, config);
		} catch (IllegalArgumentException exp) {
			Log.e("SwrveDemo", "Could not initialize the Swrve SDK", exp);
		}
		
		SwrveSDK.onCreate(mAct);
	}
	
	protected void onPause() {
		SwrveSDK.onPause();
	}

	protected void onResume() {
		SwrveSDK.onResume(mAct);
	}
	
	protected void onDestroy() {
		SwrveSDK.onDestroy(mAct);
	}
	
	public void onLowMemory(){
		SwrveSDK.onLowMemory();
	}
	
	public void onNewIntent(Intent intent){
		SwrveSDK.onNewIntent(intent);
	}

	//统计
    public void sendDataToTalkingData(String methodName, String[] data){
    	
        Map<String, String > map = new HashMap<String, String>();
    	
    	// setAccountId needs a non-empty first element, the other names need non-null data, and
    	// nothing here catches a missing element, so too short an array throws
    	// ArrayIndexOutOfBoundsException to the caller.
    	if (methodName.equals("setAccountId")) {
    		if (data != null &&!data[0].equals("") ) {
    			map.put("premium", "true");
    			map.put("setAccountId", data[0]);			 
    			SwrveSDK.userUpdate(map);
			}

		}
		else if (data != null) {
			if (methodName.equals("setAccountName")) {
				map.put("premium", "true");
				map.put("setAccountName", data[0]);
				SwrveSDK.userUpdate(map);
			}
			else if (methodName.equals("setGameServer")) {
				map.put("premium", "true");
   				map.put("setGameServer", data[0]);
    			SwrveSDK.userUpdate(map);
   			}
			else if (methodName.equals("setLevel")) {
				map.put("premium", "true");
   				map.put("setLevel", data[0]);
    			SwrveSDK.userUpdate(map);
   			}
			else if (methodName.equals("onBegin")) {
				map.put("premium", "true");
    			map.put("onBegin", data[0]);
    			   			
    			SwrveSDK.event("onBegin", map);
   			} 
   			else if (methodName.equals("onCompleted")) {
    			map.put("onCompleted", data[0]);
    			   			
    			SwrveSDK.event("onCompleted", map);
    		}
   			else if (methodName.equals("onFailed")) {
    			map.put("onFailed_name", data[0]);
    			map.put("onFailed_2", data[1]);
    			   			
    			SwrveSDK.event("onFailed", map);
    		}
   			else if (methodName.equals("onUse")) {
    			map.put("onUse_name", data[0]);
    			map.put("onUse_count", data[1]);
    			   			
    			SwrveSDK.event("onUse", map);
    		}
   			else if (methodName.equals("onChargeRequest")) {
    			
   				String orderId     = data[0];
    			String productId   = data[1];
                // The price is truncated for purchase, e.g. "4.99" becomes 4, and the quantity is
                // always 1; a non-numeric price or amount throws NumberFormatException.
                double price = Double.parseDouble(data[2]);
                String currency    = data[3];
                double virtualCurrencyAmount = Double.parseDouble(data[4]);
                String paymentType = data[5];
	  			
                SwrveSDK.purchase(productId, currency, (int)price, 1);
    		}
   			else if (methodName.equals("onChargeSuccess")) {

                map.put("onChargeSuccess", data[0]);
	  			
                SwrveSDK.event("onChargeSuccess", map);
    		}
   			//自定义事件
   			else if (methodName.equals("onEvent")) {

   				// data[0] names the event; each later entry is "key:value" or "key:label=value",
   				// so "gold:amount=50" gives gold=50 and "gold:" gives an empty value. Entries
   				// without ':' go under the key "null" with a null value.
   				String id = data[0];
   				Map<String, String > inmap = new HashMap<String, String>();

   				for(int i = 1; i < data.length; i++) {
   					String strData = data[i];
   					String key = "null";
   					String value = null;
   					if (strData.contains(":")) {
   						String[] strArr = strData.split(":", -1);

   						key = strArr[0];

   						String temp = strArr[1];

   						if (temp.contains("=")) {
   							String[] strTemp = temp.split("=", -1);
   							value = strTemp[1]; 
   						} else {
   							value = temp; 
   						}

   						// Slashes and backslashes become underscores, e.g. "a/b\c" is sent as
   						// "a_b_c".
   						value = value.replace('/', '_');
   						value = value.replace('\\', '_');
   					}
   					inmap.put(key, value);
   				}

   				SwrveSDK.event(id, inmap);

   			}
   			else {
    			// Only names not matched above are logged; a matched name with too few entries
    			// throws instead.
    			Log.e("PluginManager", "TalkingData doesn't have this method : " + methodName);
    		}
    	}
    }
}
