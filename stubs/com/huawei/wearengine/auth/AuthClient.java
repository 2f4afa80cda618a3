// Stand-in for the watch SDK com.huawei.wearengine: asks for the permission that Watch holds.
package com.huawei.wearengine.auth;

import com.huawei.wearengine.Task;
import com.huawei.wearengine.Watch;

public class AuthClient {
    public Task<Boolean> checkPermission(Permission permission) {
        if (!Watch.paired.service) return Task.failed("no wear service");
        return Task.done(Watch.paired.granted);
    }

    /** Asks the user, whose answer Watch.answer holds. */
    public Task<Void> requestPermission(AuthCallback callback, Permission... permissions) {
        Watch watch = Watch.paired;
        if (!watch.service) return Task.failed("no wear service");
        switch (watch.answer) {
            case "allow":
                watch.granted = true;
                callback.onOk(permissions);
                break;
            case "deny":
                callback.onOk(new Permission[0]);
                break;
            default:
                callback.onCancel();
        }
        return Task.done(null);
    }
}
