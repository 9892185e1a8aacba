/*
 * Turns analytics calls named after TalkingData methods into Firebase Analytics events. onCreate
 * must run first, because it stores the activity and gets the FirebaseAnalytics instance that
 * every logEvent call below uses. sendDataToTalkingData picks a branch by method name, copies
 * strings from dataArray by position into a Bundle, and logs one event named after the method.
 * Names it doesn't know, when dataArray is not null, are only written to the error log.
 */
package com.belrevik.KingAndDungeons;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebasePluginManager {
	//TalkingData 参数传递的数组顺序
    //onChargeRequest[ dataArray = { "OrderID", "ItemID", "CurrencyAmount", "CurrencyType", "VirtualCurrencyAmount", "PaymentType"}]	
	//onUse[ dataArray = { "item_name", "count"}] 
	 private FirebaseAnalytics mFirebaseAnalytics;
	 private Activity mAct;
	 
    public void onCreate(Activity act)
    { 	mAct = act;
    	mFirebaseAnalytics = FirebaseAnalytics.getInstance(mAct);
    }
    
    
    //该方法将原TalkingData的调用转为Firebase事件
    public void sendDataToTalkingData(String methodName, String[] dataArray)
    {   Bundle bundle = new Bundle();
    
        // setAccountId is tested before the shared null check on dataArray, so it does its own. An
        // empty first element logs nothing.
        if(methodName.equals("setAccountId"))
        { 
            //passport为空串时不记录
            if(dataArray!=null && !dataArray[0].equals("")){
            bundle.putString("setAccountId", dataArray[0]);
            mFirebaseAnalytics.logEvent("setAccountId", bundle);
            }
        }
        else if(dataArray!=null )
        {
            // Each single-value branch reads only dataArray[0] and stores it under a key equal to
            // the method name. An empty array throws ArrayIndexOutOfBoundsException.
            if(methodName.equals("setAccountName"))
            {
            	bundle.putString("setAccountName", dataArray[0]);
                mFirebaseAnalytics.logEvent("setAccountName", bundle);

            }
            
            else if(methodName.equals("setGameServer"))
            {
            	bundle.putString("setGameServer", dataArray[0]);
                mFirebaseAnalytics.logEvent("setGameServer", bundle);

            }
            
            else if(methodName.equals("setLevel"))
            {
            	bundle.putString("setLevel", dataArray[0]);
                mFirebaseAnalytics.logEvent("setLevel", bundle);

            }

            else if(methodName.equals("onBegin"))
            {
            	bundle.putString("onBegin", dataArray[0]);
                 mFirebaseAnalytics.logEvent("onBegin", bundle);

            }
            
            else if(methodName.equals("onCompleted"))
            {
            	bundle.putString("onCompleted", dataArray[0]);

                mFirebaseAnalytics.logEvent("onCompleted", bundle);

            }
            
            else if(methodName.equals("onFailed"))
            {
                // onFailed and onUse need at least two elements.
                bundle.putString("onFailed_name", dataArray[0]);
                bundle.putString("onFailed_2", dataArray[1]);
                mFirebaseAnalytics.logEvent("onFailed", bundle);

            }
            
            else if(methodName.equals("onUse"))
            {
                bundle.putString("onUse_name", dataArray[0]);
                bundle.putString("onUse_count", dataArray[1]);

 
                mFirebaseAnalytics.logEvent("onUse", bundle);

            }
     
            else if(methodName.equals("onChargeRequest"))
            {
                // Positions follow the onChargeRequest order listed at the top of the class.
                String orderId = dataArray[0];
                String iapId = dataArray[1];
                // Elements 2 and 4 must be numeric strings, or parseDouble throws
                // NumberFormatException before anything is logged.
                double currencyAmount = Double.parseDouble(dataArray[2]);
                String currencyType = dataArray[3];
                double virtualCurrencyAmount = Double.parseDouble(dataArray[4]);
                String paymentType = dataArray[5];
                
                // The price comes from CurrencyAmount, and the quantity is always 1.
                bundle.putString("item_id", iapId);
                bundle.putString(FirebaseAnalytics.Param.CURRENCY, currencyType);
                bundle.putDouble(FirebaseAnalytics.Param.PRICE, currencyAmount);
                bundle.putLong(FirebaseAnalytics.Param.QUANTITY, 1L);
                mFirebaseAnalytics.logEvent("onChargeRequest", bundle);
            }
            else if(methodName.equals("onChargeSuccess"))
            {
            	bundle.putString("onChargeSuccess", dataArray[0]);
                mFirebaseAnalytics.logEvent("onChargeSuccess", bundle);

            }
            
            else if(methodName.equals("onEvent"))
            {   String eventId = dataArray[0];
                String str = "";
            
	            //dataArray[0]为eventID,其余参数遍历后都放入bundle中
	                for(int i = 1 ; i < dataArray.length ; i++)
	                {
	                	str = dataArray[i];
	                	String key = "null";
	                	String value = null;
	                	if(str.contains(":")){
	                		// With limit -1, trailing empty parts are kept. Only the parts before
	                		// the first and second colon are used, so "a:b:c" gives key "a" and
	                		// value "b".
	                		String[] keyAndValue = str.split(":", -1);
	                		key = keyAndValue[0];
	                		value = keyAndValue[1];
	                
	                		if(value.contains("="))
	                		{
	                		      // Keeps only the text between the first and second '='. For
	                		      // example, "level:lv=3/x" gives value "3/x", which then becomes
	                		      // "3_x".
	                		      value = value.split("=", -1)[1];
	                		}	
	                		    value = value.replace('/', '_');
	                		    value = value.replace('\\', '_');
	                	}
	                	// An entry with no colon is stored under the key "null" with a null value,
	                	// so later entries like that overwrite earlier ones.
	                	bundle.putString(key, value);
	                }
	                mFirebaseAnalytics.logEvent(eventId, bundle);

            }	
            
            else
            {
                // Reached only when dataArray is not null and the name matches no branch.
                Log.e("PluginManager", "TalkingData doesn't have this method : " + methodName);
            }
        }
    }


}
