/*
 * Stands in for the React Native runtime only as far as the listed commands go: no JavaScript
 * runs, module methods are invoked by reflection on the thread running the test rather than on a
 * native-modules thread, and views are placed straight into the activity's content frame with no
 * layout or parent-child tree coming from JS.
 */
package com.facebook.react;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Stand-in for the React Native host program and its JavaScript: runs the app's launcher activity
 * under Robolectric and reads lines from standard input, each a call that JS would make:
 * "Module.method [args]", "UIManager.createView [tag, "Name", {props}]", "UIManager.updateView
 * [tag, "Name", {props}]", "UIManager.dispatchViewManagerCommand [tag, "command", [args]]", or
 * "wait SECONDS" (the device runs for that much real time). What reaches JS is printed by
 * ReactContext.getJSModule. After each line it does the part of Android that Robolectric only
 * records: started services get their intents, started activities reach the running one, and
 * alarms that fall due fire.
 */
@RunWith(RobolectricTestRunner.class)
public class ReactHost {
    private static final long STEP_MS = 50;

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<Integer, View> views = new HashMap<>();
    private final Map<Integer, ViewManager> viewManagersByTag = new HashMap<>();
    private Application app;
    private ActivityController<? extends ReactActivity> activityController;
    private int startId;

    public static void main(String[] args) {
        final Result result = new JUnitCore().run(Request.method(ReactHost.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        start();
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            try {
                command(line);
            } catch (Exception e) {
                System.err.println("error: " + line + ": " + e);
            }
        }
        activityController.pause().stop().destroy();
    }

    public ReactActivity start() throws ClassNotFoundException {
        app = RuntimeEnvironment.getApplication();
        final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activityController = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(ReactActivity.class),
                launch).setup();
        final ReactActivity activity = activityController.get();
        for (NativeModule module : activity.getNativeModules()) {
            System.out.println("module " + module.getName() + " " + new Gson().toJson(
                    ((ReactContextBaseJavaModule) module).getConstants()));
        }
        for (ViewManager manager : activity.getViewManagers()) {
            System.out.println("view " + manager.getName());
        }
        settle();
        return activity;
    }

    public void command(String line) throws Exception {
        line = line.trim();
        final int space = line.indexOf(' ');
        final String target = space < 0 ? line : line.substring(0, space);
        final String rest = space < 0 ? "" : line.substring(space + 1).trim();
        if (target.equals("wait")) {
            waitFor((long) (Double.parseDouble(rest) * 1000));
        } else if (!target.isEmpty()) {
            final JsonArray args = rest.isEmpty() ? new JsonArray() : JsonParser.parseString(rest).getAsJsonArray();
            final String name = target.substring(target.indexOf('.') + 1);
            if (target.startsWith("UIManager.")) {
                uiManager(name, args);
            } else {
                callModule(target.substring(0, target.indexOf('.')), name, args);
            }
        }
        settle();
    }

    public View getView(int tag) {
        return views.get(tag);
    }

    private void callModule(String moduleName, String methodName, JsonArray args) throws Exception {
        for (NativeModule module : activityController.get().getNativeModules()) {
            if (!module.getName().equals(moduleName)) {
                continue;
            }
            for (Method method : module.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)
                        && method.getParameterTypes().length == args.size()) {
                    final Class<?>[] types = method.getParameterTypes();
                    final Object[] values = new Object[types.length];
                    for (int i = 0; i < types.length; i++) {
                        values[i] = convert(args.get(i), types[i]);
                    }
                    method.invoke(module, values);
                    return;
                }
            }
        }
        throw new IllegalArgumentException("no such method");
    }

    @SuppressWarnings("unchecked")
    private void uiManager(String methodName, JsonArray args) throws Exception {
        final int tag = args.get(0).getAsInt();
        if (methodName.equals("createView")) {
            final ReactActivity activity = activityController.get();
            for (ViewManager manager : activity.getViewManagers()) {
                if (manager.getName().equals(args.get(1).getAsString())) {
                    final View view = manager.createView(
                            new ThemedReactContext(activity.getReactContext(), activity));
                    view.setId(tag);
                    ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
                    views.put(tag, view);
                    viewManagersByTag.put(tag, manager);
                }
            }
        }
        final ViewManager manager = viewManagersByTag.get(tag);
        if (methodName.equals("dispatchViewManagerCommand")) {
            final Integer commandId = (Integer) manager.getCommandsMap().get(args.get(1).getAsString());
            manager.receiveCommand(views.get(tag), commandId,
                    (ReadableArray) convert(args.size() > 2 ? args.get(2) : new JsonArray(), ReadableArray.class));
        } else if (args.size() > 2) {
            final JsonObject props = args.get(2).getAsJsonObject();
            // Only @ReactProp setters are called; React Native also applies @ReactPropGroup
            // setters and computes layout props, which are ignored here.
            for (Method method : manager.getClass().getMethods()) {
                final ReactProp prop = method.getAnnotation(ReactProp.class);
                if (prop != null && props.has(prop.name())) {
                    method.invoke(manager, views.get(tag),
                            convert(props.get(prop.name()), method.getParameterTypes()[1]));
                }
            }
        }
    }

    private static Object convert(JsonElement value, Class<?> type) {
        if (type == int.class) {
            return value.getAsInt();
        } else if (type == String.class && !value.isJsonNull()) {
            return value.getAsString();
        }
        return toJava(value);
    }

    private static Object toJava(JsonElement value) {
        if (value.isJsonObject()) {
            final JavaOnlyMap map = new JavaOnlyMap();
            for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet()) {
                map.put(entry.getKey(), toJava(entry.getValue()));
            }
            return map;
        } else if (value.isJsonArray()) {
            final JavaOnlyArray array = new JavaOnlyArray();
            for (JsonElement element : value.getAsJsonArray()) {
                array.add(toJava(element));
            }
            return array;
        } else if (value.isJsonNull()) {
            return null;
        } else if (value.getAsJsonPrimitive().isBoolean()) {
            return value.getAsBoolean();
        } else if (value.getAsJsonPrimitive().isNumber()) {
            return value.getAsNumber();
        }
        return value.getAsString();
    }

    /**
     * The device runs for that much real time, the main looper doing what falls due.
     */
    public void waitFor(long millis) throws InterruptedException {
        for (long left = millis; left > 0; left -= STEP_MS) {
            final long step = Math.min(STEP_MS, left);
            Thread.sleep(step);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            settle();
        }
    }

    /**
     * Runs the main looper and hands on what Robolectric only records, until nothing is left.
     */
    public void settle() {
        final ShadowAlarmManager alarms =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                    intent = shadowOf(app).getNextStartedService()) {
                startService(intent);
                busy = true;
            }
            for (Intent intent = shadowOf(app).getNextStartedActivity(); intent != null;
                    intent = shadowOf(app).getNextStartedActivity()) {
                activityController.newIntent(intent);
                busy = true;
            }
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                if (alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
                    alarms.fireAlarm(alarm);
                    busy = true;
                }
            }
            for (String name : services.keySet().toArray(new String[0])) {
                if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                    services.remove(name).destroy();
                    busy = true;
                }
            }
        }
    }

    private void startService(Intent intent) {
        final String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            services.put(name, controller);
        }
        // The start id counts up across all services here, whereas Android numbers starts for each
        // service separately; flags are always zero.
        controller.withIntent(intent).startCommand(0, ++startId);
    }
}
