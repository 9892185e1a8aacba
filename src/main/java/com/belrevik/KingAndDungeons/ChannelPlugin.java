/*
 * Process-wide singleton that connects the Unity game to Facebook login, Google in-app billing and
 * two analytics managers. MainActivity forwards lifecycle calls to it. onCreate must come first:
 * it stores the activity, creates the callback manager and registers the login callback. init then
 * sets up GoogleIAPManager with that activity and sets the flag that the guarded methods check.
 * Results go back to Unity through UnitySendMessage to the "Scene" object. The login callback
 * fills the JSON object that login stores, so it relies on login having run.
 */
package com.belrevik.KingAndDungeons;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelPlugin {

	// Single instance
	private static ChannelPlugin _instance;


	private Activity mAct = null;
	private GoogleIAPManager googleIapManager = new GoogleIAPManager();

	/**
	 * Set once by init. While it is false, most public methods return at once.
	 */
	private boolean isInited = false;


	/**
	 * Private constructor
	 */
	private ChannelPlugin() {

	}

	/**
	 * get instance
	 *
	 * @return ChannelPlugin Instance
	 */
	public static ChannelPlugin getInstance() {

		if (_instance == null) {
			_instance = new ChannelPlugin();
		}
		return _instance;
	}

	/**
	 * Initialize SDK
	 */
	public void init(String gateIp) {
		// Calls after the first are ignored. mAct must already be set by onCreate, because it is
		// handed to GoogleIAPManager.init.
		if (!isInited) {
			googleIapManager.init(mAct);
			isInited = true;
		}
	}

	/**
	 * Start the login process
	 *
	 * @param loginAdditional
	 * @throws JSONException
	 */
	public JSONObject jsonObject;
	/**
	 * Parses loginAdditional, throwing JSONException on bad text. With a current Facebook token,
	 * it adds the uid, token and loginState and reports success at once. Otherwise it starts a
	 * Facebook login with public_profile, and the result later arrives in facebookLoginCallback
	 * through callbackManager in onActivityResult.
	 */
	public void login(String loginAdditional) throws JSONException {
		if (!isInited)
			return;
		jsonObject = new JSONObject(loginAdditional);
		if (AccessToken.getCurrentAccessToken() != null) {
			String userId = AccessToken.getCurrentAccessToken().getUserId();
			String tokenId = AccessToken.getCurrentAccessToken().getToken();
			jsonObject.put("LoginChannelUid", userId);
			jsonObject.put("tokenData", tokenId);
			jsonObject.put("loginState", "true");
			UnityPlayer.UnitySendMessage("Scene","onLoginSuccessed",jsonObject.toString());
		}else{
			LoginManager.getInstance().logInWithReadPermissions(mAct, Arrays.asList("public_profile"));
		}

	}

	/**
	 * onSuccess adds the same three fields to the jsonObject stored by the last login call. Cancel
	 * and error report onLoginFailed with "Cancelled" or the exception message.
	 */
	FacebookCallback<LoginResult> facebookLoginCallback = new FacebookCallback<LoginResult>() {
		@Override
		public void onSuccess(LoginResult loginResult) {

			String userId = loginResult.getAccessToken().getUserId();
			String tokenData = loginResult.getAccessToken().getToken();
			try {
				jsonObject.put("LoginChannelUid",userId);
				jsonObject.put("tokenData",tokenData);
				jsonObject.put("loginState","true");
				UnityPlayer.UnitySendMessage("Scene","onLoginSuccessed",jsonObject.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onCancel() {
			UnityPlayer.UnitySendMessage("Scene", "onLoginFailed", "Cancelled");
		}

		@Override
		public void onError(FacebookException e) {
			UnityPlayer.UnitySendMessage("Scene", "onLoginFailed", e.getMessage());
		}


	};

	CallbackManager callbackManager;

	/**
	 * Unity is told about a successful logout either way, but the Facebook session is only cleared
	 * once the plugin is initialized.
	 */
	public void loginOut() {
		if (!isInited){
			UnityPlayer.UnitySendMessage("Scene", "onLogoutSuccessed", "");
			return;
		}
		LoginManager.getInstance().logOut();
		UnityPlayer.UnitySendMessage("Scene", "onLogoutSuccessed", "");

	}

	/**
	 * Switch accounts
	 */
	public void switchAccount() {
		// Only logs out and does not start a new login.
		if (!isInited)
			return;
		loginOut();
	}

	/**
	 * Get SKU information
	 */
	public void requestProducts() {
		Log.d("ChannelPlugin", "requestProducts");
	}

	/**
	 * Quit game.
	 */
	public void quit() {
		if (!isInited)
			return;
		UnityPlayer.UnitySendMessage("Scene", "onQuit", "");
	}

	public void showToolBar(int position) {
		if (!isInited)
			return;
	}

	public void hideToolBar() {
		if (!isInited)
			return;
	}

	public void pay(Map<String, String> payInfo) {
		if (!isInited)
			return;
		googleIapManager.pay(payInfo);
	}

	/**
	 * Exit program
	 */
	public void exit() {

		// Not guarded by isInited. It finishes the activity and then ends the process with
		// System.exit(0).
		mAct.finish();
		System.exit(0);
	}

	public void submitLoginGameRole(Map<String, String> role) {
		if (!isInited)
			return;
	}

	/**
	 * On Resume
	 */
	public void onResume() {

		// sendLogoutMsg runs on a new thread, so it does not run on the calling lifecycle thread.
		// onResume passes true, while onPause and onStop pass false.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				PluginManager.sendLogoutMsg(true);
			}
		});
		thread.start();
		swrvePluginManager.onResume();
	}

	/**
	 * On pause
	 */
	public void onPause() {

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				PluginManager.sendLogoutMsg(false);
			}
		});
		thread.start();
		swrvePluginManager.onPause();
	}

	/**
	 * On Activity Result
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Billing sees each result first, then Facebook's callback manager, which is null until
		// onCreate has run.
		googleIapManager.onActivityResult(requestCode, resultCode, data);
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * On New Intent
	 */
	public void onNewIntent(Intent intent) {
		swrvePluginManager.onNewIntent(intent);
	}

	/**
	 * On Stop
	 */
	public void onStop() {

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				PluginManager.sendLogoutMsg(false);
			}
		});
		thread.start();
	}

	/**
	 * On Create
	 */
	public void onCreate(Activity activity) {
		this.mAct = activity;
		PluginManager.loadDeviceInfo();

		// Must exist before any Facebook login starts, because its results are routed through
		// onActivityResult.
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager, facebookLoginCallback);

		swrvePluginManager.onCreate(mAct);
		appsFlyerManager.onCreate(mAct);

	}

	/**
	 * On Destroy
	 */
	public void onDestroy() {
		swrvePluginManager.onDestroy();
		googleIapManager.onDestroy();
	}

	/**
	 * On Restart
	 */
	public void onRestart() {
	}

	/**
	 * On LowMemory
	 */
	public void onLowMemory() {
		swrvePluginManager.onLowMemory();
	}

	/**
	 * Created with the instance like the other field initializers, so both managers exist before
	 * onCreate calls them.
	 */
	private SwrvePluginManager swrvePluginManager = new SwrvePluginManager();
	private AppsFlyerManager appsFlyerManager = new AppsFlyerManager();

	/**
	 * Events go to SwrvePluginManager and AppsFlyerManager.
	 */
	public void sendDataToTalkingData(String funcName, String[] param) {
		// Each event goes to both managers, the Swrve one first. An exception in the first call
		// stops the second.
		swrvePluginManager.sendDataToTalkingData(funcName, param);
		appsFlyerManager.sendDataToTalkingData(funcName, param);
	}
}
