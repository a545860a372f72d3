/*
 * Builds a simulated casting speaker, one playing media session and a connected Bluetooth headset,
 * then starts MiPlayAudioManager. It checks, in order, service init, the active session, device
 * discovery after Wi-Fi comes up, speaker selection, a volume round trip and twenty
 * stop-and-select rounds. Each step goes through waitFor, which idles the main looper and polls up
 * to 300 times, 10 ms apart, before asserting.
 */
package com.miui.miplay.audio;

import static com.miui.miplay.audio.TestMediaSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.RemoteException;

import com.xiaomi.miplay.audioclient.MiPlayDeviceControlCenter;
import com.xiaomi.miplay.audioclient.sdk.MiPlayClient;
import com.xiaomi.misubscreenui.light.widget.music.ActiveAudioSession;
import com.xiaomi.misubscreenui.light.widget.music.AudioDevice;
import com.xiaomi.misubscreenui.light.widget.music.MiPlayAudioManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

/** The audio-casting service, bound through MiPlayAudioManager. */
@RunWith(RobolectricTestRunner.class)
public class MiPlayServiceTest {
    private static final String SPEAKER_ID = "speaker-kitchen";

    /**
     * Removes the simulated speaker so later tests don't see it.
     */
    @After
    public void tearDown() {
        MiPlayClient.removeDevice(SPEAKER_ID);
    }

    @Test
    public void serviceReportsStateSessionAndSpeakersAndSelectsSpeaker() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MiPlayClient.addDevice(new MiPlayDeviceControlCenter(SPEAKER_ID, "Kitchen", 0, "Kitchen",
                "account", "", ""));
        // Registers a playing session titled "Song A" with the media session manager; the object
        // itself is not needed afterwards.
        new TestMediaSession(app, "Song A");
        // A bonded headset on A2DP for which the platform gives no Bluetooth class.
        BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(headset).setName("Headset");
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowOf(a2dp).addDevice(headset, BluetoothProfile.STATE_CONNECTED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(headset));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.A2DP, a2dp);

        MiPlayAudioManager manager = new MiPlayAudioManager(app);
        waitFor(() -> manager.getServiceState() == MiPlayServiceState.SERVICE_STATE_INIT_SUCCESS);

        // Exactly one session is expected, the one registered above, and its title must come back
        // through the service's media controller.
        List<ActiveAudioSession> sessions = manager.queryActiveAudioSession();
        assertEquals(1, sessions.size());
        assertEquals(app.getPackageName(), sessions.get(0).getAppMetaData().getPackageName());
        assertEquals("Song A", sessions.get(0).getMediaController().getMediaMetaData().getTitle());

        // Wi-Fi comes up: the service scans and finds the simulated speaker.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Three entries are expected: the local speaker, the headset and the Kitchen speaker,
        // which the asserts below check one by one.
        waitFor(() -> manager.queryDeviceList().size() >= 3);
        List<AudioDevice> devices = manager.queryDeviceList();
        assertTrue(devices.get(0).getDeviceInfo().isLocalSpeaker());
        assertTrue(devices.stream().anyMatch(d -> "Headset".equals(d.getDeviceInfo().getName())));
        AudioDevice speaker = devices.stream().filter(d -> SPEAKER_ID.equals(d.getDeviceId())).findFirst().get();
        assertEquals("Kitchen", speaker.getDeviceInfo().getName());

        // An OK from selectDevice only starts the connection; playback on the speaker and
        // projection state 1 arrive later, hence the two waits.
        assertEquals(ErrorCodes.OK, speaker.selectDevice());
        waitFor(() -> MiPlayClient.isPlaying(SPEAKER_ID));
        waitFor(() -> manager.getProjectionState() == 1);
        // Volume goes to the speaker and comes back from it.
        speaker.setVolume(30);
        waitFor(() -> speaker.getVolume() == 30);
        // Stopped and selected again, twenty rounds: the speaker's answers come on the SDK's thread
        // and can land before the call returns; they are not overwritten.
        IAudioDeviceController controller = ReflectionHelpers.getField(speaker, "mController");
        // The client's HandlerThread is read from its private static field so the test can drain
        // its looper directly.
        Looper sdk = ((HandlerThread) ReflectionHelpers.getStaticField(MiPlayClient.class, "sThread")).getLooper();
        for (int round = 0; round < 20; round++) {
            // the speaker has answered "connected" and the service has taken the answer in
            waitFor(() -> connectionState(controller) == 1);
            // Drains queued answers on the SDK thread so those from the last select are handled
            // before cancelling.
            shadowOf(sdk).idle();
            assertEquals(ErrorCodes.OK, speaker.cancelSelectDevice());
            int[] selected = {-1};
            // The array lets the lambda keep the last result; once it holds OK the short-circuit
            // stops further selectDevice calls, otherwise each poll tries again, up to waitFor's
            // limit.
            waitFor(() -> selected[0] == ErrorCodes.OK || (selected[0] = speaker.selectDevice()) == ErrorCodes.OK);
        }
        // After the last round the speaker must be playing again.
        waitFor(() -> MiPlayClient.isPlaying(SPEAKER_ID));
        manager.release();
    }

    /**
     * Wraps RemoteException in AssertionError so the call can sit inside a BooleanSupplier lambda,
     * which cannot throw checked exceptions.
     */
    private static int connectionState(IAudioDeviceController controller) {
        try {
            return controller.getDeviceConnectionState();
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }
}
