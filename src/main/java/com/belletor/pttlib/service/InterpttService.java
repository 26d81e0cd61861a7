package com.belletor.pttlib.service;

import android.app.Service;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.protobuf.ByteString;
import com.belletor.dispatch.app.BroadcastVideo;
import com.belletor.dispatch.utils.GPSUtil;
import com.belletor.pttlib.LibConstants;
import com.belletor.pttlib.R;
import com.belletor.pttlib.audio.AudioInput;
import com.belletor.pttlib.audio.AudioOutput;
import com.belletor.pttlib.audio.AudioOutputHost;
import com.belletor.pttlib.db.ChatDbHelper;
import com.belletor.pttlib.db.ChatMessageBean;
import com.belletor.pttlib.model.Casting;
import com.belletor.pttlib.model.Contact;
import com.belletor.pttlib.model.DepMember;
import com.belletor.pttlib.model.Department;
import com.belletor.pttlib.model.Group;
import com.belletor.pttlib.model.GroupMember;
import com.belletor.pttlib.model.MyAudioRecord;
import com.belletor.pttlib.model.MyConversation;
import com.belletor.pttlib.model.MyEntInfo;
import com.belletor.pttlib.model.User;
import com.belletor.pttlib.utils.Fifo;
import com.belletor.pttlib.utils.LibCommonUtil;
import com.belletor.pttlib.utils.LibSettings;
import com.belletor.pttlib.utils.ServerProto;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The push-to-talk service: owns the connection and the protocol handler, keeps the talk, chat
 * and device state, and reports every change to the registered observers on the main thread.
 */
public class InterpttService extends Service implements InterpttProtocolHost, AudioOutputHost {

    public enum ConnState {
        CONNECTION_STATE_DISCONNECTED,
        CONNECTION_STATE_CONNECTING,
        CONNECTION_STATE_SYNCHRONIZING,
        CONNECTION_STATE_CONNECTED
    }

    public enum MicState {
        MIC_READY,
        MIC_APPLYING,
        MIC_OPENING_SCO,
        MIC_TALKING
    }

    public enum HeadsetState {
        HEADSET_DISCONNECTED,
        HEADSET_CONNECTED
    }

    public enum HandmicState {
        HANDMIC_DISCONNECTED,
        HANDMIC_CONNECTING,
        HANDMIC_CONNECTED
    }

    public enum PRESS_TYPE {
        PRESS_Reserved,
        PRESS_Urgent
    }

    public class LocalBinder extends Binder {
        public InterpttService getService() {
            return InterpttService.this;
        }
    }

    /**
     * One observer callback, run for each observer on the main thread.
     */
    private abstract static class Fan {
        abstract void on(BaseServiceObserver o) throws Exception;
    }

    private interface Progress {
        void on(int percent);
    }

