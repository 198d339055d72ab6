package com.sylelix.uni.gps.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.PandoraEntryActivity;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Does the uni-app host's part under Robolectric, and the system's part that Robolectric leaves
 * undone: creates the module registered in dcloud_uniplugins.json, hands it the host's activity,
 * calls its JavaScript methods by name and runs the services that it starts and stops.
 * The device has GPS hardware with the GPS provider on, and no location permission yet.
 */
public class Host {
    /** Every reply that reached a callback, as "METHOD -> JSON". */
    public final List<String> replies = new ArrayList<>();
    public final Application app = RuntimeEnvironment.getApplication();
    public final Activity activity = Robolectric.buildActivity(PandoraEntryActivity.class).setup().get();
    public final UniModule module;
    private final ShadowLocationManager location =
            shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE));
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId = 0;

    public Host() throws Exception {
        // The app's registration of its native modules, as the plug-in ships it.
        JSONObject plugin = JSON.parseObject(Files.readString(Paths.get("src/main/assets/dcloud_uniplugins.json")))
                .getJSONArray("nativePlugins").getJSONObject(0).getJSONArray("plugins").getJSONObject(0);
        module = (UniModule) Class.forName(plugin.getString("class")).getDeclaredConstructor().newInstance();
        module.setContext(activity);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        HostGeocoder.addresses = new ArrayList<>();
    }

    /**
     * Runs one step: call METHOD [JSON], grant, deny, gps on|off, fix LAT LNG [ADDRESS WORDS], back, nogps.
     */
    public void step(String line) throws Exception {
        String[] words = line.trim().split("\\s+", 3);
        switch (words[0]) {
            case "call":
                call(words[1], words.length > 2 ? words[2] : null);
                break;
            case "grant":
            case "deny":
                answerPermissions(words[0].equals("grant"));
                break;
            case "gps":
                // Robolectric's location manager sends the providers-changed broadcast itself.
                location.setProviderEnabled(LocationManager.GPS_PROVIDER, words[1].equals("on"));
                break;
            case "fix":
                fix(line.trim().split("\\s+"));
                break;
            case "back":
                ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
                if (started != null) {
                    module.onActivityResult(started.requestCode, Activity.RESULT_CANCELED, null);
                }
                break;
            case "nogps":
                shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, false);
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + line);
        }
        settle();
    }

    /**
     * JavaScript calls a module method: the JSON is its options where it takes them.
     */
    private void call(String name, String json) throws Exception {
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)) {
                UniJSCallback callback = callback(name);
                if (method.getParameterCount() == 2) {
                    method.invoke(module, JSON.parseObject(json), callback);
                } else {
                    method.invoke(module, callback);
                }
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    private UniJSCallback callback(String method) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                reply(method, data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                reply(method, data);
            }
        };
    }

    private void reply(String method, Object data) {
        String reply = method + " -> " + JSON.toJSONString(data);
        replies.add(reply);
        System.out.println(reply);
    }

    /**
     * The user answers the last permission dialog; the host hands the answer to the module.
     */
    private void answerPermissions(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            return;
        }
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /**
     * The device gets a GPS fix; the words after LAT LNG are what the geocoder answers for it.
     */
    private void fix(String[] words) {
        HostGeocoder.addresses = new ArrayList<>();
        if (words.length > 3) {
            Address address = new Address(Locale.getDefault());
            address.setCountryName(words[3]);
            address.setAdminArea(word(words, 4));
            address.setLocality(word(words, 5));
            address.setSubLocality(word(words, 6));
            address.setFeatureName(word(words, 7));
            address.setThoroughfare(word(words, 8));
            address.setSubThoroughfare(word(words, 9));
            HostGeocoder.addresses.add(address);
        }
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(words[1]));
        fix.setLongitude(Double.parseDouble(words[2]));
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.simulateLocation(fix);
    }

    private static String word(String[] words, int index) {
        return index < words.length ? words[index] : null;
    }

    /**
     * Lets the main looper run and the services that the code started or stopped go through their
     * lifecycle, until nothing is left to do.
     */
    public void settle() throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        boolean busy = true;
        while (busy) {
            looper.runToEndOfTasks();
            // A task that ran may have posted another, later one.
            busy = !looper.getNextScheduledTaskTime().isZero();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> service = services.get(name);
                if (service == null) {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                    service = Robolectric.buildService(type, intent).create();
                    services.put(name, service);
                }
                service.withIntent(intent).startCommand(0, ++startId);
                busy = true;
            }
            while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
                if (service != null) {
                    service.destroy();
                }
                busy = true;
            }
        }
    }

    /** The running service of this class, or null. */
    public Service service(Class<? extends Service> type) {
        ServiceController<? extends Service> service = services.get(type.getName());
        return service == null ? null : service.get();
    }
}
