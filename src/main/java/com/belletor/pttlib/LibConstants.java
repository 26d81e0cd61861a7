/*
 * Holds fixed settings shared across the library: the default server address, the audio framing
 * numbers that AudioInput computes with, Bluetooth identifiers and command bytes for a handheld
 * microphone, intent action strings and input-checking patterns. Almost every member is a static
 * final constant. BLE_MTU is the one static field that can be reassigned.
 */
package com.belletor.pttlib;

import java.util.UUID;

public class LibConstants
{
    public static final boolean DEBUG = false;

    public static final String DEBUG_Type = "loc";

    public static final String DEFAULT_HOST = "ptt.example";

    public static final int HOST_PORT = 9638;

    //audio
    public static final int SAMPLE_RATE = 8000;

    public static final int RECORD_BUFFER_SIZE  = 270000;

    /**
     * Equals SAMPLE_RATE × FRAME_DURATION / 1000 = 8000 × 20 / 1000. AudioInput resamples every
     * captured frame to 160 samples, written as a literal, before filtering and encoding it.
     */
    public static final int SAMPLES_PER_FRAME = 160; // 20ms @ 8000

    /**
     * Matches the encoded frame size AudioInput derives from DEFAULT_BPS: 12000 × 20 / 1000 / 8 =
     * 30 bytes. AudioInput sizes its per-packet frame buffer as FRAMES_PER_PACKET × this value,
     * which is 180 bytes.
     */
    public static final int BYTES_PER_FRAME = 30;

    /**
     * Milliseconds of audio per frame. AudioInput multiplies it by the capture rate to size its
     * read buffer; for example, 44100 × 20 / 1000 = 882 samples.
     */
    public static final int FRAME_DURATION = 20; //20ms per frame

    /**
     * AudioInput queues encoded frames until this many are present, then sends them as one UDP
     * packet covering 6 × 20 = 120 ms. It also advances the packet sequence number by this amount.
     */
    public static final int FRAMES_PER_PACKET = 6;

    public static final int MAX_TALKING_TIME = 60;

    public static final boolean BLE_AUTH = true;

    /**
     * Not final, unlike its neighbours, so code can change it at runtime. Every reader of the
     * static field then sees the new value.
     */
    public static int BLE_MTU = 125;

    public static final int BLE_AUTO_RECONNECT_INTERVAL = 10000;

    public static final int BLE_AUTO_RECONNECT_TIMES = 20;

    public static final int AUTH_REGISTER_ENT = 0;

    public static final int AUTH_LOGIN = 1;

    public static final int MIN_GROUP_ID = 1000;

    public static final int ORG_MANAGER_ID = 10000;

    /**
     * AudioInput turns VBR off with a literal 0 and does not read this flag.
     */
    public static final boolean ENABLE_VBR = false;

    public static final int DEFAULT_BPS = 12000;

    public static final String LOG_TAG = "pttlib";

    public static final int ELAPSE_UDP_PING_THRESHOLD = 3;

    public static final int ELAPSE_TCP_PING_THRESHOLD = 4;

    public static final int DELAY_SECONDS_BEFORE_RECONNECT = 3;

    public static final String CONFCALL_HANDLED = "com.belletor.pttlib.confcall_handled";

    public enum NETWORK_STATE {DISCONNECT, WIFI, MOBILE}

    public static final boolean DEFAULT_OFTEN_CLOSE_SCO = true;

    public static final int NAME_MAX_LENGTH = 512;
    public static final int HEARTBEAT_INTERVAL_SECONDS = 30;
    public static final int  MORE_HEARTBEAT_INTERVAL_SECONDS = 15;
    public static final int LOCATION_MAX_INTERVAL_SECONDS = 300;
    public static final int LOCATION_INTERVAL_SECONDS = 60;
    public static final double  LOCATION_DIFF_DISTANCE = 5;
    //正则
    public static final String EX_NICK = "[-=\\w\\[\\]\\{\\}\\(\\)\\@\\|\\. ]+";
    public static final String EX_EMAIL = "^(\\w)+(\\.\\w+)*@(\\w)+((\\.\\w+)+)$";
    /**
     * Six to thirty-two word characters. The trailing + makes the quantifier possessive, which
     * changes nothing here because no pattern follows it. There are no anchors, so String.matches
     * needs the whole input to fit, while Matcher.find accepts any run of six matching characters
     * inside longer text.
     */
    public static final String EX_PASSWORD = "\\w{6,32}+";

