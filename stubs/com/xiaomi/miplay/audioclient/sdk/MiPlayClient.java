// Stand-in for the casting SDK client: answers from an in-process registry of simulated network speakers, on its own thread.
package com.xiaomi.miplay.audioclient.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;

import com.xiaomi.miplay.audioclient.IMiPlayClientCallback;
import com.xiaomi.miplay.audioclient.MediaMetaData;
import com.xiaomi.miplay.audioclient.MiPlayDeviceControlCenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class MiPlayClient {
    // raw play states of a speaker
    private static final int STATE_IDLE = 0;
    private static final int STATE_PLAYED = 2;
    private static final int STATE_PAUSED = 3;
    private static final int STATE_STOPPED = 4;
    private static final int CONNECTED = 1;
    private static final int DISCONNECTED = 2;
    private static final int TIMEOUT = -6;

    private static final Map<String, Speaker> sSpeakers = new ConcurrentHashMap<>();
    private static final Set<MiPlayClient> sClients = new CopyOnWriteArraySet<>();
    private static HandlerThread sThread;

    private final Handler mHandler;
    private volatile IMiPlayClientCallback mCallback;
    private volatile boolean mDiscovering;
    private final Set<String> mReported = new CopyOnWriteArraySet<>();

    /** One simulated speaker on the network. */
    private static final class Speaker {
        final MiPlayDeviceControlCenter info;
        volatile boolean connected;
        volatile int playState = STATE_IDLE;
        volatile int volume = 50;
        volatile long position;
        volatile MediaMetaData meta = new MediaMetaData("", "", "", 0, "", "", 0, 0L);

        Speaker(MiPlayDeviceControlCenter info) {
            this.info = info;
        }
    }

    private interface Event {
        void send(IMiPlayClientCallback callback) throws RemoteException;
    }

    public MiPlayClient(Context context) {
        synchronized (MiPlayClient.class) {
            if (sThread == null) {
                sThread = new HandlerThread("MiPlayClientStandIn");
                sThread.start();
            }
        }
        mHandler = new Handler(sThread.getLooper());
    }

    /** Puts a speaker on the simulated network; discovering clients find it. */
    public static void addDevice(MiPlayDeviceControlCenter device) {
        sSpeakers.put(device.getId(), new Speaker(device));
        for (MiPlayClient client : sClients) {
            if (client.mDiscovering) {
                client.post(cb -> client.report(cb, device));
            }
        }
    }

    /** Takes a speaker off the simulated network; clients that found it lose it. */
    public static void removeDevice(String id) {
        sSpeakers.remove(id);
        for (MiPlayClient client : sClients) {
            if (client.mReported.remove(id)) {
                client.post(cb -> cb.onDeviceLost(id));
            }
        }
    }

    /** True while the speaker is connected and playing. */
    public static boolean isPlaying(String id) {
        Speaker speaker = sSpeakers.get(id);
        return speaker != null && speaker.connected && speaker.playState == STATE_PLAYED;
    }

    private void post(Event event) {
        mHandler.post(() -> {
            IMiPlayClientCallback callback = mCallback;
            if (callback == null) {
                return;
            }
            try {
                event.send(callback);
            } catch (RemoteException e) {
                // the callback lives in this process
            }
        });
    }

    private void report(IMiPlayClientCallback callback, MiPlayDeviceControlCenter device) throws RemoteException {
        if (mReported.add(device.getId())) {
            callback.onDeviceFoundControlCenter(device);
        }
    }

    public int initAsync(IMiPlayClientCallback callback, String appId) {
        mCallback = callback;
        sClients.add(this);
        post(IMiPlayClientCallback::onInitSuccess);
        return 0;
    }

    public void unInit() {
        mDiscovering = false;
        mCallback = null;
        mReported.clear();
        sClients.remove(this);
    }

    public int startDiscovery(int type) {
        mDiscovering = true;
        post(cb -> {
            for (Speaker speaker : sSpeakers.values()) {
                report(cb, speaker.info);
            }
        });
        return 0;
    }

    public int stopDiscovery() {
        mDiscovering = false;
        return 0;
    }

    /** The speakers follow the phone's timeline; nothing to send. */
    public int onTimelineChange() {
        return 0;
    }

    public int onRefreshDeviceInfo() {
        post(cb -> {
            for (String id : mReported) {
                Speaker speaker = sSpeakers.get(id);
                if (speaker != null) {
                    cb.onDeviceUpdateControlCenter(speaker.info);
                }
            }
        });
        return 0;
    }

    /** Connects each speaker and starts it playing; an unknown speaker times out. */
    public int Play(String[] ids, boolean newCreate, String extra, int type) {
        for (String id : ids) {
            Speaker speaker = sSpeakers.get(id);
            if (speaker == null) {
                post(cb -> cb.onDeviceConnectStateChange(id, TIMEOUT));
                continue;
            }
            speaker.connected = true;
            speaker.playState = STATE_PLAYED;
            post(cb -> {
                cb.onDeviceConnectStateChange(id, CONNECTED);
                cb.onPlayStateChange(single(id, STATE_PLAYED));
            });
        }
        return 0;
    }

    public int stop(String[] ids) {
        for (String id : ids) {
            Speaker speaker = sSpeakers.get(id);
            if (speaker != null) {
                speaker.connected = false;
                speaker.playState = STATE_STOPPED;
            }
            post(cb -> cb.onDeviceConnectStateChange(id, DISCONNECTED));
        }
        return 0;
    }

    public int setBoxPause(String[] ids) {
        return setPlayState(ids, STATE_PAUSED);
    }

    public int setBoxResume(String[] ids) {
        return setPlayState(ids, STATE_PLAYED);
    }

    private int setPlayState(String[] ids, int state) {
        Map<String, Integer> changed = new HashMap<>();
        for (String id : ids) {
            Speaker speaker = sSpeakers.get(id);
            if (speaker != null && speaker.connected) {
                speaker.playState = state;
                changed.put(id, state);
            }
        }
        post(cb -> cb.onPlayStateChange(changed));
        return changed.isEmpty() ? -1 : 0;
    }

    public int seek(String[] ids, long position) {
        for (String id : ids) {
            Speaker speaker = sSpeakers.get(id);
            if (speaker != null) {
                speaker.position = position;
            }
        }
        return 0;
    }

    public int setVolume(String[] ids, int volume) {
        Map<String, Integer> changed = new HashMap<>();
        for (String id : ids) {
            Speaker speaker = sSpeakers.get(id);
            if (speaker != null) {
                speaker.volume = volume;
                changed.put(id, volume);
            }
        }
        post(cb -> cb.onVolumeChange(changed));
        return 0;
    }

    public int setMediaInfo(String[] ids, MediaMetaData meta) {
        Map<String, MediaMetaData> changed = new HashMap<>();
        for (String id : ids) {
            Speaker speaker = sSpeakers.get(id);
            if (speaker != null) {
                speaker.meta = meta;
                changed.put(id, meta);
            }
        }
        post(cb -> cb.onMediaInfoChange(changed));
        return 0;
    }

    public int getPlayState(String[] ids) {
        Map<String, Integer> ack = new HashMap<>();
        for (String id : ids) {
            Speaker speaker = sSpeakers.get(id);
            if (speaker != null) {
                ack.put(id, speaker.playState);
            }
        }
        post(cb -> cb.onPlayStateAck(ack));
        return 0;
    }

    public int getVolume(String[] ids) {
        Map<String, Integer> ack = new HashMap<>();
        for (String id : ids) {
            Speaker speaker = sSpeakers.get(id);
            if (speaker != null) {
                ack.put(id, speaker.volume);
            }
        }
        post(cb -> cb.onVolumeAck(ack));
        return 0;
    }

    public int getPosition(String[] ids) {
        Map<String, Long> ack = new HashMap<>();
        for (String id : ids) {
            Speaker speaker = sSpeakers.get(id);
            if (speaker != null) {
                ack.put(id, speaker.position);
            }
        }
        post(cb -> cb.onPositionAck(ack));
        return 0;
    }

    public int getMediaInfo(String[] ids) {
        Map<String, MediaMetaData> ack = new HashMap<>();
        for (String id : ids) {
            Speaker speaker = sSpeakers.get(id);
            if (speaker != null) {
                ack.put(id, speaker.meta);
            }
        }
        post(cb -> cb.onMediaInfoAck(ack));
        return 0;
    }

    /** The speakers of one stereo group. */
    public List<MiPlayDeviceControlCenter> getStereoDevices(String groupId) {
        List<MiPlayDeviceControlCenter> members = new ArrayList<>();
        for (Speaker speaker : sSpeakers.values()) {
            if (groupId != null && groupId.equals(speaker.info.getGroupId())) {
                members.add(speaker.info);
            }
        }
        return members;
    }

    private static Map<String, Integer> single(String id, int value) {
        Map<String, Integer> map = new HashMap<>();
        map.put(id, value);
        return map;
    }
}
