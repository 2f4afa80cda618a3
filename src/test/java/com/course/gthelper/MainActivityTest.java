/*
 * Drives MainActivity under Robolectric against the shared Watch.paired, whose fields the wear SDK
 * classes read when they answer. Each test starts from a fresh watch with permission granted,
 * launches the activity, taps buttons or feeds it a picker result, then runs the main looper so
 * the watch's posted answers arrive. A transfer is judged by the messages in watch.received, the
 * latest toast, the progress bar and whether part files remain in the external data folder. The
 * helpers share one looper and one watch, so a test can stop mid-transfer with runUntilReceived,
 * change the watch, then idle the rest.
 */
package com.course.gthelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.huawei.wearengine.Watch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * One course on the first day in week 1 only, so of the twenty weekly parts only the first
     * lists PE, as assertSentAll checks; start becomes the final date message.
     */
    private static final String TIMETABLE = "{\"start\":\"2026-09-07\",\"courses\":"
            + "[[{\"name\":\"PE\",\"place\":\"G\",\"s\":\"8:00\",\"l\":\"1:45\",\"week\":[\"1\"]}]]}";
    /**
     * The watch posts its answers to this looper, and they wait there until a test calls
     * runOneTask or idle.
     */
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    private Watch watch;

    @Before
    public void pairWatch() {
        // A new Watch replaces the static one so that messages, the receiver and flags from an
        // earlier test or step do not carry over. A new Watch starts ungranted, hence the flag.
        watch = Watch.paired = new Watch();
        watch.granted = true;
    }

    private MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Taps send and picks a file holding text; the watch answers once the looper runs. */
    private MainActivity pick(MainActivity activity, String text) throws Exception {
        File file = new File(activity.getCacheDir(), "picked.cos");
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return pick(activity, Uri.fromFile(file));
    }

    private MainActivity pick(MainActivity activity, Uri uri) {
        activity.findViewById(R.id.send).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("*/*", picker.getType());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        return activity;
    }

    /**
     * Runs one task at a time so a test can stop right after the count-th message and change the
     * watch before the rest; it spins forever if that count never comes.
     */
    private void runUntilReceived(int count) {
        while (watch.received.size() < count) looper.runOneTask();
    }

    private String received(int i) {
        return new String(watch.received.get(i).getData(), StandardCharsets.UTF_8);
    }

    /**
     * A full transfer is 21 messages: 20 weekly part files (type 2), with week 1 first holding PE
     * and week 2 without it, then one data message carrying the start date.
     */
    private void assertSentAll() {
        assertEquals(21, watch.received.size());
        assertTrue(received(0).contains("\"n\":\"PE\""));
        assertFalse(received(1).contains("PE"));
        assertEquals(2, watch.received.get(19).getType());
        assertEquals("date:2026-09-07", received(20));
    }

    private void assertNoParts(MainActivity activity) {
        assertEquals(0, activity.getExternalFilesDir("data").list().length);
    }

    private void assertGranted(MainActivity activity, boolean granted) {
        Button permission = activity.findViewById(R.id.getPermission);
        assertEquals(granted, activity.findViewById(R.id.send).isEnabled());
        assertEquals(!granted, permission.isEnabled());
        assertEquals(granted ? "权限已获取" : "获取权限", permission.getText().toString());
    }

    @Test
    public void privacyNoticeUntilConfirmed() {
        MainActivity activity = launch(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(activity.getString(R.string.privacy), ((TextView) dialog.findViewById(R.id.content)).getText().toString());
        assertEquals(activity.getResources().getDisplayMetrics().heightPixels / 2, dialog.getWindow().getAttributes().height);
        dialog.findViewById(R.id.cancle).performClick();
        assertTrue(activity.isFinishing());

        // A cancelled notice stores nothing, so the next launch shows it again, for two dialogs in
        // all. Once it is confirmed, the "read" flag in "storage" keeps a third launch from adding
        // any.
        activity = launch(null);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(activity.getSharedPreferences("storage", Activity.MODE_PRIVATE).getBoolean("read", false));
        launch(null);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void permissionCheckedAtLaunch() {
        // At launch the activity asks checkPermission. Granted enables send; not granted, or no
        // wear service (a failed task), leaves only the permission button enabled.
        assertGranted(launch(null), true);
        watch.granted = false;
        assertGranted(launch(null), false);
        watch.granted = true;
        watch.service = false;
        assertGranted(launch(null), false);
    }

    @Test
    public void permissionRequested() {
        watch.granted = false;
        MainActivity activity = launch(null);
        // deny arrives as onOk with no permissions and cancel as onCancel; both must leave send
        // disabled, while allow enables it.
        for (String answer : new String[]{"deny", "cancel", "allow"}) {
            watch.answer = answer;
            activity.findViewById(R.id.getPermission).performClick();
            assertGranted(activity, answer.equals("allow"));
        }
        // Without the wear service the request itself fails and nothing changes.
        watch.service = false;
        activity = launch(null);
        activity.findViewById(R.id.getPermission).performClick();
        assertGranted(activity, false);
    }

    @Test
    public void pickedFileSentAsTwentyPartsAndDate() throws Exception {
        MainActivity activity = pick(launch(null), TIMETABLE);
        // Stops right after the first part lands, before its progress callbacks run; the bar
        // already reads 20 and must end at 40 of 40.
        runUntilReceived(1);
        ProgressBar bar = activity.findViewById(R.id.progress);
        assertEquals(20, bar.getProgress());
        looper.idle();
        assertSentAll();
        assertEquals(40, bar.getProgress());
        assertEquals(40, bar.getMax());
        assertEquals("传输完成", ShadowToast.getTextOfLatestToast());
        assertNoParts(activity);

        // A provider's stream may hold more than it reports available at first.
        Uri uri = Uri.parse("content://files/picked.cos");
        byte[] bytes = TIMETABLE.getBytes(StandardCharsets.UTF_8);
        // SequenceInputStream.available() reports only the current piece, 10 bytes here, although
        // the whole timetable follows.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new SequenceInputStream(
                new ByteArrayInputStream(bytes, 0, 10), new ByteArrayInputStream(bytes, 10, bytes.length - 10)));
        // The same watch is still open on the app, so only this second transfer's messages are
        // counted.
        watch.received.clear();
        pick(activity, uri);
        looper.idle();
        assertSentAll();
    }

    @Test
    public void handedInDataSent() {
        // Bytes in the data extra start a transfer at launch with no picker, privacy confirmation
        // or permission tap.
        launch(new Intent().putExtra("data", TIMETABLE.getBytes(StandardCharsets.UTF_8)));
        looper.idle();
        assertSentAll();
    }

    @Test
    public void watchWaitingStartsTransferOnce() throws Exception {
        // With no app open, ping answers 200 and nothing is sent. open posts waiting to the
        // registered receiver, and a second waiting must not start another transfer, leaving 21
        // messages.
        watch.openApp = null;
        pick(launch(null), TIMETABLE);
        looper.idle();
        assertEquals(0, watch.received.size());
        watch.open("com.example.course");
        looper.idle();
        watch.open("com.example.course");
        looper.idle();
        assertSentAll();
    }

    @Test
    public void failuresDuringSend() throws Exception {
        MainActivity activity = pick(launch(null), "not a timetable");
        looper.idle();
        assertEquals("文件异常", ShadowToast.getTextOfLatestToast());
        assertNoParts(activity);

        pick(activity, TIMETABLE);
        runUntilReceived(1);
        // From here the next send call returns a failed task.
        watch.connected = false;
        looper.idle();
        assertEquals("设备断开", ShadowToast.getTextOfLatestToast());

        // A fresh watch, since the earlier step left this one disconnected.
        pairWatch();
        pick(activity, TIMETABLE);
        runUntilReceived(1);
        // The peer is closed now, so the next file is answered with a code above 1990000000 and is
        // not kept, leaving one message.
        watch.openApp = null;
        looper.idle();
        assertEquals("发送失败，请保持设备位于传输页", ShadowToast.getTextOfLatestToast());
        assertEquals(1, watch.received.size());
        assertNoParts(activity);

        pairWatch();
        pick(activity, TIMETABLE);
        // After all 20 files, only the date message is left to fail.
        runUntilReceived(20);
        watch.connected = false;
        looper.idle();
        assertEquals("发送失败", ShadowToast.getTextOfLatestToast());
        assertNoParts(activity);
    }

    @Test
    public void nothingSentWithoutWatchOrApp() throws Exception {
        // Without the wear service the user sees a toast. A disconnected watch, or a watch without
        // the app, stops silently, so the toast count stays 1 and nothing arrives.
        watch.service = false;
        pick(launch(null), TIMETABLE);
        looper.idle();
        assertEquals("无可用设备", ShadowToast.getTextOfLatestToast());

        pairWatch();
        watch.connected = false;
        pick(launch(null), TIMETABLE);
        pairWatch();
        watch.apps.clear();
        pick(launch(null), TIMETABLE);
        looper.idle();
        assertEquals(0, watch.received.size());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void stoppedActivityIgnoresWaiting() throws Exception {
        watch.openApp = null;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        pick(controller.get(), TIMETABLE);
        looper.idle();
        controller.pause().stop();
        // Once the activity is stopped, a waiting message from the watch must not start the
        // pending transfer.
        watch.open("com.example.course");
        looper.idle();
        assertEquals(0, watch.received.size());
    }
}
