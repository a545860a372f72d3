/*
 * Splits two snapshots of media controllers into those that disappeared and those that are new,
 * matching controllers by session token rather than by object identity.
 */
package com.miui.miplay.audio.service.utils;

import android.media.session.MediaController;

import androidx.annotation.Nullable;

import java.util.List;

public class MediaControllerDiffUtils {
    /**
     * Results are appended to the caller's incrementalList and removedList without clearing them.
     * A null oldList makes every updated controller new and none removed. Example: old {A,B} and
     * update {B,C} add A to removed and C to incremental.
     */
    public static void diffExistLocked(@Nullable List<MediaController> oldList,
                                       List<MediaController> updateList,
                                       List<MediaController> incrementalList,
                                       List<MediaController> removedList) {
        // Remove MediaControllers not exist now
        if (oldList != null) {
            for (MediaController controller : oldList) {
                if (!contains(updateList, controller)) {
                    removedList.add(controller);
                }
            }
        }

        // Add currently active sessions
        for (MediaController controller : updateList) {
            if (!contains(oldList, controller)) {
                incrementalList.add(controller);
            }
        }
    }

    /**
     * Linear scan, so a full diff costs old size times update size token comparisons.
     */
    private static boolean contains(@Nullable List<MediaController> list, MediaController mediaController) {
        if (list == null) {
            return false;
        }

        for (MediaController oldController : list) {
            if (oldController.getSessionToken().equals(mediaController.getSessionToken())) {
                return true;
            }
        }

        return false;
    }
}
