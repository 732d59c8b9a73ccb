/*
 * Drives the app's service layer and screens from Robolectric tests against one shared FakeServer.
 * server() creates that server on first use and points HttpClient's server property at it, so
 * every later request of the app reaches it. signIn and call run the app's own UserApi requests
 * and then block in await, which idles the main looper so that callbacks posted there can run.
 * post and sendFile reach the server directly over HTTP, apart from the app. The remaining helpers
 * read what a screen shows: the latest toast, the next started activity and the visible texts,
 * found depth-first from the decor view.
 */
package com.melderio.eventship;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melderio.eventship.server.FakeServer;
import com.melderio.eventship.service.api.ResultCallback;
import com.melderio.eventship.service.api.UserApi;
import com.melderio.eventship.util.HttpClient;
import com.melderio.eventship.util.Md5Utils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared helpers of the job tests: waiting for request threads, following screens, reading them. */
public final class TestSupport {

    /**
     * Shared by every test in the JVM: created by the first server() call and never stopped here.
     */
    private static FakeServer server;

    private TestSupport() {
    }

    /** The server replacement, started once per test run; the app is pointed at it. */
    public static synchronized FakeServer server() {
        // The method is synchronized, so concurrent first callers still start only one server; if
        // start fails, server stays null and the next call tries again.
        if (server == null) {
            try {
                server = new FakeServer(0).start();
            } catch (IOException e) {
                // Turns the checked IOException into a test failure, so callers need no throws
                // clause.
                throw new AssertionError(e);
            }
        }
        // Set on every call, not only the first, so the property points at this server again even
        // if something changed it in between.
        System.setProperty(HttpClient.SERVER_PROPERTY, server.url());
        return server;
    }

    /**
     * Registers the phone number with the server through the app's own calls (code request, then
     * activation) and leaves the app signed in as that user, as the register screens do.
     */
    public static void signIn(Context context, String phone, String password) {
        signIn(context, server(), phone, password);
    }

    /** As signIn(context, phone, password), against the given server, which the app must be pointed at. */
    public static void signIn(Context context, FakeServer server, String phone, String password) {
        ContentValues codeParams = new ContentValues();
        codeParams.put("user_id", phone);
        // call blocks until the code request is answered, so server.verifyCode(phone) below is
        // read only after the server has handled that request.
        call(callback -> UserApi.getVcodeRegister(context, codeParams, callback));
        ContentValues activateParams = new ContentValues();
        activateParams.put("user_id", phone);
        // The password is sent as its Md5Utils.md5 hash, not in plain text.
        activateParams.put("password", Md5Utils.md5(password));
        activateParams.put("verify_code", server.verifyCode(phone));
        call(callback -> UserApi.activate(context, activateParams, callback));
    }

    /** Runs one request of the app's service layer and waits for its answer; fails on a failure. */
    public static Object call(java.util.function.Consumer<ResultCallback> request) {
        // Slot 0 holds the success value and slot 1 the failure message; an array lets the
        // anonymous callback write them and the lambda read them. A null argument is stored as "",
        // so a callback given null still counts as answered.
        Object[] result = new Object[2];
        request.accept(new ResultCallback() {
            @Override
            public void onSuccess(Object resultObject) {
                result[0] = resultObject == null ? "" : resultObject;
            }

            @Override
            public void onFailure(String resultMessage) {
                result[1] = resultMessage == null ? "" : resultMessage;
            }
        });
        // Waiting on the main looper lets callbacks that the service layer posts to the main
        // thread run; a request that never answers fails after the timeout.
        await(() -> result[0] != null || result[1] != null);
        if (result[1] != null) {
            throw new AssertionError("request failed: " + result[1]);
        }
        // A success that reported null comes back as "", not null.
        return result[0];
    }