    public static final String ACTION_REPEATING_TASK = "com.belletor.pttlib.repeating_task";
    public static final String ACTION_LOCATION_TASK = "com.belletor.pttlib.location_task";
    public static final String ACTION_AUTO_LAUNCH = "com.belletor.pttlib.auto_launch";
    public static final String ACTION_AUTO_RESTART_SERVICE = "com.belletor.pttlib.auto_restart_service";
    public static final String FILE_DIR = "ToDisp";

    /**
     * Declared long, so an expression such as HISTORY_DAYS * 86400000 is computed in 64 bits. In
     * int arithmetic, 30 × 86,400,000 = 2,592,000,000 would overflow Integer.MAX_VALUE.
     */
    public static final long HISTORY_DAYS = 30;


    /**
     * Equals the fully qualified name of the InterpttService class that AudioInput imports, so
     * that class can be named as a string.
     */
    public static final String INTERPTT_SERVICE = "com.belletor.pttlib.service.InterpttService";

    public static final String ACTION_FLOAT_WINDOW_SHOW = "com.belletor.pttlib.FloatWindow_show";
    public static final String ACTION_FLOAT_WINDOW_HIDE = "com.belletor.pttlib.FloatWindow_HIDE";

    public static final String ACTION_BROADCAST_VIDEO_STOP = "com.belletor.pttlib.broadcast_video_stop";
    public static final String ACTION_HEADSET_KEY_DOWN = "com.belletor.pttlib.headset.key.down";
    public static final String ACTION_HEADSET_KEY_UP = "com.belletor.pttlib.headset.key.up";
    public static final String ACTION_HEADSET_KEY_TOGGLE = "com.belletor.pttlib.headset.key.toggle";
    //PTT_KEY
    public static final String PTT_KEY3_DOWN = "android.intent.action.PTT.down";
    public static final String PTT_KEY3_UP = "android.intent.action.PTT.up";

    /**
     * Like the pair above, each pair below gives the press and the release broadcast action for
     * one kind of hardware push-to-talk key.
     */
    public static final String PTT_KEY4_DOWN = "com.runbo.ptt.key.down";
    public static final String PTT_KEY4_UP = "com.runbo.ptt.key.up";

    public static final String PTT_KEY5_DOWN = "com.zello.ptt.down";
    public static final String PTT_KEY5_UP = "com.zello.ptt.up";

    public static final String PTT_KEY6_DOWN = "com.android.intent.ptt.down";
    public static final String PTT_KEY6_UP = "com.android.intent.ptt.up";

    public static final String PTT_KEY7_DOWN ="com.chivin.action.MEDIA_PTT_DOWN";
    public static final String PTT_KEY7_UP = "com.chivin.action.MEDIA_PTT_UP";

    public static final String PTT_KEY8_DOWN = "com.runbo.poc.key.down";
    public static final String PTT_KEY8_UP = "com.runbo.poc.key.up";

    public static final String PTT_KEY9_DOWN = "com.android.ctyon.PTT.KEY_DOWN";
    public static final String PTT_KEY9_UP = "com.android.ctyon.PTT.KEY_UP";

    public static final String PTT_KEY10_DOWN = "android.intent.action.side_key.keydown.PTT";
    public static final String PTT_KEY10_UP = "android.intent.action.side_key.keyup.PTT";

    public static final String PTT_KEY11_DOWN = "com.true.walkie.ptt.down";
    public static final String PTT_KEY11_UP = "com.true.walkie.ptt.up";

    public static final String PTT_KEY2_DOWN = "com.sonim.intent.action.PTT_KEY_DOWN";
    public static final String PTT_KEY2_UP = "com.sonim.intent.action.PTT_KEY_UP";

    public static final String SOS_KEY1_DOWN = "android.intent.action.side_key.keydown.SOS";
    public static final String SOS_KEY1_UP = "android.intent.action.side_key.keyup.SOS";

    public static final String PTT_CHANNEL_PREV = "com.true.walkie.knob.left";
    public static final String PTT_CHANNEL_NEXT = "com.true.walkie.knob.right";

