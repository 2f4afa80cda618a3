// Stand-in for the watch SDK com.huawei.wearengine.
package com.huawei.wearengine.auth;

public interface AuthCallback {
    void onOk(Permission[] permissions);

    void onCancel();
}
