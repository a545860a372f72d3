/*
 * Sink for a device's audio stream: open, receive chunks, flush, close; the int results use 0 for
 * success.
 */
package com.miui.miplay.audio.service.device;

import java.io.IOException;

//设备码流输出器
public interface StreamOutput {

    /**
     * @return 0:success
     */
    int open();

    int onStreamRead(byte[] data, int offset, int length) throws IOException;

    /**
     * @return 0:success
     */
    int flush();

    /**
     * @return 0:success
     */
    int close();

    boolean isOpen();
}