    private static final String TAG = LibConstants.LOG_TAG;
    private static final String FILE_PATH = "/DispWeb/File/";
    private static final ThreadFactory DAEMON = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "ptt service");
            t.setDaemon(true);
            return t;
        }
    };

    private final IBinder mBinder = new LocalBinder();
    private final List<BaseServiceObserver> mObservers = new CopyOnWriteArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /** The users seen online, so that a change sounds the online or offline tone once. */
    private final Set<Integer> mOnlineUsers = ConcurrentHashMap.newKeySet();
    /**
     * Connect, disconnect, pings and timers run here in order; HTTP transfers run on mIoExecutor.
     */
    private final ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor(DAEMON);
    private final ExecutorService mIoExecutor = Executors.newCachedThreadPool(DAEMON);

    private volatile InterpttConnection mConn;
    private volatile InterpttProtocolHandler mHandler;
    private volatile ConnState mConnState = ConnState.CONNECTION_STATE_DISCONNECTED;
    private volatile InterpttProtocolHandler.DisconnectReason mDisconnectReason = InterpttProtocolHandler.DisconnectReason.Generic;
    private volatile boolean mWantConnected;
    private volatile boolean mLoginOnceOK;
    private volatile int mAuthType = LibConstants.AUTH_LOGIN;
    private volatile String[] mRegisterArgs;
    private final AtomicInteger mConnectGen = new AtomicInteger();
    private ScheduledFuture<?> mPingTask;
    private volatile int mTcpPingMissed;
    private volatile int mUdpPingMissed;

    private volatile MicState mMicState = MicState.MIC_READY;
    private volatile PRESS_TYPE mPressType = PRESS_TYPE.PRESS_Reserved;
    private volatile boolean mPressed;
    private volatile boolean mRemoteTalk;
    private volatile int[] mRemoteCastTarget;
    private volatile int mTalkTargetType;
    private volatile int mTalkTargetId;
    private AudioInput mAudioInput;
    private int mTalkSeconds;
    /** Counts the talk on the main looper, each second, and ends it at MAX_TALKING_TIME. */
    private final Runnable mTalkTick = new Runnable() {
        @Override
        public void run() {
            if(mMicState != MicState.MIC_TALKING) {
                return;
            }
            talkingTimerTick(++mTalkSeconds);
            if(mTalkSeconds >= LibConstants.MAX_TALKING_TIME) {
                userPressUp();
            } else {
                mMainHandler.postDelayed(this, 1000);
            }
        }
    };
    private final LinkedList<String> mHistoryTalkers = new LinkedList<>();
    private volatile String mCurrentVoiceTalker;
    private final Map<Integer, MyAudioRecord> mRecords = new ConcurrentHashMap<>();

    private volatile boolean mPlayback;
    private final AtomicInteger mPlaybackGen = new AtomicInteger();
    private int[] mPlaybackArgs;

    private volatile ChatDbHelper mChatDb;
    private String mChatDbName;
    private final Set<Integer> mCollapsedDeps = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());
    private final Map<Integer, String> mAvatarNames = new ConcurrentHashMap<>();
    private volatile ServerProto.ConfCall mPendingConfcall;
    private volatile HandmicState mHandmicState = HandmicState.HANDMIC_DISCONNECTED;
    private ScheduledFuture<?> mLocationTask;
    private View mFloatView;

    private final BroadcastReceiver mKeyReceiver = new PttKeyReceiver();
    private BroadcastReceiver mCustomKeyReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        String[] actions = {LibConstants.ACTION_FLOAT_WINDOW_SHOW, LibConstants.ACTION_FLOAT_WINDOW_HIDE,
                LibConstants.ACTION_BROADCAST_VIDEO_STOP, LibConstants.ACTION_HEADSET_KEY_DOWN,
                LibConstants.ACTION_HEADSET_KEY_UP, LibConstants.ACTION_HEADSET_KEY_TOGGLE};
        for(String action: actions) {
            filter.addAction(action);
        }
        for(String action: KEY_DOWN_ACTIONS) {
            filter.addAction(action);
        }
        for(String action: KEY_UP_ACTIONS) {
            filter.addAction(action);
        }
        for(String action: KEY_TOGGLE_ACTIONS) {
            filter.addAction(action);
        }
        registerKeyReceiver(mKeyReceiver, filter);
        updateCustomPttKeyReceiver();
        registerMediaButtonReceiver(getSupportHeadsetKey());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        mWantConnected = false;
        stopPlayback();
        showFloatWindow(false);
        synchronized (this) {
            if(mLocationTask != null) {
                mLocationTask.cancel(false);
                mLocationTask = null;
            }
        }
        if(mTts != null) {
            mTts.shutdown();
        }
        unregisterQuietly(mKeyReceiver);
        unregisterQuietly(mCustomKeyReceiver);
        mCustomKeyReceiver = null;
        registerMediaButtonReceiver(false);
        final int gen = mConnectGen.incrementAndGet();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if(gen == mConnectGen.get()) {
                    closeConnection(true);
                    mConnState = ConnState.CONNECTION_STATE_DISCONNECTED;
                }
            }
        });
        super.onDestroy();
    }

    public void registerObserver(BaseServiceObserver observer) {
        if(observer != null && !mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    public void unregisterObserver(BaseServiceObserver observer) {
        mObservers.remove(observer);
    }

    private void fire(final Fan fan) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for(BaseServiceObserver o: mObservers) {
                    try {
                        fan.on(o);
                    } catch (Exception e) {
                        Log.w(TAG, "observer failed", e);
                    }
                }
            }
        });
    }

    private void toast(int resId) {
        showToast(getString(resId));
    }

    // ---------------------------------------------------------------- connection and login

    /**
     * server, entId, userId and pwd are stored; all null logs in again with the stored ones.
     */
    public void login(String server, String entId, String userId, String pwd) {
        if(server != null) {
            LibSettings settings = LibSettings.getInstance(this);
            settings.setHost(server);
            settings.setEntid(entId);
            settings.setUserid(userId);
            settings.setPassword(pwd);
        }
        startConnect(LibConstants.AUTH_LOGIN, null);
    }

    public void registerEnt(String server, String name, String phone, String pwd, String email, String comment) {
        LibSettings.getInstance(this).setHost(server);
        startConnect(LibConstants.AUTH_REGISTER_ENT, new String[]{name, phone, pwd, email, comment});
    }

    private void startConnect(final int authType, final String[] registerArgs) {
        mWantConnected = true;
        mDisconnectReason = InterpttProtocolHandler.DisconnectReason.Generic;
        final int gen = mConnectGen.incrementAndGet();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                closeConnection(true);
                mAuthType = authType;
                mRegisterArgs = registerArgs;
                openConnection(gen);
            }
        });
    }

    /**
     * Runs on mExecutor. A new connection keeps the handler (and its users, groups and
     * conversations) when it is a reconnect.
     */
    private void openConnection(int gen) {
        if(gen != mConnectGen.get() || !mWantConnected) {
            return;
        }
        setConnState(ConnState.CONNECTION_STATE_CONNECTING);
        LibSettings settings = LibSettings.getInstance(this);
        InterpttConnection conn = new InterpttConnection(this, settings.getHost());
        try {
            conn.connect();
        } catch (IOException e) {
            Log.w(TAG, "connect failed: " + e);
            if(gen != mConnectGen.get()) {
                return;
            }
            setConnState(ConnState.CONNECTION_STATE_DISCONNECTED);
            if(mWantConnected && mLoginOnceOK) {
                scheduleReconnect(gen);
            } else {
                mWantConnected = false;
                fire(new Fan() {
                    @Override
                    void on(BaseServiceObserver o) {
                        o.onConnectFailed();
                    }
                });
            }
            return;
        }
        if(gen != mConnectGen.get() || !mWantConnected) {
            conn.disconnect();
            return;
        }
        mConn = conn;
        if(mHandler == null) {
            mHandler = new InterpttProtocolHandler(this, this, this, conn, this);
        } else {
            mHandler.updateConnection(conn);
        }
        mTcpPingMissed = 0;
        mUdpPingMissed = 0;
        conn.start(mHandler);
        conn.sendTcpMessage(InterpttProtocolHandler.MessageType.Version,
                ServerProto.Version.newBuilder().setVersion(LibCommonUtil.getSdkVersionCode(this)));
        if(mAuthType == LibConstants.AUTH_LOGIN) {
            ServerProto.Login.Builder builder = ServerProto.Login.newBuilder();
            builder.setEntId(parseInt(settings.getEntid()));
            builder.setUserId(parseInt(settings.getUserid()));
            builder.setPassword(nz(settings.getPassword()));
            conn.sendTcpMessage(InterpttProtocolHandler.MessageType.Login, builder);
            setConnState(ConnState.CONNECTION_STATE_SYNCHRONIZING);
            startPing();
        } else {
            String[] args = mRegisterArgs;
            ServerProto.CreateEnt.Builder builder = ServerProto.CreateEnt.newBuilder();
            builder.setEntName(nz(args[0]));
            builder.setPhone(nz(args[1]));
            builder.setPassword(nz(args[2]));
            builder.setEmail(nz(args[3]));
            builder.setComment(nz(args[4]));
            conn.sendTcpMessage(InterpttProtocolHandler.MessageType.CreateEnt, builder);
        }
    }

    private void scheduleReconnect(final int gen) {
        mExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                openConnection(gen);
            }
        }, LibConstants.DELAY_SECONDS_BEFORE_RECONNECT, TimeUnit.SECONDS);
    }

    /**
     * Called by the connection's reader thread when the server closed or the link broke.
     */
    void connectionLost(final InterpttConnection conn) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if(conn != mConn) {
                    return;
                }
                closeConnection(false);
                setConnState(ConnState.CONNECTION_STATE_DISCONNECTED);
                if(mWantConnected && mLoginOnceOK && mAuthType == LibConstants.AUTH_LOGIN) {
                    scheduleReconnect(mConnectGen.get());
                } else if(mWantConnected) {
                    mWantConnected = false;
                    fire(new Fan() {
                        @Override
                        void on(BaseServiceObserver o) {
                            o.onConnectFailed();
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs on mExecutor. dropHandler also forgets the organization data.
     */
    private void closeConnection(boolean dropHandler) {
        if(mPingTask != null) {
            mPingTask.cancel(false);
            mPingTask = null;
        }
        stopTalking(false);
        InterpttConnection conn = mConn;
        mConn = null;
        if(conn != null) {
            conn.disconnect();
        }
        if(dropHandler && mHandler != null) {
            mHandler.stop();
            mHandler = null;
        }
    }

    public void disconnect() {
        mWantConnected = false;
        mLoginOnceOK = false;
        final int gen = mConnectGen.incrementAndGet();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if(gen != mConnectGen.get()) {
                    return;
                }
                closeConnection(true);
                setConnState(ConnState.CONNECTION_STATE_DISCONNECTED);
            }
        });
    }

    public void appWantQuit() {
        stopPlayback();
        showFloatWindow(false);
        disconnect();
    }

    private void setConnState(final ConnState state) {
        if(mConnState == state) {
            return;
        }
        mConnState = state;
        fire(new Fan() {
            @Override
            void on(BaseServiceObserver o) throws Exception {
                o.onConnectionStateChanged(state);
            }
        });
    }

    private void startPing() {
        if(mPingTask != null) {
            mPingTask.cancel(false);
        }
        int interval = getStrongOnline() ? LibConstants.MORE_HEARTBEAT_INTERVAL_SECONDS : LibConstants.HEARTBEAT_INTERVAL_SECONDS;
        mPingTask = mExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                ping();
            }
        }, 0, interval, TimeUnit.SECONDS);
    }

    private void ping() {
        InterpttConnection conn = mConn;
        if(conn == null) {
            return;
        }
        if(++mTcpPingMissed > LibConstants.ELAPSE_TCP_PING_THRESHOLD) {
            Log.w(TAG, "server stopped answering pings");
            conn.disconnect();
            connectionLost(conn);
            return;
        }
        conn.sendTcpMessage(InterpttProtocolHandler.MessageType.Ping,
                ServerProto.Ping.newBuilder().setTimestamp(System.currentTimeMillis()));
        if(!getForceTcp() && conn.hasUdp()) {
            if(++mUdpPingMissed > LibConstants.ELAPSE_UDP_PING_THRESHOLD) {
                conn.setUsingUdp(false);
            }
            sendUdpPing(conn);
        }
    }

    /**
     * UDP ping: type byte 0, then varints enterprise id, user id and a timestamp, so the server
     * can tie this address to the user.
     */
    private void sendUdpPing(InterpttConnection conn) {
        if(conn == null || getForceTcp()) {
            return;
        }
        byte[] buffer = new byte[64];
        PacketDataStream pds = new PacketDataStream(buffer);
        buffer[0] = 0;
        pds.next();
        pds.writeLong(getmEntId());
        pds.writeLong(parseInt(LibSettings.getInstance(this).getUserid()));
        pds.writeLong(System.currentTimeMillis());
        conn.sendUdp(buffer, pds.size());
    }

    public void resetTcpPingMissed() {
        mTcpPingMissed = 0;
    }

    public void resetUdpPingMissed() {
        mUdpPingMissed = 0;
    }

    public boolean getForceTcp() {
        return LibSettings.getInstance(this).getForceTcp();
    }

    public boolean isLoginOnceOK() {
        return mLoginOnceOK;
    }

    public ConnState getConnectionState() {
        return mConnState;
    }

    public InterpttProtocolHandler.DisconnectReason getDisconnectReason() {
        return mDisconnectReason;
    }

    public InterpttProtocolHost getProtocolHost() {
        return this;
    }

    public AudioOutputHost getmAudioHost() {
        return this;
    }

    public void reportAudioSource() {
        InterpttProtocolHandler h = mHandler;
        if(h != null) {
            h.reportAudioSource(mHandmicState == HandmicState.HANDMIC_CONNECTED ? 1 : 0);
        }
    }

    /**
     * Voice goes by UDP once the server answered a UDP ping, otherwise tunnelled over TCP.
     */
    public void sendUdpVoice(byte[] packet, int len) {
        InterpttConnection conn = mConn;
        if(conn == null) {
            return;
        }
        if(conn.getUsingUdp()) {
            conn.sendUdp(packet, len);
        } else {
            conn.sendTcpRaw(InterpttProtocolHandler.MessageType.UDPTunnel, packet, len);
        }
        PacketDataStream pds = new PacketDataStream(Arrays.copyOf(packet, len));
        pds.next();
        pds.readLong();
        int voiceLen = (int) (pds.readLong() & 0x1fff);
        byte[] voice = new byte[voiceLen];
        if(pds.dataBlock(voice, voiceLen)) {
            appendRecord(getMyUserId(), voice, voiceLen);
        }
    }

    public String getEncString() {
        InterpttProtocolHandler h = mHandler;
        return h == null ? null : h.encryptString;
    }

    public String getLocationHost() {
        InterpttProtocolHandler h = mHandler;
        return h == null ? null : h.locationHost;
    }

    public String getAvHost() {
        InterpttProtocolHandler h = mHandler;
        return h == null || h.avHost == null ? "" : h.avHost;
    }

    // ---------------------------------------------------------------- organization data

    public User getCurrentUser() {
        InterpttProtocolHandler h = mHandler;
        return h == null ? null : h.currentUser;
    }

    public int getMyUserId() {
        User user = getCurrentUser();
        return user == null ? 0 : user.iId;
    }

    public User getUser(int userId) {
        InterpttProtocolHandler h = mHandler;
        return h == null ? null : h.allUsers.get(userId);
    }

    public Map<Integer, User> getUsers() {
        InterpttProtocolHandler h = mHandler;
        return h == null ? new HashMap<Integer, User>() : h.allUsers;
    }

    public int getUserCount() {
        return getUsers().size();
    }

    public Group getGroup(int groupId) {
        InterpttProtocolHandler h = mHandler;
        return h == null ? null : h.allGroups.get(groupId);
    }

    public Map<Integer, Group> getGroups() {
        InterpttProtocolHandler h = mHandler;
        return h == null ? new HashMap<Integer, Group>() : h.allGroups;
    }

    public List<GroupMember> getMembers(int groupId) {
        Group group = getGroup(groupId);
        return group == null ? new ArrayList<GroupMember>() : new ArrayList<>(group.allMembers.values());
    }

    public boolean isGroupMember(int userId, int groupId) {
        Group group = getGroup(groupId);
        return group != null && group.allMembers.containsKey(userId);
    }

    public boolean isDepMember(int userId, int depId) {
        InterpttProtocolHandler h = mHandler;
        Department dep = h == null ? null : h.allDeps.get(depId);
        return dep != null && dep.allMembers.containsKey(userId);
    }

    public int groupRole(int userId, int groupId) {
        Group group = getGroup(groupId);
        GroupMember member = group == null ? null : group.allMembers.get(userId);
        return member == null ? 0 : member.role;
    }

    public int groupMicLevel(int userId, int groupId) {
        Group group = getGroup(groupId);
        GroupMember member = group == null ? null : group.allMembers.get(userId);
        return member == null ? 0 : member.micLevel;
    }

    /**
     * 4 for an enterprise manager or monitor, 3 for the group owner, 2 for a deputy or dispatch
     * admin, 1 for a dispatch member, 0 otherwise.
     */
    public int groupWeight(int userId, int groupId) {
        if(getEntRole(userId) > 0) {
            return 4;
        }
        Group group = getGroup(groupId);
        GroupMember member = group == null ? null : group.allMembers.get(userId);
        if(member == null) {
            return 0;
        }
        switch(member.role) {
            case 1:
                return 3;
            case 2:
            case 4:
                return 2;
            case 3:
                return 1;
            default:
                return 0;
        }
    }

    public int getEntRole(int userId) {
        User user = getUser(userId);
        return user == null ? 0 : user.role;
    }

    public int getMyEntRole() {
        User user = getCurrentUser();
        return user == null ? 0 : user.role;
    }

    public MyEntInfo getEntInfo() {
        InterpttProtocolHandler h = mHandler;
        return h == null ? null : h.myEntInfo;
    }

    public String getEntid() {
        return LibSettings.getInstance(this).getEntid();
    }

    public int getmEntId() {
        MyEntInfo info = getEntInfo();
        return info != null && info.entId != 0 ? info.entId : parseInt(getEntid());
    }

    public String getEntName() {
        MyEntInfo info = getEntInfo();
        return info == null ? null : info.entName;
    }

    public boolean getForbidNormalEnterAllgroup() {
        MyEntInfo info = getEntInfo();
        return info != null && info.bForbidNormalEnterAllgroup;
    }

    public boolean getForbidNormalSeeEnt() {
        MyEntInfo info = getEntInfo();
        return info != null && info.bForbidNormalSeeEnt;
    }

    /**
     * The department tree under the enterprise row (id 0), each expanded department followed by
     * its members and its sub-departments. A new list on every call.
     */
    public List<Contact> getContacts() {
        List<Contact> list = new ArrayList<>();
        InterpttProtocolHandler h = mHandler;
        if(h == null) {
            return list;
        }
        int depth = 0;
        if(!h.allDeps.containsKey(0)) {
            Contact ent = new Contact();
            ent.isDepartment = true;
            ent.iId = 0;
            ent.name = h.myEntInfo.entName;
            ent.depth = 0;
            ent.expand = !mCollapsedDeps.contains(0);
            list.add(ent);
            if(!ent.expand) {
                return list;
            }
            depth = 1;
        }
        for(Department dep: sortedDeps(h)) {
            if(dep.depId == dep.parentId || !h.allDeps.containsKey(dep.parentId)) {
                addDep(h, list, dep, depth);
            }
        }
        return list;
    }

    private List<Department> sortedDeps(InterpttProtocolHandler h) {
        List<Department> deps = new ArrayList<>(h.allDeps.values());
        Collections.sort(deps, new Comparator<Department>() {
            @Override
            public int compare(Department a, Department b) {
                return Integer.compare(a.depId, b.depId);
            }
        });
        return deps;
    }

    private void addDep(InterpttProtocolHandler h, List<Contact> list, Department dep, int depth) {
        Contact row = new Contact();
        row.isDepartment = true;
        row.iId = dep.depId;
        row.userDepId = dep.parentId;
        row.name = dep.name;
        row.depth = depth;
        row.expand = !mCollapsedDeps.contains(dep.depId);
        list.add(row);
        if(!row.expand) {
            return;
        }
        for(DepMember member: dep.allMembers.values()) {
            User user = h.allUsers.get(member.uid);
            Contact userRow = new Contact();
            userRow.iId = member.uid;
            userRow.userDepId = dep.depId;
            userRow.name = user == null ? String.valueOf(member.uid) : user.showName();
            userRow.title = member.title;
            userRow.depth = depth + 1;
            list.add(userRow);
        }
        for(Department child: sortedDeps(h)) {
            if(child.parentId == dep.depId && child.depId != dep.depId) {
                addDep(h, list, child, depth + 1);
            }
        }
    }

    public void setExpand(int depId, boolean expand) {
        if(expand) {
            mCollapsedDeps.remove(depId);
        } else {
            mCollapsedDeps.add(depId);
        }
    }

    public String getUserAvatarPath(int userId) {
        File file = avatarFile(userId);
        return file.exists() ? file.getPath() : null;
    }

    private File avatarFile(int userId) {
        return new File(getCacheDir(), "avatar_" + userId);
    }

    private void fetchAvatar(final User user) {
        final String name = user.avatarUrl;
        if(name == null || name.length() == 0 || (name.equals(mAvatarNames.get(user.iId)) && avatarFile(user.iId).exists())) {
            return;
        }
        mAvatarNames.put(user.iId, name);
        mIoExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    download(name, avatarFile(user.iId), null);
                    userUpdated(user, false);
                } catch (IOException e) {
                    mAvatarNames.remove(user.iId);
                    Log.w(TAG, "avatar download failed: " + e);
                }
            }
        });
    }

    // ---------------------------------------------------------------- administration

    public void createUser(int cardType, String name, String cards, String pwd, String phone, String email) {
        InterpttProtocolHandler h = mHandler;
        if(h != null) {
            h.createUser(cardType, name, cards, pwd, phone, email);
        }
    }

    public void deleteUser(int userId) {
        InterpttProtocolHandler h = mHandler;
        if(h != null) {
            h.deleteUser(userId);
        }
    }

    public void resetUserPwd(int userId) {
        InterpttProtocolHandler h = mHandler;
        if(h != null) {
            h.resetUserPwd(userId);
        }
    }

    public void changeUserName(int userId, String name) {
        InterpttProtocolHandler h = mHandler;
        if(h != null) {
            h.changeUserName(userId, name);
        }
    }

    public void changeUserPhone(int userId, String phone) {
        InterpttProtocolHandler h = mHandler;
        if(h != null) {
            h.changeUserPhone(userId, phone);
        }
    }

    public void changeUserEmail(int userId, String email) {
        InterpttProtocolHandler h = mHandler;
        if(h != null) {
            h.changeUserEmail(userId, email);
        }
    }

    public void changeUserComment(int userId, String comment) {
        InterpttProtocolHandler h = mHandler;
        if(h != null) {
            h.changeUserComment(userId, comment);
        }
    }

    public void changePassword(String oldPwd, String newPwd) {
        InterpttProtocolHandler h = mHandler;
        if(h != null && h.currentUser != null) {
            h.changePassword(oldPwd, newPwd);
        }
    }

    /**
     * The server confirmed my new password: reconnects log in with it, and the screens hear of it
     * as an update of the current user.
     */
    public void passwordChanged(String pwd) {
        LibSettings.getInstance(this).setPassword(pwd);
        currentUserUpdated();
    }

    /**
     * Uploads the picture to the file host, then sends its stored name as the avatar.
     */
    public void setAvatar(final String localImagePath) {
        final InterpttProtocolHandler h = mHandler;
        if(h == null || h.currentUser == null || localImagePath == null) {
            return;
        }
        final int me = h.currentUser.iId;
        final String name = "avatar_" + me + "_" + LibCommonUtil.generateRandomStr(8) + extension(localImagePath);
        mIoExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    upload(name, new File(localImagePath), null);
                    copy(new File(localImagePath), avatarFile(me));
                    mAvatarNames.put(me, name);
                    h.setAvatar(name);
                } catch (IOException e) {
                    Log.w(TAG, "avatar upload failed: " + e);
                    toast(R.string.cannot_send);
                }
            }
        });
    }

    public void allocCard(int userId, int cardType, int count) {
        InterpttProtocolHandler h = mHandler;
        if(h != null) {
            h.allocCard(userId, cardType, count);
        }
    }

    public void setEntRole(int userId, int role) {
        InterpttProtocolHandler h = mHandler;
        if(h != null) {
            h.setEntRole(userId, role);
        }
    }

    public void changeEntName(String name) {
        InterpttProtocolHandler h = mHandler;
        if(h != null) {
            h.changeEntName(name);
        }
    }

    public void createDep(int parentDepId, String name) {
        InterpttProtocolHandler h = mHandler;
        if(h != null) {
            h.createDep(parentDepId, name);
        }
    }

    public void deleteDep(int depId) {
        InterpttProtocolHandler h = mHandler;
        if(h != null) {
            h.deleteDep(depId);
        }
    }

    public void changeDepName(int depId, String name) {
        InterpttProtocolHandler h = mHandler;
        if(h != null) {
            h.changeDepName(depId, name);
        }
    }

    public void changeDepMember(boolean add, int depId, int userId) {
        InterpttProtocolHandler h = mHandler;
        if(h != null) {
            h.changeDepMember(add, depId, userId);
        }
    }

    public void changeTitle(int depId, int userId, String title) {
        InterpttProtocolHandler h = mHandler;
        if(h != null) {
            h.changeTitle(depId, userId, title);
        }
    }

    public void setForbidP2p(boolean forbid) {
        InterpttProtocolHandler h = mHandler;
        if(h != null) {
            h.setForbidP2p(forbid);
        }
    }

    public void setForbidSeeLocP2p(boolean forbid) {
        InterpttProtocolHandler h = mHandler;
        if(h != null) {
            h.setForbidSeeLocP2p(forbid);
        }
    }

    public void setForceLocate(boolean forceLocate) {
        InterpttProtocolHandler h = mHandler;
        if(h != null) {
            h.setForceLocate(forceLocate);
        }
    }

    public void setForbidNormalEnterAllgroup(boolean forbid) {
        InterpttProtocolHandler h = mHandler;
        if(h != null) {
            h.setForbidNormalEnterAllgroup(forbid);
        }
    }

    public void setForbidNormalSeeEnt(boolean forbid) {
        InterpttProtocolHandler h = mHandler;
        if(h != null) {
            h.setForbidNormalSeeEnt(forbid);
        }
    }

    public void reportFeedback(String content, String contact) {
        InterpttProtocolHandler h = mHandler;
        if(h != null) {
            h.reportFeedback(content, contact);
        }
    }

    /**
     * A check-in is a location report carrying the scanned text.
     */
    public void checkIn(String qrText) {
        reportLocation(qrText);
    }

    // ---------------------------------------------------------------- groups

    public void createGroup(String name) {
        InterpttProtocolHandler h = mHandler;
        if(h != null) {
            h.createGroup(name);
        }
    }

    public void deleteGroup(int groupId) {
        InterpttProtocolHandler h = mHandler;
        if(h != null) {
            h.deleteGroup(groupId);
        }
    }

    public void changeGroupName(int groupId, String name) {
        InterpttProtocolHandler h = mHandler;
        if(h != null) {
            h.changeGroupName(groupId, name);
        }
    }

    public void changeGroupMember(boolean add, int groupId, int userId) {
        InterpttProtocolHandler h = mHandler;
        if(h != null) {
            h.changeGroupMember(add, groupId, userId);
        }
    }

    public void setGroupRole(int userId, int groupId, int role) {
        InterpttProtocolHandler h = mHandler;
        if(h != null) {
            h.setGroupRole(userId, groupId, role);
        }
    }

    public void setMicLevel(int userId, int groupId, int micLevel) {
        InterpttProtocolHandler h = mHandler;
        if(h != null) {
            h.setMicLevel(userId, groupId, micLevel);
        }
    }

    public void setDumb(int userId, int groupId, boolean dumb) {
        InterpttProtocolHandler h = mHandler;
        if(h != null) {
            h.setDumb(userId, groupId, dumb);
        }
    }

    public void setMute(int userId, int groupId, boolean mute) {
        InterpttProtocolHandler h = mHandler;
        if(h != null) {
            h.setMute(userId, groupId, mute);
        }
    }

    public void setGroupFreemic(int groupId, boolean freeMic) {
        InterpttProtocolHandler h = mHandler;
        if(h != null) {
            h.setGroupFreemic(groupId, freeMic);
        }
    }

    public void setGroupForbidNormalPtt(int groupId, boolean forbid) {
        InterpttProtocolHandler h = mHandler;
        if(h != null) {
            h.setGroupForbidNormalPtt(groupId, forbid);
        }
    }

    public void setGroupForbidNormalSeeLoc(int groupId, boolean forbid) {
        InterpttProtocolHandler h = mHandler;
        if(h != null) {
            h.setGroupForbidNormalSeeLoc(groupId, forbid);
        }
    }

    public void setGroupForbidNormalMessage(int groupId, boolean forbid) {
        InterpttProtocolHandler h = mHandler;
        if(h != null) {
            h.setGroupForbidNormalMessage(groupId, forbid);
        }
    }

    public void setGroupForceListen(int groupId, boolean forceListen) {
        InterpttProtocolHandler h = mHandler;
        if(h != null) {
            h.setGroupForceListen(groupId, forceListen);
        }
    }

    public void setGroupBlockM2m(int groupId, boolean block) {
        InterpttProtocolHandler h = mHandler;
        if(h != null) {
            h.setGroupBlockM2m(groupId, block);
        }
    }

    public void blockVoice(int convType, int convId, boolean block) {
        InterpttProtocolHandler h = mHandler;
        if(h != null) {
            h.blockVoice(convType, convId, block);
        }
    }

    // ---------------------------------------------------------------- conversations and messages

    /**
     * Every conversation but the one with myself, most recent first, groups before users. A new
     * list on every call.
     */
    public List<MyConversation> getShowConversations() {
        List<MyConversation> list = new ArrayList<>();
        InterpttProtocolHandler h = mHandler;
        if(h == null) {
            return list;
        }
        int me = getMyUserId();
        for(MyConversation conv: h.allConversations.values()) {
            if(!(conv.convType == MyConversation.CONV_USER && conv.convId == me)) {
                list.add(conv);
            }
        }
        Collections.sort(list, new Comparator<MyConversation>() {
            @Override
            public int compare(MyConversation a, MyConversation b) {
                long ta = lastActive(a);
                long tb = lastActive(b);
                if(ta != tb) {
                    return ta > tb ? -1 : 1;
                }
                if(a.convType != b.convType) {
                    return b.convType - a.convType;
                }
                return Integer.compare(a.convId, b.convId);
            }
        });
        return list;
    }

    private static long lastActive(MyConversation conv) {
        long time = conv.latestTalkTime;
        if(conv.latestMsg != null && conv.latestMsg.getTime() != null) {
            time = Math.max(time, conv.latestMsg.getTime());
        }
        return time;
    }

    public MyConversation getConversation(int convType, int convId) {
        InterpttProtocolHandler h = mHandler;
        return h == null ? null : h.allConversations.get("" + convType + convId);
    }

    public void clearUnreadMsg(int convType, int convId) {
        MyConversation conv = getConversation(convType, convId);
        ChatDbHelper db = mChatDb;
        if(db != null) {
            db.clearUnread(convType, convId);
        }
        if(conv != null && conv.unreadMessageCount > 0) {
            conv.unreadMessageCount = 0;
            fire(new Fan() {
                @Override
                void on(BaseServiceObserver o) throws Exception {
                    o.onUnreadMsgChanged();
                }
            });
        }
    }

    public void talkto(int convType, int convId) {
        LibSettings settings = LibSettings.getInstance(this);
        settings.setMicTargetType(convType);
        settings.setMicTargetId(convId);
        fire(new Fan() {
            @Override
            void on(BaseServiceObserver o) throws Exception {
                o.onTalktoChanged();
            }
        });
    }

    public int getMicTargetType() {
        return LibSettings.getInstance(this).getMicTargetType();
    }

    public int getMicTargetId() {
        return LibSettings.getInstance(this).getMicTargetId();
    }

    public String getMicTargetName() {
        int type = getMicTargetType();
        int id = getMicTargetId();
        if(type == MyConversation.CONV_GROUP) {
            Group group = getGroup(id);
            return group == null ? "" : group.name;
        } else if(type == MyConversation.CONV_USER) {
            User user = getUser(id);
            return user == null ? "" : user.showName();
        }
        return "";
    }

    /**
     * Shows why sending to the current target is not allowed, and returns false then.
     */
    public boolean checkSendPermission(boolean flag) {
        if(mConnState != ConnState.CONNECTION_STATE_CONNECTED) {
            toast(R.string.please_connect_server);
            return false;
        }
        if(getMyEntRole() > 0) {
            return true;
        }
        int type = getMicTargetType();
        int id = getMicTargetId();
        boolean allowed = true;
        if(type == MyConversation.CONV_GROUP) {
            Group group = getGroup(id);
            allowed = group == null || !group.bForbidNormalMessage || groupWeight(getMyUserId(), id) > 0;
        } else if(type == MyConversation.CONV_USER) {
            MyEntInfo info = getEntInfo();
            allowed = info == null || !info.bForbidNormalP2p;
        }
        if(!allowed) {
            toast(R.string.cannot_send);
        }
        return allowed;
    }

    public void sendTextMessage(int convType, int convId, String text) {
        InterpttProtocolHandler h = mHandler;
        if(h != null && h.currentUser != null) {
            h.sendTextMessage(convType, convId, text);
        }
    }

    public void sendImageFile(String path, byte[] thumbnailJpeg, int size) {
        sendFile(getMicTargetType(), getMicTargetId(), 2, path, thumbnailJpeg, size, 0);
    }

    public void sendVideoFile(String path, byte[] thumbnailJpeg, int size, int duration) {
        sendFile(getMicTargetType(), getMicTargetId(), 3, path, thumbnailJpeg, size, duration);
    }

    public void sendNormalFile(String path) {
        sendFile(getMicTargetType(), getMicTargetId(), 6, path, null, (int) new File(path).length(), 0);
    }

    /**
     * The row is stored at once under a new file name (its content), the file is uploaded under
     * that name with progress, then the message is sent to the conversation (type, id).
     */
    private void sendFile(final int type, final int id, final int contentType, final String path, final byte[] thumb, final int size, final int duration) {
        final InterpttProtocolHandler h = mHandler;
        if(h == null || h.currentUser == null || type < 0 || path == null) {
            return;
        }
        final File src = new File(path);
        final String key = LibCommonUtil.generateRandomStr(16) + extension(path);
        final ChatMessageBean bean = newBean(h.currentUser.iId, type, id, contentType, key);
        bean.setServer_id(0);
        bean.setThumbnail(thumb);
        bean.setLocal_file_path(path);
        bean.setSize(size);
        bean.setDuration(duration);
        bean.setOrigName(src.getName());
        bean.setUploadProgress(0);
        bean.setDownloadProgress(100);
        storeMessage(bean);
        mIoExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    upload(key, src, new Progress() {
                        @Override
                        public void on(int percent) {
                            bean.setUploadProgress(percent);
                            messageUpdated(bean, key);
                        }
                    });
                } catch (IOException e) {
                    Log.w(TAG, "upload failed: " + e);
                    toast(R.string.cannot_send);
                    return;
                }
                ByteString thumbnail = ByteString.copyFrom(thumb == null ? new byte[0] : thumb);
                if(contentType == 2) {
                    h.sendPictureMessage(type, id, key, size, thumbnail);
                } else if(contentType == 3) {
                    h.sendVideoMessage(type, id, key, size, duration, thumbnail);
                } else {
                    h.sendFileMessage(type, id, key, size, src.getName());
                }
            }
        });
    }

    private void messageUpdated(ChatMessageBean bean, final String key) {
        ChatDbHelper db = mChatDb;
        if(db != null) {
            db.update(bean);
        }
        final int msgId = bean.getMsg_id() == null ? 0 : bean.getMsg_id();
        fire(new Fan() {
            @Override
            void on(BaseServiceObserver o) throws Exception {
                if(key != null) {
                    o.onMessageUpdated(key);
                } else {
                    o.onMessageUpdated(msgId);
                }
            }
        });
    }

    public List<ChatMessageBean> loadDBRecords(int convType, int convId, int offset, int count) {
        ChatDbHelper db = mChatDb;
        return db == null ? new ArrayList<ChatMessageBean>() : db.load(convType, convId, offset, count);
    }

    public ChatMessageBean getMessage(int msgId) {
        ChatDbHelper db = mChatDb;
        return db == null ? null : db.get(msgId);
    }

    public ChatMessageBean getMessage(String key) {
        ChatDbHelper db = mChatDb;
        return db == null || key == null ? null : db.getByContent(key);
    }

    /**
     * Fetches the file named by the message's content into the app directory, with progress.
     */
    public void downloadFile(final int msgId) {
        final ChatMessageBean bean = getMessage(msgId);
        if(bean == null || bean.getContent() == null) {
            return;
        }
        mIoExecutor.execute(new Runnable() {
            @Override
            public void run() {
                File dst = new File(appDir(), new File(bean.getContent()).getName());
                try {
                    download(bean.getContent(), dst, new Progress() {
                        @Override
                        public void on(int percent) {
                            bean.setDownloadProgress(Math.min(percent, 99));
                            messageUpdated(bean, null);
                        }
                    });
                    bean.setLocal_file_path(dst.getPath());
                    bean.setDownloadProgress(100);
                } catch (IOException e) {
                    Log.w(TAG, "download failed: " + e);
                    bean.setDownloadProgress(0);
                    toast(R.string.no_server_file);
                }
                messageUpdated(bean, null);
            }
        });
    }

    public void sendLocationMessage(int convType, int convId, String content, byte[] thumbnail) {
        InterpttProtocolHandler h = mHandler;
        if(h != null && h.currentUser != null) {
            h.sendLocationMessage(convType, convId, content, thumbnail == null ? null : ByteString.copyFrom(thumbnail));
        }
    }

    public void requestMessage(int userId, int requestType, int targetType, int targetId, boolean force, boolean start) {
        InterpttProtocolHandler h = mHandler;
        if(h != null && h.currentUser != null) {
            h.requestMessage(userId, requestType, targetType, targetId, force, start);
        }
    }

    private ChatMessageBean newBean(int fromId, int targetType, int targetId, int contentType, String content) {
        ChatMessageBean bean = new ChatMessageBean();
        bean.setFrom_id(fromId);
        bean.setTarget_type(targetType);
        bean.setTarget_id(targetId);
        bean.setContent_type(contentType);
        bean.setContent(content);
        bean.setTime(System.currentTimeMillis());
        return bean;
    }

    /**
     * Files the message under its conversation, counts it unread unless it is my own, and tells
     * the observers.
     */
    private void storeMessage(final ChatMessageBean bean) {
        int me = getMyUserId();
        int convType = bean.getTarget_type();
        int convId = convType == MyConversation.CONV_GROUP || bean.getFrom_id() == me ? bean.getTarget_id() : bean.getFrom_id();
        final boolean unread = bean.getFrom_id() != me;
        bean.setUnread(unread);
        ChatDbHelper db = mChatDb;
        if(db != null) {
            db.insert(bean, convType, convId);
        }
        MyConversation conv = getConversation(convType, convId);
        if(conv != null) {
            conv.latestMsg = bean;
            if(unread) {
                conv.unreadMessageCount++;
            }
        }
        fire(new Fan() {
            @Override
            void on(BaseServiceObserver o) throws Exception {
                o.onMessageReceived(bean);
                if(unread) {
                    o.onUnreadMsgChanged();
                }
            }
        });
    }

    private void openChatDb(int entId, int userId) {
        String name = "chat_" + entId + "_" + userId + ".db";
        if(mChatDb == null || !name.equals(mChatDbName)) {
            if(mChatDb != null) {
                mChatDb.close();
            }
            mChatDbName = name;
            mChatDb = new ChatDbHelper(this, name);
        }
        InterpttProtocolHandler h = mHandler;
        if(h == null) {
            return;
        }
        for(MyConversation conv: h.allConversations.values()) {
            conv.latestMsg = mChatDb.latest(conv.convType, conv.convId);
            conv.unreadMessageCount = mChatDb.unreadCount(conv.convType, conv.convId);
        }
    }

    // ---------------------------------------------------------------- push to talk

    /**
     * Asks for the mic of the current talk target; repeated presses while held are ignored.
     */
    public void userPressDown(PRESS_TYPE type) {
        pressDown(type, getMicTargetType(), getMicTargetId());
    }

    private void pressDown(PRESS_TYPE type, int targetType, int targetId) {
        InterpttProtocolHandler h = mHandler;
        if(mPressed || h == null || h.currentUser == null || targetType < 0
                || mConnState != ConnState.CONNECTION_STATE_CONNECTED) {
            return;
        }
        stopPlayback();
        mPressed = true;
        mPressType = type;
        mTalkTargetType = targetType;
        mTalkTargetId = targetId;
        micStateChanged(MicState.MIC_APPLYING);
        h.applyMic(mTalkTargetType, mTalkTargetId, true, false, type == PRESS_TYPE.PRESS_Urgent);
    }

    public void userPressUp() {
        stopTalking(true);
    }

    /**
     * Ends a press in any state: stops recording, gives the mic back when asked, and reports the
     * end of the talk.
     */
    private synchronized void stopTalking(final boolean giveBack) {
        if(!mPressed && mMicState == MicState.MIC_READY) {
            return;
        }
        final boolean wasTalking = mMicState == MicState.MIC_TALKING;
        final int type = mTalkTargetType;
        final int id = mTalkTargetId;
        mPressed = false;
        mMainHandler.removeCallbacks(mTalkTick);
        micStateChanged(MicState.MIC_READY);
        if(wasTalking) {
            talkingTimerCanceled();
            alert(getVolumeTalkroomEnd(), ToneGenerator.TONE_PROP_BEEP2);
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if(mAudioInput != null) {
                    mAudioInput.stopRecording();
                }
                InterpttProtocolHandler h = mHandler;
                if(h != null && h.currentUser != null) {
                    if(giveBack) {
                        h.applyMic(type, id, false, false, false);
                    }
                    if(wasTalking) {
                        h.reportTalkingState(type, id, false, null);
                    }
                }
                if(wasTalking) {
                    finishRecord(getMyUserId(), type, id);
                }
            }
        });
    }

    private synchronized void startTalking() {
        final InterpttProtocolHandler h = mHandler;
        if(h == null || h.currentUser == null) {
            return;
        }
        mTalkSeconds = 0;
        mMainHandler.postDelayed(mTalkTick, 1000);
        micStateChanged(MicState.MIC_TALKING);
        alert(getVolumeTalkroomBegin(), ToneGenerator.TONE_PROP_BEEP);
        mRecords.remove(h.currentUser.iId);
        h.reportTalkingState(mTalkTargetType, mTalkTargetId, true, null);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if(!mPressed) {
                    return;
                }
                try {
                    if(mAudioInput == null) {
                        mAudioInput = new AudioInput(InterpttService.this, LibConstants.DEFAULT_BPS, null);
                    }
                    mAudioInput.startRecording();
                } catch (Throwable e) {
                    Log.e(TAG, "audio input failed", e);
                    onCaptureVoiceFail();
                }
            }
        });
    }

    /**
     * A short tone on the music stream at an alert volume (0-100) of the settings; 0 is silent.
     */
    private void alert(int volume, int tone) {
        if(volume <= 0) {
            return;
        }
        try {
            final ToneGenerator generator = new ToneGenerator(AudioManager.STREAM_MUSIC, Math.min(volume, 100));
            generator.startTone(tone, 150);
            mMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    generator.release();
                }
            }, 500);
        } catch (RuntimeException e) {
            Log.w(TAG, "no alert tone: " + e);
        }
    }

    public void onCaptureVoiceFail() {
        stopTalking(true);
        toast(R.string.need_mic_permission);
    }

    public PRESS_TYPE getPressType() {
        return mPressType;
    }

    public MicState getMicState() {
        return mMicState;
    }

    private String historyTalker(int index) {
        synchronized (mHistoryTalkers) {
            return index < mHistoryTalkers.size() ? mHistoryTalkers.get(index) : null;
        }
    }

    public String getHistoryTalker0() {
        return historyTalker(0);
    }

    public String getHistoryTalker1() {
        return historyTalker(1);
    }

    public String getHistoryTalker2() {
        return historyTalker(2);
    }

    public String getHistoryTalker3() {
        return historyTalker(3);
    }

    public String getCurrentVoiceTalker() {
        return mCurrentVoiceTalker;
    }

    public int getPttKeycode() {
        return LibSettings.getInstance(this).getPttKeycode();
    }

    public void setPttKeycode(int keycode) {
        LibSettings.getInstance(this).setPttKeycode(keycode);
    }

    public String getBroadcastDown() {
        return LibSettings.getInstance(this).getBroadcastDown();
    }

    public void setBroadcastDown(String action) {
        LibSettings.getInstance(this).setBroadcastDown(action);
    }

    public String getBroadcastUp() {
        return LibSettings.getInstance(this).getBroadcastUp();
    }

    public void setBroadcastUp(String action) {
        LibSettings.getInstance(this).setBroadcastUp(action);
    }

    private static final String[] KEY_DOWN_ACTIONS = {LibConstants.PTT_KEY2_DOWN, LibConstants.PTT_KEY3_DOWN,
            LibConstants.PTT_KEY4_DOWN, LibConstants.PTT_KEY5_DOWN, LibConstants.PTT_KEY6_DOWN, LibConstants.PTT_KEY7_DOWN,
            LibConstants.PTT_KEY8_DOWN, LibConstants.PTT_KEY9_DOWN, LibConstants.PTT_KEY10_DOWN, LibConstants.PTT_KEY11_DOWN,
            LibConstants.SOS_KEY1_DOWN};
    private static final String[] KEY_UP_ACTIONS = {LibConstants.PTT_KEY2_UP, LibConstants.PTT_KEY3_UP,
            LibConstants.PTT_KEY4_UP, LibConstants.PTT_KEY5_UP, LibConstants.PTT_KEY6_UP, LibConstants.PTT_KEY7_UP,
            LibConstants.PTT_KEY8_UP, LibConstants.PTT_KEY9_UP, LibConstants.PTT_KEY10_UP, LibConstants.PTT_KEY11_UP,
            LibConstants.SOS_KEY1_UP};
    private static final String[] KEY_TOGGLE_ACTIONS = {LibConstants.PTT_TOGGLE_KEY1, LibConstants.PTT_TOGGLE_KEY2,
            LibConstants.PTT_TOGGLE_KEY3, LibConstants.PTT_TOGGLE_KEY4, LibConstants.PTT_TOGGLE_KEY5, LibConstants.PTT_TOGGLE_KEY6};

    /**
     * PTT keys of headsets, devices and the custom actions press and release the mic; the float
     * window and broadcast-stop actions are handled here too.
     */
    private class PttKeyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action == null) {
                return;
            }
            if(action.equals(LibConstants.ACTION_FLOAT_WINDOW_SHOW)) {
                showFloatWindow(true);
            } else if(action.equals(LibConstants.ACTION_FLOAT_WINDOW_HIDE)) {
                showFloatWindow(false);
            } else if(action.equals(LibConstants.ACTION_BROADCAST_VIDEO_STOP)) {
                fire(new Fan() {
                    @Override
                    void on(BaseServiceObserver o) throws Exception {
                        o.onStopBroadcast();
                    }
                });
            } else if(action.equals(LibConstants.SOS_KEY1_DOWN)) {
                userPressDown(PRESS_TYPE.PRESS_Urgent);
            } else if(action.equals(LibConstants.ACTION_HEADSET_KEY_DOWN) || action.equals(getBroadcastDown())
                    || Arrays.asList(KEY_DOWN_ACTIONS).contains(action)) {
                userPressDown(PRESS_TYPE.PRESS_Reserved);
            } else if(action.equals(LibConstants.ACTION_HEADSET_KEY_UP) || action.equals(getBroadcastUp())
                    || Arrays.asList(KEY_UP_ACTIONS).contains(action)) {
                userPressUp();
            } else if(action.equals(LibConstants.ACTION_HEADSET_KEY_TOGGLE) || Arrays.asList(KEY_TOGGLE_ACTIONS).contains(action)) {
                if(mPressed) {
                    userPressUp();
                } else {
                    userPressDown(PRESS_TYPE.PRESS_Reserved);
                }
            }
        }
    }

    public void updateCustomPttKeyReceiver() {
        unregisterQuietly(mCustomKeyReceiver);
        mCustomKeyReceiver = null;
        IntentFilter filter = new IntentFilter();
        for(String action: new String[]{getBroadcastDown(), getBroadcastUp()}) {
            if(action != null && action.length() > 0) {
                filter.addAction(action);
            }
        }
        if(filter.countActions() > 0) {
            mCustomKeyReceiver = new PttKeyReceiver();
            registerKeyReceiver(mCustomKeyReceiver, filter);
        }
    }

    private void registerKeyReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if(Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    private void unregisterQuietly(BroadcastReceiver receiver) {
        if(receiver == null) {
            return;
        }
        try {
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
        }
    }

    // ---------------------------------------------------------------- audio

    public boolean getVoiceOn() {
        return LibSettings.getInstance(this).getAppVoiceOn();
    }

    public void toggleVoiceOn() {
        boolean on = !getVoiceOn();
        LibSettings.getInstance(this).setAppVoiceOn(on);
        voiceToggleChanged(on);
    }

    /**
     * True while the connected hand microphone is a T3: its GATT offers the T3 service.
     */
    public boolean getIsT3() {
        BluetoothGatt gatt = mGatt;
        return gatt != null && mHandmicState == HandmicState.HANDMIC_CONNECTED
                && gatt.getService(LibConstants.T3_SERVICE_UUID) != null;
    }

    /**
     * True while the phone rings or is in a call (AudioOutput then plays silence); false without the
     * READ_PHONE_STATE grant, which API 31 and later ask for.
     */
    public boolean getIsCalling() {
        try {
            return ((android.telephony.TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getCallState()
                    != android.telephony.TelephonyManager.CALL_STATE_IDLE;
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * A received frame is about to be queued for the T3 (AudioUser queues it just after this
     * call), so the queue is sent one frame later.
     */
    public void refreshBleAudio(boolean b) {
        if(b) {
            mExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    writeT3Frame(false);
                }
            }, LibConstants.FRAME_DURATION, TimeUnit.MILLISECONDS);
        }
    }

    private final Object mT3Lock = new Object();
    private boolean mT3Writing;

    /**
     * Writes the oldest queued frame to the T3's TX characteristic unless a write is under way;
     * the end of each write (written) sends the next, so the device gets them one at a time.
     */
    private void writeT3Frame(boolean written) {
        synchronized(mT3Lock) {
            BluetoothGatt gatt = mGatt;
            BluetoothGattService t3 = gatt == null ? null : gatt.getService(LibConstants.T3_SERVICE_UUID);
            BluetoothGattCharacteristic tx = t3 == null ? null : t3.getCharacteristic(LibConstants.T3_TX_UUID);
            mT3Writing &= !written;
            byte[] frame = tx == null || mT3Writing ? null : Fifo.get_fifo();
            if(frame == null) {
                return;
            }
            mT3Writing = true;
            try {
                tx.setValue(frame);
                if(!gatt.writeCharacteristic(tx)) {
                    mT3Writing = false;
                }
            } catch (SecurityException e) {
                Log.w(TAG, "no connect permission: " + e);
                mT3Writing = false;
            }
        }
    }

    public boolean isPlayback() {
        return mPlayback;
    }

    /**
     * Plays a voice record (30-byte Opus frames) through a playback AudioOutput, one packet of
     * six frames every 120 ms.
     */
    public void playback(final ChatMessageBean msg, final int convType, final int convId, final int pos) {
        stopPlayback();
        final byte[] data = msg == null ? null : LibCommonUtil.fileToBytes(msg.getLocal_file_path());
        if(data == null) {
            return;
        }
        final int gen = mPlaybackGen.incrementAndGet();
        mPlaybackArgs = new int[]{convType, convId, pos};
        mPlayback = true;
        playbackChanged(convType, convId, pos, true);
        final int from = msg.getFrom_id();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    User user = getUser(from);
                    if(user == null) {
                        user = new User();
                        user.iId = from;
                    }
                    AudioOutput output = new AudioOutput(InterpttService.this, InterpttService.this, true);
                    Thread thread = new Thread(output, "playback");
                    thread.start();
                    int frameBytes = LibConstants.FRAMES_PER_PACKET * LibConstants.BYTES_PER_FRAME;
                    for(int off = 0, seq = 0; off < data.length && gen == mPlaybackGen.get(); off += frameBytes, seq += LibConstants.FRAMES_PER_PACKET) {
                        int n = Math.min(frameBytes, data.length - off);
                        byte[] buffer = new byte[frameBytes + 32];
                        PacketDataStream pds = new PacketDataStream(buffer);
                        buffer[0] = 0x20;
                        pds.next();
                        pds.writeLong(from);
                        pds.writeLong(seq);
                        pds.writeLong(n);
                        pds.append(Arrays.copyOfRange(data, off, off + n));
                        output.addFrameToBuffer(user, new PacketDataStream(Arrays.copyOf(buffer, pds.size())));
                        Thread.sleep(LibConstants.FRAMES_PER_PACKET * LibConstants.FRAME_DURATION);
                    }
                    Thread.sleep(400);
                    output.stop();
                    thread.join();
                } catch (Throwable e) {
                    Log.w(TAG, "playback failed", e);
                }
                if(mPlaybackGen.compareAndSet(gen, gen + 1)) {
                    mPlayback = false;
                    playbackChanged(convType, convId, pos, false);
                }
            }
        }, "playback feeder").start();
    }

    public void stopPlayback() {
        if(!mPlayback) {
            return;
        }
        mPlaybackGen.incrementAndGet();
        mPlayback = false;
        int[] args = mPlaybackArgs;
        playbackChanged(args[0], args[1], args[2], false);
    }

    private void appendRecord(int userId, byte[] voice, int len) {
        MyAudioRecord record = mRecords.get(userId);
        if(record == null) {
            record = new MyAudioRecord();
            mRecords.put(userId, record);
        }
        if(record.realLength + len <= record.buffer.length) {
            record.appendData(voice, len);
        }
    }

    /**
     * Stores what the talker said as a voice message (content type 1, duration in seconds).
     */
    private void finishRecord(int userId, int targetType, int targetId) {
        MyAudioRecord record = mRecords.remove(userId);
        if(record == null || record.isCleared() || getCurrentUser() == null) {
            return;
        }
        File file = new File(appDir(), "voice_" + System.currentTimeMillis() + "_" + userId + ".opus");
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(record.buffer, 0, record.realLength);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "voice record not saved: " + e);
            return;
        }
        ChatMessageBean bean = newBean(userId, targetType, targetId, 1, file.getName());
        bean.setServer_id(0);
        bean.setLocal_file_path(file.getPath());
        bean.setDownloadProgress(100);
        int frames = record.realLength / LibConstants.BYTES_PER_FRAME;
        bean.setDuration(Math.max(1, frames * LibConstants.FRAME_DURATION / 1000));
        storeMessage(bean);
    }

    // ---------------------------------------------------------------- location

    public boolean getLocationOn() {
        return LibSettings.getInstance(this).getLocationOn();
    }

    public void toggleLocationOn() {
        boolean on = !getLocationOn();
        LibSettings.getInstance(this).setLocationOn(on);
        updateLocationTask();
        locationToggleChanged(on);
    }

    private synchronized void updateLocationTask() {
        if(mLocationTask != null) {
            mLocationTask.cancel(false);
            mLocationTask = null;
        }
        if(getLocationOn()) {
            mLocationTask = mExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    reportLocation(null);
                }
            }, 1, LibConstants.LOCATION_INTERVAL_SECONDS, TimeUnit.SECONDS);
        }
    }

    /**
     * Sends the last known position (and a check-in text, if any) to the location host.
     */
    private void reportLocation(final String checkinInfo) {
        final InterpttProtocolHandler h = mHandler;
        if(h == null || h.currentUser == null || h.locationHost == null) {
            return;
        }
        Location location = null;
        try {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            for(String provider: new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location l = lm.getLastKnownLocation(provider);
                if(l != null && (location == null || l.getTime() > location.getTime())) {
                    location = l;
                }
            }
        } catch (SecurityException | IllegalArgumentException e) {
            Log.w(TAG, "no location: " + e);
        }
        if(location == null) {
            return;
        }
        // The maps read stored positions as Baidu's (BD-09); the GPS gives WGS-84.
        double lat = location.getLatitude(), lon = location.getLongitude();
        double[] bd = GPSUtil.pointInChina(lat, lon) ? GPSUtil.gps84_To_bd09(lat, lon) : new double[]{lat, lon};
        final String query = "ent_id=" + h.myEntInfo.entId + "&user_id=" + h.currentUser.iId
                + "&time_stamp=" + System.currentTimeMillis() + "&longitude=" + bd[1]
                + "&latitude=" + bd[0] + "&radius=" + location.getAccuracy()
                + (checkinInfo == null ? "" : "&checkin_info=" + urlEncode(checkinInfo))
                + "&enc_string=" + urlEncode(LibCommonUtil.getExtraEncString(h.encryptString));
        mIoExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL("http://" + h.locationHost + FILE_PATH + "uploadLocation.do?" + query).openConnection();
                    c.setRequestMethod("POST");
                    c.getResponseCode();
                    c.disconnect();
                } catch (IOException e) {
                    Log.w(TAG, "location report failed: " + e);
                }
            }
        });
    }

    // ---------------------------------------------------------------- casting

    public String getStreamingHost() {
        InterpttProtocolHandler h = mHandler;
        return h == null ? null : h.streamingHost;
    }

    /**
     * Tells the current talk target about my cast. At the end the recorded video, if any, is
     * uploaded first and its stored name goes with the stop.
     */
    public void castVideo(final String castUrl, final String videoPath, final byte[] thumbnail, final int duration, boolean start) {
        final InterpttProtocolHandler h = mHandler;
        final int[] remote = mRemoteCastTarget;
        final int type = remote != null ? remote[0] : getMicTargetType();
        final int id = remote != null ? remote[1] : getMicTargetId();
        if(!start) {
            mRemoteCastTarget = null;
        }
        if(h == null || h.currentUser == null || type < 0) {
            return;
        }
        final ByteString thumb = thumbnail == null ? null : ByteString.copyFrom(thumbnail);
        if(start || videoPath == null) {
            h.castVideo(castUrl, null, thumb, duration, type, id, start);
            return;
        }
        mIoExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String key = null;
                try {
                    key = LibCommonUtil.generateRandomStr(16) + extension(videoPath);
                    upload(key, new File(videoPath), null);
                    // My own row keeps the local recording; the server's echo gives it its id.
                    ChatMessageBean bean = newBean(h.currentUser.iId, type, id, 4, key);
                    bean.setServer_id(0);
                    bean.setThumbnail(thumbnail);
                    bean.setLocal_file_path(videoPath);
                    bean.setDuration(duration);
                    bean.setDownloadProgress(100);
                    storeMessage(bean);
                } catch (IOException e) {
                    Log.w(TAG, "cast video upload failed: " + e);
                    key = null;
                }
                h.castVideo(castUrl, key, thumb, duration, type, id, false);
            }
        });
    }

    public void keepCast() {
        InterpttProtocolHandler h = mHandler;
        if(h != null) {
            h.keepCast();
        }
    }

    // ---------------------------------------------------------------- handmic (Bluetooth LE)

    private BluetoothGatt mGatt;
    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            leDeviceFound(result.getDevice());
        }
    };

    private BluetoothAdapter bluetoothAdapter() {
        BluetoothManager bm = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        return bm == null ? null : bm.getAdapter();
    }

    /**
     * Scans for ten seconds; found devices are reported one by one.
     */
    public void startLeScan() {
        BluetoothAdapter adapter = bluetoothAdapter();
        BluetoothLeScanner scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if(scanner == null) {
            leDeviceScanStarted(false);
            return;
        }
        try {
            scanner.startScan(mScanCallback);
        } catch (SecurityException e) {
            Log.w(TAG, "no scan permission: " + e);
            leDeviceScanStarted(false);
            return;
        }
        leDeviceScanStarted(true);
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopLeScan();
            }
        }, 10000);
    }

    public void stopLeScan() {
        BluetoothAdapter adapter = bluetoothAdapter();
        BluetoothLeScanner scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        try {
            if(scanner != null) {
                scanner.stopScan(mScanCallback);
            }
        } catch (SecurityException e) {
            Log.w(TAG, "no scan permission: " + e);
        }
        leDeviceScanStarted(false);
    }

    /**
     * Connects and remembers the hand microphone; its key characteristic presses (non-zero) and
     * releases (zero) the mic, or in short-click mode each press toggles it.
     */
    public void connectHandmic(final BluetoothDevice device) {
        disconnectHandmic();
        LibSettings.getInstance(this).setHandmicAddress(device.getAddress());
        targetHandmicStateChanged(device, HandmicState.HANDMIC_CONNECTING);
        try {
            mGatt = device.connectGatt(this, false, new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    if(newState == BluetoothProfile.STATE_CONNECTED) {
                        targetHandmicStateChanged(device, HandmicState.HANDMIC_CONNECTED);
                        reportAudioSource();
                        if(!getFixMtu()) {
                            gatt.requestMtu(LibConstants.BLE_MTU);
                        }
                        gatt.discoverServices();
                    } else if(newState == BluetoothProfile.STATE_DISCONNECTED) {
                        targetHandmicStateChanged(device, HandmicState.HANDMIC_DISCONNECTED);
                        reportAudioSource();
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    BluetoothGattService service = gatt.getService(LibConstants.HANDMIC_KEY_SERVICE_UUID);
                    BluetoothGattCharacteristic key = service == null ? null : service.getCharacteristic(LibConstants.HANDMIC_KEY_CHAR_UUID);
                    if(key != null) {
                        gatt.setCharacteristicNotification(key, true);
                    }
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    if(LibConstants.T3_TX_UUID.equals(characteristic.getUuid())) {
                        writeT3Frame(true);
                    }
                }

                @Override
                @SuppressWarnings("deprecation")
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
                    if(LibConstants.HANDMIC_KEY_CHAR_UUID.equals(characteristic.getUuid()) && value != null && value.length > 0) {
                        if(getBtShortClick()) {
                            if(value[0] != 0 && mPressed) {
                                userPressUp();
                            } else if(value[0] != 0) {
                                userPressDown(PRESS_TYPE.PRESS_Reserved);
                            }
                        } else if(value[0] != 0) {
                            userPressDown(PRESS_TYPE.PRESS_Reserved);
                        } else {
                            userPressUp();
                        }
                    }
                }
            });
        } catch (SecurityException e) {
            Log.w(TAG, "no connect permission: " + e);
            targetHandmicStateChanged(device, HandmicState.HANDMIC_DISCONNECTED);
        }
    }

    public void disconnectHandmic() {
        BluetoothGatt gatt = mGatt;
        mGatt = null;
        if(gatt == null) {
            return;
        }
        try {
            gatt.disconnect();
            gatt.close();
        } catch (SecurityException e) {
            Log.w(TAG, "no connect permission: " + e);
        }
        targetHandmicStateChanged(gatt.getDevice(), HandmicState.HANDMIC_DISCONNECTED);
        reportAudioSource();
    }

    // ---------------------------------------------------------------- handmic, conference, settings

    public HandmicState getTargetHandmicState() {
        return mHandmicState;
    }

    public ServerProto.ConfCall getPendingConfcall() {
        return mPendingConfcall;
    }

    public void confCall(String calleeIds, String roomName, boolean video) {
        InterpttProtocolHandler h = mHandler;
        if(h != null && h.currentUser != null) {
            h.confCall(calleeIds, roomName, video);
        }
    }

    public void acceptInvitation(boolean accept, String roomName, boolean video) {
        mPendingConfcall = null;
        Intent intent = new Intent(LibConstants.CONFCALL_HANDLED);
        intent.setPackage(getPackageName());
        intent.putExtra("accept", accept);
        intent.putExtra("room_name", roomName);
        intent.putExtra("with_video", video);
        sendBroadcast(intent);
        if(LibSettings.getInstance(this).getNotifIntent() != null) {
            showNotification(getString(R.string.app_name), false);
        }
    }

    public void activityShowing(boolean showing) {
        if(showing) {
            showFloatWindow(false);
        }
    }

    public void setNotifIntent(Intent intent) {
        LibSettings.getInstance(this).setNotifIntent(intent == null ? null : intent.toUri(0));
        showNotification(getString(R.string.app_name), false);
    }

    /**
     * The foreground notification; tapped, it opens the notification intent, marked when it
     * announces a conference invitation.
     */
    private void showNotification(String text, boolean confcall) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel(TAG, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        Notification.Builder builder = new Notification.Builder(this, TAG).setSmallIcon(R.drawable.ic_ptt_ready)
                .setContentTitle(getString(R.string.app_name)).setContentText(text);
        String uri = LibSettings.getInstance(this).getNotifIntent();
        try {
            if(uri != null) {
                Intent intent = Intent.parseUri(uri, 0).putExtra("incoming_confcall", confcall)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
        } catch (URISyntaxException e) {
            Log.w(TAG, "bad notification intent: " + e);
        }
        startForeground(1, builder.build());
    }

    public boolean getFloatWindow() {
        return LibSettings.getInstance(this).getFloatWindow();
    }

    public void setFloatWindow(boolean on) {
        LibSettings.getInstance(this).setFloatWindow(on);
        if(!on) {
            showFloatWindow(false);
        }
    }

    /**
     * A PTT button over other apps, held to talk; shown only with the setting on and the overlay
     * permitted.
     */
    private void showFloatWindow(final boolean show) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                if(show && mFloatView == null && getFloatWindow() && Settings.canDrawOverlays(InterpttService.this)) {
                    ImageView view = new ImageView(InterpttService.this);
                    view.setImageResource(R.drawable.ic_ptt_ready);
                    final WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                    lp.gravity = Gravity.TOP | Gravity.START;
                    lp.x = LibSettings.getInstance(InterpttService.this).getFloatWindowX();
                    lp.y = LibSettings.getInstance(InterpttService.this).getFloatWindowY();
                    view.setOnTouchListener(new View.OnTouchListener() {
                        private float mDownX, mDownY;
                        private int mX, mY;

                        /** Held, it talks; dragged, it moves and keeps its place. */
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                                mDownX = event.getRawX();
                                mDownY = event.getRawY();
                                mX = lp.x;
                                mY = lp.y;
                                userPressDown(PRESS_TYPE.PRESS_Reserved);
                            } else if(event.getAction() == MotionEvent.ACTION_MOVE) {
                                lp.x = mX + (int) (event.getRawX() - mDownX);
                                lp.y = mY + (int) (event.getRawY() - mDownY);
                                wm.updateViewLayout(v, lp);
                            } else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                                userPressUp();
                                LibSettings.getInstance(InterpttService.this).setFloatWindowX(lp.x);
                                LibSettings.getInstance(InterpttService.this).setFloatWindowY(lp.y);
                            }
                            return true;
                        }
                    });
                    wm.addView(view, lp);
                    mFloatView = view;
                } else if(!show && mFloatView != null) {
                    wm.removeView(mFloatView);
                    mFloatView = null;
                }
            }
        });
    }

    public boolean getStrongOnline() {
        return LibSettings.getInstance(this).getStrongOnline();
    }

    public void setStrongOnline(boolean on) {
        LibSettings.getInstance(this).setStrongOnline(on);
        InterpttProtocolHandler h = mHandler;
        if(h != null) {
            h.reportStrongOnline(on);
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if(mPingTask != null) {
                    startPing();
                }
            }
        });
    }

    public boolean getSupportHeadsetKey() {
        return LibSettings.getInstance(this).getSupportHeadsetKey();
    }

    public void setSupportHeadsetKey(boolean on) {
        LibSettings.getInstance(this).setSupportHeadsetKey(on);
        registerMediaButtonReceiver(on);
    }

    /** While the headset-key setting is on, the headset's key goes to MediaButtonIntentReceiver. */
    private void registerMediaButtonReceiver(boolean on) {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        android.content.ComponentName receiver = new android.content.ComponentName(this,
                com.belletor.pttlib.utils.MediaButtonIntentReceiver.class);
        if(on) {
            am.registerMediaButtonEventReceiver(receiver);
        } else {
            am.unregisterMediaButtonEventReceiver(receiver);
        }
    }

    public boolean getTtsOn() {
        return LibSettings.getInstance(this).getTtsOn();
    }

    public void setTtsOn(boolean on) {
        LibSettings.getInstance(this).setTtsOn(on);
    }

    private TextToSpeech mTts;

    /**
     * With voice prompts on, the talker's name is spoken (the setting reads "speak talker names").
     */
    private void speak(final String text) {
        if(!getTtsOn()) {
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(mTts == null) {
                    mTts = new TextToSpeech(InterpttService.this, null);
                }
                mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "talker");
            }
        });
    }

    public int getRecordMode() {
        return LibSettings.getInstance(this).getRecordMode();
    }

    public void setRecordMode(int mode) {
        LibSettings.getInstance(this).setRecordMode(mode);
    }

    public boolean getFix3s() {
        return LibSettings.getInstance(this).getFix3s();
    }

    public void setFix3s(boolean on) {
        LibSettings.getInstance(this).setFix3s(on);
    }

    public boolean getFixMtu() {
        return LibSettings.getInstance(this).getFixMtu();
    }

    public void setFixMtu(boolean on) {
        LibSettings.getInstance(this).setFixMtu(on);
    }

    public boolean getBtShortClick() {
        return LibSettings.getInstance(this).getBtShortClick();
    }

    public void setBtShortClick(boolean on) {
        LibSettings.getInstance(this).setBtShortClick(on);
    }

    public int getVolumeOnline() {
        return LibSettings.getInstance(this).getVolumeOnline();
    }

    public void setVolumeOnline(int volume) {
        LibSettings.getInstance(this).setKeyVolumeOnline(volume);
    }

    public int getVolumeOffline() {
        return LibSettings.getInstance(this).getVolumeOffLine();
    }

    public void setVolumeOffline(int volume) {
        LibSettings.getInstance(this).setKeyVolumeOffline(volume);
    }

    public int getVolumeTalkroomBegin() {
        return LibSettings.getInstance(this).getVolumeTalkroomBegin();
    }

    public void setVolumeTalkroomBegin(int volume) {
        LibSettings.getInstance(this).setKeyVolumeIBegin(volume);
    }

    public int getVolumeTalkroomEnd() {
        return LibSettings.getInstance(this).getVolumeTalkroomEnd();
    }

    public void setVolumeTalkroomEnd(int volume) {
        LibSettings.getInstance(this).setKeyVolumeIEnd(volume);
    }

    public int getVolumeOtherBegin() {
        return LibSettings.getInstance(this).getVolumeOtherBegin();
    }

    public void setVolumeOtherBegin(int volume) {
        LibSettings.getInstance(this).setKeyVolumeOtherBegin(volume);
    }

    public int getVolumeOtherEnd() {
        return LibSettings.getInstance(this).getVolumeOtherEnd();
    }

    public void setVolumeOtherEnd(int volume) {
        LibSettings.getInstance(this).setKeyVolumeOtherEnd(volume);
    }

    // ---------------------------------------------------------------- InterpttProtocolHost

    @Override
    public void blockVoiceChanged(final int convType, final int convId, final boolean block) {
        MyConversation conv = getConversation(convType, convId);
        if(conv != null) {
            conv.blockVoice = block;
        }
        fire(new Fan() {
            @Override
            void on(BaseServiceObserver o) throws Exception {
                o.onBlockVoiceChanged(convType, convId, block);
            }
        });
    }

    @Override
    public void scoStateChanged(final int state) {
        fire(new Fan() {
            @Override
            void on(BaseServiceObserver o) throws Exception {
                o.onScoStateChanged(state);
            }
        });
    }

    /**
     * The handler passes (sender, voice, length).
     */
    @Override
    public void doRecord(int sender, byte[] voice, int len) {
        appendRecord(sender, voice, len);
    }

    @Override
    public void talkingTimerTick(final int seconds) {
        fire(new Fan() {
            @Override
            void on(BaseServiceObserver o) throws Exception {
                o.onTalkingTimerTick(seconds);
            }
        });
    }

    @Override
    public void voiceToggleChanged(final boolean isOn) {
        fire(new Fan() {
            @Override
            void on(BaseServiceObserver o) {
                o.onVoiceToggleChanged(isOn);
            }
        });
    }

    /**
     * The handler passes (apply, success, urgent). A granted apply starts the talk while the key
     * is still held; a refusal ends the press.
     */
    @Override
    public void applyMicResult(boolean apply, boolean success, boolean urgent) {
        if(!apply) {
            return;
        }
        if(!success) {
            if(mMicState == MicState.MIC_APPLYING) {
                mPressed = false;
                micStateChanged(MicState.MIC_READY);
            }
        } else if(mPressed && mMicState == MicState.MIC_APPLYING) {
            startTalking();
        }
    }

    @Override
    public void locationToggleChanged(final boolean isOn) {
        fire(new Fan() {
            @Override
            void on(BaseServiceObserver o) {
                o.onLocationToggleChanged(isOn);
            }
        });
    }

    /**
     * Reported as (convType, convId, pos, playing).
     */
    @Override
    public void playbackChanged(final int convType, final int convId, final int pos, final boolean playing) {
        fire(new Fan() {
            @Override
            void on(BaseServiceObserver o) {
                o.onPlaybackChanged(convType, convId, pos, playing);
            }
        });
    }

    @Override
    public void depUpdated() {
        fire(new Fan() {
            @Override
            void on(BaseServiceObserver o) throws Exception {
                o.onDepUpdated();
            }
        });
    }

    @Override
    public void groupUpdated(final int groupId) {
        fire(new Fan() {
            @Override
            void on(BaseServiceObserver o) throws Exception {
                o.onGroupUpdated(groupId);
            }
        });
    }

    @Override
    public void depRemoved(final int depId) {
        fire(new Fan() {
            @Override
            void on(BaseServiceObserver o) throws Exception {
                o.onDepRemoved(depId);
            }
        });
    }

    @Override
    public void confCallReceived(final ServerProto.ConfCall callInfo) {
        mPendingConfcall = callInfo;
        if(callInfo.getCallerId() != getMyUserId()) {
            User caller = getUser(callInfo.getCallerId());
            showNotification((caller == null ? "" : caller.showName()) + getString(R.string.inviting_you), true);
        }
        fire(new Fan() {
            @Override
            void on(BaseServiceObserver o) {
                o.onConfCallReceived(callInfo);
            }
        });
    }

    /** Records whether the user is online; true when that changed. */
    private boolean noteOnline(User user) {
        return user.online ? mOnlineUsers.add(user.iId) : mOnlineUsers.remove(user.iId);
    }

    /**
     * The handler passes hasAvatar as the flag; the avatar is fetched when it is set.
     */
    @Override
    public void userUpdated(final User user, boolean hasAvatar) {
        if(hasAvatar) {
            fetchAvatar(user);
        }
        if(noteOnline(user)) {
            alert(user.online ? getVolumeOnline() : getVolumeOffline(),
                    user.online ? ToneGenerator.TONE_PROP_ACK : ToneGenerator.TONE_PROP_NACK);
        }
        fire(new Fan() {
            @Override
            void on(BaseServiceObserver o) throws Exception {
                o.onUserUpdated(user);
            }
        });
    }

    @Override
    public void depAdded(final Department department) {
        fire(new Fan() {
            @Override
            void on(BaseServiceObserver o) throws Exception {
                o.onDepAdded(department);
            }
        });
    }

    /**
     * A location query is answered with a report at once; a picture query takes one and sends it; a live
     * audio query opens the mic, a live video query starts a broadcast, to the requester's conversation
     * (target_type, target_id) until its stop request.
     */
    @Override
    public void requestMessageReceived(ServerProto.RequestMessage message) {
        if(message.getMsgType() == 5 && message.getStart()) {
            reportLocation(null);
        } else if(message.getMsgType() == 1 && message.getStart()) {
            mRemoteTalk = true;
            pressDown(PRESS_TYPE.PRESS_Reserved, message.getTargetType(), message.getTargetId());
        } else if(message.getMsgType() == 1 && mRemoteTalk) {
            mRemoteTalk = false;
            userPressUp();
        } else if(message.getMsgType() == 2 && message.getStart()) {
            takePicture(message.getTargetType(), message.getTargetId());
        } else if(message.getMsgType() == 4 && message.getStart()) {
            mRemoteCastTarget = new int[]{message.getTargetType(), message.getTargetId()};
            startActivity(new Intent(this, BroadcastVideo.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if(message.getMsgType() == 4) {
            sendBroadcast(new Intent(LibConstants.ACTION_BROADCAST_VIDEO_STOP).setPackage(getPackageName()));
        }
    }

    private void takePicture(final int type, final int id) {
        Camera camera = null;
        try {
            camera = Camera.open();
            camera.setPreviewTexture(new SurfaceTexture(0));
            camera.startPreview();
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera c) {
                    c.release();
                    File file = new File(appDir(), "picture_" + System.currentTimeMillis() + ".jpg");
                    try(FileOutputStream out = new FileOutputStream(file)) {
                        out.write(data);
                    } catch(IOException e) {
                        Log.w(TAG, "picture: " + e);
                        return;
                    }
                    Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                    ByteArrayOutputStream thumb = new ByteArrayOutputStream();
                    if(bmp != null) {
                        Bitmap.createScaledBitmap(bmp, 160, 160 * bmp.getHeight() / bmp.getWidth(), true)
                                .compress(Bitmap.CompressFormat.JPEG, 80, thumb);
                    }
                    sendFile(type, id, 2, file.getPath(), bmp == null ? null : thumb.toByteArray(), data.length, 0);
                }
            });
        } catch(IOException | RuntimeException e) {
            Log.w(TAG, "camera: " + e);
            if(camera != null) {
                camera.release();
            }
        }
    }

    @Override
    public void userRemoved(final int id) {
        fire(new Fan() {
            @Override
            void on(BaseServiceObserver o) throws Exception {
                o.onUserRemoved(id);
            }
        });
    }

    /**
     * Shown once, by the screen that registered last (the top one), not by every open screen.
     */
    @Override
    public void showToast(final String toastMsg) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                int n = mObservers.size();
                try {
                    if(n > 0) {
                        mObservers.get(n - 1).onShowToast(toastMsg);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "observer failed", e);
                }
            }
        });
    }

    /**
     * The echo of my own upload updates its pending row; a message already stored (by server id)
     * is skipped; anything else is stored.
     */
    @Override
    public void messageReceived(ServerProto.InstantMessage message, boolean isOlder) {
        ChatDbHelper db = mChatDb;
        int serverId = message.getMsgId();
        if(db != null && serverId > 0 && db.hasServerId(serverId)) {
            return;
        }
        long time = message.hasTime() ? message.getTime() : System.currentTimeMillis();
        if(db != null && message.getFromId() == getMyUserId()) {
            ChatMessageBean pending = db.getByContent(message.getContent());
            if(pending != null && pending.getServer_id() != null && pending.getServer_id() == 0 && pending.getContent_type() != 1) {
                pending.setServer_id(serverId);
                pending.setTime(time);
                messageUpdated(pending, pending.getContent());
                return;
            }
        }
        ChatMessageBean bean = newBean(message.getFromId(), message.getTargtType(), message.getTargetId(),
                message.getMessageType(), message.getContent());
        bean.setServer_id(serverId);
        bean.setTime(time);
        bean.setThumbnail(message.hasThumbnail() ? message.getThumbnail().toByteArray() : null);
        bean.setSize(message.getSize());
        bean.setDuration(message.getDuration());
        bean.setOrigName(message.hasOrigName() ? message.getOrigName() : null);
        storeMessage(bean);
    }

    @Override
    public void headsetStateChanged(final HeadsetState state) {
        fire(new Fan() {
            @Override
            void on(BaseServiceObserver o) throws Exception {
                o.onHeadsetStateChanged(state);
            }
        });
    }

    @Override
    public void userAdded(final User user, boolean hasAvatar) {
        if(hasAvatar) {
            fetchAvatar(user);
        }
        noteOnline(user);
        fire(new Fan() {
            @Override
            void on(BaseServiceObserver o) throws Exception {
                o.onUserAdded(user);
            }
        });
    }

    @Override
    public void targetHandmicStateChanged(final BluetoothDevice device, final HandmicState state) {
        mHandmicState = state;
        fire(new Fan() {
            @Override
            void on(BaseServiceObserver o) throws Exception {
                o.onTargetHandmicStateChanged(device, state);
            }
        });
    }

    @Override
    public void micStateChanged(final MicState state) {
        mMicState = state;
        fire(new Fan() {
            @Override
            void on(BaseServiceObserver o) throws Exception {
                o.onMicStateChanged(state);
            }
        });
    }

    /**
     * The handler passes (success, entId, entName, remainMonth).
     */
    @Override
    public void createEntResult(final boolean success, final int entId, final String entName, final int remainMonth) {
        mWantConnected = false;
        fire(new Fan() {
            @Override
            void on(BaseServiceObserver o) {
                o.onCreateEntResult(success, entId, entName, remainMonth);
            }
        });
    }

    /**
     * true means ServerSync arrived: the login succeeded (reported as Reject None), the chat store
     * of this account is opened and offline messages are asked for.
     */
    @Override
    public void setSynchronized(boolean synced) {
        InterpttProtocolHandler h = mHandler;
        if(!synced || h == null || h.currentUser == null) {
            return;
        }
        mLoginOnceOK = true;
        mDisconnectReason = InterpttProtocolHandler.DisconnectReason.Generic;
        openChatDb(getmEntId(), h.currentUser.iId);
        h.queryOfflineMessage(mChatDb.maxServerId());
        sendUdpPing(mConn);
        setConnState(ConnState.CONNECTION_STATE_CONNECTED);
        updateLocationTask();
        fire(new Fan() {
            @Override
            void on(BaseServiceObserver o) throws Exception {
                o.onSynced();
                o.onRejected(ServerProto.Reject.RejectType.None);
                o.onUnreadMsgChanged();
            }
        });
    }

    @Override
    public void castingChanged(ServerProto.UserCasting userCasting) {
        MyConversation conv = conversationOf(userCasting.getFromId(), userCasting.getTargetType(), userCasting.getTargetId());
        final boolean stopped = !userCasting.getStart();
        if(conv != null) {
            if(stopped) {
                conv.castings.remove(userCasting.getFromId());
            } else {
                conv.castings.put(userCasting.getFromId(), new Casting(userCasting.getFromId(), userCasting.getCastUrl(),
                        userCasting.getThumbnail().toByteArray()));
            }
        }
        fire(new Fan() {
            @Override
            void on(BaseServiceObserver o) throws Exception {
                o.onCastingChanged();
                if(stopped) {
                    o.onStopBroadcast();
                }
            }
        });
    }

    /**
     * The conversation a talk or cast belongs to: the group, or the other party of a private one.
     */
    private MyConversation conversationOf(int fromId, int targetType, int targetId) {
        if(targetType == MyConversation.CONV_GROUP) {
            return getConversation(targetType, targetId);
        }
        return getConversation(MyConversation.CONV_USER, fromId == getMyUserId() ? targetId : fromId);
    }

    @Override
    public void beKicked() {
        mDisconnectReason = InterpttProtocolHandler.DisconnectReason.Kick;
        mWantConnected = false;
        mLoginOnceOK = false;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                closeConnection(false);
                setConnState(ConnState.CONNECTION_STATE_DISCONNECTED);
            }
        });
    }

    @Override
    public void leDeviceFound(final BluetoothDevice device) {
        fire(new Fan() {
            @Override
            void on(BaseServiceObserver o) throws Exception {
                o.onLeDeviceFound(device);
            }
        });
    }

    /**
     * Keeps the talkers of each conversation (key and value are the talker's id), the last four
     * talkers and the current voice; a finished talk becomes a voice record.
     */
    @Override
    public void talkingChanged(final ServerProto.UserTalking userTalking) {
        int from = userTalking.getFromId();
        MyConversation conv = conversationOf(from, userTalking.getTargetType(), userTalking.getTargetId());
        User user = getUser(from);
        String name = user == null ? null : user.showName();
        if(userTalking.getStart()) {
            if(conv != null) {
                conv.talkerIds.put(from, from);
                conv.latestTalkTime = System.currentTimeMillis();
            }
            if(name != null) {
                synchronized (mHistoryTalkers) {
                    mHistoryTalkers.remove(name);
                    mHistoryTalkers.addFirst(name);
                    while(mHistoryTalkers.size() > 4) {
                        mHistoryTalkers.removeLast();
                    }
                }
                if(from != getMyUserId()) {
                    mCurrentVoiceTalker = name;
                    speak(name);
                }
            }
            if(from != getMyUserId()) {
                alert(getVolumeOtherBegin(), ToneGenerator.TONE_PROP_BEEP);
            }
        } else {
            if(conv != null) {
                conv.talkerIds.remove(from);
            }
            if(name != null && name.equals(mCurrentVoiceTalker)) {
                mCurrentVoiceTalker = null;
            }
            finishRecord(from, userTalking.getTargetType(), userTalking.getTargetId());
            if(from != getMyUserId()) {
                alert(getVolumeOtherEnd(), ToneGenerator.TONE_PROP_BEEP2);
            }
        }
        fire(new Fan() {
            @Override
            void on(BaseServiceObserver o) throws Exception {
                o.onTalkingChanged(userTalking);
            }
        });
    }

    @Override
    public void groupAdded(final int groupId) {
        ChatDbHelper db = mChatDb;
        MyConversation conv = getConversation(MyConversation.CONV_GROUP, groupId);
        if(db != null && conv != null) {
            conv.latestMsg = db.latest(conv.convType, conv.convId);
            conv.unreadMessageCount = db.unreadCount(conv.convType, conv.convId);
        }
        fire(new Fan() {
            @Override
            void on(BaseServiceObserver o) throws Exception {
                o.onGroupAdded(groupId);
            }
        });
    }

    @Override
    public void entInfoChanged() {
        fire(new Fan() {
            @Override
            void on(BaseServiceObserver o) {
                o.onEntInfoChanged();
            }
        });
        // The department tree's top row carries the organization's name.
        depUpdated();
    }

    @Override
    public void stopTalk() {
        stopTalking(false);
    }

    /**
     * A refusal ends the attempt without reconnecting; None is not a refusal.
     */
    @Override
    public void setReject(ServerProto.Reject clientReject) {
        final ServerProto.Reject.RejectType type = clientReject.getType();
        if(type == ServerProto.Reject.RejectType.None) {
            return;
        }
        mDisconnectReason = InterpttProtocolHandler.DisconnectReason.Reject;
        mWantConnected = false;
        fire(new Fan() {
            @Override
            void on(BaseServiceObserver o) throws Exception {
                o.onRejected(type);
            }
        });
    }

    @Override
    public void talkingTimerCanceled() {
        fire(new Fan() {
            @Override
            void on(BaseServiceObserver o) throws Exception {
                o.onTalkingTimerCanceled();
            }
        });
    }

    @Override
    public void groupRemoved(final int groupId) {
        if(getMicTargetType() == MyConversation.CONV_GROUP && getMicTargetId() == groupId) {
            talkto(-1, 0);
        }
        fire(new Fan() {
            @Override
            void on(BaseServiceObserver o) throws Exception {
                o.onGroupRemoved(groupId);
            }
        });
    }

    @Override
    public void leDeviceScanStarted(final boolean isScanStarted) {
        fire(new Fan() {
            @Override
            void on(BaseServiceObserver o) throws Exception {
                o.onLeDeviceScanStarted(isScanStarted);
            }
        });
    }

    @Override
    public void currentUserUpdated() {
        fire(new Fan() {
            @Override
            void on(BaseServiceObserver o) throws Exception {
                o.onCurrentUserUpdated();
            }
        });
    }

    /**
     * The handler passes (reason, denyType); a refused mic apply ends the press.
     */
    @Override
    public void permissionDenied(final String reason, final int denyType) {
        if(mMicState == MicState.MIC_APPLYING) {
            mPressed = false;
            micStateChanged(MicState.MIC_READY);
        }
        fire(new Fan() {
            @Override
            void on(BaseServiceObserver o) throws Exception {
                o.onPermissionDenied(reason, denyType);
            }
        });
    }

    @Override
    public void userCreated(ServerProto.CreateUser message) {
    }

    // ---------------------------------------------------------------- AudioOutputHost

    @Override
    public void newVolumeData(final short data) {
        fire(new Fan() {
            @Override
            void on(BaseServiceObserver o) throws Exception {
                o.onNewVolumeData(data);
            }
        });
    }

    // ---------------------------------------------------------------- files over HTTP

    private String fileUrl(String action, String name) throws IOException {
        InterpttProtocolHandler h = mHandler;
        if(h == null || h.fileHost == null) {
            throw new IOException("no file host");
        }
        return "http://" + h.fileHost + FILE_PATH + action + ".do?name=" + urlEncode(name)
                + "&enc_string=" + urlEncode(LibCommonUtil.getExtraEncString(h.encryptString));
    }

    /**
     * POST of the raw file bytes to upload.do?name=...
     */
    private void upload(String name, File src, Progress progress) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(fileUrl("upload", name)).openConnection();
        try {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/octet-stream");
            c.setFixedLengthStreamingMode(src.length());
            InputStream in = new FileInputStream(src);
            try {
                pump(in, c.getOutputStream(), src.length(), progress);
            } finally {
                in.close();
            }
            if(c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("upload answered " + c.getResponseCode());
            }
        } finally {
            c.disconnect();
        }
    }

    /**
     * GET of download.do?name=... into dst.
     */
    private void download(String name, File dst, Progress progress) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(fileUrl("download", name)).openConnection();
        try {
            if(c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("download answered " + c.getResponseCode());
            }
            File tmp = new File(dst.getPath() + ".part");
            InputStream in = c.getInputStream();
            try {
                pump(in, new FileOutputStream(tmp), c.getContentLength(), progress);
            } finally {
                in.close();
            }
            if(!tmp.renameTo(dst)) {
                throw new IOException("cannot write " + dst);
            }
        } finally {
            c.disconnect();
        }
    }

    /**
     * Copies and closes out, reporting progress in steps of 10 percent.
     */
    private static void pump(InputStream in, OutputStream out, long total, Progress progress) throws IOException {
        try {
            byte[] buffer = new byte[16 * 1024];
            long done = 0;
            int lastStep = -1;
            int n;
            while((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                done += n;
                int step = total > 0 ? (int) (done * 10 / total) : 0;
                if(progress != null && step != lastStep) {
                    lastStep = step;
                    progress.on(step * 10);
                }
            }
        } finally {
            out.close();
        }
    }

    private static void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            pump(in, new FileOutputStream(dst), 0, null);
        } finally {
            in.close();
        }
    }

    private File appDir() {
        File dir = new File(LibCommonUtil.getAppDir());
        if(!dir.isDirectory() && !dir.mkdirs()) {
            dir = getFilesDir();
        }
        return dir;
    }

    private static String extension(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot) : "";
    }

    private static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
