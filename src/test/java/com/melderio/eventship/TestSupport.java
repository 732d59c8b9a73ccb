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

    private static FakeServer server;

    private TestSupport() {
    }

    /** The server replacement, started once per test run; the app is pointed at it. */
    public static synchronized FakeServer server() {
        if (server == null) {
            try {
                server = new FakeServer(0).start();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
        System.setProperty(HttpClient.SERVER_PROPERTY, server.url());
        return server;
    }

    /**
     * Registers the phone number with the server through the app's own calls (code request, then
     * activation) and leaves the app signed in as that user, as the register screens do.
     */
    public static void signIn(Context context, String phone, String password) {
        ContentValues codeParams = new ContentValues();
        codeParams.put("user_id", phone);
        call(callback -> UserApi.getVcodeRegister(context, codeParams, callback));
        ContentValues activateParams = new ContentValues();
        activateParams.put("user_id", phone);
        activateParams.put("password", Md5Utils.md5(password));
        activateParams.put("verify_code", server().verifyCode(phone));
        call(callback -> UserApi.activate(context, activateParams, callback));
    }

    /** Runs one request of the app's service layer and waits for its answer; fails on a failure. */
    public static Object call(java.util.function.Consumer<ResultCallback> request) {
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
        await(() -> result[0] != null || result[1] != null);
        if (result[1] != null) {
            throw new AssertionError("request failed: " + result[1]);
        }
        return result[0];
    }

    /** Idles the main looper until the condition holds; fails after 15 s. */
    public static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            try {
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
        ReflectionHelpers.setField(RuntimeEnvironment.getActivityThread(), "mSystemContext",
                ((Application) context).getBaseContext());
        Object packages = ReflectionHelpers.getField(context.getPackageManager(), "mPM");
        ReflectionHelpers.setField(context.getPackageManager(), "mPM", Proxy.newProxyInstance(
                packages.getClass().getClassLoader(), packages.getClass().getInterfaces(),
                (proxy, method, args) -> method.getName().equals("getSdkSandboxPackageName") ? ""
                        : method.invoke(packages, args)));
    }

    /** The next activity the screen starts, waiting for it. */
    public static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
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
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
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
