// Stand-in for the watch SDK com.huawei.wearengine: lists the paired watch.
package com.huawei.wearengine.device;

import com.huawei.wearengine.Task;
import com.huawei.wearengine.Watch;

import java.util.ArrayList;
import java.util.List;

public class DeviceClient {
    public Task<Boolean> hasAvailableDevices() {
        if (!Watch.paired.service) return Task.failed("no wear service");
        return Task.done(Watch.paired.bonded);
    }

    public Task<List<Device>> getBondedDevices() {
        List<Device> devices = new ArrayList<>();
        if (Watch.paired.bonded) devices.add(new Device());
        return Task.done(devices);
    }
}
