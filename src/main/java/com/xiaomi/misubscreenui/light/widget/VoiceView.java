/*
 * Shows a voice-state indicator on the sub screen: an animated frame icon plus a no-network icon.
 * The constructor raises the stored sub screen display time to 300000 ms and registers a
 * default-network callback. That callback turns network changes into voice-type "update" messages
 * sent through LightMessageManager rather than touching the views. initdata must run before
 * updata, because updata does nothing until both child views exist. release, or a floatstate of 4
 * in updata, puts the saved display time back and asks the listener to fade the view out.
 */
package com.xiaomi.misubscreenui.light.widget;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.xiaomi.misubscreenui.R;
import com.xiaomi.misubscreenui.light.ILightView;
import com.xiaomi.misubscreenui.light.LightMessageManager;
import com.xiaomi.misubscreenui.light.OnLightAnimationChangedListener;
import com.xiaomi.misubscreenui.light.aod.view.FrameAnimationView;
import com.xiaomi.misubscreenui.model.LightMessage;
import com.xiaomi.misubscreenui.receiver.LightDeviceStatusReceiver;
import com.xiaomi.misubscreenui.utils.SharedPreferenceUtils;

public class VoiceView extends FrameLayout implements ILightView {
    private OnLightAnimationChangedListener animationChangedListener;
    private ImageView mNetworks;
    private FrameAnimationView mVoiceIcon;
    /**
     * Both overrides build the same message and differ only in msgText. floatstate is copied from
     * LightDeviceStatusReceiver.LASTFLOAT, so a network update keeps the last known float state
     * instead of resetting the animation.
     */
    ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            LightMessageManager lightMessageManager = LightMessageManager.getInstance(VoiceView.this.mContext.getApplicationContext());
            LightMessage lightMessage = new LightMessage(LightMessage.LIGHT_MSG_TYPE_VOICE);
            lightMessage.msgText = "network_normal";
            lightMessage.floatstate = LightDeviceStatusReceiver.LASTFLOAT;
            lightMessage.msgOps = "update";
            Message message = Message.obtain();
            message.obj = lightMessage;
            message.what = 1;
            lightMessageManager.sendMessage(message);
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            LightMessageManager lightMessageManager = LightMessageManager.getInstance(VoiceView.this.mContext.getApplicationContext());
            LightMessage lightMessage = new LightMessage(LightMessage.LIGHT_MSG_TYPE_VOICE);
            lightMessage.msgText = "network_lost";
            lightMessage.floatstate = LightDeviceStatusReceiver.LASTFLOAT;
            lightMessage.msgOps = "update";
            Message message = Message.obtain();
            message.obj = lightMessage;
            message.what = 1;
            lightMessageManager.sendMessage(message);
        }
    };
    private Context mContext;
    private int currentTimeout;
    private LayoutInflater layoutInflater;
    private ConnectivityManager connectivityManager;

    @Override
    public void setLightShown(boolean shown) {
    }

    public VoiceView(Context context) {
        this(context, null);
    }

    public VoiceView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.mContext = context;
        // Saves the timeout from before this view took over (15000 ms if none is stored), so it
        // is restored when the view goes.
        this.currentTimeout = SharedPreferenceUtils.getIntParams(this.mContext, "subscreen_display_time", 15000);
        // 300000 ms is five minutes of screen time while this view is up. currentTimeout, read
        // just above, is what release and floatstate 4 write back.
        Settings.System.putInt(this.mContext.getContentResolver(), "subscreen_display_time", 300000);
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.connectivityManager = (ConnectivityManager) this.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Registration here pairs with the unregister in release, so every constructed view has to
        // be released or the callback stays registered.
        this.connectivityManager.registerDefaultNetworkCallback(this.networkCallback);
    }

    @Override
    public void release() {
        if (this.connectivityManager != null) {
            this.connectivityManager.unregisterNetworkCallback(this.networkCallback);
        }
        // Restores the display time saved in the constructor.
        Settings.System.putInt(this.mContext.getContentResolver(), "subscreen_display_time", this.currentTimeout);
        if (this.animationChangedListener != null) {
            this.animationChangedListener.fadeOutLightView();
        }
    }

    @Override
    public void initdata(LightMessage lightMessage) {
        // The layout is attached to this view, then the first message is applied through updata.
        if (this.layoutInflater != null) {
            this.layoutInflater.inflate(R.layout.voice_content_main, this, true);
            this.mVoiceIcon = findViewById(R.id.voice_icon);
            this.mNetworks = findViewById(R.id.icon_networks);
            updata(lightMessage);
        }
    }

    @Override
    public void updata(LightMessage lightMessage) {
        if (this.mVoiceIcon != null && this.mNetworks != null) {
            // Only "network_normal" and "network_lost" change the indicator; any other text, or an
            // empty one, leaves it as it was.
            if (!TextUtils.isEmpty(lightMessage.msgText)) {
                switch (lightMessage.msgText) {
                    case "network_normal":
                        this.mNetworks.setVisibility(View.GONE);
                        break;
                    case "network_lost":
                        this.mNetworks.setVisibility(View.VISIBLE);
                        break;
                }
            }
            // Values 1 to 3 pick the icon's animation phase. 4 ends the session early by restoring
            // the display time and fading out, which release also does later. Any other value
            // leaves the animation alone.
            switch (lightMessage.floatstate) {
                case 1:
                    this.mVoiceIcon.startinit();
                    break;
                case 2:
                    this.mVoiceIcon.startreceiver();
                    break;
                case 3:
                    this.mVoiceIcon.startload();
                    break;
                case 4:
                    Settings.System.putInt(this.mContext.getContentResolver(), "subscreen_display_time", this.currentTimeout);
                    this.animationChangedListener.fadeOutLightView();
                    break;
            }
            // This runs after the msgText switch, so a fresh query of the active network decides
            // the final visibility. For example, "network_normal" with no active network still
            // ends with the indicator VISIBLE.
            iconisVisible();
        }
    }

    /**
     * The indicator shows when there is no active network (null) or the active one is not
     * available, and hides otherwise. If the ConnectivityManager is null, visibility is left
     * unchanged.
     */
    private void iconisVisible() {
        ConnectivityManager connectivityManager = (ConnectivityManager) this.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo == null || !activeNetworkInfo.isAvailable()) {
                this.mNetworks.setVisibility(View.VISIBLE);
            } else {
                this.mNetworks.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setOnAnimationChangedListener(OnLightAnimationChangedListener onLightAnimationChangedListener) {
        this.animationChangedListener = onLightAnimationChangedListener;
    }
}
