/*
 * Abstract receiver that tracks the current and previous Android user by listening for the
 * user-switch broadcast. The action and extra names are read by reflection through Utility, and
 * the starting id comes from Utility.getCurrentUserId. The constructor registers the receiver on
 * the given context, and stopTracking unregisters it from that same context. Unregistering a
 * second time throws, so call stopTracking only once. Subclasses get onUserSwitched only when the
 * id actually changes.
 */
package com.xiaomi.misubscreenui.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.lang.reflect.InvocationTargetException;

public abstract class CurrentUserTracker extends BroadcastReceiver {

    private Context         mContext;
    private int             mCurrentUserId;
    /**
     * Updated on every switch broadcast, even one for the same user. After a repeated broadcast it
     * equals the current id.
     */
    private int             mPreviousUserId;

    public CurrentUserTracker( Context context ) {
        String action = null;
        try {
            action = Utility.getIntentHiddenValues("ACTION_USER_SWITCHED");
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
            // reflection failed, keep the default value
        }
        IntentFilter filter = new IntentFilter(action);
        context.registerReceiver(this, filter);
        try {
            mCurrentUserId = Utility.getCurrentUserId();
            // Previous starts equal to current, so no switch is implied before the first
            // broadcast. If reflection fails, both keep their default of 0.
            mPreviousUserId = mCurrentUserId;
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            // reflection failed, keep the default value
        }
        mContext = context;
    }

    /**
     * Returns the current user ID as tracked by this instance.
     */
    public int getCurrentUserId() {
        return mCurrentUserId;
    }

    public int getPreviousUserId() {
        return mPreviousUserId;
    }

    @Override
    public void onReceive( Context context, Intent intent ) {
        String intentAction = null;
        try {
            intentAction = Utility.getIntentHiddenValues("ACTION_USER_SWITCHED");
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
            // reflection failed, keep the default value
        }
        if( intentAction.equals( intent.getAction() ) ) {
            int oldId = mCurrentUserId;
            String userHandleExtra = null;
            try {
                userHandleExtra = Utility.getIntentHiddenValues("EXTRA_USER_HANDLE");
            } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
                // reflection failed, keep the default value
            }
            mPreviousUserId = mCurrentUserId;
            // A missing extra reads as user 0. Example: with current 0, a broadcast for user 10
            // sets previous to 0 and current to 10, then calls onUserSwitched(10).
            mCurrentUserId = intent.getIntExtra(userHandleExtra, 0);
            if( oldId != mCurrentUserId ) {
                onUserSwitched( mCurrentUserId );
            }
        }
    }

    public void stopTracking() {
        mContext.unregisterReceiver( this );
    }

    public abstract void onUserSwitched( int newUserId );

    public boolean isCurrentUserOwner(){
        int userOwner = -1;
        try {
            userOwner = Utility.getUserHandleHiddenValues("USER_OWNER");
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
            // reflection failed, keep the default value
        }
        // If reading USER_OWNER by reflection fails, the comparison is made against -1.
        return mCurrentUserId == userOwner;
    }
}
