package com.caltanix.example;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Plays the game's C# side: the example game is started under Robolectric (its Application calls
 * {@code CGSdk.preInit}, its launch Activity {@code CGSdk.onCreate}), then each line of standard input is one call:
 * <pre>
 *   com.caltanix.sdk.CGSdk.install [{"environment":"sandbox"}, "listener"]
 *   .someMethod [args]        (on the object the previous line returned)
 * </pre>
 * Arguments are a JSON array turned into the parameter types with Gson; an interface-typed parameter gets a proxy
 * that prints each call on it, as an AndroidJavaProxy would; a Context or Activity parameter gets the game's
 * activity. After each line the main looper runs and background work settles (a bounded wait), then the return
 * value is printed. Run by {@link HostConsole}.
 */
@RunWith(RobolectricTestRunner.class)
public class HostSession {

    private static final Gson GSON = new Gson();

    /** Reads and runs the calls until the input ends. */
    @Test
    public void run() throws Exception {
        Activity activity = GameHost.start();
        System.out.println("ready: " + activity.getClass().getSimpleName() + " started; type calls, one a line");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        Object previous = null;
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            try {
                previous = call(line, previous, activity);
                System.out.println("=> " + describe(previous));
            } catch (Throwable t) {
                Throwable cause = t instanceof java.lang.reflect.InvocationTargetException ? t.getCause() : t;
                System.out.println("!! " + cause);
            }
            GameHost.settle();
        }
    }

    private static Object call(String line, Object previous, Activity activity) throws Exception {
        int space = line.indexOf(' ');
        String target = space < 0 ? line : line.substring(0, space);
        JsonArray args = space < 0 ? new JsonArray() : JsonParser.parseString(line.substring(space + 1)).getAsJsonArray();
        int dot = target.lastIndexOf('.');
        String methodName = target.substring(dot + 1);
        Class<?> type;
        Object receiver;
        if (dot == 0) {
            if (previous == null) {
                throw new IllegalStateException("no previous value to call ." + methodName + " on");
            }
            receiver = previous;
            type = previous.getClass();
        } else {
            receiver = null;
            type = Class.forName(target.substring(0, dot));
        }
        for (Method m : type.getMethods()) {
            if (!m.getName().equals(methodName) || m.getParameterCount() != args.size()
                    || (receiver == null) != Modifier.isStatic(m.getModifiers())) {
                continue;
            }
            Object[] values = new Object[args.size()];
            try {
                for (int i = 0; i < values.length; i++) {
                    values[i] = convert(m.getParameterTypes()[i], m.getGenericParameterTypes()[i], args.get(i), activity);
                }
            } catch (RuntimeException e) {
                continue;
            }
            System.out.println("-> " + type.getSimpleName() + "." + methodName + Arrays.toString(values));
            return m.invoke(receiver, values);
        }
        throw new NoSuchMethodException(type.getName() + "." + methodName + " with " + args.size() + " arguments");
    }

    private static Object convert(Class<?> type, java.lang.reflect.Type generic, JsonElement value, Activity activity) {
        if (Context.class.isAssignableFrom(type)) {
            return activity;
        }
        if (type.isInterface() && !type.getName().startsWith("java.")) {
            return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, a) -> {
                if (method.getDeclaringClass() == Object.class) {
                    return method.getName().equals("toString") ? type.getSimpleName() + " proxy" : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : proxy == a[0];
                }
                System.out.println("<- " + type.getSimpleName() + "." + method.getName() + (a == null ? "()" : Arrays.toString(Arrays.stream(a).map(HostSession::describe).toArray())));
                return defaultValue(method.getReturnType());
            });
        }
        if (value == null || value.isJsonNull()) {
            return null;
        }
        if (type == org.json.JSONObject.class || type == org.json.JSONArray.class) {
            try {
                return type == org.json.JSONObject.class ? new org.json.JSONObject(value.toString()) : new org.json.JSONArray(value.toString());
            } catch (org.json.JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
        if (type == String.class && !value.isJsonPrimitive()) {
            return value.toString();
        }
        return GSON.fromJson(value, generic);
    }

    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) {
            return false;
        }
        if (type.isPrimitive() && type != void.class) {
            return type == char.class ? (Object) '\0' : (Object) 0;
        }
        return null;
    }

    private static String describe(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Enum || value instanceof CharSequence || value instanceof Number || value instanceof Boolean
                || value instanceof org.json.JSONObject || value instanceof org.json.JSONArray) {
            return String.valueOf(value);
        }
        try {
            return value.getClass().getSimpleName() + GSON.toJson(value);
        } catch (RuntimeException e) {
            return String.valueOf(value);
        }
    }
}
