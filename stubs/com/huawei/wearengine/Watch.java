// Stand-in for the watch SDK com.huawei.wearengine: the one paired watch that it talks to.
package com.huawei.wearengine;

import android.os.Handler;
import android.os.Looper;

import com.huawei.wearengine.p2p.Message;
import com.huawei.wearengine.p2p.Receiver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The phone's wear service and its one watch, as the start and the tests set them up. The watch
 * answers later on the main looper, and each answer reads this state when it comes.
 */
public class Watch {
    public static Watch paired = new Watch();

    /** Whether the phone's wear service is there. */
    public boolean service = true;
    public boolean granted = false;
    /** The user's answer to a permission request: "allow", "deny" or "cancel". */
    public String answer = "allow";
    public boolean bonded = true;
    public boolean connected = true;
    public String uuid = "watch-1";
    public Set<String> apps = new HashSet<>(Set.of("com.example.course"));
    /** The app on the watch's screen, or null. */
    public String openApp = "com.example.course";
    /** The receiver registered on the phone, shared by every P2pClient. */
    public Receiver receiver;
    /** What the watch received, in order. */
    public final List<Message> received = new ArrayList<>();

    /** Opens an app on the watch, which tells a registered receiver that it is waiting. */
    public void open(String app) {
        openApp = app;
        later(() -> {
            if (receiver != null) {
                Message.Builder builder = new Message.Builder();
                builder.setPayload("waiting".getBytes());
                receiver.onReceiveMessage(builder.build());
            }
        });
    }

    public static void later(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
