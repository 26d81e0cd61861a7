package com.belletor.pttlib.service;

import android.util.Log;

import com.google.protobuf.MessageLite;
import com.belletor.pttlib.LibConstants;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLSocket;

/**
 * TLS connection to the server plus the UDP voice socket to the same host and port.
 * A TCP frame is a big-endian uint16 type (MessageType ordinal), a big-endian uint32 length and
 * the payload: protobuf, or for UDPTunnel the raw voice packet.
 */
public class InterpttConnection {
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int MAX_FRAME = 8 * 1024 * 1024;

    private final InterpttService mService;
    private final String host;
    private final int port;
    private Socket socket;
    private DatagramSocket udpSocket;
    private InterpttProtocolHandler handler;
    private final LinkedBlockingQueue<byte[]> sendQueue = new LinkedBlockingQueue<>();
    private volatile boolean usingUdp = false;
    private volatile boolean closed = false;

    /**
     * server is "host" or "host:port"; the port defaults to LibConstants.HOST_PORT.
     */
    public InterpttConnection(InterpttService service, String server) {
        mService = service;
        String h = server == null ? "" : server.trim();
        int p = LibConstants.HOST_PORT;
        int colon = h.lastIndexOf(':');
        if(colon > 0 && h.indexOf(':') == colon) {
            try {
                p = Integer.parseInt(h.substring(colon + 1));
                h = h.substring(0, colon);
            } catch (NumberFormatException e) {
            }
        }
        host = h;
        port = p;
    }

    /**
     * Blocks until TLS is up. Trust comes from the platform's default store.
     */
    public void connect() throws IOException {
        Socket plain = new Socket();
        try {
            plain.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            plain.setSoTimeout(CONNECT_TIMEOUT_MS);
            InterpttSSLSocketFactory factory = new InterpttSSLSocketFactory(null, null);
            SSLSocket ssl = (SSLSocket) factory.createSocket(plain, host, port, true);
            ssl.startHandshake();
            ssl.setSoTimeout(0);
            socket = ssl;
        } catch (IOException e) {
            plain.close();
            throw e;
        } catch (Exception e) {
            plain.close();
            throw new IOException(e);
        }
        try {
            udpSocket = new DatagramSocket();
            udpSocket.connect(new InetSocketAddress(socket.getInetAddress(), port));
        } catch (IOException e) {
            Log.w(LibConstants.LOG_TAG, "no udp socket", e);
            udpSocket = null;
        }
    }

    /**
     * Starts the reader, writer and UDP receiver threads; frames go to handler.
     */
    public void start(InterpttProtocolHandler handler) {
        this.handler = handler;
        new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop();
            }
        }, "tcp reader").start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                writeLoop();
            }
        }, "tcp writer").start();
        if(udpSocket != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    udpLoop();
                }
            }, "udp reader").start();
        }
    }

    private void readLoop() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while(!closed) {
                int type = in.readUnsignedShort();
                int len = in.readInt();
                if(len < 0 || len > MAX_FRAME) {
                    throw new IOException("bad frame length " + len);
                }
                byte[] data = new byte[len];
                in.readFully(data);
                try {
                    handler.processTcp((short) type, data);
                } catch (IOException | RuntimeException e) {
                    Log.w(LibConstants.LOG_TAG, "frame " + type + " dropped", e);
                }
            }
        } catch (IOException e) {
            Log.i(LibConstants.LOG_TAG, "tcp closed: " + e);
        }
        if(!closed) {
            disconnect();
            mService.connectionLost(this);
        }
    }

    private void writeLoop() {
        try {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while(!closed) {
                byte[] frame = sendQueue.take();
                if(frame.length == 0) {
                    break;
                }
                out.write(frame);
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            Log.i(LibConstants.LOG_TAG, "tcp write ended: " + e);
        }
    }

    private void udpLoop() {
        byte[] buf = new byte[2048];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        while(!closed) {
            try {
                udpSocket.receive(packet);
                int len = packet.getLength();
                if(len > 0) {
                    handler.processUdp(Arrays.copyOf(buf, len), len);
                }
            } catch (IOException e) {
                if(closed) {
                    break;
                }
            } catch (RuntimeException e) {
                Log.w(LibConstants.LOG_TAG, "udp packet dropped", e);
            }
        }
    }

    /**
     * Queued for the writer thread, so it can be called from any thread, the UI included.
     */
    public synchronized void sendTcpMessage(InterpttProtocolHandler.MessageType type, MessageLite.Builder builder) {
        byte[] payload = builder.build().toByteArray();
        sendTcpRaw(type, payload, payload.length);
    }

    public synchronized void sendTcpRaw(InterpttProtocolHandler.MessageType type, byte[] data, int len) {
        if(closed) {
            return;
        }
        ByteBuffer frame = ByteBuffer.allocate(6 + len);
        frame.putShort((short) type.ordinal());
        frame.putInt(len);
        frame.put(data, 0, len);
        sendQueue.offer(frame.array());
    }

    public void sendUdp(byte[] data, int len) {
        DatagramSocket s = udpSocket;
        if(closed || s == null) {
            return;
        }
        try {
            s.send(new DatagramPacket(data, len));
        } catch (IOException e) {
            Log.w(LibConstants.LOG_TAG, "udp send failed: " + e);
        }
    }

    public boolean hasUdp() {
        return udpSocket != null;
    }

    public boolean getUsingUdp() {
        return usingUdp;
    }

    public void setUsingUdp(boolean usingUdp) {
        this.usingUdp = usingUdp && udpSocket != null;
    }

    public void disconnect() {
        closed = true;
        sendQueue.offer(new byte[0]);
        try {
            if(socket != null) {
                socket.close();
            }
        } catch (IOException e) {
        }
        if(udpSocket != null) {
            udpSocket.close();
        }
    }
}
