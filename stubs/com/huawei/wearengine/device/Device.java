// Stand-in for the watch SDK com.huawei.wearengine: the paired watch as the phone sees it.
package com.huawei.wearengine.device;

import com.huawei.wearengine.Watch;

public class Device {
    public String getUuid() {
        return Watch.paired.uuid;
    }

    public boolean isConnected() {
        return Watch.paired.connected;
    }
}
