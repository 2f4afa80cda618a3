/*
 * Plays one user session as a single JUnit test and prints a trace instead of asserting. After
 * each step, show drains the main looper so the watch's posted answers run, prints any toast
 * raised since the last step, then prints both buttons' labels, their enabled states and the
 * progress bar. At the end every message the watch received is listed.
 */
package com.course.gthelper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.ProgressBar;

import com.huawei.wearengine.Watch;
import com.huawei.wearengine.p2p.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: Robolectric hosts MainActivity, with the stand-in's watch (stubs/) paired, connected
 * and the companion app open on it. It does what a user does and prints what the screen shows and
 * what the watch received. -Dcos=FILE picks FILE in the picker; -Ddata=FILE hands FILE's bytes in
 * as another app would.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private MainActivity activity;
    /**
     * Toasts already printed; show compares against this count to print only new ones.
     */
    private int toasts;

    @Test
    public void start() throws Exception {
        // Either property may be unset: without data the launch intent carries no extra, and
        // without cos nothing is picked, so only the launch steps run.
        String cos = System.getProperty("cos"), data = System.getProperty("data");
        Intent launch = new Intent();
        if (data != null) launch.putExtra("data", Files.readAllBytes(Paths.get(data)));
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        show("launched");
        // The privacy notice is there because a fresh Robolectric run has no stored "read" flag.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        show("privacy notice confirmed");
        // Watch.paired starts ungranted with the answer allow, so this tap asks and is granted.
        activity.findViewById(R.id.getPermission).performClick();
        show("getPermission tapped, allowed");
        if (cos != null) {
            activity.findViewById(R.id.send).performClick();
            Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
            System.out.println("picker opened: " + picker.getAction() + " " + picker.getType());
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(new File(cos))));
            show(cos + " picked");
        }
        System.out.println("the watch received " + Watch.paired.received.size() + " items:");
        for (Message message : Watch.paired.received) {
            String text = new String(message.getData(), StandardCharsets.UTF_8);
            // Type 2 is a file and any other type a data message. Text is printed for data
            // messages and for the first message.
            System.out.println((message.getType() == 2 ? "file, " : "data, ") + message.getData().length
                    + " bytes" + (message.getType() == 1 || message == Watch.paired.received.get(0) ? ": " + text : ""));
        }
    }

    /** Lets the watch answer, one by one, then prints each new toast and the screen. */
    private void show(String step) {
        // Toasts are checked before the idle test, so a toast shown by the last task is still
        // printed before the loop ends.
        for (ShadowLooper looper = shadowOf(Looper.getMainLooper()); ; looper.runOneTask()) {
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            if (looper.isIdle()) break;
        }
        Button permission = activity.findViewById(R.id.getPermission), send = activity.findViewById(R.id.send);
        ProgressBar bar = activity.findViewById(R.id.progress);
        System.out.println("== " + step + ": getPermission \"" + permission.getText() + "\" "
                + (permission.isEnabled() ? "enabled" : "disabled") + ", send \"" + send.getText() + "\" "
                + (send.isEnabled() ? "enabled" : "disabled") + ", progress " + bar.getProgress() + "/" + bar.getMax());
    }
}
