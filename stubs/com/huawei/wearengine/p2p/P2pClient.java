// Stand-in for the watch SDK com.huawei.wearengine: talks to the peer app on the paired watch.
package com.huawei.wearengine.p2p;

import com.huawei.wearengine.Task;
import com.huawei.wearengine.Watch;
import com.huawei.wearengine.device.Device;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

public class P2pClient {
    private String peerPkgName;

    public void setPeerPkgName(String pkgName) {
        peerPkgName = pkgName;
    }

    /** The stand-in's watch checks no signatures. */
    public void setPeerFingerPrint(String fingerPrint) {
    }

    public Task<Boolean> isAppInstalled(Device device, String pkgName) {
        return Task.done(Watch.paired.apps.contains(pkgName));
    }

    public Task<Void> registerReceiver(Device device, Receiver receiver) {
        Watch.paired.receiver = receiver;
        return Task.done(null);
    }

    public Task<Void> unregisterReceiver(Receiver receiver) {
        if (Watch.paired.receiver == receiver) Watch.paired.receiver = null;
        return Task.done(null);
    }

    /** The peer answers 202 while it is open on the watch. */
    public Task<Void> ping(Device device, PingCallback callback) {
        Watch.later(() -> callback.onPingResult(peerOpen() ? 202 : 200));
        return Task.done(null);
    }

    /**
     * A file arrives only while the peer is open, and reports progress, then 207; otherwise the
     * watch keeps nothing and answers a code above 1990000000. Data always arrives.
     */
    public Task<Void> send(Device device, Message message, SendCallback callback) {
        if (!Watch.paired.connected) return Task.failed("device not connected");
        Watch.later(() -> {
            if (message.file != null) {
                if (!peerOpen()) {
                    callback.onSendResult(1990000001);
                    return;
                }
                try {
                    message.data = Files.readAllBytes(message.file.toPath());
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                Watch.later(() -> callback.onSendProgress(50));
                Watch.later(() -> callback.onSendProgress(100));
            }
            Watch.paired.received.add(message);
            Watch.later(() -> callback.onSendResult(207));
        });
        return Task.done(null);
    }

    private boolean peerOpen() {
        return peerPkgName != null && peerPkgName.equals(Watch.paired.openApp);
    }
}
