/*
 * Runs the app as a single Robolectric JUnit test. It starts a StubServer, points HttpClient at it
 * through the stub.server property, then builds the chosen activity with intent() and
 * activityClass(). settle drives the main looper until the visible text stops changing. After that
 * it prints the texts, any toast and any showing AlertDialog, and saves a screenshot. The server
 * is stopped in finally, whatever fails.
 */
package com.prinonia.it;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * The start: runs one screen of the app under Robolectric, its host here, against the stand-in
 * server of stubs/ (stub.server points the app at it). With no -Dactivity it starts the manifest's
 * launcher; -Dactivity=DetailActivity -Dextras="movie_type=int:1;movie_id=long:1399" names another
 * screen, -Dqualifiers=television a device. Once the screen's loads are done it prints what the
 * screen shows, and a toast or dialog if one is up, and writes target/&lt;Activity&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(0);
        // Set before any activity is built, so the screen's very first requests already go to the
        // server.
        System.setProperty("stub.server", server.base());
        try {
            String qualifiers = System.getProperty("qualifiers", "");
            if (!qualifiers.isEmpty()) {
                // Applied before the activity is built so its configuration and resources use
                // these qualifiers.
                RuntimeEnvironment.setQualifiers(qualifiers);
            }
            // setup drives the activity through create, start and resume and makes it visible.
            Activity activity = Robolectric.buildActivity(activityClass(), intent()).setup().get();
            List<String> shown = settle(activity);
            System.out.println("== " + activity.getClass().getSimpleName());
            for (String text : shown) {
                System.out.println(text);
            }
            // getTextOfLatestToast is null when no toast was shown.
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Printed only for an AlertDialog that is still showing; other dialog types and
            // dismissed dialogs are skipped.
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getMessage());
            }
            screenshot(activity);
        } finally {
            server.stop();
        }
    }

    private static Intent intent() {
        Context context = RuntimeEnvironment.getApplication();
        String name = System.getProperty("activity", "");
        if (name.isEmpty()) {
            // With no activity property, the package's launch intent is used.
            return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        }
        // A name without a dot is taken as a class in com.prinonia.it, so DetailActivity becomes
        // com.prinonia.it.DetailActivity.
        Intent intent = new Intent().setClassName(context, name.contains(".") ? name : "com.prinonia.it." + name);
        // For example, "movie_type=int:1;movie_id=long:1399" gives an int extra 1 and a long extra
        // 1399. Entries without "=" are skipped, which covers the single empty entry when extras
        // is unset. Keys are trimmed and values are not, and a bad number throws
        // NumberFormatException.
        for (String extra : System.getProperty("extras", "").split(";")) {
            if (!extra.contains("=")) {
                continue;
            }
            String key = extra.substring(0, extra.indexOf('=')).trim();
            String value = extra.substring(extra.indexOf('=') + 1);
            // Values without an int: or long: prefix go in as strings.
            if (value.startsWith("int:")) {
                intent.putExtra(key, Integer.parseInt(value.substring(4)));
            } else if (value.startsWith("long:")) {
                intent.putExtra(key, Long.parseLong(value.substring(5)));
            } else {
                intent.putExtra(key, value);
            }
        }
        return intent;
    }

    private static Class<? extends Activity> activityClass() throws ClassNotFoundException {
        // Reads the component class out of the same Intent that intent() builds, loads it, and
        // checks that it is an Activity.
        return Class.forName(intent().getComponent().getClassName()).asSubclass(Activity.class);
    }

    /** Lets the main looper and the background loads run until what the screen shows stays the same. */
    private static List<String> settle(Activity activity) throws InterruptedException {
        List<String> last = null;
        int still = 0;
        // Runs at most 150 rounds. It stops once 10 rounds in a row match the one before, which
        // takes at least 11 snapshots, about 1.1 s of sleep; the upper bound is about 15 s.
        for (int i = 0; i < 150 && still < 10; i++) {
            // The real sleep gives io-thread requests time to finish. idleFor then runs
            // main-looper tasks, including results posted back by observeOn, and moves the looper
            // clock forward.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            List<String> now = new ArrayList<>();
            collect(activity.getWindow().getDecorView(), now);
            still = now.equals(last) ? still + 1 : 0;
            last = now;
        }
        // Returns the last snapshot even when the screen never settled within 150 rounds.
        return last;
    }

    private static void collect(View view, List<String> out) {
        // isShown is false when the view or any ancestor is not visible, so hidden subtrees are
        // skipped. Texts are collected depth first.
        if (!view.isShown()) {
            return;
        }
        // Buttons and other TextView subclasses count too; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static void screenshot(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap has the decor view's laid-out size, and native graphics mode makes draw
        // render real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist or FileOutputStream throws.
        String file = "target/" + activity.getClass().getSimpleName() + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }
}
