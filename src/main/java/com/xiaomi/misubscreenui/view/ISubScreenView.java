/*
 * Contract for views that can hand out an application context.
 */
package com.xiaomi.misubscreenui.view;

import android.content.Context;

public interface ISubScreenView {

    Context getApplicationContext();

}
