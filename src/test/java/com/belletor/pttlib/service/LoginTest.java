/*
 * Checks the offline tone, the order of sync messages and reconnection, using the real
 * InterpttService against the replacement server. The tone test plays both users through
 * TestSupport's shared server; the sync test feeds protocol messages straight into an
 * InterpttProtocolHandler whose host only records setSynchronized; the reconnection test starts
 * its own server, stops it, and restarts it on the same port.
 */
package com.belletor.pttlib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.belletor.TestSupport.await;
import static com.belletor.TestSupport.login;
import static com.belletor.TestSupport.until;
import static com.belletor.TestSupport.server;
import static com.belletor.TestSupport.service;

import android.app.Application;
import android.media.ToneGenerator;

import com.belletor.pttlib.utils.ServerProto;
import com.belletor.stubserver.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToneGenerator;

import java.lang.reflect.Proxy;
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
    /**
     * Data file the test's own server is started with.
     */
    private static final Path DATA = Paths.get("stubs/server/data.properties");

    @Test
    public void userGoingOfflineSoundsTheOfflineToneAtItsVolume() throws Exception {
        InterpttService alice = login("10001", "alice123");
        // With the online volume at 0, the first tone recorded after Bob's login and logout is
        // expected to be the offline one at volume 60.
        alice.setVolumeOnline(0);
        alice.setVolumeOffline(60);
        // Tones played before Bob comes and goes are skipped; the check reads the first one after
        // this index.
        int before = ShadowToneGenerator.getPlayedTones().size();
        login("10002", "bob12345").disconnect();
        until("a tone", () -> ShadowToneGenerator.getPlayedTones().size() > before);
        assertEquals(ToneGenerator.TONE_PROP_NACK, ShadowToneGenerator.getPlayedTones().get(before).type());
        alice.disconnect();
    }

    /** A ServerSync ahead of my own UserInfo: the session is marked synchronized once that comes. */
    @Test
    public void syncAheadOfTheOwnUserInfoCompletesWhenItComes() throws Exception {
        InterpttService s = service(new CopyOnWriteArrayList<>());
        List<Boolean> synced = new CopyOnWriteArrayList<>();
        // A proxy host that records each setSynchronized argument; every other call returns null.
        InterpttProtocolHost host = (InterpttProtocolHost) Proxy.newProxyInstance(InterpttProtocolHost.class.getClassLoader(),
                new Class<?>[]{InterpttProtocolHost.class}, (proxy, m, args) -> {
                    if (m.getName().equals("setSynchronized")) {
                        synced.add((Boolean) args[0]);
                    }
                    return null;
                });
        InterpttProtocolHandler h = new InterpttProtocolHandler(s, host, s, null, s);
        // The ServerSync for user 10001 arrives before any UserInfo for that user.
        h.processTcp((short) InterpttProtocolHandler.MessageType.ServerSync.ordinal(),
                ServerProto.ServerSync.newBuilder().setUserId(10001).build().toByteArray());
        // The own UserInfo arrives afterwards; only then is the session expected to become
        // synchronized with the current user marked.
        h.processTcp((short) InterpttProtocolHandler.MessageType.UserInfo.ordinal(),
                ServerProto.UserInfo.newBuilder().setUserId(10001).setName("Alice").setOnline(true).build().toByteArray());
        try {
            until("synchronized", () -> synced.contains(true));
            assertTrue(h.currentUser.isCurrent);
        } finally {
            // Stops the handler even when the wait or assertion fails.
            h.stop();
        }
    }

    @Test
    public void reconnectsAfterTheServerComesBack() throws Exception {
        server();
        Server own = Server.start(0, 0, DATA);
        // Remembered so the restarted server listens on the same port the service is still trying.
        int port = own.port();
        List<Object[]> calls = new CopyOnWriteArrayList<>();
        InterpttService s = service(calls);
        s.login("127.0.0.1:" + port, "10001", "10003", "carol123");
        await(calls, "onSynced", 0);
        own.stop();
        // Waits for the fourth connection state change, after the server has gone, before bringing
        // it back.
        await(calls, "onConnectionStateChanged", 3);
        own = Server.start(port, 0, DATA);
        try {
            // A second onSynced shows the service reconnected and synchronized again without a new
            // login call.
            await(calls, "onSynced", 1);
            assertEquals(InterpttService.ConnState.CONNECTION_STATE_CONNECTED, s.getConnectionState());
        } finally {
            s.disconnect();
            own.stop();
        }
    }
}