    /** Posts form params to the server as another client would; returns its JSON answer. */
    public static org.json.JSONObject post(FakeServer server, String path, String... kv) {
        try {
            StringBuilder body = new StringBuilder();
            // kv is read as name, value pairs, and only the values are URL-encoded; for example
            // ("a", "x y", "b", "1") gives a=x+y&b=1. An odd number of arguments throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < kv.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(java.net.URLEncoder.encode(kv[i + 1], "UTF-8"));
            }
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(server.url() + path).openConnection();
            // With doOutput set, HttpURLConnection sends the request as a POST.
            conn.setDoOutput(true);
            try (java.io.OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            // getInputStream throws IOException on an error status (400 or above), so such answers
            // fail the test through the catch below.
            try (java.io.InputStream in = conn.getInputStream()) {
                return new org.json.JSONObject(new String(in.readAllBytes(), "UTF-8"));
            }
        } catch (IOException | org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * As another client: uploads the bytes to the file store under "k" + filename, then sends them
     * to the event's chat as a picture (1) or a file (9) message.
     */
    public static void sendFile(FakeServer server, String token, long eventId, int contentType, String filename, byte[] bytes) {
        // optString gives "" when the policy answer has no "token".
        String upToken = post(server, "/cdn/policy/qiniu_up", "access_token", token).optString("token");
        // Every multipart part opens with this boundary line; the fields go in the order token,
        // key, file, and the key is the same string that is later sent as the chat content.
        String part = "--b0undary\r\nContent-Disposition: form-data; name=";
        try {
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(server.url() + "/upload").openConnection();
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0undary");
            try (java.io.OutputStream out = conn.getOutputStream()) {
                out.write((part + "\"token\"\r\n\r\n" + upToken + "\r\n" + part + "\"key\"\r\n\r\nk" + filename + "\r\n" + part
                        + "\"file\"; filename=\"" + filename + "\"\r\n\r\n").getBytes("UTF-8"));
                out.write(bytes);
                // The closing boundary carries the trailing "--" that ends the multipart body.
                out.write("\r\n--b0undary--\r\n".getBytes("UTF-8"));
            }
            // Only exactly 200 passes; any other status fails the test.
            if (conn.getResponseCode() != 200) {
                throw new AssertionError("upload answered " + conn.getResponseCode());
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        // The message names the stored key as its content, and adds the original filename and the
        // byte length as size.
        post(server, "/event/chat", "access_token", token, "event_id", String.valueOf(eventId), "content_type",
                String.valueOf(contentType), "content", "k" + filename, "filename", filename, "size", String.valueOf(bytes.length));
    }

    /** Idles the main looper until the condition holds; fails after 15 s. */
    public static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling first runs everything queued on Robolectric's paused main looper, including
            // results posted from request threads, before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked only after the condition, so a condition that holds on the
            // last pass still succeeds.
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // The short sleep leaves background request threads time to progress between
                // idles.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Lets an ActivityGroup (MyGroupActivity) host its pages: LocalActivityManager asks the system
     * context whether a page is an SDK sandbox activity; Robolectric leaves that context unset and
     * its package service answers no such question.
     */
    public static void hostActivityGroups(Context context) {
        // The context must be the Application, because its base context stands in for the system
        // context. Call this before the ActivityGroup starts its pages.
        ReflectionHelpers.setField(RuntimeEnvironment.getActivityThread(), "mSystemContext",
                ((Application) context).getBaseContext());
        Object packages = ReflectionHelpers.getField(context.getPackageManager(), "mPM");
        // A dynamic proxy over the package service's interfaces: getSdkSandboxPackageName gets a
        // fixed answer here, and every other method is passed on to the original object.
        ReflectionHelpers.setField(context.getPackageManager(), "mPM", Proxy.newProxyInstance(
                packages.getClass().getClassLoader(), packages.getClass().getInterfaces(),
                (proxy, method, args) -> method.getName().equals("getSdkSandboxPackageName") ? ""
                        : method.invoke(packages, args)));
    }

    /** The text of the app's last toast (its custom view), or null when none was shown. */
    public static String toast() {
        // getLatestToast is null when no toast was shown; otherwise the toast's view is expected
        // to contain custom_toast_view_textview.
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        return toast == null ? null
                : ((TextView) toast.getView().findViewById(R.id.custom_toast_view_textview)).getText().toString();
    }

    /** The next activity the screen starts, waiting for it. */
    public static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so repeated calls walk through the
        // started activities in order.
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The texts a person sees on the screen, in layout order. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE cuts off its whole subtree, so texts inside a hidden layout
        // are never collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their text counts; empty texts are
        // skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
