package com.belrevik.KingAndDungeons;

import static org.junit.Assert.assertNotNull;

import com.appsflyer.AppsFlyerLib;
import com.facebook.AccessToken;
import com.lorbebex.totem.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import statter.StatterServer;

/**
 * Plays the host for the tests: clears the plug-in's static state, which outlives each test's
 * activity, starts MainActivity and reads what Unity, the logs and the stats server were told.
 */
public class GameHost {

    public static void reset() throws Exception {
        setStatic(ChannelPlugin.class, "_instance", null);
        setStatic(PluginManager.class, "sharedPreferences", null);
        setStatic(PluginManager.class, "playerPrefs", null);
        setStatic(PluginManager.class, "accountId", "");
        PluginManager.channelId = "999999";
        PluginManager.gateIp = "";
        PluginManager.configUrlFile = "";
        AccessToken.setCurrentAccessToken(null);
        // AppsFlyer logs the events it prepares, and sends them to no host off this machine.
        AppsFlyerLib.getInstance().setDebugLog(true);
        AppsFlyerLib.getInstance().setHostName("localhost");
    }

    public static ActivityController<MainActivity> start() throws Exception {
        reset();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Puts a plug-in in the singleton's place, so that the host's calls reach it. */
    public static void setPlugin(ChannelPlugin plugin) throws Exception {
        setStatic(ChannelPlugin.class, "_instance", plugin);
    }

    /** Points the reports at the stats server, as Unity does. */
    public static void useStatter(StatterServer statter) {
        PluginManager.context.getSharedPreferences(PluginManager.context.getPackageName(), 0).edit()
                .putString("url", statter.getUrl())
                .putString("WorldId", "3")
                .commit();
    }

    /** The messages sent to Unity, as "Scene.method: message". */
    public static List<String> unity() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Waits up to five seconds for a log line of the tag that holds the text. */
    public static String awaitLog(String tag, String text) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                if (item.msg.contains(text)) {
                    return item.msg;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + tag + " log holds " + text);
    }

    /** The next report that the stats server receives within five seconds. */
    public static String nextReport(StatterServer statter) throws InterruptedException {
        String report = statter.received.poll(5, TimeUnit.SECONDS);
        assertNotNull("no report reached the stats server", report);
        return report;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
