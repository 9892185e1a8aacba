/*
 * Exercises PluginManager's static entry points the way Unity calls them, under Robolectric. Each
 * test starts MainActivity through GameHost, which resets the static state first. Results are
 * judged by three things: the messages sent to Unity, log lines under the Swrve, AppsFlyer and
 * PluginManager tags, and the form bodies a local StatterServer receives. Calls that post to the
 * main thread only take effect once the main looper is idled, so several tests idle it before they
 * check anything.
 */
package com.belrevik.KingAndDungeons;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.lorbebex.totem.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import statter.StatterServer;

@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {

    /**
     * The log tag under which the AppsFlyer library writes its lines; tests find its events by
     * matching text in them.
     */
    private static final String APPSFLYER = "AppsFlyer_4.8.13";

    /**
     * initSdk posts part of its work to the main thread; idling the looper runs that work before
     * the test goes on.
     */
    private static MainActivity startAndInit() throws Exception {
        MainActivity activity = GameHost.start().get();
        PluginManager.initSdk("localhost");
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /**
     * Takes the latest Unity message, asserts that it is a login success, and parses the JSON
     * after the "Scene.onLoginSuccessed: " prefix.
     */
    private static JSONObject lastLoginSuccess() throws Exception {
        List<String> messages = GameHost.unity();
        String last = messages.get(messages.size() - 1);
        assertTrue(last, last.startsWith("Scene.onLoginSuccessed: "));
        return new JSONObject(last.substring("Scene.onLoginSuccessed: ".length()));
    }

    @Test
    public void nothingButLogoutWorksBeforeInitSdkAndBillingIsSetUpOnce() throws Exception {
        MainActivity activity = GameHost.start().get();
        PluginManager.login("{}");
        PluginManager.pay(new String[]{"productId=gold_100"});
        PluginManager.quit();
        PluginManager.accountSwitch();
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(GameHost.unity().isEmpty());
        PluginManager.logout();
        assertEquals(Collections.singletonList("Scene.onLogoutSuccessed: "), GameHost.unity());

        // Calling initSdk twice must produce one billing setup log line, not two.
        PluginManager.initSdk("localhost");
        PluginManager.initSdk("localhost");
        shadowOf(getMainLooper()).idle();
        assertEquals(1, ShadowLog.getLogsForTag("GoogleIAPManager").size());
        PluginManager.quit();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // After init, both quit and the back key send onQuit, so two are expected.
        assertEquals(2, Collections.frequency(GameHost.unity(), "Scene.onQuit: "));
    }

    @Test
    public void loginWithACachedTokenAnswersAtOnce() throws Exception {
        MainActivity activity = startAndInit();
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "fb-user"));
        PluginManager.login("{\"account\":\"player1\"}");

        JSONObject answer = lastLoginSuccess();
        assertEquals("player1", answer.getString("account"));
        assertEquals("fb-user", answer.getString("LoginChannelUid"));
        assertEquals("fb-token", answer.getString("tokenData"));
        assertEquals("true", answer.getString("loginState"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void theLoginScreensResultReachesUnity() throws Exception {
        MainActivity activity = startAndInit();

        PluginManager.login("{\"account\":\"player1\"}");
        // The result is fed back with the request code of the screen that was started, so that it
        // reaches the pending login.
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        activity.onActivityResult(screen.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("Scene.onLoginFailed: Cancelled", GameHost.unity().get(0));

        PluginManager.login("{\"account\":\"player1\"}");
        screen = shadowOf(activity).getNextStartedActivityForResult();
        // A RESULT_FIRST_USER result carries its error text in EXTRA_ERROR, and that text becomes
        // the failure message.
        activity.onActivityResult(screen.requestCode, Activity.RESULT_FIRST_USER,
                new Intent().putExtra(LoginManager.EXTRA_ERROR, "network down"));
        assertEquals("Scene.onLoginFailed: network down", GameHost.unity().get(1));

        PluginManager.login("{\"account\":\"player1\"}");
        screen = shadowOf(activity).getNextStartedActivityForResult();
        activity.onActivityResult(screen.requestCode, Activity.RESULT_OK, new Intent()
                .putExtra(LoginManager.EXTRA_USER_ID, "fb-user")
                .putExtra(LoginManager.EXTRA_TOKEN, "fb-token"));
        JSONObject answer = lastLoginSuccess();
        assertEquals("player1", answer.getString("account"));
        assertEquals("fb-user", answer.getString("LoginChannelUid"));
        assertEquals("fb-token", answer.getString("tokenData"));
        // A successful screen result also becomes the current access token.
        assertEquals("fb-user", AccessToken.getCurrentAccessToken().getUserId());
    }

    @Test
    public void loginJsonThatDoesNotParseDoesNothing() throws Exception {
        MainActivity activity = startAndInit();
        PluginManager.login("not json");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(GameHost.unity().isEmpty());
    }

    @Test
    public void logoutAndAccountSwitchLogOutAndReport() throws Exception {
        StatterServer statter = new StatterServer();
        try {
            startAndInit();
            GameHost.useStatter(statter);
            PluginManager.sendDataToTalkingData("setAccountId", new String[]{"10001"});
            assertTrue(GameHost.nextReport(statter).contains("loginFlag=login"));
            AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "fb-user"));

            PluginManager.logout();
            assertNull(AccessToken.getCurrentAccessToken());
            assertEquals(Collections.singletonList("Scene.onLogoutSuccessed: "), GameHost.unity());
            String report = GameHost.nextReport(statter);
            assertTrue(report, report.contains("loginFlag=logout"));
            assertTrue(report, report.contains("account_id=10001"));

            // accountSwitch answers Unity with the same logout message, as a second entry.
            PluginManager.accountSwitch();
            assertEquals(2, GameHost.unity().size());
            assertEquals("Scene.onLogoutSuccessed: ", GameHost.unity().get(1));
        } finally {
            statter.stop();
        }
    }

    @Test
    public void payWithoutPlayStoreEndsInPayFailedWithTheCode() throws Exception {
        startAndInit();
        PluginManager.pay(new String[]{"productId=gold_100", "orderId=A1", "note=", "junk"});
        shadowOf(getMainLooper()).idle();

        List<String> messages = GameHost.unity();
        assertEquals(1, messages.size());
        assertTrue(messages.get(0), messages.get(0).matches("Scene\\.onPayFailed: -?\\d+ .*"));
        GameHost.awaitLog("PluginManager", "productId=gold_100");
        // An empty value such as "note=" shows up in the log as note=null. An entry without '=',
        // such as "junk", is not logged as a line of its own.
        GameHost.awaitLog("PluginManager", "note=null");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PluginManager")) {
            assertFalse(item.msg, item.msg.startsWith("junk"));
        }
    }

    @Test
    public void submitLoginGameRoleHandsTheRoleOn() throws Exception {
        GameHost.start();
        // A spy is put in the singleton's place so that PluginManager's calls to the plug-in can
        // be checked.
        ChannelPlugin plugin = spy(ChannelPlugin.getInstance());
        GameHost.setPlugin(plugin);

        PluginManager.submitLoginGameRole(new String[]{"roleId=7", "roleName=", "level"});
        // An empty roleName is filled with the roleId "7", and "level", which has no '=', is
        // dropped, which leaves two entries.
        verify(plugin).submitLoginGameRole(argThat(role -> "7".equals(role.get("roleName")) && role.size() == 2));
        PluginManager.submitLoginGameRole(new String[]{"roleId=8", "roleName=Hero"});
        verify(plugin).submitLoginGameRole(argThat(role -> "Hero".equals(role.get("roleName"))));
        PluginManager.submitLoginGameRole(new String[]{"roleId=9"});
        // A role given with only its roleId never reaches the plug-in.
        verify(plugin, never()).submitLoginGameRole(argThat(role -> "9".equals(role.get("roleId"))));
    }

    @Test
    public void eventsReachSwrveAndAppsFlyer() throws Exception {
        startAndInit();
        PluginManager.sendDataToTalkingData("setLevel", new String[]{"5"});
        // setLevel updates the Swrve user with premium=true alongside the level, and is also sent
        // to AppsFlyer as an event.
        GameHost.awaitLog("Swrve", "userUpdate {premium=true, setLevel=5}");
        GameHost.awaitLog(APPSFLYER, "\"eventName\":\"setLevel\"");

        PluginManager.sendDataToTalkingData("onChargeRequest", new String[]{"A1", "gold_100", "4.99", "USD", "100", "google"});
        // The price "4.99" appears in the Swrve purchase line as cost=4, while the AppsFlyer
        // purchase keeps "4.99" and an order id field.
        GameHost.awaitLog("Swrve", "purchase gold_100 USD cost=4 quantity=1");
        String purchase = GameHost.awaitLog(APPSFLYER, "\"eventName\":\"af_purchase\"");
        assertTrue(purchase, purchase.contains("totem_order_id"));
        assertTrue(purchase, purchase.contains("4.99"));
    }

    @Test
    public void eventRules() throws Exception {
        StatterServer statter = new StatterServer();
        try {
            startAndInit();
            GameHost.useStatter(statter);
            // A null argument array for setLevel must lead to no Swrve user update, which the loop
            // at the end checks.
            PluginManager.sendDataToTalkingData("setLevel", null);
            PluginManager.sendDataToTalkingData("setAccountId", new String[]{""});
            // After the event name come "key:value" pairs. "item:sword=2" keeps the part after
            // '=', which gives item=2. "map:a/b" turns '/' into '_', which gives map=a_b. "plain"
            // has no ':' and shows in the Swrve line as null=null.
            PluginManager.sendDataToTalkingData("onEvent", new String[]{"quest", "level:5", "item:sword=2", "map:a/b", "plain"});
            String swrve = GameHost.awaitLog("Swrve", "event quest");
            assertTrue(swrve, swrve.contains("level=5") && swrve.contains("item=2") && swrve.contains("map=a_b"));
            assertTrue(swrve, swrve.contains("null=null"));
            String appsFlyer = GameHost.awaitLog(APPSFLYER, "\"eventName\":\"quest\"");
            // The AppsFlyer line holds the event values as escaped JSON, hence the backslashes in
            // the expected text.
            assertTrue(appsFlyer, appsFlyer.contains("\\\"item\\\":\\\"2\\\"") && appsFlyer.contains("\\\"level\\\":\\\"5\\\""));
            // "level:" and "gold:amount=" both leave an empty value, which must appear as empty in
            // both Swrve and AppsFlyer.
            PluginManager.sendDataToTalkingData("onEvent", new String[]{"reward", "level:", "gold:amount="});
            String emptyValues = GameHost.awaitLog("Swrve", "event reward");
            assertTrue(emptyValues, emptyValues.matches(".*level=[,}].*") && emptyValues.matches(".*gold=[,}].*"));
            emptyValues = GameHost.awaitLog(APPSFLYER, "\"eventName\":\"reward\"");
            assertTrue(emptyValues, emptyValues.contains("\\\"level\\\":\\\"\\\"") && emptyValues.contains("\\\"gold\\\":\\\"\\\""));

            PluginManager.sendDataToTalkingData("noSuchEvent", new String[]{"1"});
            int unknown = 0;
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PluginManager")) {
                if (item.msg.equals("TalkingData doesn't have this method : noSuchEvent")) {
                    unknown++;
                }
            }
            // The same line counted twice means that each of the two back ends logged the unknown
            // name once.
            assertEquals("Swrve and AppsFlyer each log the unknown name", 2, unknown);
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Swrve")) {
                assertFalse(item.msg, item.msg.startsWith("userUpdate"));
            }
            // The 500 ms poll shows that setAccountId with an empty id sent no report.
            assertNull("an empty account id is not reported", statter.received.poll(500, TimeUnit.MILLISECONDS));
        } finally {
            statter.stop();
        }
    }

    @Test
    public void getUrlEncodesValuesAndJoinsThem() {
        // A LinkedHashMap keeps insertion order, so the joined string can be compared exactly.
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put("name", "a b&c");
        parameters.put("empty", null);
        // Values are form-encoded: "a b&c" becomes a+b%26c, and a null value becomes empty. A null
        // map and an empty map both give "".
        assertEquals("name=a+b%26c&empty=", PluginManager.getUrl(parameters));
        assertEquals("", PluginManager.getUrl(new HashMap<String, String>()));
        assertEquals("", PluginManager.getUrl(null));
    }

    @Test
    public void doPostSendsTheParametersAndFailsOnAnErrorStatus() throws Exception {
        StatterServer statter = new StatterServer();
        try {
            Map<String, String> parameters = Collections.singletonMap("account_id", "10001");
            assertEquals("ok", PluginManager.doPost(statter.getUrl() + "/statter/logout", parameters));
            assertEquals("account_id=10001", GameHost.nextReport(statter));
            // A URL that already has a query string still posts the same form body.
            assertEquals("ok", PluginManager.doPost(statter.getUrl() + "/statter/logout?x=1", parameters));
            assertEquals("account_id=10001", GameHost.nextReport(statter));

            Exception error = assertThrows(Exception.class, () -> PluginManager.doPost(statter.getUrl() + "/missing", parameters));
            // The failure surfaces as an exception whose message names FileNotFoundException,
            // which HttpURLConnection throws when it reads an error status.
            assertTrue(error.getMessage(), error.getMessage().contains("FileNotFoundException"));
        } finally {
            statter.stop();
        }
    }

    @Test
    public void updateGameOpensOnlyALinkThatAnActivityTakes() throws Exception {
        MainActivity activity = GameHost.start().get();
        PluginManager.updateGame(null);
        PluginManager.updateGame("null");
        PluginManager.updateGame("");
        PluginManager.updateGame("https://localhost/update");
        // None of null, "null", "" or an address that no activity can handle starts anything.
        assertNull(shadowOf(activity).getNextStartedActivity());

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost/update"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Registering a resolver for the VIEW intent lets the same address be opened.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, browser);
        PluginManager.updateGame("https://localhost/update");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(Uri.parse("https://localhost/update"), started.getData());
    }

    @Test
    public void showConfirmDlgShowsConfirmAndCancel() throws Exception {
        GameHost.start();
        DialogInterface.OnClickListener cancel = mock(DialogInterface.OnClickListener.class);
        PluginManager.showConfirmDlg("Update", "A new version is out", null, cancel);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Update", shadowOf(dialog).getTitle().toString());
        assertEquals("A new version is out", shadowOf(dialog).getMessage().toString());
        // The button labels are compared with the literal texts that showConfirmDlg sets.
        assertEquals("确认", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("取消", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        verify(cancel).onClick(dialog, AlertDialog.BUTTON_NEGATIVE);

        // With null listeners, a positive click still has to dismiss the dialog.
        PluginManager.showConfirmDlg("Update", "A new version is out", null, null);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void tokenRefreshHandsTheNewTokenToAppsFlyer() throws Exception {
        GameHost.start();
        Robolectric.setupService(AppsUninstallInstanceIdService.class).onTokenRefresh();
        String log = GameHost.awaitLog(APPSFLYER, "updateServerUninstallToken called with");
        // The uninstall token update that the service hands to AppsFlyer is logged with the
        // configured sender id.
        assertTrue(log, log.contains(PluginManager.google_gcm_sender_id));
    }
}
