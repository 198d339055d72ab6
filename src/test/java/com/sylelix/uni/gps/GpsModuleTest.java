/*
 * Robolectric tests that drive the GPS module through a Host, which takes scripted steps such as
 * calls, permission answers, GPS switches and location fixes, and collects each reply as a "METHOD
 * -> JSON" line. setUp clears GpsTools' static instance and builds a new Host, so no state carries
 * from one test into the next. run notes how many replies existed before the steps, settles the
 * host and returns only the new lines. reply builds on run, requiring exactly one new line and
 * parsing its JSON. later moves the main looper clock past GpsService's debounce, so tests call it
 * before any provider switch that must be handled.
 */
package com.sylelix.uni.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sylelix.uni.gps.host.Host;
import com.sylelix.uni.gps.service.ForegroundService;
import com.sylelix.uni.gps.service.GpsService;
import com.sylelix.uni.gps.service.GpsTools;
import com.sylelix.uni.gps.utils.ErrorEnum;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GpsModuleTest {
    /**
     * A new Host per test, created in setUp after the GpsTools reset so the module sees that
     * test's application.
     */
    private Host host;

    @Before
    public void setUp() throws Exception {
        // GpsTools keeps its first context for the process; each test has a new application.
        Field instance = GpsTools.class.getDeclaredField("instance");
        // The static field is written through reflection; setAccessible lets this happen whatever
        // its access modifier, and a null receiver is used because the field is static.
        instance.setAccessible(true);
        instance.set(null, null);
        host = new Host();
    }

    /** Runs the steps and returns the replies they brought, as "METHOD -> JSON". */
    private String run(String... steps) throws Exception {
        // Replies from earlier steps stay in the list, so the starting index separates them from
        // the ones these steps bring.
        int from = host.replies.size();
        for (String step : steps) {
            host.step(step);
        }
        // Settling after all steps lets replies that arrive asynchronously be counted; with no
        // steps, run only settles, which is how reply() collects replies that a direct service
        // call caused.
        host.settle();
        return String.join("\n", host.replies.subList(from, host.replies.size()));
    }

    /** The one reply that the steps brought. */
    private JSONObject reply(String... steps) throws Exception {
        String replies = run(steps);
        // An empty result counts as zero lines and fails here, and the replies text is the failure
        // message, so a missing or extra reply shows what actually arrived.
        assertEquals(replies, 1, replies.lines().count());
        // The four characters of " -> " are skipped, so the method name is dropped and only the
        // JSON object is parsed.
        return JSON.parseObject(replies.substring(replies.indexOf(" -> ") + 4));
    }

    /** Time moves on past GpsService's 2 s debounce. */
    private void later() {
        // idleFor advances the clock by 3 s and runs the main-looper tasks that fall due within
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private LocationManager locationManager() {
        return (LocationManager) host.app.getSystemService(Application.LOCATION_SERVICE);
    }

    // The seven methods

    @Test
    public void openLocationPermissionAnswersWhenTheUserGrants() throws Exception {
        // The permission request stays open with no reply until the user answers.
        assertEquals("", run("call openLocationPermission"));
        assertEquals(0, reply("grant").getIntValue("code"));
    }

    @Test
    public void openGpsSettingsRepliesOpenedThenTheStateOnReturn() throws Exception {
        // Opening the settings replies at once with type 1; returning from them replies again with
        // type 2 and the current GPS state.
        assertEquals(1, reply("call openGpsSettings").getJSONObject("data").getIntValue("type"));
        JSONObject back = reply("back").getJSONObject("data");
        assertEquals(2, back.getIntValue("type"));
        assertTrue(back.getBoolean("enable"));
    }

    @Test
    public void checkGpsEnableFollowsTheGpsProvider() throws Exception {
        assertTrue(reply("call checkGpsEnable").getJSONObject("data").getBoolean("enable"));
        // A provider change inside the 2 s window is dropped, as the last test shows, so the clock
        // is advanced first.
        later();
        run("gps off");
        assertFalse(reply("call checkGpsEnable").getJSONObject("data").getBoolean("enable"));
    }

    @Test
    public void getLastLocationGivesTheLastFixWithItsAddress() throws Exception {
        // After the coordinates, a fix lists the country and then the address parts; the address
        // is those parts joined without spaces, so 上海市 上海市 黄浦区 广场 人民大道 1号 gives 上海市上海市黄浦区广场人民大道1号,
        // and the country is not included.
        run("call openLocationPermission", "grant", "fix 31.23 121.47 中国 上海市 上海市 黄浦区 广场 人民大道 1号");
        JSONObject data = reply("call getLastLocation").getJSONObject("data");
        assertEquals(31.23, data.getDoubleValue("latitude"), 1e-9);
        assertEquals("上海市上海市黄浦区广场人民大道1号", data.getString("address"));
        assertEquals("中国", data.getString("country"));
    }

    @Test
    public void locationListenerSendsEveryFixWithItsAddress() throws Exception {
        run("call openLocationPermission", "grant");
        assertEquals("监听成功", reply("call locationListener {}").getString("message"));
        assertNotNull(host.service(GpsService.class));
        JSONObject data = reply("fix 30.5 114.3 中国 湖北省 武汉市 江岸区 江滩 沿江大道 2号").getJSONObject("data");
        assertEquals(114.3, data.getDoubleValue("longitude"), 1e-9);
        assertEquals("武汉市", data.getString("city"));
        // A fix with no address words still produces one reply, carrying its own latitude.
        assertEquals(30.6, reply("fix 30.6 114.3").getJSONObject("data").getDoubleValue("latitude"), 1e-9);
    }

    @Test
    public void cancelLocationListenerStopsListeningAndTheServices() throws Exception {
        run("call openLocationPermission", "grant", "call locationListener {\"isForeground\":true}");
        assertEquals(0, reply("call cancelLocationListener").getIntValue("code"));
        assertNull(host.service(GpsService.class));
        assertNull(host.service(ForegroundService.class));
        // Once the listener is cancelled, a fix brings no reply at all.
        assertEquals("", run("fix 30.5 114.3"));
    }

    @Test
    public void hasGpsCapabilityNeedsTheHardwareAndTheProvider() throws Exception {
        assertTrue(reply("call hasGpsCapability").getJSONObject("data").getBoolean("status"));
        // Both steps feed a single reply: nogps removes the capability, and the following check
        // reports false.
        assertFalse(reply("nogps", "call hasGpsCapability").getJSONObject("data").getBoolean("status"));
    }

    // The rules the methods rest on

    @Test
    public void permissionRequests() throws Exception {
        int notOpen = ErrorEnum.LOCATION_PERMISSION_NOT_OPEN.getCode();
        assertEquals(notOpen, reply("call getLastLocation").getIntValue("code"));
        assertEquals(notOpen, reply("call locationListener {}").getIntValue("code"));
        run("call openLocationPermission");
        // Another request code is not this module's.
        int replies = host.replies.size();
        // The grant result 0 under request code 7 brings no reply, so the open request is still
        // pending and the next deny answers it.
        host.module.onRequestPermissionsResult(7, new String[] {"x"}, new int[] {0});
        assertEquals(replies, host.replies.size());
        JSONObject denied = reply("deny");
        assertEquals(-1, denied.getIntValue("code"));
        // A denial has code -1 and no data key at all.
        assertFalse(denied.containsKey("data"));
        run("call openLocationPermission", "grant");
        // Granted already: the answer comes at once.
        assertEquals(0, reply("call openLocationPermission").getIntValue("code"));
    }

    @Test
    public void settingsResultIsAnsweredOnce() throws Exception {
        run("call openGpsSettings", "back");
        int replies = host.replies.size();
        // The same settings result sent again after back has been answered adds no reply.
        host.module.onActivityResult(100, 0, null);
        assertEquals(replies, host.replies.size());
    }

    @Test
    public void lastLocationFailsWithGpsOffAndLeavesOutAnAddressThatIsNotFound() throws Exception {
        run("call openLocationPermission", "grant", "fix 31.23 121.47");
        JSONObject data = reply("call getLastLocation").getJSONObject("data");
        assertEquals(121.47, data.getDoubleValue("longitude"), 1e-9);
        // A fix with no address words leaves both the address and country keys out of the data.
        assertFalse(data.containsKey("address"));
        assertFalse(data.containsKey("country"));
        later();
        run("gps off");
        assertEquals(ErrorEnum.LOCATION_GPS_CLOSED.getCode(), reply("call getLastLocation").getIntValue("code"));
    }

    @Test
    public void listenerOptionsStartsAndCancels() throws Exception {
        // Cancelling when no listener was started fails with code -1.
        assertEquals(-1, reply("call cancelLocationListener").getIntValue("code"));
        run("call openLocationPermission", "grant", "call locationListener {\"minTime\":5000,\"isForeground\":true}");
        // A second locationListener call while listening gets a different message from the first
        // call's 监听成功.
        assertEquals("定位服务已开启", reply("call locationListener {}").getString("message"));

        ForegroundService foreground = (ForegroundService) host.service(ForegroundService.class);
        Notification notification = shadowOf(foreground).getLastForegroundNotification();
        // The foreground notification uses the package name as its channel id, and that channel is
        // registered.
        assertEquals(host.app.getPackageName(), notification.getChannelId());
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel(host.app.getPackageName()));

        // Options left out keep the previous call's values.
        run("call cancelLocationListener", "call locationListener {}");
        // The restart passed {}, yet the GPS request still has the 5000 ms interval and the
        // foreground service runs again, because omitted options keep the earlier call's values.
        assertEquals(5000, shadowOf(locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER)
                .get(0).getIntervalMillis());
        assertNotNull(host.service(ForegroundService.class));
    }

    @Test
    public void gpsServiceFailuresReachTheCallback() throws Exception {
        run("call openLocationPermission", "grant", "call locationListener {}");
        GpsService service = (GpsService) host.service(GpsService.class);
        // A start with a null intent reports one failure message through the listener's callback.
        service.onStartCommand(null, 0, 99);
        assertEquals("开启定位服务失败", reply().getString("message"));
        // With location disabled, a normal start reports a second, different failure message.
        shadowOf(locationManager()).setLocationEnabled(false);
        service.onStartCommand(new Intent(), 0, 100);
        assertEquals("定位提供者不可用", reply().getString("message"));
    }

    @Test
    public void gpsTurnedOffStopsUpdatesAndTurnedOnResumesThem() throws Exception {
        run("call openLocationPermission", "grant", "call locationListener {}");
        later();
        // Switching GPS off while listening replies with LOCATION_GPS_CLOSED, and after that fixes
        // bring no reply until GPS is switched back on past the debounce.
        assertEquals(ErrorEnum.LOCATION_GPS_CLOSED.getCode(), reply("gps off").getIntValue("code"));
        assertEquals("", run("fix 30.5 114.3"));
        later();
        run("gps on");
        assertEquals(0, reply("fix 30.5 114.3").getIntValue("code"));
    }

    @Test
    public void secondProviderChangeWithinTwoSecondsIsDropped() throws Exception {
        run("call openLocationPermission", "grant", "call locationListener {}");
        later();
        // The off change is handled and stops updates; the on that follows within 2 s is dropped,
        // so updates stay stopped and the fix brings nothing.
        run("gps off", "gps on");
        assertEquals("", run("fix 30.5 114.3"));
    }
}
