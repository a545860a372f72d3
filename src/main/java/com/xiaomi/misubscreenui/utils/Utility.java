/*
 * Static helpers that load an app icon and turn it into a bitmap, close a Closeable while ignoring
 * IOException, and use reflection on hidden platform fields and methods to find the sub display,
 * the current user and hidden constants. loadAppIcon can return null and drawableToBitmap accepts
 * null, so the two can be chained directly. The reflection helpers either pass the checked
 * reflection exceptions to the caller or, for the sub display check, log the failure and report
 * false.
 */
package com.xiaomi.misubscreenui.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.UserHandle;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class Utility {
    public static Drawable loadAppIcon(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            // Flags of 0 ask for no extra metadata; a package that is not installed yields null
            // below instead of an exception.
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            return appInfo.loadIcon(pm);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) return null;
        // The drawable must report a positive intrinsic width and height, since createBitmap
        // rejects zero or negative sizes; the bounds are then set to the full canvas so the
        // drawable fills the bitmap.
        Bitmap result = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return result;
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    // Checks via hidden fields whether a recent task is shown on the sub display.
    public static boolean isSubDisplayCameraShowing(Context context) {
        try {
            // Any failure here or in the loop, such as a missing field or a null value being
            // unboxed, is caught below and reported as false.
            int subDisplayId = (Integer) ReflectHelper.getStaticFieldValue("android.view.Display", "VICE_DISPLAY");
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RecentTaskInfo> recentTasks =
                    am.getRecentTasks(Integer.MAX_VALUE, ActivityManager.RECENT_WITH_EXCLUDED);
            for (int i = 0; i < recentTasks.size(); i++) {
                ActivityManager.RecentTaskInfo info = recentTasks.get(i);
                int displayId = (Integer) ReflectHelper.getFieldValue(info, "displayId");
                if (displayId == subDisplayId && info.baseActivity != null) {
                    LogUtil.d(Utility.class, "The subDisplay camera is displaying");
                    return true;
                }
            }
        } catch (Exception e) {
            LogUtil.d(Utility.class, "check camera mapping failed!" + e);
        }
        return false;
    }

    public static String getIntentHiddenValues(String hiddenVarName) throws ClassNotFoundException,
            NoSuchFieldException, IllegalAccessException {
        Field handle = Intent.class.getDeclaredField(hiddenVarName);
        handle.setAccessible(true);
        // The field is static, so Field.get ignores the Intent.class argument; the value is
        // returned through toString.
        return handle.get(Intent.class).toString();
    }

    public static int getCurrentUserId() throws NoSuchMethodException,
            IllegalAccessException, InvocationTargetException {
        Method getCurrentUser = ActivityManager.class.getDeclaredMethod("getCurrentUser");
        getCurrentUser.setAccessible(true);
        // getCurrentUser is static, so invoke ignores the receiver; the boxed result is parsed
        // back to an int through its string form.
        return Integer.valueOf((getCurrentUser.invoke(ActivityManager.class)).toString());
    }

    public static int getUserHandleHiddenValues(String hiddenVarName) throws ClassNotFoundException,
            NoSuchFieldException, IllegalAccessException {
        Field handle = UserHandle.class.getDeclaredField(hiddenVarName);
        handle.setAccessible(true);
        // Same static read as getIntentHiddenValues, but the value must print as a decimal integer
        // or Integer.valueOf throws NumberFormatException.
        return Integer.valueOf((handle.get(UserHandle.class)).toString());
    }

}
