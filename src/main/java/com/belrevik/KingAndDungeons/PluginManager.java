/*
 * Collects device, locale and package facts into the app's private preferences file named after
 * the package, and forwards game actions (login, pay, role data, statistics) to the ChannelPlugin
 * singleton, turning "key=value" string arrays into maps first. The static context must be set
 * before any method that reads it. loadDeviceInfo fills channelId, gateIp and configUrlFile from
 * manifest metadata, and later calls read them. Setting an account id through
 * sendDataToTalkingData stores it and posts a login record on a background thread; logout posts a
 * logout record the same way once an account id exists, using doPost and getUrl to build the
 * form-encoded request.
 */
package com.belrevik.KingAndDungeons;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PluginManager {

	/**
	 * Must be assigned before loadDeviceInfo, sendLogoutMsg, updateGame, getWifiMacAddress or
	 * showConfirmDlg run, since each of them reads it.
	 */
	public static Context context;
    /**
     * Kept only when the manifest has no metadata or the lookup throws; if metadata exists without
     * ASC_ChannelID, getInt yields 0 and this becomes "0".
     */
    public static String channelId = "999999";//渠道Id
    /**
     * Metadata getString returns null for a missing GATE_IP key, so this can become null, which
     * loadDeviceInfo checks before storing it.
     */
    public static String gateIp    = "";//管理服ip
    public static String configUrlFile = "";//配置文件管理服ip
    /**
     * Created on the first loadDeviceInfo call; all of that method's writes go through it and are
     * committed once at the end.
     */
    private static SharedPreferences.Editor playerPrefs;
    private static SharedPreferences sharedPreferences;
    /**
     * Joins the pairs in getUrl, which also trims one trailing copy of it.
     */
    private static String URL_PARAM_CONNECT_FLAG = "&";//连接的前后参数的连接符
    /**
     * Empty until sendDataToTalkingData receives setAccountId with a non-empty value;
     * sendLogoutMsg posts nothing while it is empty.
     */
    private static String accountId = "";
    public static String appsflyer_app_key = "YOUR_APPSFLYER_APP_KEY";
    public static String appsflyer_app_id = "YOUR_APPSFLYER_APP_ID";


    public static String swrve_app_key = "YOUR_SWRVE_APP_KEY";
    /**
     * SwrvePluginManager.onCreate parses this with Integer.parseInt, so it must stay numeric;
     * otherwise NumberFormatException is caught there as an IllegalArgumentException.
     */
    public static String  swrve_app_id = "0";
    public static String google_gcm_sender_id = "YOUR_GCM_SENDER_ID";

    /**
     * Writes the device, locale, channel and version facts into the package-named preferences file
     * in a single commit; sendLogoutMsg later reads MAC and Model back from that file.
     */
    public static void loadDeviceInfo(){

    	if (sharedPreferences == null) {
    		sharedPreferences = context.getSharedPreferences(context.getPackageName(),Context.MODE_PRIVATE);
			
			playerPrefs = sharedPreferences.edit();
		}
    	
		boolean runOnEmulator;
		// The stored id or a fresh UUID is only a fallback: it survives if getDeviceId throws (for
		// example without phone-state permission), while a null return replaces it with null.
		String deviceId = sharedPreferences.getString("DeviceId", UUID.randomUUID().toString());

		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = tm.getDeviceId();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// An all-zero telephony id, or a model or fingerprint typical of SDK images, marks the run
		// as emulated; the flag is stored as the text "true" or "false".
		if (deviceId != null && deviceId.equals("000000000000000")) {
			runOnEmulator = true;
		} else if ( Build.MODEL.equals("sdk") || Build.MODEL.equals("google_sdk")
				|| Build.FINGERPRINT.contains("generic")) {
			runOnEmulator = true;
		} else {
			runOnEmulator = false;
		}
		
		if (playerPrefs == null) {
			playerPrefs = context.getSharedPreferences(context.getPackageName(),Context.MODE_PRIVATE).edit();
		}
		
		playerPrefs.putInt("buglyDebug", 0);
		// 初始化值如下
		playerPrefs.putString("RunOnEmulator", String.valueOf(runOnEmulator));
		playerPrefs.putString("DeviceId", deviceId);
		playerPrefs.putString("System", "Android");
		playerPrefs.putString("Version", Build.VERSION.RELEASE);
		playerPrefs.putString("Model", Build.MODEL);
		
		 String mac = getWifiMacAddress();
		 playerPrefs.putString("MAC",mac);
		 
		 //IDFA ：广告ID 空
		 playerPrefs.putString("IDFA","");

        // "?" stays stored when no currency is found; Currency.getInstance throws for a default
        // locale without a supported country, and the catch keeps the placeholders.
        String LocaleCurrencyCode = "?";
        String LocaleCurrencySymbol = "?";
        try{
            Locale local = Locale.getDefault();
            if(local != null){
                Currency currency = Currency.getInstance(local);
                if(currency != null){
                	LocaleCurrencyCode = currency.getCurrencyCode();
                	LocaleCurrencySymbol = currency.getSymbol();
                }
            }
        }catch (Exception e) {
			e.printStackTrace();
		}
        playerPrefs.putString("LocaleCurrencyCode", LocaleCurrencyCode);
        playerPrefs.putString("LocaleCurrencySymbol", LocaleCurrencySymbol);
		//渠道id，管理服ip
		try {
			PackageManager packageManager = context.getPackageManager();
			ApplicationInfo appInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if(appInfo.metaData != null)
			{
				// getInt returns 0 when the key is missing, so an absent channel id is stored as
				// "0" rather than keeping the default.
				int tempChannelIdInt = appInfo.metaData.getInt("ASC_ChannelID");
				String tempChannelId = Integer.toString(tempChannelIdInt);
				if (tempChannelId != null)
				{
					channelId = tempChannelId;
				}
				
				gateIp = appInfo.metaData.getString("GATE_IP");
                configUrlFile = appInfo.metaData.getString("configUrlFile");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		playerPrefs.putString("ChannelId", channelId);
		// EnableChannelSDK is only ever written as "true"; with a null or empty gate IP the value
		// already in the file is left unchanged.
		if (gateIp != null) {
			playerPrefs.putString("GateIp", gateIp);
			
			if(!gateIp.equals("")) {
				playerPrefs.putString("EnableChannelSDK", "true");
			}
		}
		
        playerPrefs.putString("configUrlFile", configUrlFile);
		
		Log.i("PluginManager", "RunOnEmulator : " + String.valueOf(runOnEmulator));
		Log.i("PluginManager", "device id : " + deviceId);
		Log.i("PluginManager", "System : " + "Android");
		Log.i("PluginManager", "Version : " + Build.VERSION.RELEASE);
		Log.i("PluginManager", "Model : " + Build.MODEL);
		Log.i("PluginManager", "MAC : " + mac);
		Log.i("PluginManager", "IDFA : " );
		Log.i("PluginManager", "channelId : " + channelId);
		Log.i("PluginManager", "gateIp : " + gateIp );
        Log.i("PluginManager", "configUrlFile:" + configUrlFile );
        Log.i("PluginManager", "LocaleCurrencyCode:" + LocaleCurrencyCode );
        Log.i("PluginManager", "LocaleCurrencySymbol:" + LocaleCurrencySymbol );


        //记录getVersionName
        try
        {
        	PackageManager manager = context.getPackageManager();
        	PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
        	String versionName = info.versionName;
        	playerPrefs.putString("VersionName", versionName);
        	Log.i("VersionName", versionName );
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
		// commit writes synchronously, so every value above is on disk before this method returns.
		playerPrefs.commit();

	}
    //初始化SDK
    public static void initSdk(String gateIp){
    	
    	// Each forwarder catches and prints plugin exceptions, so a failing channel call never
    	// reaches the caller.
    	try {
    		ChannelPlugin.getInstance().init(gateIp);

    	} catch (Exception e) {
			e.printStackTrace();
		}
    }
    //登陆
    public static void login(String str){
    	try {
    		ChannelPlugin.getInstance().login(str);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    }
    //请求商品
    public static void requestProducts(){

    	try {
			ChannelPlugin.getInstance().requestProducts();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    //调用订单支付
    public static void pay(String []strPayInfo){

        if (strPayInfo != null) {

		// 调用sdk购买
		try {
			Map<String, String> payInfo = new HashMap<String, String>();
			String[] arrStr;
			// "key=value" entries become map pairs; "key=" splits into one part and is stored as
			// the text "null", "a=b=c" keeps only "b", entries without '=' are dropped, and a
			// repeated key keeps its last value.
			for (String str : strPayInfo) {
				if (str.contains("=")) {
					arrStr = str.split("=");
					if (arrStr.length == 1) {
						payInfo.put(arrStr[0], "null");
					} else if (arrStr.length >= 2) {
						payInfo.put(arrStr[0], arrStr[1]);
					}
				}
			}
			
			for (String key : payInfo.keySet()) {
				String values = payInfo.get(key);
				
				Log.i("PluginManager", key + "=" + values);
			}
			ChannelPlugin.getInstance().pay(payInfo);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
        }
    }
    //退出到登陆界面
    public static void logout(){
    	try {
    		// The logout post runs on its own thread so the blocking network I/O in doPost stays
    		// off the calling thread; the plugin logout is called without waiting for it.
    		Thread thread  = new Thread(new Runnable() {
				@Override
				public void run() {
					sendLogoutMsg(false);
				}
			});
    		thread.start();
    		ChannelPlugin.getInstance().loginOut();
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    }
    //账户切换
    public static void accountSwitch(){
    	
    	try {
    		ChannelPlugin.getInstance().switchAccount();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    //退出游戏
    public static void quit(){
    	// Unlike the other forwarders, exceptions from the plugin's quit reach the caller.
    	ChannelPlugin.getInstance().quit();

    }
    //显示工具条
    public static void showToolBar(){

    }

    //隐藏工具条
    public static void hideToolBar(){
    	
    }
    
    //登陆后告诉渠道当前游戏的角色信息
    public static void submitLoginGameRole(String[] str){

    	try {
    		Map<String, String> roleDataMap = new HashMap<String, String>();
    		
    		String[] arrStr;
    		for (String value : str) {
    			if (value.contains("=")) {
    				arrStr = value.split("=");
    				if (arrStr.length == 1) {
    					// Here "key=" is stored as an empty string, unlike pay, which stores the
    					// text "null".
    					roleDataMap.put(arrStr[0], "");
    				} else if (arrStr.length >= 2) {
    					roleDataMap.put(arrStr[0], arrStr[1]);
    				}
    			}
    		}
    		
    		// An empty roleName is replaced by roleId; a missing roleName makes get return null
    		// and equals throw, so the catch prints it and the plugin is not called.
    		if (roleDataMap.get("roleName").equals("")) {
    			roleDataMap.put("roleName", roleDataMap.get("roleId"));
    		}
    		
    		ChannelPlugin.getInstance().submitLoginGameRole(roleDataMap);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    public static void setAccountId(){
    	if (!accountId.equals("")){
    	}
    }
    //统计
    public static void sendDataToTalkingData(String methodName, String[] data){
    	try {

    		// Only setAccountId with a non-empty first element records the account and starts the
    		// login post; every name, that one included, is then forwarded to the plugin, though
    		// an empty array throws on data[0] and skips the forward.
    		if (methodName.equals("setAccountId") && data != null && !data[0].equals("")){

    			accountId = data[0];
                final Thread thread  = new Thread(new Runnable() {
    				@Override
    				public void run() {
    					sendLogoutMsg(true);
    				}
    			});
        		thread.start();

    		}
    		ChannelPlugin.getInstance().sendDataToTalkingData(methodName, data);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    //更新
    public static void updateGame( String uri){
        // The literal text "null" counts as no link; the intent starts only when some activity
        // resolves it, since startActivity throws ActivityNotFoundException otherwise.
        if (uri != null && !uri.equals("") && !uri.equals("null") )
        {
            Uri inUri = Uri.parse(uri);

            Intent it = new Intent(Intent.ACTION_VIEW, inUri);
            //检测是否能够响应
            PackageManager manager = PluginManager.context.getPackageManager();
            List<ResolveInfo> info = manager.queryIntentActivities(it, PackageManager.MATCH_DEFAULT_ONLY);
            if(info.size() > 0)
            {
                PluginManager.context.startActivity(it);
            }
        }
    }

    /**
     * Sends the encoded parameters twice, appended to the URL and as the body; for {a=1}, a base
     * ending ".../logout" becomes ".../logout?a=1" with body "a=1", and a base already holding '?'
     * gets "&a=1" instead.
     */
    public static String doPost(String strUrl, Map<String,String> paraMap) throws Exception {
		
		java.net.HttpURLConnection httpConn = null;
		try {
			String urlParam = getUrl(paraMap);
			
			String totalURL;
			
			if (strUrl.indexOf("?") == -1)
				totalURL = strUrl + "?" + urlParam;
			else 
				totalURL = strUrl + "&" + urlParam;
			
			java.net.URL url = new java.net.URL(totalURL);
			String result = "";
			httpConn = (java.net.HttpURLConnection) url.openConnection();
			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);
			httpConn.setRequestMethod("POST");
			httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
			httpConn.connect();

			OutputStream os = httpConn.getOutputStream();
			os.write(urlParam.getBytes("utf-8"));
			os.flush();
			os.close();
			// A non-200 code only prints the error body; for error statuses getInputStream below
			// then throws, which leaves through the wrapped Exception.
			int code = httpConn.getResponseCode();
			if(code != 200){
				BufferedReader reader = null;
				String line;
				StringBuilder sb = new StringBuilder();  
				try {
					reader = new BufferedReader(new InputStreamReader(httpConn.getErrorStream()));
					while ((line = reader.readLine()) != null) {  
						sb.append(line);  
					}
				} catch (IOException e) {
					e.printStackTrace();
				}finally{
				
				    if(reader != null){
				    	try {
				    		reader.close();
				    	} catch (IOException e) {
				    		e.printStackTrace();
				    	}
			
				    }
				}
				System.out.println("result code:[" + code + "]" + sb.toString());  
			}



			BufferedReader in = new BufferedReader(	new InputStreamReader(httpConn.getInputStream(), "UTF-8"));
			while (true) {
				String line = in.readLine();

				if (line == null) {
					break;
				}

				// Lines are joined with no separator, so line breaks in the response body are
				// dropped.
				result += line;
			}

			in.close();

			return result;
		} catch (Exception ex) {
			// Every failure is rethrown as a plain Exception carrying the cause's text, and the
			// finally block disconnects in both outcomes.
			throw new Exception("Error occur execute HttpRemoteProxy.performImpl(), the caused by " + ex);
		} finally {
			if (httpConn != null) {
				httpConn.disconnect();
			}
		}
	}
    /**
     * Builds "k1=v1&k2=v2" with each value URL-encoded as UTF-8 (null values become empty) and
     * keys left as is, e.g. {name="a b"} gives "name=a+b"; pair order follows the map's key
     * iteration, and a null or empty map gives "".
     */
    public static String getUrl(Map paramMap) {

		String strURL = "";

		if (paramMap == null || paramMap.keySet().size() == 0) {
			return strURL;
		}

		StringBuffer url = new StringBuffer();
		Set<String> keys = paramMap.keySet();
		for (Iterator<String> i = keys.iterator(); i.hasNext();) {
			String key = String.valueOf(i.next());
			if (paramMap.containsKey(key) ) {
				Object val = paramMap.get(key);
				String str = val != null ? val.toString() : "";
				try {
					str = URLEncoder.encode(str, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				url.append(key).append("=").append(str).append(URL_PARAM_CONNECT_FLAG);
			}
		}
		strURL = url.toString();
		// A non-empty map always leaves at least one pair here, so the last character exists and
		// is the separator appended after the final pair.
		if (URL_PARAM_CONNECT_FLAG.equals("" + strURL.charAt(strURL.length() - 1))) {
			strURL = strURL.substring(0, strURL.length() - 1);
		}

		return strURL;
	}
    /**
     * Sends nothing until an account id is set; true marks a login record and false a logout
     * record, both posted to the stored "url" value plus "/statter/logout".
     */
    public static void sendLogoutMsg(boolean isLogin){

        if(accountId!=null&&!accountId.equals(""))
        {
		// This is the file loadDeviceInfo fills; absent MAC, IDFA or Model
		// are sent as the text "null".
		SharedPreferences sharePreference = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		
		String mac = sharePreference.getString("MAC", "null");
		String idfa = sharePreference.getString("IDFA", "null");
		String deviceType = sharePreference.getString("Model", "null");
		String worldId = sharePreference.getString("WorldId", "");
		
		Map<String, String> httpBodyMap = new HashMap<String, String>();
		httpBodyMap.put("channel_id", channelId);
		httpBodyMap.put("account_id", accountId);
		httpBodyMap.put("MAC", mac);
		httpBodyMap.put("IDFA", idfa);
		httpBodyMap.put("device_type", deviceType);
		httpBodyMap.put("worldId", worldId);
		httpBodyMap.put("loginFlag", isLogin ? "login" : "logout"); 

		// With no url stored the target is only "/statter/logout", which doPost cannot open, so
		// the failure is just printed below.
		String baseUrl = sharePreference.getString("url", "");
		String url = baseUrl + "/statter/logout";

		// 向登出服务器发送消息
		try {
			doPost(url, httpBodyMap);
		} catch (Exception e) {
			e.printStackTrace();
		}
        }
	}
	/**
	 * Checks only interfaces named wlan0, eth0, eth1 or eth2 (any case) and returns the first
	 * match's address as lowercase colon-separated hex, e.g. bytes 0A 1B give "0a:1b"; a null
	 * hardware address, no match or any exception falls back to the Wi-Fi manager's reported MAC.
	 */
	@SuppressLint("DefaultLocale")
	private static String getWifiMacAddress() {
    	try {
    		String interfaceName1 = "wlan0";
    		String interfaceName2 = "eth0";
    		String interfaceName3 = "eth1";
    		String interfaceName4 = "eth2";
    		List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
    		for (NetworkInterface intf : interfaces) {
    			if (!intf.getName().equalsIgnoreCase(interfaceName1)
    					&& !intf.getName().equalsIgnoreCase(interfaceName2)
    					&& !intf.getName().equalsIgnoreCase(interfaceName3)
    					&& !intf.getName().equalsIgnoreCase(interfaceName4)) {
    				continue;
    			}
    			byte[] mac = intf.getHardwareAddress();
    			if (mac == null) {
    				WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    				WifiInfo info = wifi.getConnectionInfo();
    				return info.getMacAddress();
    			}
    			StringBuilder buf = new StringBuilder();
    			for (byte anX : mac) {
    				// %02X prints a byte as two unsigned hex digits, so a negative byte such as -1
    				// becomes "FF" rather than a sign.
    				buf.append(String.format("%02X:", anX));
    			}
    			if (buf.length() > 0) {
    				buf.deleteCharAt(buf.length() - 1);
    			}
    			return buf.toString().toLowerCase();
    		}
    	} catch (Exception ex) {
    	} 
    	WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return info.getMacAddress();
    }
	 /**
	  * A null listener is replaced by one that only dismisses the dialog; context must be an
	  * Activity and the call must run on the UI thread for show to work.
	  */
	 public  static void showConfirmDlg(String title, String msg, DialogInterface.OnClickListener positiveButtonListener, DialogInterface.OnClickListener negativeButtonListener)
	 {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg);
		builder.setTitle(title);
		builder.setPositiveButton("确认",
        		positiveButtonListener == null ? new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
					}
				} : positiveButtonListener);

		builder.setNegativeButton("取消",
				negativeButtonListener == null ? new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        } : negativeButtonListener);
        builder.create().show();
	 }
}
