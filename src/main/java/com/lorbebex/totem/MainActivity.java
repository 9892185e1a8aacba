/*
 * Unity player activity that hands its lifecycle events, activity results and new intents to the
 * ChannelPlugin singleton. It also sets PluginManager.context to itself when created. Each hook
 * calls ChannelPlugin before the superclass, except onCreate, which calls the superclass first so
 * the activity is set up before the plugins receive it. The back key is given to
 * ChannelPlugin.quit and consumed.
 */
package com.lorbebex.totem;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.belrevik.KingAndDungeons.ChannelPlugin;
import com.belrevik.KingAndDungeons.PluginManager;
import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before ChannelPlugin.onCreate runs and again after it.
		PluginManager.context = this;

		ChannelPlugin.getInstance().onCreate(this);
		PluginManager.context = this;
	}

	@Override
	protected void onResume() {
		ChannelPlugin.getInstance().onResume();
		super.onResume();
	}
	@Override
	protected void onPause() {
		ChannelPlugin.getInstance().onPause();
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		ChannelPlugin.getInstance().onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onNewIntent(Intent intent) {
		ChannelPlugin.getInstance().onNewIntent(intent);
		super.onNewIntent(intent);
	}
	@Override
	public void onStop() {
		ChannelPlugin.getInstance().onStop();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		ChannelPlugin.getInstance().onDestroy();
		super.onDestroy();
	}

	@Override
	public void onRestart() {
		ChannelPlugin.getInstance().onRestart();
		super.onRestart();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Returning true for the back key skips the default back handling. quit only notifies
		// Unity once the plugin is initialized.
		boolean ret = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:{
				ChannelPlugin.getInstance().quit();
				break;
			}
			// All other keys get the standard handling.
			default:ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public void onLowMemory(){
		ChannelPlugin.getInstance().onLowMemory();
	}
}
