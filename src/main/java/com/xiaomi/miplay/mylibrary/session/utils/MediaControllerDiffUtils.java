/*
 * Compares two snapshots of media controllers to find which sessions disappeared and which
 * appeared, matching by session token rather than by object identity.
 */
package com.xiaomi.miplay.mylibrary.session.utils;

import android.media.session.MediaController;

import androidx.annotation.Nullable;

import java.util.List;

public class MediaControllerDiffUtils {

    /**
     * diff 正在续的的 remove 和 add 的部分
     *
     * @param oldControllers old
     * @param newControllers new 正在续的
     * @param add            add
     * @param remove         remove
     */
    public static void diffExistLocked(@Nullable List<MediaController> oldControllers,
                                       List<MediaController> newControllers,
                                       List<MediaController> add,
                                       List<MediaController> remove) {
        // With no old list, nothing is removed and every new controller is treated as added.
        if (oldControllers != null) {
            for (MediaController oldController : oldControllers) {
                if (!contains(newControllers, oldController)) {
                    // Results are appended to the caller's lists, which are not cleared first.
                    remove.add(oldController);
                }
            }
        }

        for (MediaController newController : newControllers) {
            // A duplicate entry in the new list that is missing from the old one is added once per
            // occurrence.
            if (!contains(oldControllers, newController)) {
                add.add(newController);
            }
        }
    }

    private static boolean contains(@Nullable List<MediaController> list,
                                    MediaController item) {
        if (list == null) {
            return false;
        }

        for (MediaController c : list) {
            // Tokens are compared because two separate MediaController objects can wrap the same
            // session.
            if (c.getSessionToken().equals(item.getSessionToken())) {
                return true;
            }
        }
        return false;
    }
}
