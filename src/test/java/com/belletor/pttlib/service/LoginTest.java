package com.belletor.pttlib.service;

import static org.junit.Assert.assertEquals;
import static com.belletor.TestSupport.await;
import static com.belletor.TestSupport.login;
import static com.belletor.TestSupport.until;
import static com.belletor.TestSupport.server;
import static com.belletor.TestSupport.service;

import android.app.Application;
import android.media.ToneGenerator;

import com.belletor.stubserver.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToneGenerator;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reconnection and the online/offline tones through the real service and TLS connection against the replacement
 * server (log in and its refusals are LoginActivityTest's).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoginTest {
    private static final Path DATA = Paths.get("stubs/server/data.properties");

    @Test
    public void userGoingOfflineSoundsTheOfflineToneAtItsVolume() throws Exception {
        InterpttService alice = login("10001", "alice123");
        alice.setVolumeOnline(0);
        alice.setVolumeOffline(60);
        int before = ShadowToneGenerator.getPlayedTones().size();
        login("10002", "bob12345").disconnect();
        until("a tone", () -> ShadowToneGenerator.getPlayedTones().size() > before);
        assertEquals(ToneGenerator.TONE_PROP_NACK, ShadowToneGenerator.getPlayedTones().get(before).type());
        alice.disconnect();
    }

    @Test
    public void reconnectsAfterTheServerComesBack() throws Exception {
        server();
        Server own = Server.start(0, 0, DATA);
        int port = own.port();
        List<Object[]> calls = new CopyOnWriteArrayList<>();
        InterpttService s = service(calls);
        s.login("127.0.0.1:" + port, "10001", "10003", "carol123");
        await(calls, "onSynced", 0);
        own.stop();
        await(calls, "onConnectionStateChanged", 3);
        own = Server.start(port, 0, DATA);
        try {
            await(calls, "onSynced", 1);
            assertEquals(InterpttService.ConnState.CONNECTION_STATE_CONNECTED, s.getConnectionState());
        } finally {
            s.disconnect();
            own.stop();
        }
    }
}
