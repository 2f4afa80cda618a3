// Stand-in for the watch SDK com.huawei.wearengine.
package com.huawei.wearengine.p2p;

public interface PingCallback {
    void onPingResult(int resultCode);
}
