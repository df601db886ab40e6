/*
 * Reuses createComponent and call from RYTrtcMeetingTest to build the component and drive its
 * methods. Run as a JUnit test, the host reads commands until standard input ends, and a failing
 * command prints an error line instead of stopping the loop.
 */
package com.garviren.tencenttrtcmeeting;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

/**
 * Example host: does uni-app's part under Robolectric. Builds an Activity, creates the component that
 * package.json registers, shows its view, then reads lines "method {json}" from standard input, calls that
 * UniJSMethod and prints each callback as "method -> {...}".
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingHost {

    public static void main(String[] args) {
        // Exits with status 0 only if the run test passed.
        System.exit(JUnitCore.runClasses(MeetingHost.class).wasSuccessful() ? 0 : 1);
    }

    public static UniComponent createComponent(Activity activity) throws Exception {
        // Reads package.json from the working directory; the first android plugin entry decides
        // which class is built.
        JSONObject plugin = JSON.parseObject(new String(Files.readAllBytes(Paths.get("package.json")), StandardCharsets.UTF_8))
                .getJSONObject("_dp_nativeplugin").getJSONObject("android").getJSONArray("plugins").getJSONObject(0);
        UniComponent component = (UniComponent) Class.forName(plugin.getString("class"))
                .getConstructor(UniSDKInstance.class, AbsVContainer.class, AbsComponentData.class)
                .newInstance(new UniSDKInstance(activity), null, null);
        activity.setContentView(component.getHostView());
        return component;
    }

    public static void call(UniComponent component, String line, UniJSCallback callback) throws Exception {
        // Splits only at the first run of whitespace, so the JSON may contain spaces. For example,
        // "login {"a": 1}" gives the name login and the argument {"a": 1}.
        String[] parts = line.trim().split("\\s+", 2);
        // Only public methods taking (JSONObject, UniJSCallback) are found. Public methods without
        // the UniJSMethod annotation are rejected in the same way.
        Method method = component.getClass().getMethod(parts[0], JSONObject.class, UniJSCallback.class);
        if (!method.isAnnotationPresent(UniJSMethod.class)) {
            throw new NoSuchMethodException(parts[0]);
        }
        try {
            // A command with no argument receives an empty JSON object.
            method.invoke(component, JSON.parseObject(parts.length > 1 ? parts[1] : "{}"), callback);
        } catch (InvocationTargetException e) {
            // Rethrows the method's own exception, so callers see it instead of the reflection
            // wrapper.
            throw (Exception) e.getCause();
        }
    }

    @Test
    public void run() throws Exception {
        UniComponent component = createComponent(Robolectric.buildActivity(Activity.class).setup().get());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) {
                continue;
            }
            // The name is taken before the call, so error lines carry it as well.
            String name = line.trim().split("\\s+")[0];
            UniJSCallback callback = new UniJSCallback() {
                @Override
                public void invoke(Object data) {
                    System.out.println(name + " -> " + JSON.toJSONString(data));
                }

                @Override
                public void invokeAndKeepAlive(Object data) {
                    // Repeating event callbacks are printed the same way as one-shot results.
                    invoke(data);
                }
            };
            try {
                call(component, line, callback);
            } catch (Exception e) {
                System.out.println(name + " !! " + e);
            }
        }
    }
}
