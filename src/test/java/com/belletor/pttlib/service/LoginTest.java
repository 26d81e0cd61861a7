package com.belletor.pttlib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.belletor.TestSupport.await;
import static com.belletor.TestSupport.host;
import static com.belletor.TestSupport.login;
import static com.belletor.TestSupport.server;
import static com.belletor.TestSupport.service;
import static com.belletor.TestSupport.until;

import android.app.Application;
import android.media.ToneGenerator;

import com.belletor.pttlib.utils.ServerProto;
import com.belletor.stubserver.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToneGenerator;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Log in, refusal, no server, registration and reconnection through the real service and TLS
 * connection against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoginTest {
    private static final Path DATA = Paths.get("stubs/server/data.properties");

    @Test
    public void loginReachesObserversAsRejectNone() throws Exception {
        List<Object[]> calls = new CopyOnWriteArrayList<>();
        InterpttService s = service(calls);
        s.login(host(), "10001", "10001", "alice123");
        assertEquals(ServerProto.Reject.RejectType.None, await(calls, "onRejected", 0)[1]);
        assertEquals(InterpttService.ConnState.CONNECTION_STATE_CONNECTED, s.getConnectionState());
        assertTrue(s.isLoginOnceOK());
        assertEquals("Harbour Patrol", s.getEntName());
        assertEquals(10001, s.getMyUserId());
        assertTrue(s.getGroup(1001) != null && s.getConversation(1, 1001) != null);
        s.disconnect();
    }

    @Test
    public void wrongPasswordIsRejectedWithoutReconnecting() throws Exception {
        List<Object[]> calls = new CopyOnWriteArrayList<>();
        InterpttService s = service(calls);
        s.login(host(), "10001", "10002", "wrong-pw");
        assertEquals(ServerProto.Reject.RejectType.WrongUserPW, await(calls, "onRejected", 0)[1]);
        assertEquals(InterpttService.ConnState.CONNECTION_STATE_DISCONNECTED, await(calls, "onConnectionStateChanged", 2)[1]);
        Thread.sleep(4000);
        until("no reconnect", () -> true);
        assertEquals(InterpttService.ConnState.CONNECTION_STATE_DISCONNECTED, s.getConnectionState());
        assertEquals(InterpttProtocolHandler.DisconnectReason.Reject, s.getDisconnectReason());
        for(Object[] c: calls) {
            assertTrue(!c[0].equals("onConnectFailed"));
        }
    }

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
    public void noServerGivesConnectFailed() throws Exception {
        int port;
        try(ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        List<Object[]> calls = new CopyOnWriteArrayList<>();
        service(calls).login("127.0.0.1:" + port, "10001", "10001", "alice123");
        await(calls, "onConnectFailed", 0);
    }

    @Test
    public void registeredOrganizationAdminCanLogIn() throws Exception {
        List<Object[]> calls = new CopyOnWriteArrayList<>();
        InterpttService s = service(calls);
        s.registerEnt(host(), "Ferry Line", "13900000000", "ferry123", "", "");
        Object[] result = await(calls, "onCreateEntResult", 0);
        assertEquals(true, result[1]);
        s.disconnect();
        s.login(host(), String.valueOf(result[2]), "10000", "ferry123");
        assertEquals(ServerProto.Reject.RejectType.None, await(calls, "onRejected", 0)[1]);
        assertEquals("Ferry Line", s.getEntName());
        s.disconnect();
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
