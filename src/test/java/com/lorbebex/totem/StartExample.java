/*
 * Drives one game session through MainActivity and PluginManager in Robolectric, with a local
 * StatterServer standing in for the stats server. Preferences are written after the activity is
 * set up and before PluginManager.initSdk, and the main looper is idled after calls that post work
 * to it. Facebook's login screen is answered by hand with the request code that the stub
 * LoginManager started it with.
 */
package com.lorbebex.totem;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.appsflyer.AppsFlyerLib;
import com.belrevik.KingAndDungeons.AppsUninstallInstanceIdService;
import com.belrevik.KingAndDungeons.PluginManager;
import com.facebook.login.LoginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import statter.StatterServer;

/**
 * Plays Unity's part, and Google Play services', for one session of the game: starts MainActivity
 * and calls PluginManager as the game's C# scripts do. What Unity is told is logged under the tag
 * "Unity". Run it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void playTheGame() throws Exception {
        // Sends android.util.Log output to the console, which includes the lines that the stubs
        // log under "Unity" and "Swrve".
        ShadowLog.stream = System.out;
        AppsFlyerLib.getInstance().setDebugLog(true);
        AppsFlyerLib.getInstance().setHostName("localhost");
        // Started first, so that its port is known when the "url" preference is written.
        StatterServer statter = new StatterServer();

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // commit writes synchronously, so both values are stored before initSdk runs.
        activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString("url", statter.getUrl())
                .putString("WorldId", "3")
                .commit();

        PluginManager.initSdk("localhost");
        // Robolectric does not run tasks posted to the main looper until it is idled.
        shadowOf(getMainLooper()).idle();

        // Facebook's login screen answers with the signed-in user.
        PluginManager.login("{\"account\":\"player1\"}");
        // The stub keys its callback by this request code, so passing RESULT_OK with both extras
        // makes it report a successful login.
        ShadowActivity.IntentForResult loginScreen = shadowOf(activity).getNextStartedActivityForResult();
        activity.onActivityResult(loginScreen.requestCode, Activity.RESULT_OK, new Intent()
                .putExtra(LoginManager.EXTRA_USER_ID, "fb-user-42")
                .putExtra(LoginManager.EXTRA_TOKEN, "fb-token-42"));

        PluginManager.sendDataToTalkingData("setAccountId", new String[]{"10001"});
        PluginManager.sendDataToTalkingData("setLevel", new String[]{"5"});
        // Waits half a second of wall time, because idling the main looper would not wait for work
        // on other threads.
        Thread.sleep(500);

        PluginManager.pay(new String[]{"productId=gold_100", "orderId=A1"});
        shadowOf(getMainLooper()).idle();

        // "roleName=" sends an empty role name.
        PluginManager.submitLoginGameRole(new String[]{"roleId=7", "roleName="});
        PluginManager.updateGame("https://localhost/update");
        PluginManager.logout();
        PluginManager.quit();
        Thread.sleep(500);

        // setupService creates the service and runs its onCreate, then the token refresh is called
        // directly, as Play services would call it.
        Robolectric.setupService(AppsUninstallInstanceIdService.class).onTokenRefresh();
        // stop(0) shuts the server down without waiting for open exchanges.
        statter.stop();
    }
}
