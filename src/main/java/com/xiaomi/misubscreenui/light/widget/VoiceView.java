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

/**
 * Subscreen view for the voice state: its animation follows floatstate and an icon shows when
 * there is no network. The display timeout is held at 300000 ms while it is shown and put back on
 * floatstate 4.
 */
public class VoiceView extends FrameLayout implements ILightView {
    private OnLightAnimationChangedListener animationChangedListener;
    private ImageView mNetworks;
    private FrameAnimationView mVoiceIcon;
    /**
     * Network changes are not applied to the views here. They are posted as an "update" message
     * (what = 1) carrying the last float state, so they arrive through updata like any other
     * message.
     */
    ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            LightMessageManager lightMessageManager = LightMessageManager.getInstance(VoiceView.this.mContext.getApplicationContext());
            LightMessage lightMessage = new LightMessage(15);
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
            LightMessage lightMessage = new LightMessage(15);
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

    @Override // com.xiaomi.misubscreenui.light.ILightView
    public void setLightShown(boolean z) {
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
        // Holds the subscreen on for 300000 ms (5 minutes) while the voice view is up.
        Settings.System.putInt(this.mContext.getContentResolver(), "subscreen_display_time", 300000);
        this.layoutInflater = (LayoutInflater) context.getSystemService("layout_inflater");
        ConnectivityManager connectivityManager = (ConnectivityManager) this.mContext.getSystemService("connectivity");
        this.connectivityManager = connectivityManager;
        this.connectivityManager.registerDefaultNetworkCallback(this.networkCallback);
    }

    @Override // com.xiaomi.misubscreenui.light.ILightView
    public void release() {
        ConnectivityManager connectivityManager = this.connectivityManager;
        if (connectivityManager != null) {
            connectivityManager.unregisterNetworkCallback(this.networkCallback);
        }
        Settings.System.putInt(this.mContext.getContentResolver(), "subscreen_display_time", this.currentTimeout);
        OnLightAnimationChangedListener onLightAnimationChangedListener = this.animationChangedListener;
        if (onLightAnimationChangedListener != null) {
            onLightAnimationChangedListener.fadeOutLightView();
        }
    }

    @Override // com.xiaomi.misubscreenui.light.ILightView
    public void initdata(LightMessage lightMessage) {
        LayoutInflater inflater = this.layoutInflater;
        if (inflater != null) {
            inflater.inflate(R.layout.voice_content_main, this, true);
            this.mVoiceIcon = (FrameAnimationView) findViewById(R.id.voice_icon);
            this.mNetworks = (ImageView) findViewById(R.id.icon_networks);
            updata(lightMessage);
        }
    }

    @Override // com.xiaomi.misubscreenui.light.ILightView
    public void updata(LightMessage lightMessage) {
        FrameAnimationView frameAnimationView = this.mVoiceIcon;
        if (frameAnimationView != null && this.mNetworks != null) {
            // Sets the network icon from the message text: "network_normal" hides it (GONE) and
            // "network_lost" shows it (VISIBLE). Any other text leaves it as it is.
            if (!TextUtils.isEmpty(lightMessage.msgText)) {
                String str = lightMessage.msgText;
                // 65535 marks "no match". The hash only narrows the choice, and equals confirms
                // it.
                char c = 65535;
                int hashCode = str.hashCode();
                if (hashCode != -1699598312) {
                    if (hashCode == -19705195 && str.equals("network_lost")) {
                        c = 1;
                    }
                } else if (str.equals("network_normal")) {
                    c = 0;
                }
                if (c == 0) {
                    this.mNetworks.setVisibility(8);
                } else if (c == 1) {
                    this.mNetworks.setVisibility(0);
                }
            }
            // Float states 1, 2 and 3 start the init, receive and load animations. State 4
            // restores the saved timeout and fades the view out. Other values change nothing.
            int i = lightMessage.floatstate;
            if (i != 1) {
                if (i != 2) {
                    if (i != 3) {
                        if (i == 4) {
                            Settings.System.putInt(this.mContext.getContentResolver(), "subscreen_display_time", this.currentTimeout);
                            this.animationChangedListener.fadeOutLightView();
                        }
                    } else if (frameAnimationView != null) {
                        frameAnimationView.startload();
                    }
                } else if (frameAnimationView != null) {
                    frameAnimationView.startreceiver();
                }
            } else if (frameAnimationView != null) {
                frameAnimationView.startinit();
            }
            // Runs last, so the live network state overrides any icon change made from the message
            // text above.
            iconisVisible();
        }
    }

    /**
     * Shows the network icon when there is no active network or it is not available, and hides it
     * otherwise.
     */
    private void iconisVisible() {
        ConnectivityManager connectivityManager = (ConnectivityManager) this.mContext.getSystemService("connectivity");
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo == null || !activeNetworkInfo.isAvailable()) {
                this.mNetworks.setVisibility(0);
            } else {
                this.mNetworks.setVisibility(8);
            }
        }
    }

    @Override // com.xiaomi.misubscreenui.light.ILightView
    public void setOnAnimationChangedListener(OnLightAnimationChangedListener onLightAnimationChangedListener) {
        this.animationChangedListener = onLightAnimationChangedListener;
    }
}
