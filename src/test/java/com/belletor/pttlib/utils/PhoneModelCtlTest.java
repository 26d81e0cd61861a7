/*
 * Runs PhoneModelCtl against a socat pseudo-terminal pair: Open() tries its own device first, then
 * the static serial manager it built is reopened at 1200 baud on one end while the test reads and
 * writes the other. Events from the listener go to a shared queue, so the serial tests clear it
 * first. The busy-tone tests feed 160-sample frames at 8000 Hz into fresh instances and read what
 * reaches the modem end.
 */
package com.belletor.pttlib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belletor.pttlib.utils.serialportlibrary.SerialPortManager;
import com.belletor.pttlib.utils.serialportlibrary.listener.OnOpenSerialPortListener;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A socat pseudo-terminal pair stands in for the modem's port: PhoneModelCtl.Open() tries /dev/ttyS5 as its code says,
 * then the manager it built is opened on one end of the pair and the test plays the modem on the other.
 */
public class PhoneModelCtlTest {
    /**
     * The socat process keeps both pty links alive until stopPty destroys it.
     */
    private static Process socat;
    private static File port, modemEnd;
    private static FileInputStream fromPort;
    private static FileOutputStream toPort;
    private static PhoneModelCtl ctl;
    /**
     * Listener events in arrival order; tests clear it and poll with a one-second timeout.
     */
    private static final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void openOnPty() throws Exception {
        File dir = Files.createTempDirectory("pty").toFile();
        dir.deleteOnExit();
        port = new File(dir, "port");
        modemEnd = new File(dir, "modem");
        // Two raw pty ends without echo, linked at the temp paths so they can be opened as plain
        // files.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + modemEnd).start();
        // Waits up to 100 × 20 ms = 2 s for socat to create both links.
        for (int i = 0; i < 100 && !(port.exists() && modemEnd.exists()); i++) Thread.sleep(20);
        fromPort = new FileInputStream(modemEnd);
        toPort = new FileOutputStream(modemEnd);
        ctl = new PhoneModelCtl();
        ctl.setOnGetPhoneNumListner(new PhoneModelCtl.GetPhoneNumListner() {
            @Override
            public void onGetPhoneNumListner(String number) {
                events.add("call " + number);
            }

            @Override
            public void onSendATListner(String cmd) {
                events.add("sent " + cmd);
            }
        });
        ctl.Open();
        // The manager is a static field, read with f.get(null); it is closed and reopened on the
        // pty end.
        Field f = PhoneModelCtl.class.getDeclaredField("mSerialPortManager");
        f.setAccessible(true);
        SerialPortManager m = (SerialPortManager) f.get(null);
        m.closeSerialPort();
        // 1200 baud is the rate the test opens the port at and later reads back through stty.
        assertTrue(m.openSerialPort(port, 1200));
    }

    @AfterClass
    public static void stopPty() {
        ctl.Close();
        socat.destroy();
    }

    /** What the modem end reads within ms milliseconds. */
    private static String modemReads(long ms) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Polls every 10 ms until the time is up, taking whatever bytes are available each round,
        // so the result is all bytes read within ms.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(10)) {
            while (fromPort.available() > 0) sb.append((char) fromPort.read());
        }
        return sb.toString();
    }

    private static void feed(PhoneModelCtl c, double hz, double harmonicHz, int frames) {
        for (int f = 0; f < frames; f++) {
            short[] s = new short[160];
            for (int i = 0; i < 160; i++) {
                // Sample time runs on across frames, f × 160 + i samples at 8000 Hz, so the tones
                // stay continuous.
                double t = (f * 160 + i) / 8000.0;
                s[i] = (short) (8000 * Math.sin(2 * Math.PI * hz * t) + 4000 * Math.sin(2 * Math.PI * harmonicHz * t));
            }
            c.busyToneDect(s);
        }
    }

    /**
     * A new instance with its own detector state; its Open() is called so it can write a hang-up.
     */
    private static PhoneModelCtl freshDetector() {
        PhoneModelCtl c = new PhoneModelCtl();
        c.Open();
        return c;
    }

    @Test
    public void portOpensAt1200BaudAndAMissingDeviceFails() throws Exception {
        final StringBuilder seen = new StringBuilder();
        SerialPortManager m = new SerialPortManager().setOnOpenSerialPortListener(new OnOpenSerialPortListener() {
            @Override
            public void onSuccess(File device) {
                seen.append("ok ");
            }

            @Override
            public void onFail(File device, Status status) {
                seen.append(status);
            }
        });
        assertTrue(m.openSerialPort(port, 1200));
        m.closeSerialPort();
        // stty on the port path reports the speed the manager set, expected 1200.
        Process stty = new ProcessBuilder("stty", "-F", port.getPath(), "speed").start();
        assertEquals("1200", new String(stty.getInputStream().readAllBytes()).trim());
        assertFalse(m.openSerialPort(new File(port.getParent(), "none"), 1200));
        // The listener saw success for the pty and NO_ACCESS for the missing file.
        assertEquals("ok NO_ACCESS", seen.toString());
    }

    @Test
    public void incomingCallGoesOffHookAndReportsTheCaller() throws Exception {
        events.clear();
        // The modem end sends a caller ID line, as a modem would on an incoming call.
        toPort.write("AT^CID=0,13800138000\r\n".getBytes());
        // The control answers by writing AT^HOOK=1, with no line ending, to the port.
        assertEquals("AT^HOOK=1", modemReads(300));
        assertEquals("sent AT^HOOK=1", events.poll(1, TimeUnit.SECONDS));
        // The number reported to the listener is the whole received line, caller ID prefix and
        // line ending included.
        assertEquals("call AT^CID=0,13800138000\r\n", events.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void atCommandIsWrittenToThePort() throws Exception {
        events.clear();
        ctl.sendATCmd("AT+CSQ");
        assertEquals("AT+CSQ", modemReads(200));
        assertEquals("sent AT+CSQ", events.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void fourBusyToneWindowsHangUp() throws Exception {
        PhoneModelCtl c = freshDetector();
        // Fifteen frames of a pure 450 Hz tone write nothing yet.
        feed(c, 450, 0, 15);
        assertEquals("", modemReads(200));
        feed(c, 450, 0, 1);
        // The sixteenth such frame makes the detector write AT^HOOK=0.
        assertEquals("AT^HOOK=0", modemReads(300));
    }

    @Test
    public void silenceOtherTonesAndAStrongHarmonicWriteNothing() throws Exception {
        PhoneModelCtl c = freshDetector();
        // Sixteen frames each of silence, a 1000 Hz tone, and 450 Hz with a 900 Hz harmonic at
        // half its level must all go without a hang-up.
        feed(c, 0, 0, 16);
        feed(c, 1000, 0, 16);
        feed(c, 450, 900, 16);
        assertEquals("", modemReads(300));
    }
}
