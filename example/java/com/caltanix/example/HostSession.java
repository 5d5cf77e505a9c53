package com.caltanix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.URL;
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
 * value is printed. A call into the billing stand-in or into test code outside this package is refused. Run by
 * {@link HostConsole}.
 */
@RunWith(RobolectricTestRunner.class)
public class HostSession {

    private static final Gson GSON = new Gson();
    /** Where the test-scope classes are loaded from (this class's own root). */
    private static final String TEST_CLASSES = String.valueOf(HostSession.class.getResource("HostSession.class"))
            .replace(HostSession.class.getName().replace('.', '/') + ".class", "");

    /** Reads and runs the calls until the input ends. */
    @Test
    public void run() throws Exception {
        Activity activity = GameHost.start();
        System.out.println("ready: " + activity.getClass().getSimpleName() + " started; type calls, one a line");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Holds the last return value for ".method" lines. A line that throws leaves it as it was.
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
                // Unwraps the reflective wrapper, so the SDK's own exception is what gets printed.
                Throwable cause = t instanceof java.lang.reflect.InvocationTargetException ? t.getCause() : t;
                System.out.println("!! " + cause);
            }
            // Runs after a failed line too, since a call may have started work or screens before
            // throwing.
            GameHost.settle();
            showScreens();
        }
    }

    /**
     * Remembers the dialog already printed, so it is not printed again after every line.
     */
    private static Dialog lastDialog;

    /**
     * Does what the system does with what the game put on screen: an activity of the game's app that was started is
     * created and shown ("screen:" with its views that have ids, a web view with the page it loads), another app's
     * is named ("intent:"), and a dialog that came up is printed with its texts ("dialog:").
     */
    private static void showScreens() {
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            Class<?> type = null;
            // Only a component in the game's own package is built as a screen. Any other start is
            // resolved and named.
            if (started.getComponent() != null && started.getComponent().getPackageName().equals(app.getPackageName())) {
                try {
                    type = Class.forName(started.getComponent().getClassName());
                } catch (ClassNotFoundException e) {
                    type = null;
                }
            }
            if (type == null || !Activity.class.isAssignableFrom(type)) {
                ResolveInfo handler = app.getPackageManager().resolveActivity(started, 0);
                System.out.println("intent: " + started.toUri(0) + (handler != null ? " -> " + handler.activityInfo.packageName : ""));
                continue;
            }
            // setup() takes the activity through create, start and resume, as when the system
            // shows it.
            Activity shown = Robolectric.buildActivity(type.asSubclass(Activity.class), started).setup().get();
            GameHost.settle();
            StringBuilder views = new StringBuilder();
            describeViews(shown.getWindow().getDecorView(), views);
            System.out.println("screen: " + type.getSimpleName() + views);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog != lastDialog) {
            StringBuilder texts = new StringBuilder();
            describeViews(dialog.getWindow().getDecorView(), texts);
            System.out.println("dialog:" + texts);
        }
        // Cleared once the dialog is dismissed, so the same dialog shown again is printed again.
        lastDialog = dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static void describeViews(View view, StringBuilder out) {
        // A hidden view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        } else if (view instanceof WebView) {
            out.append(" web page ").append(shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view.getId() != View.NO_ID && (view.getId() >>> 24) == 0x7f) {
            out.append(' ').append(view.getResources().getResourceEntryName(view.getId()));
        }
        // A web view's children are not walked; its loaded URL already stands for it.
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describeViews(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static Object call(String line, Object previous, Activity activity) throws Exception {
        int space = line.indexOf(' ');
        String target = space < 0 ? line : line.substring(0, space);
        // A line without arguments calls with none. Otherwise the rest of the line must be a JSON
        // array.
        JsonArray args = space < 0 ? new JsonArray() : JsonParser.parseString(line.substring(space + 1)).getAsJsonArray();
        int dot = target.lastIndexOf('.');
        String methodName = target.substring(dot + 1);
        Class<?> type;
        Object receiver;
        // A leading dot means a call on the previous value. For example, in com.x.Y.m the class is
        // com.x.Y and the method is m.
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
        refuseOutsideTheGame(type);
        for (Method m : type.getMethods()) {
            // Matches by name and argument count. A class line takes only static methods, and a
            // ".method" line only instance ones.
            if (!m.getName().equals(methodName) || m.getParameterCount() != args.size()
                    || (receiver == null) != Modifier.isStatic(m.getModifiers())) {
                continue;
            }
            // Checked again because a public method may be inherited from a refused class.
            refuseOutsideTheGame(m.getDeclaringClass());
            Object[] values = new Object[args.size()];
            try {
                for (int i = 0; i < values.length; i++) {
                    values[i] = convert(m.getParameterTypes()[i], m.getGenericParameterTypes()[i], args.get(i), activity);
                }
            } catch (RuntimeException e) {
                // Arguments that do not convert move on to the next overload. getMethods() has no
                // set order, so when several overloads convert, which one runs is not fixed.
                continue;
            }
            System.out.println("-> " + type.getSimpleName() + "." + methodName + Arrays.toString(values));
            // Unity reaches the SDK's wrappers whether or not their class is public (some are not).
            m.setAccessible(true);
            return m.invoke(receiver, values);
        }
        throw new NoSuchMethodException(type.getName() + "." + methodName + " with " + args.size() + " arguments");
    }

    /**
     * The C# side reaches the SDK and the game, not the store or the tests: a call into the billing stand-in (the
     * store, where only a test's own call may add a purchase) or into a test-scope class outside the game's part is
     * refused.
     */
    private static void refuseOutsideTheGame(Class<?> type) throws IllegalAccessException {
        String name = type.getName();
        if (name.startsWith("com.android.billingclient.")) {
            throw new IllegalAccessException(name + " is the store (the billing stand-in), not the game's to call");
        }
        // Classes with no class loader are boot classes and are never test code.
        URL found = type.getClassLoader() == null ? null : type.getClassLoader().getResource(name.replace('.', '/') + ".class");
        // This package is exempt, so the console's own helpers stay callable.
        if (!name.startsWith("com.caltanix.example.") && found != null && found.toString().startsWith(TEST_CLASSES)) {
            throw new IllegalAccessException(name + " is test code, not the game's to call");
        }
    }

    private static Object convert(Class<?> type, java.lang.reflect.Type generic, JsonElement value, Activity activity) {
        // Context and Activity parameters ignore the JSON value, so any placeholder will do in
        // that slot.
        if (Context.class.isAssignableFrom(type)) {
            return activity;
        }
        // Interfaces outside java.* become printing proxies, whatever the JSON holds, even null.
        if (type.isInterface() && !type.getName().startsWith("java.")) {
            return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, a) -> {
                if (method.getDeclaringClass() == Object.class) {
                    // Object's methods are answered here: equals is identity and hashCode is the
                    // identity hash.
                    return method.getName().equals("toString") ? type.getSimpleName() + " proxy" : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : proxy == a[0];
                }
                System.out.println("<- " + type.getSimpleName() + "." + method.getName() + (a == null ? "()" : Arrays.toString(Arrays.stream(a).map(HostSession::describe).toArray())));
                return defaultValue(method.getReturnType());
            });
        }
        // Comes after the proxy case, so a null for a listener still gets a proxy.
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
        // An object or array given for a String parameter is passed as its JSON text. For example,
        // {"a":1} becomes "{\"a\":1}".
        if (type == String.class && !value.isJsonPrimitive()) {
            return value.toString();
        }
        // java.lang types other than Throwables (String, Integer and the like) are left to Gson.
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString() && !type.isPrimitive() && !type.isEnum()
                && (!type.getName().startsWith("java.lang.") || Throwable.class.isAssignableFrom(type))) {
            // A value the C# side would make from a string: a static parse(String) (a URL) or a (String)
            // constructor (a File, an exception with its message).
            try {
                Method parse = type.getMethod("parse", String.class);
                // parse() counts only if it is static and returns the parameter's type.
                if (Modifier.isStatic(parse.getModifiers()) && type.isAssignableFrom(parse.getReturnType())) {
                    return parse.invoke(null, value.getAsString());
                }
            } catch (ReflectiveOperationException ignored) {
                // no parse(String): try a constructor
            }
            try {
                return type.getConstructor(String.class).newInstance(value.getAsString());
            } catch (ReflectiveOperationException ignored) {
                // neither: Gson below
            }
        }
        // Uses the generic type so that, for example, a List<Foo> parameter gets Foo elements.
        return GSON.fromJson(value, generic);
    }

    private static Object defaultValue(Class<?> type) {
        // A proxy method returning a primitive needs a non-null value; boolean gets false.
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
        } catch (RuntimeException | StackOverflowError e) {
            return String.valueOf(value);
        }
    }
}
