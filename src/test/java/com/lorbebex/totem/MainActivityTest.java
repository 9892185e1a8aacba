/*
 * Tests MainActivity under Robolectric. Startup must save the manifest meta-data and device
 * details into the package-named SharedPreferences and start Swrve and AppsFlyer. Lifecycle
 * callbacks must reach the ChannelPlugin singleton. Login and logout reports must go to the stats
 * server once an account id is set. GameHost.reset runs before each activity is built, so that
 * static state left by earlier tests does not leak in.
 */
package com.lorbebex.totem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import com.belrevik.KingAndDungeons.ChannelPlugin;
import com.belrevik.KingAndDungeons.GameHost;
import com.belrevik.KingAndDungeons.PluginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.TimeUnit;

import statter.StatterServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The file that MainActivity writes and that GameHost.useStatter reads from, named after the
     * package.
     */
    private static SharedPreferences preferences() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    @Test
    public void startStoresDeviceAndChannelDetailsAndStartsTheSdks() throws Exception {
        GameHost.start();

        SharedPreferences preferences = preferences();
        assertEquals("1001", preferences.getString("ChannelId", null));
        assertEquals("localhost", preferences.getString("GateIp", null));
        assertEquals("true", preferences.getString("EnableChannelSDK", null));
        assertEquals("localhost", preferences.getString("configUrlFile", null));
        assertEquals("1.0", preferences.getString("VersionName", null));
        // Robolectric reports "robolectric" as the device model.
        assertEquals("robolectric", preferences.getString("Model", null));
        assertEquals("Android", preferences.getString("System", null));
        GameHost.awaitLog("Swrve", "createInstance");
        GameHost.awaitLog("AppsFlyer_4.8.13", "Starting AppsFlyer Tracking");
    }

    @Test
    public void startWithoutMetaDataKeepsTheDefaults() throws Exception {
        // reset comes first because the meta-data is cleared between the reset and the build;
        // GameHost.start would do both in one step.
        GameHost.reset();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.lorbebex.totem").applicationInfo.metaData = null;
        Robolectric.buildActivity(MainActivity.class).setup();

        SharedPreferences preferences = preferences();
        // Without meta-data, the values set by GameHost.reset are stored as they are, and
        // EnableChannelSDK is not written at all.
        assertEquals("999999", preferences.getString("ChannelId", null));
        assertEquals("", preferences.getString("GateIp", null));
        assertFalse(preferences.contains("EnableChannelSDK"));
        assertEquals("", preferences.getString("configUrlFile", null));
    }

    @Test
    public void lifecycleCallsReachChannelPlugin() throws Exception {
        GameHost.reset();
        ChannelPlugin plugin = spy(ChannelPlugin.getInstance());
        // The spy must be in place before the activity is built, or onCreate and onResume would
        // reach the real instance.
        GameHost.setPlugin(plugin);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        verify(plugin).onCreate(activity);
        verify(plugin).onResume();
        controller.newIntent(new Intent(Intent.ACTION_VIEW));
        verify(plugin).onNewIntent(any(Intent.class));
        activity.onLowMemory();
        verify(plugin).onLowMemory();
        activity.onActivityResult(7, 0, null);
        verify(plugin).onActivityResult(7, 0, null);
        // The back key is handled by asking the plug-in to quit.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        verify(plugin).quit();
        controller.pause().stop().destroy();
        verify(plugin).onPause();
        verify(plugin).onStop();
        verify(plugin).onDestroy();
    }

    @Test
    public void lifecycleReportsLoginAndLogoutOnceAnAccountIsSet() throws Exception {
        StatterServer statter = new StatterServer();
        try {
            ActivityController<MainActivity> controller = GameHost.start();
            GameHost.useStatter(statter);
            // The 500 ms poll shows that no report was sent before an account id was set.
            assertNull("no report before an account is set", statter.received.poll(500, TimeUnit.MILLISECONDS));

            PluginManager.sendDataToTalkingData("setAccountId", new String[]{"10001"});
            String report = GameHost.nextReport(statter);
            assertTrue(report, report.contains("loginFlag=login"));
            assertTrue(report, report.contains("account_id=10001"));
            // channel_id comes from the manifest meta-data, device_type comes from the model, and
            // worldId comes from useStatter.
            assertTrue(report, report.contains("channel_id=1001"));
            assertTrue(report, report.contains("device_type=robolectric"));
            assertTrue(report, report.contains("worldId=3"));

            // Pause and stop each send their own logout report, and restart followed by resume
            // sends login again.
            controller.pause();
            assertTrue(GameHost.nextReport(statter).contains("loginFlag=logout"));
            controller.stop();
            assertTrue(GameHost.nextReport(statter).contains("loginFlag=logout"));
            controller.restart().resume();
            assertTrue(GameHost.nextReport(statter).contains("loginFlag=login"));
        } finally {
            statter.stop();
        }
    }
}
