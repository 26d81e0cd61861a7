package com.belletor.pttlib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.belletor.pttlib.utils.ServerProto;
import com.belletor.stubserver.Server;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Log in, refusal, no server, registration and reconnection through the real service and TLS
 * connection against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoginTest {
    private static Server server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Server.start(0, 0, Paths.get("stubs/server/data.properties"));
        System.setProperty("javax.net.ssl.trustStore", server.trustStore().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", Server.STORE_PASSWORD);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** A service whose observer records each callback as {name, args...}. */
    private static InterpttService service(final List<Object[]> calls) {
        InterpttService s = Robolectric.setupService(InterpttService.class);
        s.registerObserver((BaseServiceObserver) Proxy.newProxyInstance(BaseServiceObserver.class.getClassLoader(),
                new Class<?>[]{BaseServiceObserver.class}, (proxy, m, args) -> {
                    Object[] call = new Object[1 + (args == null ? 0 : args.length)];
                    call[0] = m.getName();
                    if(args != null) {
                        System.arraycopy(args, 0, call, 1, args.length);
                    }
                    calls.add(call);
                    return null;
                }));
        return s;
    }

    /** Waits for the next call of that name after the first `skip` ones. */
    private static Object[] await(List<Object[]> calls, String name, int skip) throws InterruptedException {
        for(int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            int seen = 0;
            for(Object[] c: calls) {
                if(c[0].equals(name) && seen++ == skip) {
                    return c;
                }
            }
            Thread.sleep(20);
        }
        StringBuilder sb = new StringBuilder();
        for(Object[] c: calls) {
            sb.append(Arrays.toString(c)).append('\n');
        }
        fail(name + " not called\n" + sb);
        return null;
    }

    @Test
    public void loginReachesObserversAsRejectNone() throws Exception {
        List<Object[]> calls = new CopyOnWriteArrayList<>();
        InterpttService s = service(calls);
        s.login("127.0.0.1:" + server.port(), "10001", "10001", "alice123");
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
        s.login("127.0.0.1:" + server.port(), "10001", "10002", "wrong-pw");
        assertEquals(ServerProto.Reject.RejectType.WrongUserPW, await(calls, "onRejected", 0)[1]);
        assertEquals(InterpttService.ConnState.CONNECTION_STATE_DISCONNECTED, await(calls, "onConnectionStateChanged", 2)[1]);
        Thread.sleep(4000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(InterpttService.ConnState.CONNECTION_STATE_DISCONNECTED, s.getConnectionState());
        assertEquals(InterpttProtocolHandler.DisconnectReason.Reject, s.getDisconnectReason());
        for(Object[] c: calls) {
            assertTrue(!c[0].equals("onConnectFailed"));
        }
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
        s.registerEnt("127.0.0.1:" + server.port(), "Ferry Line", "13900000000", "ferry123", "", "");
        Object[] result = await(calls, "onCreateEntResult", 0);
        assertEquals(true, result[1]);
        s.disconnect();
        s.login("127.0.0.1:" + server.port(), String.valueOf(result[2]), "10000", "ferry123");
        assertEquals(ServerProto.Reject.RejectType.None, await(calls, "onRejected", 0)[1]);
        assertEquals("Ferry Line", s.getEntName());
        s.disconnect();
    }

    @Test
    public void reconnectsAfterTheServerComesBack() throws Exception {
        Server own = Server.start(0, 0, Paths.get("stubs/server/data.properties"));
        int port = own.port();
        List<Object[]> calls = new CopyOnWriteArrayList<>();
        InterpttService s = service(calls);
        s.login("127.0.0.1:" + port, "10001", "10003", "carol123");
        await(calls, "onSynced", 0);
        own.stop();
        await(calls, "onConnectionStateChanged", 3);
        own = Server.start(port, 0, Paths.get("stubs/server/data.properties"));
        try {
            await(calls, "onSynced", 1);
            assertEquals(InterpttService.ConnState.CONNECTION_STATE_CONNECTED, s.getConnectionState());
        } finally {
            s.disconnect();
            own.stop();
        }
    }
}
