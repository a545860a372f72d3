/*
 * Static helpers that report device facts: screen sizes, CPU type from Build or the first lines of
 * /proc/cpuinfo, navigation and status bar heights, a notch setting, low-memory device matching
 * and the process's memory use. CPU info and the real screen size are computed once and kept in
 * static fields. A failed CPU read leaves that cache empty, so the next call tries again.
 * getRunningMemory relies on convertToInt to turn memory statistic strings into numbers.
 */
package com.xiaomi.misubscreenui.light.aod.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.DisplayInfo;
import android.view.WindowManager;

import com.tencent.mmkv.MMKV;
import com.xiaomi.misubscreenui.SubScreenUiApplication;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class DeviceInfo {
    private static final String TAG = "DeviceInfo";

    private static String[] sCpuInfo = null;
    private static DisplayMetrics mDisplayMetrics = null;
    private static final int DEFAULT_SOFTINPUT_HEIGHT = 200;

    private static final long VALUE_LOW_MEM_KB = 2 * 2 * 1024 * 1024;
    private static final String SOFTINPUT_HEIGHT = "softinput_height";
    private static final String MEM_LEVEL = "MemLevel";
    private static final String key = "obiew";
    private static float mBitmapScaleRatio = -1.0f;
    private static int mScreenDensity = -1;

    private static Point sScreenRealSize;

    public static int getScreenWidth(Activity activity) {
        return getDisplayMetrics(activity).widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        return getDisplayMetrics(activity).heightPixels;
    }

    /**
     * A fresh DisplayMetrics is filled on every call, so width and height follow the current
     * orientation.
     */
    private static DisplayMetrics getDisplayMetrics(Activity activity) {
        DisplayMetrics outMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics;
    }

    /**
     * Returns a two-element array: [0] is the first line of /proc/cpuinfo from its third
     * whitespace token on, each token followed by a space, and [1] is the third token of the
     * second line. For example "Processor : ARMv7 rev 1" gives "ARMv7 rev 1 ". Returns null while
     * no read has succeeded.
     */
    public static String[] getCpuInfo() {
        if (sCpuInfo == null) {
            String[] cpuInfo = new String[2];
            cpuInfo[0] = "";
            cpuInfo[1] = "";

            try (FileReader fr = new FileReader("/proc/cpuinfo");
                 BufferedReader reader = new BufferedReader(fr, 8192)) {
                String cpuName = reader.readLine();
                String[] tokens = cpuName.split("\\s+");

                for (int i = 2; i < tokens.length; ++i) {
                    cpuInfo[0] = cpuInfo[0] + tokens[i] + " ";
                }

                String cpuFrequency = reader.readLine();
                tokens = cpuFrequency.split("\\s+");
                cpuInfo[1] = cpuInfo[1] + tokens[2];
                // Stored only after both lines were parsed, so an IOException part way through
                // leaves nothing cached.
                sCpuInfo = cpuInfo;
            } catch (IOException ignore) {
                // 读取失败时保持未缓存状态
            }
        }

        return sCpuInfo;
    }

    /**
     * Prefers Build.CPU_ABI lowercased; only when it is empty does it fall back to the cpuinfo
     * name, and if that is missing too it returns the empty CPU_ABI value itself.
     */
    public static String getCpuType() {
        String cpuType;
        if (TextUtils.isEmpty(Build.CPU_ABI)) {
            String[] info = getCpuInfo();
            cpuType = (info == null || TextUtils.isEmpty(info[0])) ? Build.CPU_ABI
                    : info[0].toLowerCase();
        } else {
            cpuType = Build.CPU_ABI.toLowerCase();
        }
        return cpuType;
    }

    public static boolean isArmCpu() {
        String cpu = getCpuType();
        if (TextUtils.isEmpty(cpu)) {
            return false;
        }
        // Plain substring match on the lowercased type, e.g. "armeabi-v7a" matches both "arm" and
        // "v7".
        return cpu.contains("arm");
    }

    public static boolean isArmV7Cpu() {
        String cpu = getCpuType();
        if (TextUtils.isEmpty(cpu)) {
            return false;
        }
        return cpu.contains("v7");
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + "-" + Build.MODEL;
    }

    /**
     * Each byte is masked to 0..255 and written as two lowercase hex digits, padding single digits
     * with 0: byte 10 gives "0a", byte -1 gives "ff". The output is twice as long as the input.
     */
    public static String byte2hex(byte[] bytes) {
        StringBuffer buffer = new StringBuffer(bytes.length);
        int length = bytes.length;

        for (int index = 0; index < length; ++index) {
            int value = bytes[index] & 255;
            String hex = Integer.toHexString(value);
            if (hex.length() == 1) {
                buffer.append("0");
                buffer.append(hex);
            } else {
                buffer.append(hex);
            }
        }

        return String.valueOf(buffer);
    }

    /**
     * Pixel difference between the full display height (getRealMetrics) and the height given to
     * apps (getMetrics); e.g. 2400 real and 2270 usable gives 130. Returns 0 when the usable
     * height is not smaller.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static int getVKeyBarHeight(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)context.getSystemService(Activity.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);
        int heightWithoutVKey = dm.heightPixels;
        windowManager.getDefaultDisplay().getRealMetrics(dm);
        int heightWithVKey = dm.heightPixels;
        return heightWithVKey > heightWithoutVKey
                ? (heightWithVKey - heightWithoutVKey)
                : 0;
    }

    /**
     * Computed once from the application instance and cached with the shorter side as x and the
     * longer as y, so the result is portrait-shaped whatever the rotation. Up to Android R it uses
     * getRealSize, later the display's logical size. A new Point is returned so callers cannot
     * change the cache.
     */
    @SuppressLint({"NewApi"})
    public static Point getRealSize() {
        DisplayInfo displayInfo = new DisplayInfo();
        if (sScreenRealSize == null) {
            WindowManager wm = (WindowManager)
                    SubScreenUiApplication.sInstance.getSystemService(Context.WINDOW_SERVICE);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                Point outSize = new Point();
                wm.getDefaultDisplay().getRealSize(outSize);
                sScreenRealSize = new Point(Math.min(outSize.x, outSize.y), Math.max(outSize.x, outSize.y));
            } else {
                wm.getDefaultDisplay().getDisplayInfo(displayInfo);
                sScreenRealSize = new Point(Math.min(displayInfo.logicalWidth, displayInfo.logicalHeight), Math.max(displayInfo.logicalWidth, displayInfo.logicalHeight));
            }
        }

        return new Point(sScreenRealSize);
    }

    // 获取状态栏高度
    public static int getStatusBarHeight(Context context){
        // 获得状态栏高度
        Resources resources = context.getResources();
        // 获得相应资源ID
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        // 获取值
        return resources.getDimensionPixelSize(resourceId);
    }

    /**
     * True only when the global setting force_black_v2 equals 1; an absent setting counts as 0.
     */
    public static boolean isNotchHide(Context context){
        return Settings.Global.getInt(context.getContentResolver(), "force_black_v2", 0) == 1;
    }

    /**
     * 从默认 MMKV 中读取保存的内存等级，未取到时返回 -1
     */
    private static long getTotalMem() {
        MMKV defaultMMKV = MMKV.defaultMMKV();
        if (defaultMMKV != null) {
            return defaultMMKV.decodeLong(MEM_LEVEL, -1);
        }
        return -1;
    }

    private static final String[] LOW_MEM_DEVICE = { "laurus", "sirius" };

    private static boolean sLowMemDevice = false;

    /**
     * Matches miui.os.Build.DEVICE exactly against LOW_MEM_DEVICE; sLowMemDevice, when true, skips
     * the lookup.
     */
    public static boolean isLowMemDevice() {
        if (sLowMemDevice) {
            return true;
        }
        String device = miui.os.Build.DEVICE;
        for(int i = 0; i < LOW_MEM_DEVICE.length; i++) {
            if (device.equals(LOW_MEM_DEVICE[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sums six summary memory statistics of the current process, each parsed by convertToInt with
     * 0 for missing values, and returns megabytes; e.g. a 153600 KB total gives 150.0. Any
     * exception, or an empty info array, yields 0.
     */
    public static double getRunningMemory(Context context) {
        double res = 0;
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            int pid = android.os.Process.myPid();
            Debug.MemoryInfo[] memoryInfoArray = activityManager.getProcessMemoryInfo(new int[]{pid});
            if(memoryInfoArray.length>0) {
                // 各项内存统计（KB）求和后换算为 MB
                String javaheap = memoryInfoArray[0].getMemoryStat("summary.java-heap");
                String nativeheap = memoryInfoArray[0].getMemoryStat("summary.native-heap");
                String graphics = memoryInfoArray[0].getMemoryStat("summary.graphics");
                String stack = memoryInfoArray[0].getMemoryStat("summary.stack");
                String code = memoryInfoArray[0].getMemoryStat("summary.code");
                String others = memoryInfoArray[0].getMemoryStat("summary.system");
                int totalPss = convertToInt(javaheap, 0)
                        + convertToInt(nativeheap, 0)
                        + convertToInt(graphics, 0)
                        + convertToInt(stack, 0)
                        + convertToInt(code, 0)
                        + convertToInt(others, 0);
                if (totalPss >= 0) {
                    res = totalPss/1024.0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Null or blank input gives defaultValue. Integer parsing rejects decimals and surrounding
     * spaces, so the Double attempt catches those and truncates toward zero: "12.7" gives 12 and "
     * 5 " gives 5. Anything still unparsable gives defaultValue.
     */
    private static int convertToInt(Object value, int defaultValue) {
        if (value == null || "".equals(value.toString().trim()))
            return defaultValue;
        try {
            return Integer.valueOf(value.toString());
        } catch (Exception e) {
        }
        try {
            return Integer.valueOf(String.valueOf(value));
        } catch (Exception e) {
        }
        try {
            return Double.valueOf(value.toString()).intValue();
        } catch (Exception e) {
        }
        return defaultValue;
    }
}