    //PTT_TOGGLE_KEY
    public static final String PTT_TOGGLE_KEY1 = "android.intent.action.FUN_KEY";
    /**
     * Unlike the pairs above, each toggle key has a single action string with no separate up
     * action.
     */
    public static final String PTT_TOGGLE_KEY2 = "com.zello.ptt.toggle";
    public static final String PTT_TOGGLE_KEY3 = "com.kodiak.intent.action.PTT_BUTTON";
    public static final String PTT_TOGGLE_KEY4 = "android.intent.action.PTT";
    public static final String PTT_TOGGLE_KEY5 = "android.intent.action.ppt";
    public static final String PTT_TOGGLE_KEY6 = "android.intent.action.SIDE_KEY_INTENT";

    //手麦
    public static final UUID HANDMIC_INFO_SERVICE_UUID = UUID.fromString("6ed4180a-1616-2801-6ed4-6ed4aacd01ef");
    /**
     * Bluetooth GATT identifiers, parsed once when the class loads. A malformed string would make
     * UUID.fromString throw, and class initialization would fail.
     */
    public static final UUID HANDMIC_KEY_SERVICE_UUID = UUID.fromString("6ed46ed0-1616-2801-6ed4-6ed4aacd01ef");
    public static final UUID HANDMIC_KEY_CHAR_UUID = UUID.fromString("6ed46ed6-1616-2801-6ed4-6ed4aacd01ef");
    public static final UUID HANDMIC_AUTH_UUID = UUID.fromString("6ed46ed1-1616-2801-6ed4-6ed4aacd01ef");
    public static final UUID HANDMIC_MODEL_UUID = UUID.fromString("6ed42a24-1616-2801-6ed4-6ed4aacd01ef");
    public static final UUID HANDMIC_SERIAL_UUID = UUID.fromString("6ed42a25-1616-2801-6ed4-6ed4aacd01ef");
    public static final UUID HANDMIC_FIRMWARE_UUID = UUID.fromString("6ed42a26-1616-2801-6ed4-6ed4aacd01ef");
    public static final UUID HANDMIC_HARDWARE_UUID = UUID.fromString("6ed42a27-1616-2801-6ed4-6ed4aacd01ef");
    public static final UUID HANDMIC_SOFTWARE_UUID = UUID.fromString("6ed42a28-1616-2801-6ed4-6ed4aacd01ef");
    public static final UUID HANDMIC_MANUFACTURER_UUID = UUID.fromString("6ed42a29-1616-2801-6ed4-6ed4aacd01ef");

    public static final UUID T3_SERVICE_UUID = UUID.fromString("6ed40001-1616-2801-6ed4-6ed4aacd01ef");
    public static final UUID T3_TX_UUID = UUID.fromString("6ed40002-1616-2801-6ed4-6ed4aacd01ef");
    public static final UUID T3_RX_UUID = UUID.fromString("6ed40003-1616-2801-6ed4-6ed4aacd01ef");

    /**
     * Command payloads for the handheld microphone. final fixes only the array reference, so every
     * user of a constant shares the same bytes, and a write into the array changes that command
     * for all of them.
     */
    public static final byte[] HANDMIC_COMMAND_RED_LED_ON = new byte[]{0x10};

    public static final byte[] HANDMIC_COMMAND_RED_LED_OFF = new byte[]{0x11};

    public static final byte[] HANDMIC_COMMAND_STRONG_CONNECT = new byte[]{0x20};

    public static final byte[] HANDMIC_COMMAND_RED_LED_QUICK_BLING = new byte[]{0x12, 0x11, 0x03, 0x0A};

    public static final byte[] HANDMIC_COMMAND_GREEN_LED_ON = new byte[]{0x13};
    public static final byte[] HANDMIC_COMMAND_GREEN_LED_SLOW_BLING = new byte[]{0x15, 0x11, 0x01, 0x1E};

    public static final byte[] HANDMIC_COMMAND_GREEN_LED_OFF = new byte[]{0x14};


    public static final byte[] HANDMIC_COMMAND_ALARM1 = new byte[]{0x16};

    public static final byte[] HANDMIC_COMMAND_ALARM2 = new byte[]{0x17};


    public final static byte[] NULLFRAME = {0xb, 0x41, 0x15, 0x6, (byte) 0xe0, (byte) 0xb3, 0xf, (byte) 0x9f, (byte) 0xa0,
            0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0,
            0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0};
}
