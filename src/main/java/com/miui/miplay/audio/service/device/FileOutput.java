/*
 * Writes a captured audio stream to a file in an audioCapture folder under the app's external
 * cache directory. Each open call starts a new file named by the current time in milliseconds and
 * closes any file already open. Data then goes in through onStreamRead, and flush and close
 * swallow I/O errors and return 0. Only open reports failure, with -1.
 */
package com.miui.miplay.audio.service.device;

import android.content.Context;

import androidx.annotation.Nullable;

import com.miui.miplay.audio.utils.Logger;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

//将音频捕获输出流写到文件中的输出器
public class FileOutput implements StreamOutput{
    private final static String TAG = "FileOutput";
    /**
     * The folder is created once, by the constructor, with mkdir, which makes a single level; the
     * result is only logged.
     */
    private final File mDestFileDir;

    @Nullable
    private OutputStream mOutputStream;

    public FileOutput(Context context) {
        mDestFileDir = new File(context.getExternalCacheDir(),
                "audioCapture");
        if (!mDestFileDir.exists()) {
            boolean ret = mDestFileDir.mkdir();
            Logger.d(TAG, "mkdir ret:" + ret);
        }
    }

    @Override
    public int open() {
        // The previous stream is closed before a new one is made, so each instance holds at most
        // one open file. On failure the field is set to null, so isOpen returns false.
        synchronized (this) {
            if (mOutputStream != null) {
                closeQuiet(mOutputStream);
            }
            try {
               mOutputStream = new FileOutputStream(new File(mDestFileDir, System.currentTimeMillis() + ""));
            } catch (IOException e) {
                Logger.e(TAG, "newFile", e);
                mOutputStream = null;
                return -1;
            }
        }
        return 0;
    }

    @Override
    public int onStreamRead(byte[] data, int offset, int length) throws IOException {
        mOutputStream.write(data, offset, length);
        return 0;
    }

    @Override
    public int flush() {
        // The field is copied to a local first so the null check and the flush act on the same
        // stream, even if close clears the field meanwhile.
        OutputStream outputStream = mOutputStream;
        if (outputStream != null) {
            try {
                outputStream.flush();
            } catch (IOException ignored) {
            }
        }
        return 0;
    }

    @Override
    public int close() {
        OutputStream outputStream = mOutputStream;
        if (outputStream != null) {
            closeQuiet(outputStream);
            mOutputStream = null;
        }
        return 0;
    }

    @Override
    public boolean isOpen() {
        return mOutputStream != null;
    }

    /**
     * Any exception from close is dropped, so a failed close still counts as closed for its
     * callers.
     */
    private static void closeQuiet(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception ignored) {
            }
        }
    }

}
