package com.dorlatec.iitgo.rdesktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicLong;

/** Sound: the microphone's audio reaches the host as MP3, and the host's echo is played. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest extends SessionTestBase {

    private final AtomicLong played = new AtomicLong();
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener =
            (track, data, format) -> played.addAndGet(data.length);

    /** A free port for the relay, above 32767 as a system-chosen port often is. */
    private static int freeHighPort() throws IOException {
        for (int port = 40000 + (int) (Math.random() * 10000); ; port++) {
            try (ServerSocket s = new ServerSocket(port)) {
                return port;
            } catch (IOException busy) {
                // next one
            }
        }
    }

    @Override
    protected Intent launchIntent() throws Exception {
        host.startRelay(freeHighPort());
        locator.setRelayPort(host.relayPort());
        // sound switched on in the options, and a tone at the microphone
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("sound", true).commit();
        ShadowAudioRecord.setSource(AppRunner.tone());
        ShadowAudioTrack.addAudioDataListener(listener);
        return super.launchIntent();
    }

    @After
    public void quiet() {
        ShadowAudioTrack.removeAudioDataListener(listener);
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void theMicrophoneReachesTheHostAsMp3AndItsEchoIsPlayed() throws Exception {
        openSession(0);
        // the system's permission dialog pauses the session, and the user allows the microphone
        waitFor(() -> shadowOf(launcher.get()).getLastRequestedPermission() != null);
        launcher.pause();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        launcher.get().onRequestPermissionsResult(0, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED});
        launcher.resume();
        // the host decodes the microphone's stream into whole MP3 frames
        waitFor(() -> host.events().stream().anyMatch(e -> e.startsWith("microphone: ") && e.endsWith("MP3 frames so far")
                && !e.contains(" 0 MP3 frames")));
        waitFor(() -> played.get() > 0);
        assertEquals(0, played.get() % 4); // 16-bit stereo frames
        assertTrue(host.events().contains("playback channel open"));
    }

    @Test
    public void switchingSoundOffInTheOptionsPausesThePlayback() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        openSession(0);
        waitFor(() -> host.events().contains("playback resumed"));
        open();
        clickPreference("sound"); // the check box goes off
        options.get().onBackPressed();
        back();
        waitFor(() -> host.events().contains("playback paused"));
    }
}
