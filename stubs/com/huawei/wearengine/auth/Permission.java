// Stand-in for the watch SDK com.huawei.wearengine.
package com.huawei.wearengine.auth;

public enum Permission {
    DEVICE_MANAGER
}
