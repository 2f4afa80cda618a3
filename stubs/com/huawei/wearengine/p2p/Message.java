// Stand-in for the watch SDK com.huawei.wearengine: a data message (type 1) or a file (type 2).
package com.huawei.wearengine.p2p;

import java.io.File;

public class Message {
    int type;
    byte[] data;
    File file;

    public int getType() {
        return type;
    }

    /** The bytes, for a file those that the watch took when it arrived. */
    public byte[] getData() {
        return data;
    }

    public static class Builder {
        private final Message message = new Message();

        public void setPayload(byte[] data) {
            message.type = 1;
            message.data = data;
        }

        public void setPayload(File file) {
            message.type = 2;
            message.file = file;
        }

        public Message build() {
            return message;
        }
    }
}
