/*
 * Shows one conversation, a user or a group chosen by the conv_type and conv_id extras, as a paged
 * message list with a send bar, an attachment panel, a remote-query panel and a strip of live
 * video castings. A toolbar button swaps the list for a map of member locations or of one member's
 * track. Service callbacks such as onMessageReceived and onMessageUpdated change tblist and
 * posToBeUpdated, then post a code to SendMessageHandler, which refreshes tbAdapter on the main
 * thread. The map side picks one of three engines by the mapType setting: 0 is the Baidu map view,
 * 1 the Google SupportMapFragment, 2 the osmdroid view. Each engine keeps its own marker maps, and
 * every drawing, zooming and clearing method branches on mapType the same way. Live positions come
 * from a 10-second Timer whose threads fetch each user's latest fix over HTTP and post
 * handleLocGot to the main thread; downloadTrack fetches a time window and draws markers, a
 * polyline and the time strip.
 */
package com.belletor.dispatch.chat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.belletor.dispatch.AppConstants;
import com.belletor.dispatch.R;
import com.belletor.dispatch.app.BaseActivity;
import com.belletor.dispatch.app.BroadcastVideo;
import com.belletor.dispatch.app.GroupDetail;
import com.belletor.dispatch.app.UserDetail;
import com.belletor.dispatch.giraffeplayer2.VideoAdapter;
import com.belletor.dispatch.giraffeplayer2.VideoView;
import com.belletor.dispatch.sendlocation.BaiduSendLocationActivity;
import com.belletor.dispatch.sendlocation.GoogleSendLocationActivity;
import com.belletor.dispatch.sendlocation.OsmSendLocationActivity;
import com.belletor.dispatch.utils.AppCommonUtil;
import com.belletor.dispatch.utils.AppSettings;
import com.belletor.dispatch.utils.GPSUtil;
import com.belletor.dispatch.utils.RealPathUtil;
import com.belletor.dispatch.view.MyLinesView;
import com.belletor.dispatch.view.NiceImageView;
import com.belletor.dispatch.view.pulltorefreshview.PullToRefreshRecyclerView;
import com.belletor.dispatch.view.widget.DatePickDialog;
import com.belletor.dispatch.view.widget.OnSureLisener;
import com.belletor.dispatch.view.widget.bean.DateType;
import com.belletor.pttlib.db.ChatMessageBean;
import com.belletor.pttlib.model.Casting;
import com.belletor.pttlib.model.Group;
import com.belletor.pttlib.model.GroupMember;
import com.belletor.pttlib.model.MyConversation;
import com.belletor.pttlib.model.MyEntInfo;
import com.belletor.pttlib.model.MyLocation;
import com.belletor.pttlib.model.User;
import com.belletor.pttlib.service.InterpttService;
import com.belletor.pttlib.utils.LibCommonUtil;
import com.belletor.pttlib.utils.ServerProto;
import com.yanzhenjie.album.Action;
import com.yanzhenjie.album.Album;
import com.yanzhenjie.album.AlbumFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.config.Configuration;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.infowindow.BasicInfoWindow;

/**
 * Handles every bar, panel and map-page click in onClick, and receives the Google map through
 * onMapReady when mapType is 1.
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener, OnMapReadyCallback {

    /**
     * Message codes understood by SendMessageHandler. Each one picks how tbAdapter and the list
     * are refreshed after a change to tblist.
     */
    private static final int MSG_UPDATED = 4;

    private static final int PULL_REFRESH = 2;
    private static final int RECEIVE_OK = 3;
    private static final int INIT_FINISH = 8;
    private static final int SEND_OK = 7;
    private static final int REMOVE_ITEM = 5;

    private static final int PLAYBACK_REFRESH = 6;

    /**
     * Number of stored records that loadMoreRecords asks the service for at a time, counted from
     * the current size of tblist.
     */
    private static int RECORDS_PER_PAGE = 50;

    /**
     * The service's record for this conversation. It holds the mute flag, the castings, the
     * current talkers and the last remote-query choices; it stays null until serviceConnected
     * finds it.
     */
    private MyConversation thisConversation;

    private LinearLayout mLLQuery;

    private ImageView mIVMore;

    private ImageView mIVSend;

    private EditText mETMessage;
    private LinearLayout mLLMore;

    private TextView mTVCaster;

    /**
     * Chat list adapter built in init over tblist. Most callbacks reach it through
     * SendMessageHandler rather than directly.
     */
    private ChatRecyclerAdapter tbAdapter;

    private PullToRefreshRecyclerView myList;

    private LinearLayout mLLAlbum;
    private LinearLayout mLLFile;
    private LinearLayout mLLBroadcast;
    private LinearLayout mLLLocation;

    private LinearLayout mLLMap;
    private LinearLayout mLLMapBox;

    private TextView mTVLoc;
    private TextView mTVTrack;

    private CheckBox mCBOnlyOnline;
    private CheckBox mCBRadius;
    private ImageView mIVMapPaddingLeft;
    private ListView mLVMembers;

    private LinearLayout mLLMembers;

    private Button mBtnZoom;

    private TextView mTVHighlightTime;

    private TextView mTVLinesCount;

    private MyLinesView mViewLines;

    private LinearLayout mLLPlaying;
    private LinearLayout mLLPlayingTitle;
    /**
     * 视频播放列表
     */
    private RecyclerView mRVPlayer;
    /**
     * Adapter for the horizontal casting strip. refreshCasting keeps its items in step with
     * thisConversation.castings, keyed by casting URL.
     */
    private VideoAdapter videoAdapter = new VideoAdapter();

    /**
     * Layout manager for the casting strip. refreshCasting and onBackPressed use it to reach the
     * on-screen item views so they can stop a player or leave full-window mode.
     */
    private LinearLayoutManager layoutManager = new LinearLayoutManager(this);

    private ImageView mIVHighlightLine;

    private TextView mTVTrackStart;

    private TextView mTVTrackEnd;

    /**
     * Start of the track query window in epoch milliseconds. Zero means no date was picked, so the
     * OK button falls back to four hours before now.
     */
    private long mDateTrackStart; //时间戳

    /**
     * End of the track query window in epoch milliseconds. Zero means "now" at the moment OK is
     * pressed.
     */
    private long mDateTrackEnd; //时间戳

    private Button mBtnOK;

    private FrameLayout mFLChat;

    private SupportMapFragment gMapView;

    private MapView bMapView;

    private org.osmdroid.views.MapView oMapView;

    /**
     * Messages shown by tbAdapter, oldest first. Older pages are inserted at the front and
     * received messages are appended at the end.
     */
    private List<ChatMessageBean> tblist = new ArrayList<>();

    /**
     * Conversation kind and id read from the launch extras. They are compared with
     * MyConversation.CONV_USER and CONV_GROUP throughout.
     */
    private int mConvType;
    private int mConvId;

    /**
     * Index in tblist written by onMessageUpdated just before it posts MSG_UPDATED. The handler
     * reads it back to refresh only that row.
     */
    private int posToBeUpdated = 0;

    /**
     * Member whose locations or track are shown. Null, or a user with iId 0 (the "all users" row
     * built by refreshMemberList), means every listed member.
     */
    private User mSelectedUser = null;
    /**
     * Set once the map is moved by hand. While set, centerAndZoom(false) does nothing, so the
     * timer's auto-fit does not fight the user; startLocations and the zoom button reset it.
     */
    private boolean userTouched = false;

    private BaiduMap bMap;
    private GoogleMap gMap;

    /**
     * The first idle camera after the Google map is ready is not counted as a user move, so the
     * initial auto-fit leaves userTouched alone.
     */
    private boolean gMapFirstTouch = true;

    /**
     * Polling timer and its task for live locations. Both are replaced by startLocations and
     * cancelled by stopLocations.
     */
    private Timer mTimer;
    private TimerTask mTimerTask;

    /**
     * Baidu overlays: live markers and accuracy circles keyed by user id, and track markers keyed
     * by fix timestamp. Concurrent maps, since timer threads and the main thread both reach them.
     */
    private Map<Integer, Overlay> bLocationMarkers = new ConcurrentHashMap<>();
    private Map<Integer, Overlay> bCircleMarkers = new ConcurrentHashMap<>();
    private Map<Long, Overlay> bTrackMarkers = new ConcurrentHashMap<>();
    /**
     * Mic marker over the current talker and the highlighted track point on the Baidu map.
     */
    private Marker bTalkerMark;
    private Overlay bOLSelectTrack;

    /**
     * Google map counterparts of the Baidu marker maps, with the same keys: user id for live
     * markers and circles, timestamp for track markers.
     */
    private Map<Integer, com.google.android.gms.maps.model.Marker> gLocationMarkers = new ConcurrentHashMap<>();
    private Map<Integer, Circle> gCircleMarkers = new ConcurrentHashMap<>();
    private Map<Long, com.google.android.gms.maps.model.Marker> gTrackMarkers = new ConcurrentHashMap<>();
    private com.google.android.gms.maps.model.Marker gTalkerMark;
    private com.google.android.gms.maps.model.Marker gOLSelectTrack;

    private MapUserListAdapter myAdapter;

    /**
     * osmdroid counterparts of the marker maps. The circle map is only cleared here, never filled.
     */
    private Map<Integer, org.osmdroid.views.overlay.Marker> oLocationMarkers = new ConcurrentHashMap<>();
    private Map<Integer, Polygon> oCircleMarkers = new ConcurrentHashMap<>();
    private Map<Long, org.osmdroid.views.overlay.Marker> oTrackMarkers = new ConcurrentHashMap<>();
    private org.osmdroid.views.overlay.Marker oTalkerMark;
    private org.osmdroid.views.overlay.Marker oOLSelectTrack;
    private boolean oMapFirstTouch = true;

    /**
     * Mirrors the "only online" checkbox. refreshMemberList then lists only members whose online
     * flag is set.
     */
    private boolean onlyOnline = false;

    /**
     * Map engine chosen in settings when the activity is created. It is read once, so a change in
     * settings takes effect on the next launch.
     */
    private int mapType = 0;

    /**
     * Created with the activity on the main thread, so runnables posted from download threads run
     * on the main looper.
     */
    private Handler mHandler = new Handler();

    /**
     * True while the map page shows a track rather than live positions. It picks which marker map
     * centerAndZoom fits, and it makes the polling task and downloadTrack stop early.
     */
    private boolean showTrack = false;
    /**
     * Centre of the last automatic Baidu zoom. onMapStatusChangeFinish compares a new status
     * target against it to tell an auto-fit from a user move.
     */
    private LatLng bAutoZoomLatLng;

    /**
     * Ten graded icons per engine for track points. downloadTrack picks one by a point's position
     * in the time window, in tenths.
     */
    private BitmapDescriptor[] bTraceBitmapDisc;
    private com.google.android.gms.maps.model.BitmapDescriptor[] gTraceBitmapDisc;
    private Drawable[] oTraceDrawables;

    /**
     * Gap between the root view height and the activity view height at the first layout. Later
     * layouts compare against it to decide the casting strip height.
     */
    private int origHeightDiff = 0;

    /**
     * Closes this screen when another component broadcasts ACTION_CLOSE_CHAT. It is registered in
     * onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action != null && action.equals(AppConstants.ACTION_CLOSE_CHAT)) {
                ChatActivity.this.finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without extras the method stops here, so no views are bound and the close receiver is
        // not registered.
        if (getIntent() == null || getIntent().getExtras() == null) {
            return;
        }

        mConvType = getIntent().getExtras().getInt("conv_type");
        mConvId = getIntent().getExtras().getInt("conv_id");

        // Resizes the casting strip whenever the layout changes while the chat page and the strip
        // are both visible. The height is set only when it differs, which avoids relayout loops.
        activityView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int heightDiff = activityView.getRootView().getHeight() - activityView.getHeight();

                // The first measured gap becomes the baseline. A later gap larger than it means
                // the activity view has shrunk inside the root view.
                if (origHeightDiff == 0) {
                    origHeightDiff = heightDiff;
                }

                // Example: a baseline of 80 px and a gap of 900 px after the view shrinks gives a
                // 105 dp strip; back at 80 px the strip returns to 210 dp.
                if (heightDiff > origHeightDiff) {
                    if (mFLChat.getVisibility() == View.VISIBLE && mRVPlayer.getVisibility() == View.VISIBLE && mRVPlayer.getLayoutParams().height != AppCommonUtil.dp2px(ChatActivity.this, 105)) {
                        ViewGroup.LayoutParams params = mRVPlayer.getLayoutParams();
                        params.height = AppCommonUtil.dp2px(ChatActivity.this, 105);
                        mRVPlayer.setLayoutParams(params);
                    }
                } else {
                    if (mFLChat.getVisibility() == View.VISIBLE && mRVPlayer.getVisibility() == View.VISIBLE && mRVPlayer.getLayoutParams().height != AppCommonUtil.dp2px(ChatActivity.this, 210)) {
                        ViewGroup.LayoutParams params = mRVPlayer.getLayoutParams();
                        params.height = AppCommonUtil.dp2px(ChatActivity.this, 210);
                        mRVPlayer.setLayoutParams(params);
                    }
                }

            }
        });

        // Read before findView, because findView inflates the map layout for this engine.
        mapType = AppSettings.getInstance(this).getMapType();

        findView(savedInstanceState);
        // Asks for runtime permissions through BaseActivity before any map or file feature is
        // used.
        getPermissions();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AppConstants.ACTION_CLOSE_CHAT);
        // Registration is matched by unregisterReceiver in onDestroy.
        registerReceiver(closeReceiver, intentFilter);

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // On every finger-down, checks the touch against the window position and size of the
        // attachment panel and of its toggle button. Touches that miss both close the panel.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {

            int[] location_more = new int[]{0, 0};
            mLLMore.getLocationInWindow(location_more);
            int left_more = location_more[0];
            int top_more = location_more[1];
            int right_more = mLLMore.getWidth();
            int bottom_more = top_more + mLLMore.getHeight();

            if (ev.getRawX() < left_more || ev.getRawX() > right_more || ev.getY() < top_more || ev.getRawY() > bottom_more) {

                int[] location_more_button = new int[]{0, 0};
                mIVMore.getLocationInWindow(location_more_button);

                // a touch on the "more" button itself is left to its click handler
                if (ev.getRawX() >= location_more_button[0] && ev.getRawX() <= location_more_button[0] + mIVMore.getWidth() && ev.getY() >= location_more_button[1] && ev.getRawY() <= location_more_button[1] + mIVMore.getHeight()) {

                } else {
                    if (mLLMore.getVisibility() == View.VISIBLE) {
                        mLLMore.setVisibility(View.GONE);
                        mIVMore.setImageResource(R.drawable.send_more);
                    }
                }
            }

        }

        // The event is always passed on, so the tapped view still gets its click.
        return super.dispatchTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void findView(Bundle savedInstanceState) {
        mFLChat = findViewById(R.id.fl_chat);
        mLLMap = findViewById(R.id.ll_map);

        mIVBarLeft.setImageResource(R.drawable.arrow_left);
        mIVBarLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mIVBarRight.setImageResource(R.drawable.ic_location);
        mIVBarRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles between the chat page and the map page. The two are swapped with
                // INVISIBLE rather than GONE, so the map keeps its layout while hidden.
                if (mFLChat.getVisibility() == View.VISIBLE) {
                    mLLMap.setVisibility(View.VISIBLE);
                    mFLChat.setVisibility(View.INVISIBLE);
                    mIVBarRight.setImageResource(R.drawable.ic_chat);
                    // On entering the map in live mode, rebuilds the member list, clicks the
                    // location tab (which clears markers and starts polling) and redraws the
                    // talker icon. In track mode the last track is left as it was.
                    if (!showTrack) {
                        refreshMemberList();
                        mTVLoc.performClick();
                        refreshMapTalker();
                    }
                } else {
                    mFLChat.setVisibility(View.VISIBLE);
                    mLLMap.setVisibility(View.INVISIBLE);
                    mIVBarRight.setImageResource(R.drawable.ic_location);
                    // Leaving the map stops the polling timer, so no location requests run while
                    // the chat page is shown.
                    stopLocations();
                }
            }
        });

        mIVBarLeftInner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Mute toggle for this conversation. Nothing happens until the service is bound.
                if (mService == null) {
                    return;
                }

                // The current mute state decides both the dialog text and the new value sent:
                // muted becomes unmuted and unmuted becomes muted.
                boolean target_block_mic = thisConversation.blockVoice;

                if (!target_block_mic && thisConversation.convType == MyConversation.CONV_GROUP) {
                    Group thisGroup = mService.getGroup(thisConversation.convId);
                    if (thisGroup == null) {
                        return;
                    }

                    // A group with forced listening cannot be muted; it can still be unmuted if it
                    // already is.
                    if (thisGroup.bForceListen) {
                        //强制收听
                        AppCommonUtil.showToast(ChatActivity.this, R.string.force_listen);
                        return;
                    }
                }

                new AlertDialog.Builder(ChatActivity.this).setTitle(getString(R.string.notif)).setMessage(target_block_mic ? getString(R.string.confirm_unblock) : getString(R.string.confirm_block)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the request is sent here. The icon and toast change later in
                        // onBlockVoiceChanged, once the service reports the new state.
                        mService.blockVoice(mConvType, mConvId, !target_block_mic);
                    }

                }).setNegativeButton(getString(R.string.cancel), null).show();

            }
        });

        // The inner right button opens the group or user detail screen. Its result comes back in
        // onActivityResult under REQUEST_CODE_LAUNCH_CHAT.
        if (mConvType == MyConversation.CONV_GROUP) {
            mIVBarRightInner.setImageResource(R.drawable.ic_group_white);
            mIVBarRightInner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ChatActivity.this, GroupDetail.class);
                    intent.putExtra("group_id", mConvId);
                    startActivityForResult(intent, AppConstants.REQUEST_CODE_LAUNCH_CHAT);
                }
            });
        } else if (mConvType == MyConversation.CONV_USER) {
            mIVBarRightInner.setImageResource(R.drawable.ic_user_white);
            mIVBarRightInner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ChatActivity.this, UserDetail.class);
                    intent.putExtra("user_id", mConvId);
                    startActivityForResult(intent, AppConstants.REQUEST_CODE_LAUNCH_CHAT);
                }
            });
        }

        mLLPlayingTitle = findViewById(R.id.ll_video_playing_title);
        mLLPlayingTitle.setOnClickListener(this);
        mLLPlaying = findViewById(R.id.ll_playing);
        mRVPlayer = findViewById(R.id.rv_castings);
        // The casting strip scrolls sideways. layoutManager is also kept as a field for looking up
        // item views by position.
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRVPlayer.setLayoutManager(layoutManager);
        mRVPlayer.setAdapter(videoAdapter);
        mTVCaster = findViewById(R.id.tv_caster);

        mIVMore = findViewById(R.id.iv_send_more);
        mIVMore.setOnClickListener(this);

        mIVSend = findViewById(R.id.iv_send);
        mIVSend.setOnClickListener(this);

        mETMessage = findViewById(R.id.et_message);
        mLLMore = findViewById(R.id.ll_send_more);
        myList = findViewById(R.id.content_lv);
        mLLAlbum = findViewById(R.id.ll_album);
        mLLAlbum.setOnClickListener(this);
        mLLFile = findViewById(R.id.ll_file);
        mLLFile.setOnClickListener(this);
        mLLBroadcast = findViewById(R.id.ll_broadcast);
        mLLBroadcast.setOnClickListener(this);
        mLLLocation = findViewById(R.id.ll_send_location);
        mLLLocation.setOnClickListener(this);
        mLLQuery = findViewById(R.id.ll_send_query);
        mLLQuery.setOnClickListener(this);

        mTVLoc = findViewById(R.id.tv_location);
        mTVLoc.setOnClickListener(this);
        mTVTrack = findViewById(R.id.tv_track);
        mTVTrack.setOnClickListener(this);

        mLLMembers = findViewById(R.id.ll_map_members);
        mCBOnlyOnline = findViewById(R.id.cb_only_online);
        // Changing the online filter rebuilds the list, and through its automatic click on row 0
        // restarts the live view for all users.
        mCBOnlyOnline.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                onlyOnline = b;
                refreshMemberList();
            }
        });

        mCBRadius = findViewById(R.id.cb_show_radius);
        boolean showRadius = AppSettings.getInstance(this).getShowRadius();
        mCBRadius.setChecked(showRadius);
        // Saves the choice and clears every marker; circles reappear or stay away as the next
        // polling pass redraws each user.
        mCBRadius.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                AppSettings.getInstance(ChatActivity.this).setShowRadius(b);
                clearAllMarkers();
            }
        });

        mIVMapPaddingLeft = findViewById(R.id.iv_map_padding_left);
        mLVMembers = findViewById(R.id.lv_map_members);

        // One-to-one chats have no member list, so its column and the left map padding are hidden.
        if (mConvType == MyConversation.CONV_USER) {
            mLLMembers.setVisibility(View.INVISIBLE);
            mIVMapPaddingLeft.setVisibility(View.GONE);
        }

        // Picking a member selects whose positions or track to show. In track mode the choice is
        // only stored until OK is pressed; in live mode the map is cleared and polling restarts
        // for that member.
        mLVMembers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                mSelectedUser = myAdapter.getUser(i);
                if (showTrack) {

                } else {
                    clearAllMarkers();
                    startLocations();
                }
                // Redraws the list so the selected row gets its highlight, which the adapter
                // matches by object identity with mSelectedUser.
                myAdapter.notifyDataSetChanged();
            }
        });

        mBtnZoom = findViewById(R.id.btn_zoom);
        mBtnZoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the manual-move flag and forces a fit, so later timer passes also fit
                // again.
                userTouched = false;
                centerAndZoom(true);
            }
        });

        mTVHighlightTime = findViewById(R.id.tv_highlight_time);
        mViewLines = findViewById(R.id.view_lines);
        mIVHighlightLine = findViewById(R.id.iv_highlight_line);
        // Scrubbing the time strip highlights the track point nearest the finger. The finger x
        // becomes a position from 0 to 1000 across the screen width, which is the scale used by
        // downloadTrack for loc_rate.
        mViewLines.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Example: on a 1080 px wide screen, a touch at x = 540 gives rate 0.5, so
                    // position 500 is looked up.
                    float rate = event.getX() / AppCommonUtil.getScreenWidth(ChatActivity.this);
                    Map<String, Long> realTimestamp = mViewLines.getTimestamp((int) (rate * 1000));
                    if (realTimestamp != null) {
                        // real_timestamp keys the track marker maps; real_rate is the matched
                        // point's own position on the 0 to 1000 scale, used to place the highlight
                        // line.
                        long timestamp = realTimestamp.get("real_timestamp");
                        long happenRate = realTimestamp.get("real_rate");

                        if (timestamp > 0) {
                            if (mapType == 0) {
                                // The Baidu track marker carries its coordinates in its extra
                                // Bundle. The previous highlight overlay is removed before a new
                                // one is added, so only one is shown.
                                Overlay mkr = bTrackMarkers.get(timestamp);
                                if (mkr != null) {
                                    double user_longitude = (double) mkr.getExtraInfo().get("longitude");
                                    double user_latitude = (double) mkr.getExtraInfo().get("latitude");
                                    LatLng point = new LatLng(user_latitude, user_longitude);
                                    BitmapDescriptor bdA = BitmapDescriptorFactory.fromResource(R.drawable.trace_marker_highlight);
                                    MarkerOptions ooA = new MarkerOptions().position(point).icon(bdA).anchor(0.5f, 0.5f);
                                    if (bOLSelectTrack != null) {
                                        bOLSelectTrack.remove();
                                    }
                                    bOLSelectTrack = bMap.addOverlay(ooA);

                                    ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(mIVHighlightLine.getLayoutParams());
                                    // Margin = real_rate × screen width / 1000. For real_rate 480
                                    // on a 1080 px screen: 480 × 1080 / 1000 = 518.4, truncated to
                                    // 518 px.
                                    margin.setMarginStart((int) (happenRate * AppCommonUtil.getScreenWidth(ChatActivity.this) / 1000));

                                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(margin);
                                    mIVHighlightLine.setLayoutParams(layoutParams);
                                    mIVHighlightLine.setVisibility(View.VISIBLE);

                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    mTVHighlightTime.setText(sdf.format(timestamp));
                                }
                            } else if (mapType == 1) {
                                com.google.android.gms.maps.model.Marker mkr = gTrackMarkers.get(timestamp);
                                if (mkr != null) {
                                    // Google track snippets have the form
                                    // longitude----latitude----time----user
                                    // id----name----check-in, so at least six parts are needed to
                                    // read the first two.
                                    String[] properties = mkr.getSnippet().split("----");
                                    if (properties.length > 5) {
                                        double user_longitude = Double.valueOf(properties[0]);
                                        double user_latitude = Double.valueOf(properties[1]);
                                        com.google.android.gms.maps.model.LatLng point = new com.google.android.gms.maps.model.LatLng(user_latitude, user_longitude);
                                        com.google.android.gms.maps.model.BitmapDescriptor bdA = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.trace_marker_highlight);
                                        com.google.android.gms.maps.model.MarkerOptions ooA = new com.google.android.gms.maps.model.MarkerOptions().position(point).icon(bdA).anchor(0.5f, 0.5f);
                                        if (gOLSelectTrack != null) {
                                            gOLSelectTrack.remove();
                                        }
                                        gOLSelectTrack = gMap.addMarker(ooA);

                                        ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(mIVHighlightLine.getLayoutParams());
                                        margin.setMarginStart((int) (happenRate * AppCommonUtil.getScreenWidth(ChatActivity.this) / 1000));

                                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(margin);
                                        mIVHighlightLine.setLayoutParams(layoutParams);
                                        mIVHighlightLine.setVisibility(View.VISIBLE);

                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        mTVHighlightTime.setText(sdf.format(timestamp));
                                    }
                                }
                            } else if (mapType == 2) {
                                org.osmdroid.views.overlay.Marker mkr = oTrackMarkers.get(timestamp);
                                if (mkr != null) {
                                    // osmdroid track snippets have the form longitude, latitude,
                                    // time separated by newlines, hence the exact count of three.
                                    String[] properties = mkr.getSnippet().split("\n");
                                    if (properties.length == 3) {
                                        double user_longitude = Double.valueOf(properties[0]);
                                        double user_latitude = Double.valueOf(properties[1]);
                                        GeoPoint point = new GeoPoint(user_latitude, user_longitude);
                                        // The osm highlight marker is made once and then only
                                        // moved. clearAllMarkers sets it back to null, because
                                        // clearing the overlays also removed it.
                                        if (oOLSelectTrack == null) {
                                            oOLSelectTrack = new org.osmdroid.views.overlay.Marker(oMapView);
                                            oOLSelectTrack.setIcon(getResources().getDrawable(R.drawable.trace_marker_highlight));
                                            oMapView.getOverlays().add(oOLSelectTrack);
                                        }
                                        oOLSelectTrack.setPosition(point);
                                        oMapView.invalidate();

                                        String time_info = properties[2];

                                        ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(mIVHighlightLine.getLayoutParams());
                                        margin.setMarginStart((int) (happenRate * AppCommonUtil.getScreenWidth(ChatActivity.this) / 1000));

                                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(margin);
                                        mIVHighlightLine.setLayoutParams(layoutParams);
                                        mIVHighlightLine.setVisibility(View.VISIBLE);

                                        mTVHighlightTime.setText(time_info);

                                    }
                                }
                            }
                        }
                        // The event is consumed whenever the strip returned a match, even if no
                        // marker has that timestamp.
                        return true;
                    }
                }

                // Other actions, and touches with no match, are left to the view.
                return false;
            }
        });

        mTVLinesCount = findViewById(R.id.tv_lines_count);

        mTVTrackStart = findViewById(R.id.tv_track_start);
        mTVTrackStart.setOnClickListener(this);
        mTVTrackEnd = findViewById(R.id.tv_track_end);
        mTVTrackEnd.setOnClickListener(this);

        // Labels show the default window, four hours ago to now, until a date is picked.
        mTVTrackStart.setText(getResources().getText(R.string.four_hours_ago));
        mTVTrackEnd.setText(getResources().getText(R.string.now));

        mDateTrackStart = 0; //默认开始时间不显示
        mDateTrackEnd = 0; //显示结束时间

        mBtnOK = findViewById(R.id.btn_track_ok);
        mBtnOK.setOnClickListener(this);

        mLLMapBox = findViewById(R.id.ll_map_box);

        // Baidu engine: inflates its map layout into the map box and keeps zoom between levels 3
        // and 18.
        if (mapType == 0) {
            View baiduMapView = View.inflate(this, R.layout.view_baidumap, null);
            mLLMapBox.addView(baiduMapView);

            bMapView = findViewById(R.id.view_map_baidu);
            bMapView.setVisibility(View.VISIBLE);
            bMap = bMapView.getMap();
            bMap.setMaxAndMinZoomLevel(18, 3);
            // Centres on the tapped marker and shows an info window built from the marker's extra
            // Bundle. Markers without extras, such as polylines or circles, get no window.
            bMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    LatLng mapCenter = marker.getPosition();
                    MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(mapCenter);
                    bMap.animateMapStatus(u);

                    View detail = LayoutInflater.from(getApplicationContext()).inflate(R.layout.location_detail, null);
                    TextView tv_id = detail.findViewById(R.id.tv_location_detail_id);
                    TextView tv_name = detail.findViewById(R.id.tv_location_detail_name);
                    TextView tv_datetime = detail.findViewById(R.id.tv_location_detail_time);
                    TextView tv_longitude = detail.findViewById(R.id.tv_location_detail_longitude);
                    TextView tv_latitude = detail.findViewById(R.id.tv_location_detail_latitude);
                    LinearLayout ll_checkin_info = detail.findViewById(R.id.ll_location_detial_checkin_info);
                    TextView tv_checkin_info = detail.findViewById(R.id.tv_location_detail_checkin_info);
                    TextView tv_send_msg = detail.findViewById(R.id.tv_location_detail_send_msg);

                    /** 获取扩展信息 */
                    Bundle extraInfo = marker.getExtraInfo();
                    if (extraInfo == null) {
                        return false;
                    }

                    int userId = extraInfo.getInt("userid");

                    tv_id.setText(String.valueOf(userId));
                    tv_name.setText(extraInfo.getString("username"));
                    tv_datetime.setText(extraInfo.getString("time"));
                    tv_longitude.setText(getString(R.string.longitude) + ":" + extraInfo.getDouble("longitude"));
                    tv_latitude.setText(getString(R.string.latitude) + ":" + extraInfo.getDouble("latitude"));

                    // Live markers store no check-in text, so their check-in row stays hidden;
                    // track markers may carry one.
                    String checkin_info = extraInfo.getString("checkin_info");
                    if (checkin_info != null && checkin_info.length() > 0) {
                        ll_checkin_info.setVisibility(View.VISIBLE);
                        tv_checkin_info.setText(checkin_info);
                    }

                    // "Send message" returns a one-to-one chat request with this user to the
                    // caller and closes this screen.
                    tv_send_msg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent();
                            intent.putExtra("auto_chat_type", MyConversation.CONV_USER);
                            intent.putExtra("auto_chat_id", userId);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    });

                    InfoWindow infoWindow = new InfoWindow(detail, marker.getPosition(), -47);
                    //使Infowindow的marker避开点击的marker
                    bMap.showInfoWindow(infoWindow);
                    // Returning false leaves the engine's own marker-click handling in place after
                    // the window is shown.
                    return false;
                }
            });
            bMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    if (bMap == null) {
                        return;
                    }
                    bMap.hideInfoWindow();
                }

                @Override
                public void onMapPoiClick(MapPoi mapPoi) {

                }
            });
            bMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
                @Override
                public void onMapStatusChangeStart(MapStatus mapStatus) {

                }

                @Override
                public void onMapStatusChangeStart(MapStatus mapStatus, int i) {

                }

                @Override
                public void onMapStatusChange(MapStatus mapStatus) {

                }

                @Override
                public void onMapStatusChangeFinish(MapStatus mapStatus) {
                    // Any finished status change whose target is not the stored auto-zoom centre
                    // object counts as a user move and stops later automatic fits.
                    if (bAutoZoomLatLng != mapStatus.target) {
                        userTouched = true;
                    }
                }
            });

            // Track icons are prepared once here, so downloadTrack can pick among them for each
            // point.
            bTraceBitmapDisc = new BitmapDescriptor[10];
            bTraceBitmapDisc[0] = BitmapDescriptorFactory
                    .fromResource(R.drawable.trace_marker0);
            bTraceBitmapDisc[1] = BitmapDescriptorFactory
                    .fromResource(R.drawable.trace_marker1);
            bTraceBitmapDisc[2] = BitmapDescriptorFactory
                    .fromResource(R.drawable.trace_marker2);
            bTraceBitmapDisc[3] = BitmapDescriptorFactory
                    .fromResource(R.drawable.trace_marker3);
            bTraceBitmapDisc[4] = BitmapDescriptorFactory
                    .fromResource(R.drawable.trace_marker4);
            bTraceBitmapDisc[5] = BitmapDescriptorFactory
                    .fromResource(R.drawable.trace_marker5);
            bTraceBitmapDisc[6] = BitmapDescriptorFactory
                    .fromResource(R.drawable.trace_marker6);
            bTraceBitmapDisc[7] = BitmapDescriptorFactory
                    .fromResource(R.drawable.trace_marker7);
            bTraceBitmapDisc[8] = BitmapDescriptorFactory
                    .fromResource(R.drawable.trace_marker8);
            bTraceBitmapDisc[9] = BitmapDescriptorFactory
                    .fromResource(R.drawable.trace_marker9);
        } else if (mapType == 1) {
            // Google engine: the fragment lives in the inflated layout, and the map arrives
            // asynchronously in onMapReady. Until then gMap is null and handleLocGot skips
            // drawing.
            View googleMapView = View.inflate(this, R.layout.view_googlemap, null);
            mLLMapBox.addView(googleMapView);
            gMapView = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.frag_map_google);
            if (gMapView != null) {
                gMapView.getMapAsync(this);
            }
        } else if (mapType == 2) {
            // osmdroid engine: zoom is limited to 6 to 21 and the zoom buttons are always shown.
            View openStreetMapView = View.inflate(this, R.layout.view_openstreetmap, null);
            mLLMapBox.addView(openStreetMapView);
            oMapView = findViewById(R.id.map_osm);
            oMapView.setMaxZoomLevel(21.0);
            oMapView.setMinZoomLevel(6.0);
            oMapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.ALWAYS);
            oMapView.setMultiTouchControls(true);

            // osmdroid sends this user agent with its tile requests.
            Configuration.getInstance().setUserAgentValue("com.belletor.dispatch");

            oTraceDrawables = new Drawable[10];
            oTraceDrawables[0] = getDrawable(R.drawable.trace_marker0);
            oTraceDrawables[1] = getDrawable(R.drawable.trace_marker1);
            oTraceDrawables[2] = getDrawable(R.drawable.trace_marker2);
            oTraceDrawables[3] = getDrawable(R.drawable.trace_marker3);
            oTraceDrawables[4] = getDrawable(R.drawable.trace_marker4);
            oTraceDrawables[5] = getDrawable(R.drawable.trace_marker5);
            oTraceDrawables[6] = getDrawable(R.drawable.trace_marker6);
            oTraceDrawables[7] = getDrawable(R.drawable.trace_marker7);
            oTraceDrawables[8] = getDrawable(R.drawable.trace_marker8);
            oTraceDrawables[9] = getDrawable(R.drawable.trace_marker9);

            // Any touch on the osm map marks a manual move. Returning false still lets the map pan
            // and zoom.
            oMapView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    userTouched = true;
                    return false;
                }
            });
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        gMap = googleMap;
        // Starts from an empty map, so no overlay outlives an earlier map object.
        gMap.clear();

        gMap.getUiSettings().setZoomControlsEnabled(true);

        gTraceBitmapDisc = new com.google.android.gms.maps.model.BitmapDescriptor[10];
        gTraceBitmapDisc[0] = com.google.android.gms.maps.model.BitmapDescriptorFactory
                .fromResource(R.drawable.trace_marker0);
        gTraceBitmapDisc[1] = com.google.android.gms.maps.model.BitmapDescriptorFactory
                .fromResource(R.drawable.trace_marker1);
        gTraceBitmapDisc[2] = com.google.android.gms.maps.model.BitmapDescriptorFactory
                .fromResource(R.drawable.trace_marker2);
        gTraceBitmapDisc[3] = com.google.android.gms.maps.model.BitmapDescriptorFactory
                .fromResource(R.drawable.trace_marker3);
        gTraceBitmapDisc[4] = com.google.android.gms.maps.model.BitmapDescriptorFactory
                .fromResource(R.drawable.trace_marker4);
        gTraceBitmapDisc[5] = com.google.android.gms.maps.model.BitmapDescriptorFactory
                .fromResource(R.drawable.trace_marker5);
        gTraceBitmapDisc[6] = com.google.android.gms.maps.model.BitmapDescriptorFactory
                .fromResource(R.drawable.trace_marker6);
        gTraceBitmapDisc[7] = com.google.android.gms.maps.model.BitmapDescriptorFactory
                .fromResource(R.drawable.trace_marker7);
        gTraceBitmapDisc[8] = com.google.android.gms.maps.model.BitmapDescriptorFactory
                .fromResource(R.drawable.trace_marker8);
        gTraceBitmapDisc[9] = com.google.android.gms.maps.model.BitmapDescriptorFactory
                .fromResource(R.drawable.trace_marker9);

        // The first idle event follows the map's own setup and is skipped; every later one marks a
        // manual move. Automatic fits also end in an idle event.
        gMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                if (gMapFirstTouch) {
                    gMapFirstTouch = false;
                } else {
                    userTouched = true;
                }
            }
        });

        // getInfoWindow returns null, so the default frame is kept and only its contents come from
        // getInfoContents.
        gMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(com.google.android.gms.maps.model.Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(com.google.android.gms.maps.model.Marker marker) {
                View detail = LayoutInflater.from(getApplicationContext()).inflate(R.layout.location_detail, null);
                TextView tv_id = detail.findViewById(R.id.tv_location_detail_id);
                TextView tv_name = detail.findViewById(R.id.tv_location_detail_name);
                TextView tv_datetime = detail.findViewById(R.id.tv_location_detail_time);
                TextView tv_longitude = detail.findViewById(R.id.tv_location_detail_longitude);
                TextView tv_latitude = detail.findViewById(R.id.tv_location_detail_latitude);
                LinearLayout ll_checkin_info = detail.findViewById(R.id.ll_location_detial_checkin_info);
                TextView tv_checkin_info = detail.findViewById(R.id.tv_location_detail_checkin_info);
                TextView tv_send_msg = detail.findViewById(R.id.tv_location_detail_send_msg);

                String info = marker.getSnippet();
                // The mic marker and location markers carry snippets; markers without one get no
                // window.
                if (info == null || info.length() == 0) {
                    return null;
                }

                String[] properties = info.split("----");
                // The snippet has six fields split on "----": longitude, latitude, time, user id,
                // name, check-in. Anything shorter gets no window.
                if (properties.length < 6) {
                    return null;
                }

                int userId = Integer.valueOf(properties[3]);

                tv_id.setText(String.valueOf(userId));
                tv_name.setText(properties[4]);
                tv_datetime.setText(properties[2]);
                tv_longitude.setText(getString(R.string.longitude) + ":" + properties[0]);
                tv_latitude.setText(getString(R.string.latitude) + ":" + properties[1]);

                String checkin_info = properties[5];
                // Live markers put a single space in the check-in field so the split still yields
                // six parts; that space counts as no check-in.
                if (checkin_info != null && checkin_info.length() > 0 && !checkin_info.equals(" ")) {
                    ll_checkin_info.setVisibility(View.VISIBLE);
                    tv_checkin_info.setText(checkin_info);
                }

                tv_send_msg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.putExtra("auto_chat_type", MyConversation.CONV_USER);
                        intent.putExtra("auto_chat_id", userId);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });

                return detail;
            }
        });
    }

    @Override
    protected void onDestroy() {
        tbAdapter.notifyDataSetChanged();
        myList.setAdapter(null);
        // Without this, queued refresh messages could still run after the list's adapter is
        // removed.
        sendMessageHandler.removeCallbacksAndMessages(null);

        if (mService != null) {
            mService.stopPlayback();
        }

        unregisterReceiver(closeReceiver);
        // Cancels the timer so no new location threads start; threads already running may still
        // post to mHandler.
        stopLocations();

        if (bMapView != null) {
            bMapView.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mLLMap.getVisibility() == View.VISIBLE) {
                mIVBarRight.performClick();
                return true;
            } else if (mLLMore.getVisibility() == View.VISIBLE) {
                mIVMore.setImageResource(R.drawable.send_more);
                mLLMore.setVisibility(View.GONE);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void serviceConnected() {
        // init must come first, since loadMoreRecords posts to sendMessageHandler and reads
        // tbAdapter's list.
        init();

        // An unknown conversation closes the screen, but the rest of this method still runs, so
        // later steps that read the conversation check it for null.
        thisConversation = mService.getConversation(mConvType, mConvId);
        if (thisConversation == null) {
            finish();
        }

        mTVBarTitle.setText(mService.getMicTargetName());

        refreshCasting();

        // Loads the newest page and posts INIT_FINISH, which jumps to the last row.
        loadMoreRecords(false);
        mService.clearUnreadMsg(mConvType, mConvId);

        if (thisConversation != null) {
            mIVBarLeftInner.setImageResource(thisConversation.blockVoice ? R.drawable.group_voice_off_white : R.drawable.group_voice_on_white);
        }

        // Made here because it needs the bound service. refreshMemberList fills it when the map
        // page opens.
        myAdapter = new MapUserListAdapter(mService);
    }

    /**
     * Builds the chat list adapter over tblist, turns on pull-down refresh for older pages, and
     * creates the handler that every later list refresh goes through.
     */
    protected void init() {
        setTitle("RecyclerView");

        tbAdapter = new ChatRecyclerAdapter(this, tblist, mService);
        //开启下拉刷新
        myList.setSwipeEnable(true);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        myList.setLayoutManager(manager);
        myList.setPagingableListener(new PullToRefreshRecyclerView.PagingableListener() {
            @Override
            public void onLoadMoreItems() {

            }
        });
        // Pulling down loads the next older page and posts PULL_REFRESH, which ends the spinner.
        myList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadMoreRecords(true);
            }
        });
        myList.setAdapter(tbAdapter);

        sendMessageHandler = new SendMessageHandler(this);
        tbAdapter.notifyDataSetChanged();

        // When a voice message is tapped, its position is dropped from the adapter's unread list.
        // Positions are stored as strings, and only the first match is removed.
        tbAdapter.setVoiceIsReadListener(new ChatRecyclerAdapter.VoiceIsRead() {
            @Override
            public void voiceOnClick(int position) {
                for (int i = 0; i < tbAdapter.unReadPosition.size(); i++) {
                    if (tbAdapter.unReadPosition.get(i).equals(position + "")) {
                        tbAdapter.unReadPosition.remove(i);
                        break;
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.iv_send:

                // Text is sent only while connected. The message comes back through
                // onMessageReceived, which adds it to the list.
                if (mService.getConnectionState() != InterpttService.ConnState.CONNECTION_STATE_CONNECTED) {
                    //网络连接不存在
                    AppCommonUtil.showToast(this, R.string.please_connect_server_app);
                    break;
                }

                String message = mETMessage.getText().toString();
                if (message == null || message.length() == 0) {
                    break;
                }

                mService.sendTextMessage(mConvType, mConvId, message);
                mETMessage.setText("");
                break;

            case R.id.iv_send_more:

                // The button toggles the panel. Opening is refused while disconnected, but closing
                // is always allowed.
                if (mLLMore.getVisibility() == View.VISIBLE) {
                    mIVMore.setImageResource(R.drawable.send_more);
                    mLLMore.setVisibility(View.GONE);
                    break;
                }

                if (mService.getConnectionState() != InterpttService.ConnState.CONNECTION_STATE_CONNECTED) {
                    //网络连接不存在
                    AppCommonUtil.showToast(this, R.string.please_connect_server_app);
                    break;
                }

                mIVMore.setImageResource(R.drawable.close_send_more);
                mLLMore.setVisibility(View.VISIBLE);

                break;

            case R.id.ll_album:
                // Sending media needs the service's send permission, a live connection, storage
                // permission and then camera permission. Each missing permission is requested with
                // code 127, and the album opens only on a tap when both are already granted.
                if (!mService.checkSendPermission(false)) {
                    break;
                }
                if (mService.getConnectionState() != InterpttService.ConnState.CONNECTION_STATE_CONNECTED) {
                    AppCommonUtil.showToast(this, R.string.please_connect_server);
                    return;
                }

                int permissionCheckWriteExternalStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                if (permissionCheckWriteExternalStorage != PackageManager.PERMISSION_GRANTED) {
                    List<String> permissions = new ArrayList<>();
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    requestPermissions(permissions.toArray(new String[permissions.size()]), 127);
                } else {
                    int permissionCheckCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
                    if (permissionCheckCamera != PackageManager.PERMISSION_GRANTED) {
                        List<String> permissions = new ArrayList<>();
                        permissions.add(Manifest.permission.CAMERA);
                        requestPermissions(permissions.toArray(new String[permissions.size()]), 127);
                    } else {
                        // The picker allows up to nine files with the camera on. Camera videos are
                        // limited to 30 000 ms and 10 485 760 bytes.
                        Album.album(this)
                                .multipleChoice()
                                .columnCount(3)
                                .selectCount(9)
                                .camera(true)
                                .cameraVideoQuality(1)
                                .cameraVideoLimitDuration(30 * 1000)
                                .cameraVideoLimitBytes(10 * 1024 * 1024)
                                .afterFilterVisibility(false)
                                .onResult(new Action<ArrayList<AlbumFile>>() {
                                    @Override
                                    public void onAction(ArrayList<AlbumFile> result) {
                                        for (AlbumFile file : result) {
                                            String fileName = file.getPath();
                                            long fileSize = file.getSize();
                                            // Each picked file over 104 857 600 bytes (100 MB)
                                            // gets a toast and is skipped; the others are sent one
                                            // by one.
                                            if (fileSize > 100 * 1024 * 1024) {
                                                AppCommonUtil.showToast(ChatActivity.this, getResources().getString(R.string.cannot_send_file_bigger) + "100MB");
                                            } else {
                                                int mediaType = file.getMediaType();
                                                // 1: image, 2: video
                                                if (mediaType == 1) {
                                                    // Images and videos send the thumbnail's bytes
                                                    // together with the original path and size; videos
                                                    // also send their duration.
                                                    String thumbPath = file.getThumbPath();
                                                    byte[] fileBytes = LibCommonUtil.fileToBytes(thumbPath);
                                                    mService.sendImageFile(fileName, fileBytes, (int) fileSize);
                                                } else if (mediaType == 2) {
                                                    String thumbPath = file.getThumbPath();
                                                    byte[] fileBytes = LibCommonUtil.fileToBytes(thumbPath);
                                                    mService.sendVideoFile(fileName, fileBytes, (int) fileSize, (int) file.getDuration());
                                                }
                                            }
                                        }
                                    }
                                })
                                .onCancel(new Action<String>() {
                                    @Override
                                    public void onAction(String result) {
                                    }
                                })
                                .start();
                    }
                }

                // The panel closes as soon as the picker opens or a permission is asked for.
                mLLMore.setVisibility(View.GONE);
                mIVMore.setImageResource(R.drawable.send_more);

                break;

            case R.id.ll_file:
                if (!mService.checkSendPermission(false)) {
                    break;
                }
                Intent FileIntent = new Intent(Intent.ACTION_GET_CONTENT);
                FileIntent.setType("*/*");    //设置类型
                FileIntent.addCategory(Intent.CATEGORY_OPENABLE);
                // Multiple selection is allowed, so onActivityResult handles both a single URI and
                // a ClipData list.
                FileIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

                // When no app can pick files, the chooser fails quietly and nothing is sent.
                try {
                    startActivityForResult(Intent.createChooser(FileIntent, ""), AppConstants.REQUEST_CODE_SELECT_FILE);
                } catch (ActivityNotFoundException ex) {
                }
                break;
            case R.id.ll_broadcast:
                if (!mService.checkSendPermission(false)) {
                    break;
                }

                Intent intent = new Intent(this, BroadcastVideo.class);
                startActivity(intent);

                mLLMore.setVisibility(View.GONE);
                mIVMore.setImageResource(R.drawable.send_more);

                break;

            // Opens the location sender for the engine currently in settings, read again here
            // rather than from mapType. The Google sender needs Play services; without them only a
            // toast is shown.
            case R.id.ll_send_location:
                if (!mService.checkSendPermission(false)) {
                    break;
                }

                Intent sendLocation = null;

                int map_provider = AppSettings.getInstance(this).getMapType();

                if (map_provider == 1) {
                    int isGoogleServiceAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
                    if (isGoogleServiceAvailable != ConnectionResult.SUCCESS) {
                        AppCommonUtil.showToast(this, R.string.google_not_supported);
                    } else {
                        sendLocation = new Intent(this, GoogleSendLocationActivity.class);
                    }
                } else if (map_provider == 0) {
                    sendLocation = new Intent(this, BaiduSendLocationActivity.class);
                } else if (map_provider == 2) {
                    sendLocation = new Intent(this, OsmSendLocationActivity.class);
                }

                if (sendLocation != null) {
                    sendLocation.putExtra("conv_type", mConvType);
                    sendLocation.putExtra("conv_id", mConvId);
                    startActivity(sendLocation);
                }

                mLLMore.setVisibility(View.GONE);
                mIVMore.setImageResource(R.drawable.send_more);
                break;

            case R.id.ll_send_query:
                if (!mService.checkSendPermission(false)) {
                    break;
                }

                // Remote queries need an enterprise role in one-to-one chats, or an enterprise or
                // group role in groups. A role of 0 means no role.
                if (mConvType == MyConversation.CONV_USER) {
                    if (mService.getMyEntRole() == 0) {
                        AppCommonUtil.showToast(this, R.string.only_permit_ent_manager);
                        break;
                    }
                } else {
                    if (mService.getMyEntRole() == 0 && mService.groupRole(mService.getMyUserId(), mConvId) == 0) {
                        AppCommonUtil.showToast(this, R.string.only_permit_ent_or_group_manager);
                        break;
                    }
                }

                showQuery();

                mLLMore.setVisibility(View.GONE);
                mIVMore.setImageResource(R.drawable.send_more);

                break;

            // Tapping the casting title shows or hides the video strip; refreshCasting then fills
            // it or stops and clears its players.
            case R.id.ll_video_playing_title:
                if (mRVPlayer.getVisibility() == View.VISIBLE) {
                    mRVPlayer.setVisibility(View.GONE);
                } else {
                    mRVPlayer.setVisibility(View.VISIBLE);
                }
                refreshCasting();

                break;

            // The location tab leaves track mode, clears every marker and the time strip, and
            // restarts polling.
            case R.id.tv_location:
                mTVLoc.setBackgroundColor(getResources().getColor(R.color.item_blue_selected));
                mTVTrack.setBackground(getResources().getDrawable(R.drawable.selector_transp));
                mCBRadius.setVisibility(View.VISIBLE);
                showTrack = false;
                mTVHighlightTime.setVisibility(View.INVISIBLE);
                mTVHighlightTime.setText("");
                mTVLinesCount.setText("");
                clearAllMarkers();
                startLocations();

                break;

            // The track tab stops polling and clears the map. Nothing is drawn until a user and
            // window are confirmed with OK.
            case R.id.tv_track:
                stopLocations();
                clearAllMarkers();
                mTVTrack.setBackgroundColor(getResources().getColor(R.color.item_blue_selected));
                mTVLoc.setBackground(getResources().getDrawable(R.drawable.selector_transp));
                mCBRadius.setVisibility(View.INVISIBLE);
                showTrack = true;
                mTVHighlightTime.setVisibility(View.VISIBLE);
                mTVHighlightTime.setText("");
                break;

            case R.id.btn_track_ok:
                // OK first switches to track mode, so a track is never drawn on top of live
                // markers.
                if (!showTrack) {
                    mTVTrack.performClick();
                }
                // A track needs one real member; the "all users" row has iId 0.
                if (mSelectedUser == null || mSelectedUser.iId == 0) {
                    AppCommonUtil.showToast(this, R.string.please_select_a_user);
                    break;
                }

                int myId = mService.getMyUserId();
                int myRole = mService.getMyEntRole();
                int itsId = mSelectedUser.iId;
                int itsRole = mService.getEntRole(itsId);
                int myGroupRole = mService.groupRole(mService.getMyUserId(), mConvId);
                int itsGroupRole = mService.groupRole(itsId, mConvId);

                boolean bAuth = false;

                // Allowed when my enterprise role is higher than the target's, or the target is
                // me. In groups it is also allowed when my group role is higher and the target has
                // no enterprise role. Example: equal enterprise roles 0, my group role 1 and its
                // group role 0 is allowed.
                if (myRole > itsRole || myId == itsId) {
                    bAuth = true;
                } else if (mConvType == MyConversation.CONV_GROUP && myGroupRole > itsGroupRole && mService.getEntRole(itsId) == 0) {
                    bAuth = true;
                }

                if (!bAuth) {
                    AppCommonUtil.showToast(this, R.string.query_trace_rule);
                    break;
                }

                // The default window is the last 4 × 60 × 60 × 1000 = 14 400 000 ms; a picked
                // start or end replaces either bound.
                long end = System.currentTimeMillis();
                long start = end - 4 * 60 * 60 * 1000;

                if (mDateTrackStart != 0) {
                    start = mDateTrackStart;
                }

                if (mDateTrackEnd != 0) {
                    end = mDateTrackEnd;
                }

                // An empty or reversed window is refused, which also keeps the divisor in
                // downloadTrack's loc_rate above zero.
                if (end <= start) {
                    AppCommonUtil.showToast(this, R.string.time_set_error);
                    break;
                }

                // The button stays disabled until downloadTrack's finally block posts it back on,
                // so only one download runs at a time.
                mBtnOK.setEnabled(false);
                clearAllMarkers();

                long finalStart = start;
                long finalEnd = end;
                // The HTTP call runs off the main thread; downloadTrack posts its UI work back
                // through mHandler and runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        downloadTrack(mSelectedUser.iId, finalStart, finalEnd);
                    }
                }).start();
                break;

            case R.id.tv_track_start:
                DatePickDialog startPickDialog = new DatePickDialog(this);
                startPickDialog.setYearLimt(10);
                startPickDialog.setTitle(R.string.select_time);
//设置类型
                startPickDialog.setType(DateType.TYPE_YMDHM);
//设置消息体的显示格式，日期格式
                startPickDialog.setMessageFormat("yyyy-MM-dd HH:mm");
                // The picker opens at the stored start, or at four hours ago when none is set.
                if (mDateTrackStart == 0) {
                    long now = System.currentTimeMillis();
                    long startDate = now - 4 * 60 * 60 * 1000;
                    startPickDialog.setStartDate(new Date(startDate));
                } else {
                    startPickDialog.setStartDate(new Date(mDateTrackStart));
                }
                startPickDialog.setOnChangeLisener(null);
//设置点击确定按钮回调
                startPickDialog.setOnSureLisener(new OnSureLisener() {
                    @Override
                    public void onSure(Date date) {
                        // The chosen date is kept as epoch milliseconds; the label shows it on two
                        // lines.
                        mDateTrackStart = date.getTime();
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'\n'HH:mm:ss");
                        mTVTrackStart.setText(sdf.format(date));
                    }
                });
                startPickDialog.show();

                break;

            case R.id.tv_track_end:
                DatePickDialog endPickDialog = new DatePickDialog(this);
                endPickDialog.setYearLimt(10);
                endPickDialog.setTitle(R.string.select_time);
//设置类型
                endPickDialog.setType(DateType.TYPE_YMDHM);
//设置消息体的显示格式，日期格式
                endPickDialog.setMessageFormat("yyyy-MM-dd HH:mm");
                if (mDateTrackEnd == 0) {
                    long now = System.currentTimeMillis();
                    endPickDialog.setStartDate(new Date(now));
                } else {
                    endPickDialog.setStartDate(new Date(mDateTrackEnd));
                }
                endPickDialog.setOnChangeLisener(null);
//设置点击确定按钮回调
                endPickDialog.setOnSureLisener(new OnSureLisener() {
                    @Override
                    public void onSure(Date date) {
                        mDateTrackEnd = date.getTime();
                        long now = System.currentTimeMillis();
                        // An end in the future is clamped to the current time before it is stored
                        // and shown.
                        if (mDateTrackEnd > now) {
                            mDateTrackEnd = now;
                        }
                        Date endDate = new Date(mDateTrackEnd);

                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'\n'HH:mm:ss");
                        mTVTrackEnd.setText(sdf.format(endDate));
                    }
                });
                endPickDialog.show();

                break;

            default:
                break;
        }
        // Cases that end in break also reach BaseActivity's onClick.
        super.onClick(v);
    }

    @Override
    public void onTalktoChanged() {
        super.onTalktoChanged();

        if (mService != null) {
            int talkto_type = mService.getMicTargetType();
            int to_id = mService.getMicTargetId();
            if (!(talkto_type == mConvType && to_id == mConvId)) {
                finish();
            }
        }
    }

    /**
     * Opens the remote-query panel. It fills one spinner with online members this user may query
     * and another with four request kinds, and restores the last choices kept on the conversation.
     */
    private void showQuery() {
        if (mService == null) {
            return;
        }

        LinearLayout ll_remote_query = findViewById(R.id.ll_remote_query);
        ll_remote_query.setVisibility(View.VISIBLE);

        Spinner spn_target = findViewById(R.id.spinner_query_user);

        List<Integer> uidList = new ArrayList<>();
        List<String> nameList = new ArrayList<>();

        // In a one-to-one chat the only candidate is the other user, and only when my enterprise
        // role is higher and they are online.
        if (mConvType == MyConversation.CONV_USER) {
            boolean bAuth = false;

            if (mService.getMyEntRole() > mService.getEntRole(mConvId)) {
                bAuth = true;
            }

            if (bAuth) {
                User user = mService.getUser(mConvId);
                if (user != null && user.online) {
                    uidList.add(mConvId);
                    nameList.add(user.showName());
                }
            }
        } else {
            Group group = mService.getGroup(mConvId);
            if (group == null) {
                return;
            }

            int myGroupRole = mService.groupRole(mService.getMyUserId(), mConvId);

            // For groups, every online member other than me passes the same rule as the track
            // query: a higher enterprise role, or a higher group role over someone with enterprise
            // role 0.
            for (GroupMember member : group.allMembers.values()) {
                if (member.uid == mService.getMyUserId()) {
                    continue;
                }
                User user = mService.getUser(member.uid);
                if (user != null && user.online) {
                    boolean bAuth = false;
                    int itsGroupRole = mService.groupRole(member.uid, mConvId);
                    if (mService.getMyEntRole() > mService.getEntRole(member.uid)) {
                        bAuth = true;
                    } else {
                        if (myGroupRole > itsGroupRole && mService.getEntRole(member.uid) == 0) {
                            bAuth = true;
                        }
                    }

                    if (bAuth) {
                        uidList.add(member.uid);
                        nameList.add(user.showName());
                    }
                }
            }
        }

        ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, nameList);
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        spn_target.setAdapter(adapter);

        // Reselects the user queried last time, if still listed. uidList and nameList share
        // indices, so the spinner position maps straight to a uid.
        for (int i = 0; i < uidList.size(); i++) {
            if (uidList.get(i) == thisConversation.remoteQueryUserId) {
                spn_target.setSelection(i);
                break;
            }
        }

        List<String> typeList = new ArrayList<>();
        Spinner spn_type = findViewById(R.id.spinner_query_type);
        typeList.add(getString(R.string.realtime_audio));
        typeList.add(getString(R.string.take_picture));
        typeList.add(getString(R.string.realtime_video));
        typeList.add(getString(R.string.location));
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, typeList);
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        spn_type.setAdapter(adapter);

        // Restores the last request kind. Spinner positions 0 to 3 map to request codes 1, 2, 4
        // and 5 in the handlers below.
        spn_type.setSelection(thisConversation.remoteQueryTypePosition);

        findViewById(R.id.iv_query_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With no candidates, both buttons do nothing, since there is no selected position
                // to read.
                if (uidList.size() == 0) {
                    return;
                }

                int position_user = spn_target.getSelectedItemPosition();
                int uid = uidList.get(position_user);
                int position_type = spn_type.getSelectedItemPosition();
                // 1: voice, 2: picture, 4: video, 5: location
                int requestType = 1;

                switch (position_type) {
                    case 0:
                        requestType = 1;
                        break;
                    case 1:
                        requestType = 2;
                        break;
                    case 2:
                        requestType = 4;
                        break;
                    case 3:
                        requestType = 5;
                        break;
                }

                // Start request (last argument true). One-to-one chats pass my own user id as the
                // target id; groups pass the group id.
                if (mConvType == MyConversation.CONV_USER) {
                    mService.requestMessage(uid, requestType, mConvType, mService.getMyUserId(), false, true);
                } else {
                    mService.requestMessage(uid, requestType, mConvType, mConvId, false, true);
                }

                // The choice is remembered on the conversation, so reopening the panel preselects
                // it.
                thisConversation.remoteQueryUserId = uid;
                thisConversation.remoteQueryTypePosition = position_type;
            }
        });

        findViewById(R.id.iv_query_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (uidList.size() == 0) {
                    return;
                }

                int position_user = spn_target.getSelectedItemPosition();
                int uid = uidList.get(position_user);
                int position_type = spn_type.getSelectedItemPosition();
                int requestType = 1;

                switch (position_type) {
                    case 0:
                        requestType = 1;
                        break;
                    case 1:
                        requestType = 2;
                        break;
                    case 2:
                        requestType = 4;
                        break;
                    case 3:
                        requestType = 5;
                        break;
                }

                // only voice and video requests can be stopped
                if (!(requestType == 1 || requestType == 4)) {
                    return;
                }

                // The same request with the last argument false asks the device to stop.
                if (mConvType == MyConversation.CONV_USER) {
                    mService.requestMessage(uid, requestType, mConvType, mService.getMyUserId(), false, false);
                } else {
                    mService.requestMessage(uid, requestType, mConvType, mConvId, false, false);
                }

            }
        });

        findViewById(R.id.iv_close_query).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing only hides the panel; the listeners stay set until showQuery runs again.
                ll_remote_query.setVisibility(View.INVISIBLE);
            }
        });

    }

    /**
     * Decodes an image scaled down to roughly the given size. A first pass reads only the
     * dimensions, a second decodes with a sample size, and a final crop fits the exact width and
     * height.
     */
    private Bitmap getImageThumbnail(String imagePath, int width, int height) {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true; // 获取尺寸，而不是载入资源

        bitmap = BitmapFactory.decodeFile(imagePath, options);
        options.inJustDecodeBounds = false; // 从文件读出资源

        // 计算缩放比
        int h = options.outHeight;
        int w = options.outWidth;
        // The smaller of the two ratios becomes the sample size. Example: 4000 × 3000 down to 200
        // × 200 gives 20 and 15, so 15; BitmapFactory applies it as a power of two.
        int beWidth = w / width;
        int beHeight = h / height;
        int be;
        if (beWidth < beHeight) {
            be = beWidth;
        } else {
            be = beHeight;
        }
        // A source smaller than the target gives a ratio of 0, which is raised to 1 so the image
        // is decoded at full size.
        if (be <= 0) {
            be = 1;
        }
        options.inSampleSize = be;

        bitmap = BitmapFactory.decodeFile(imagePath, options);

        // Crops and scales to exactly width × height. The intermediate bitmap is recycled by the
        // flag.
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        return bitmap;
    }

    /**
     * Loads the next older page from the service database. The current list size is the offset, so
     * after 50 rows the next call asks for rows 50 to 99.
     */
    private void loadMoreRecords(boolean bRefresh) {
        int oldCount = tblist.size();

        List<ChatMessageBean> moreRecords = mService.loadDBRecords(mConvType, mConvId, oldCount, RECORDS_PER_PAGE);

        if (moreRecords == null || moreRecords.size() == 0) {
        }
        else {
            // Older rows go to the front so the list stays oldest first. The batch size is kept in
            // moreRecords.
            tblist.addAll(0, moreRecords);
            this.moreRecords = moreRecords.size();
        }

        // Signalled even when nothing was found, so a pull-to-refresh spinner always stops.
        sendMessageHandler.sendEmptyMessage(bRefresh ? PULL_REFRESH : INIT_FINISH);
    }

    /**
     * Empties both the activity list and the adapter's own copy, then redraws; reached through
     * REMOVE_ITEM.
     */
    private void clearRecords() {

        tblist.clear();
        tbAdapter.clearData();
        tbAdapter.notifyDataSetChanged();
    }

    /**
     * Size of the last non-empty page added by loadMoreRecords.
     */
    int moreRecords = 0;

    /**
     * Updates the "is casting" title and, while the strip is visible, syncs its players with the
     * conversation's castings. A hidden strip has its players stopped and its items cleared.
     */
    private void refreshCasting() {
        if (thisConversation == null || thisConversation.castings == null) {
            return;
        }

        int casterCount = thisConversation.castings.size();

        // The title names only the first caster found. With three castings it reads as the name,
        // "...", 3, the casters label and the is-casting label.
        if (casterCount > 0) {
            String casterNames = "";
            for (Casting casting : thisConversation.castings.values()) {
                User caster = mService.getUser(casting.casterId);
                casterNames += caster != null ? caster.showName() : " ";
                break;
            }
            if (casterCount > 1) {
                casterNames += "...";
                casterNames += casterCount;
                casterNames += getString(R.string.casters);
            }
            casterNames += getString(R.string.is_casting);
            mTVCaster.setText(casterNames);
            mLLPlayingTitle.setVisibility(View.VISIBLE);
        } else {
            mLLPlayingTitle.setVisibility(View.GONE);
        }

        if (mRVPlayer.getVisibility() == View.VISIBLE) {
            List<String> uriList = new ArrayList<>();
            for (int count = 0; count < videoAdapter.getItemCount(); count++) {
                VideoAdapter.VideoItem videoItem = videoAdapter.getItem(count);
                String castingUrl = videoItem.uri;
                // A strip item whose URL no longer matches any casting is stopped and removed; an
                // item whose view is off screen is removed without a stop call.
                boolean videoItemRevoked = true;
                for (Casting casting : thisConversation.castings.values()) {
                    if (casting.castingUrl.equals(castingUrl)) {
                        videoItemRevoked = false;
                        break;
                    }
                }
                if (videoItemRevoked) {
                    View itemView = layoutManager.findViewByPosition(count);
                    if (itemView != null) {
                        VideoView video_view = itemView.findViewById(R.id.video_view);
                        video_view.getPlayer().setDisplayModel(0);
                        video_view.getPlayer().stop();
                    }
                    uriList.add(videoItem.uri);
                }
            }
            videoAdapter.remove(uriList);
            // Castings not yet on the strip are added. The caster's name falls back to a space
            // when the user is unknown.
            for (Casting casting : thisConversation.castings.values()) {
                boolean alreadyShowing = videoAdapter.contains(casting.castingUrl);
                if (!alreadyShowing) {
                    VideoAdapter.VideoItem videoItem = videoAdapter.new VideoItem();
                    User caster = mService.getUser(casting.casterId);
                    videoItem.name = caster != null ? caster.showName() : " ";
                    videoItem.uri = casting.castingUrl;
                    videoItem.cover = casting.cover;
                    videoAdapter.add(videoItem);
                }
            }
            // When nothing is left to play, the strip hides itself.
            if (videoAdapter.getItemCount() == 0) {
                mRVPlayer.setVisibility(View.GONE);
            }
        } else {
            for (int count = 0; count < videoAdapter.getItemCount(); count++) {
                View itemView = layoutManager.findViewByPosition(count);
                if (itemView != null) {
                    VideoView video_view = itemView.findViewById(R.id.video_view);
                    video_view.getPlayer().stop();
                }
            }
            videoAdapter.clear();
        }
    }

    @Override
    public void onGroupRemoved(int id) {
        if (mConvType == MyConversation.CONV_GROUP && id == mConvId) {
            finish();
        }
    }

    @Override
    public void onGroupUpdated(int id) {
        // A change to this group may rename it, so the title is read again from the service.
        if (mConvType == MyConversation.CONV_GROUP && id == mConvId) {
            mTVBarTitle.setText(mService.getMicTargetName());
        }
    }

    @Override
    public void onUserRemoved(int id) {
        if (mConvType == MyConversation.CONV_USER && id == mConvId) {
            finish();
        }
    }

    @Override
    public void onUserUpdated(User user) {
        if (mConvType == MyConversation.CONV_USER && user.iId == mConvId) {
            mTVBarTitle.setText(mService.getMicTargetName());
        }
    }

    @Override
    public void onPlaybackChanged(int convType, int convId, int msgId, boolean bPlaying) {
        if (bPlaying) {
            tbAdapter.startPlayVoice(convType, convId, msgId);
        } else {
            tbAdapter.stopPlayVoice();
        }

        sendMessageHandler.sendEmptyMessage(PLAYBACK_REFRESH);
    }

    @Override
    public void onMessageReceived(ChatMessageBean bean) {
        Integer from_id = bean.getFrom_id();
        Integer target_type = bean.getTarget_type();
        Integer target_id = bean.getTarget_id();

        if (target_type != null && target_type == mConvType) {

            boolean bInCurrentConv = false;

            if (target_type == MyConversation.CONV_USER) {
                int myId = mService.getMyUserId();
                // A one-to-one message belongs here when it runs from me to the peer or from the
                // peer to me. Group messages only need the group id to match.
                if ((from_id == myId && target_id == mConvId) || (from_id == mConvId && target_id == myId)) {
                    bInCurrentConv = true;
                }
            } else {
                if (target_id == mConvId) {
                    bInCurrentConv = true;
                }
            }

            if (bInCurrentConv) {
                tblist.add(bean);

                // My own messages always scroll to the end (SEND_OK). Others scroll only when the
                // list is already at the bottom (RECEIVE_OK).
                if (bean.getFrom_id() == mService.getMyUserId()) {
                    sendMessageHandler.sendEmptyMessage(SEND_OK);
                } else {
                    sendMessageHandler.sendEmptyMessage(RECEIVE_OK);
                }
                mService.clearUnreadMsg(mConvType, mConvId);
            }
        }
    }

    @Override
    public void onMessageUpdated(int msg_id) {
        for (ChatMessageBean messageBean : tblist) {
            Integer id = messageBean.getMsg_id();
            if (id != null && id == msg_id) {
                int pos = tblist.indexOf(messageBean);
                ChatMessageBean newMessageBean = mService.getMessage(msg_id);

                tblist.set(pos, newMessageBean);

                // Shared with the handler. Two updates before it runs would both redraw only the
                // later position.
                posToBeUpdated = pos;
                sendMessageHandler.sendEmptyMessage(MSG_UPDATED);
                break;
            }
        }
    }

    @Override
    public void onMessageUpdated(String message_key) {
        for (ChatMessageBean messageBean : tblist) {
            int message_type = messageBean.getContent_type();
            if (message_type == 2 || message_type == 3 || message_type == 6) {
                if (messageBean.getFrom_id() == mService.getMyUserId() && messageBean.getContent().equals(message_key)) {
                    int pos = tblist.indexOf(messageBean);
                    ChatMessageBean newMessageBean = mService.getMessage(message_key);

                    tblist.set(pos, newMessageBean);

                    posToBeUpdated = pos;
                    sendMessageHandler.sendEmptyMessage(MSG_UPDATED);
                    break;
                }
            }
        }
    }

    @Override
    public void onCastingChanged() {
        refreshCasting();

        super.onCastingChanged();
    }

    @Override
    public void onConnectionStateChanged(InterpttService.ConnState connState) {
        switch (connState) {
            case CONNECTION_STATE_CONNECTED:
                break;
            case CONNECTION_STATE_DISCONNECTED:
                refreshCasting();
                break;
        }
        super.onConnectionStateChanged(connState);
    }

    @Override
    public void onBackPressed() {
        if (mRVPlayer.getVisibility() == View.VISIBLE) {
            boolean bHandled = false;
            for (int i = 0; i < videoAdapter.getItemCount(); i++) {
                View itemView = layoutManager.findViewByPosition(i);
                if (itemView == null) {
                    continue;
                }
                VideoView video_view = itemView.findViewById(R.id.video_view);
                // leave full-window display mode first
                if (video_view.getPlayer().getDisplayModel() == 1) {
                    video_view.getPlayer().setDisplayModel(0);
                    bHandled = true;
                }
            }
            // When a player was shrunk, that press is used up and the strip stays open.
            if (bHandled) {
                return;
            }
            mRVPlayer.setVisibility(View.GONE);
            refreshCasting();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled pickers and detail screens leave this screen as it is.
        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == AppConstants.REQUEST_CODE_SELECT_FILE) {
            // A single picked file arrives as data, several as ClipData. Each is resolved to a
            // path, checked against 100 MB and sent; any failure shows a toast.
            if (data.getData() != null) {
                try {
                    String fileName = RealPathUtil.getRealPath(this, data.getData());

                    long fileSize = new File(fileName).length();
                    if (fileSize > 100 * 1024 * 1024) {
                        AppCommonUtil.showToast(this, getResources().getString(R.string.cannot_send_file_bigger) + "100MB");
                    } else {
                        mService.sendNormalFile(fileName);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppCommonUtil.showToast(this, R.string.cannot_send);
                }
            } else {
                // A failure on one item is reported and the loop goes on with the rest.
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    for (int i = 0; i < clipData.getItemCount(); i ++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        try {

                            String fileName = RealPathUtil.getRealPath(this, item.getUri());

                            long fileSize = new File(fileName).length();
                            if (fileSize > 100 * 1024 * 1024) {
                                AppCommonUtil.showToast(this, getResources().getString(R.string.cannot_send_file_bigger) + "100MB");
                            } else {
                                mService.sendNormalFile(fileName);
                            }
                        } catch (Exception e) {
                            AppCommonUtil.showToast(this, R.string.cannot_send);
                        }
                    }
                }
            }
        } else if (requestCode == AppConstants.REQUEST_CODE_LAUNCH_CHAT) {
            // Passes the detail screen's result up to this screen's caller and closes.
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * For one-to-one chats, selects the peer. For groups, rebuilds the member list with an "all
     * users" row (iId 0) first, then clicks that row.
     */
    private void refreshMemberList() {
        if (mService == null) {
            return;
        }

        if (mConvType == MyConversation.CONV_USER) {
            mSelectedUser = mService.getUser(mConvId);
        } else {

            myAdapter.clear();

            // The pseudo-user stands for the whole group; checkSeeLocAuth and startLocations treat
            // iId 0 as "every listed member".
            User all = new User();
            all.iId = 0;
            all.name = getResources().getString(R.string.all_user);
            myAdapter.addUser(all);

            Group group = mService.getGroup(mConvId);
            // With an unknown group only the "all users" row is added, and the list adapter is not
            // attached.
            if (group == null) {
                return;
            }

            for (GroupMember groupMember : group.allMembers.values()) {
                User user = mService.getUser(groupMember.uid);
                if (user != null) {
                    if (onlyOnline) {
                        if (user.online) {
                            myAdapter.addUser(user);
                        }
                    } else {
                        myAdapter.addUser(user);
                    }
                }
            }

            mLVMembers.setAdapter(myAdapter);

            // The simulated click on row 0 selects "all users", which in live mode clears the map
            // and restarts polling.
            mLVMembers.performItemClick(mLVMembers.getChildAt(0), 0, mLVMembers.getItemIdAtPosition(0));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (bMapView != null) {
            bMapView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (bMapView != null) {
            bMapView.onResume();
        }
    }


    @Override
    public void onBlockVoiceChanged(int convType, int convId, boolean blockVoice) {
        if (convType == mConvType && convId == mConvId) {
            mIVBarLeftInner.setImageResource(thisConversation.blockVoice ? R.drawable.group_voice_off_white : R.drawable.group_voice_on_white);
            AppCommonUtil.showToast(ChatActivity.this, blockVoice ? R.string.conv_mute : R.string.conv_unmute);
        }
        super.onBlockVoiceChanged(convType, convId, blockVoice);
    }

    @Override
    public void onTalkingChanged(ServerProto.UserTalking userTalking) {
        boolean bValidTalk = false;

        if (mConvType == MyConversation.CONV_GROUP) {
            if (userTalking.getTargetType() == MyConversation.CONV_GROUP && userTalking.getTargetId() == mConvId) {
                bValidTalk = true;
            }
        } else if (mConvType == MyConversation.CONV_USER) {
            int from_id = userTalking.getFromId();
            int my_userid = mService.getMyUserId();
            // In a one-to-one chat, my own talk and any talk aimed at me count, whatever the other
            // end.
            if (from_id == my_userid) {
                bValidTalk = true;
            } else if (userTalking.getTargetType() == MyConversation.CONV_USER && userTalking.getTargetId() == my_userid) {
                bValidTalk = true;
            }
        }

        if (bValidTalk) {
            refreshMapTalker();
        }

        super.onTalkingChanged(userTalking);
    }

    /**
     * Removes the previous talker icon, then puts a red mic icon on the live marker of each
     * current talker, using the position stored in that marker.
     */
    private void refreshMapTalker() {
        if (mapType == 0) {
            if (bTalkerMark != null) {
                bTalkerMark.remove();
            }
        } else if (mapType == 1) {
            if (gTalkerMark != null) {
                gTalkerMark.remove();
            }
        } else if (mapType == 2) {
            if (oTalkerMark != null) {
                oTalkerMark.remove(oMapView);
            }
        }

        // The conversation is looked up fresh so the talker set is current; with no talkers only
        // the removal above takes effect.
        MyConversation conversation = mService.getConversation(mConvType, mConvId);

        if (conversation == null || conversation.talkerIds.size() == 0) {
            return;
        }
        if (mapType == 0) {
            for (Map.Entry<Integer, Integer> talker : conversation.talkerIds.entrySet()) {
                Integer userid = talker.getValue();
                if (userid == null) {
                    continue;
                }

                // Talkers with no live marker yet get no icon; the next call after their location
                // arrives adds it.
                Overlay mkr = bLocationMarkers.get(userid);
                if (mkr != null) {
                    Bundle extraInfo = mkr.getExtraInfo();
                    double user_longitude = extraInfo.getDouble("longitude");
                    double user_latitude = extraInfo.getDouble("latitude");
                    BitmapDescriptor bdA = BitmapDescriptorFactory
                            .fromResource(R.drawable.ic_mic_red);
                    LatLng point = new LatLng(user_latitude, user_longitude);
                    //构建MarkerOption，用于在地图上添加Marker
                    OverlayOptions option = new MarkerOptions()
                            .position(point)
                            .icon(bdA).extraInfo(extraInfo)
                            .anchor(0.5f, 0.7143f);
                    //在地图上添加Marker，并显示
                    bTalkerMark = (Marker) bMap.addOverlay(option);
                    // Moves the mic above the location marker it shares a point with.
                    bTalkerMark.setToTop();
                }
            }
        } else if (mapType == 1) {
            for (Map.Entry<Integer, Integer> talker : conversation.talkerIds.entrySet()) {
                Integer userid = talker.getValue();
                if (userid == null) {
                    continue;
                }

                com.google.android.gms.maps.model.Marker mkr = gLocationMarkers.get(userid);
                if (mkr != null) {
                    String info = mkr.getSnippet();
                    String[] properties = info.split("----");
                    // Only snippets with all six fields are used, the same check as
                    // getInfoContents.
                    if (properties.length > 5) {
                        double user_longitude = Double.valueOf(properties[0]);
                        double user_latitude = Double.valueOf(properties[1]);
                        com.google.android.gms.maps.model.BitmapDescriptor bdA = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.ic_mic_red);
                        com.google.android.gms.maps.model.LatLng point = new com.google.android.gms.maps.model.LatLng(user_latitude, user_longitude);
                        com.google.android.gms.maps.model.MarkerOptions option = new com.google.android.gms.maps.model.MarkerOptions().position(point).icon(bdA).snippet(info).anchor(0.5f, 0.7143f);
                        gTalkerMark = gMap.addMarker(option);
                        gTalkerMark.setZIndex(1.0f);
                    }
                }
            }
        } else if (mapType == 2) {
            for (Map.Entry<Integer, Integer> talker : conversation.talkerIds.entrySet()) {
                Integer userid = talker.getValue();
                if (userid == null) {
                    continue;
                }

                org.osmdroid.views.overlay.Marker mkr = oLocationMarkers.get(userid);
                if (mkr != null) {
                    String info = mkr.getSnippet();
                    // osm location snippets are "longitude\nlatitude\ntime"
                    String[] properties = info.split("\n");
                    // osm location snippets hold longitude, latitude and time on three lines, and
                    // all three must be there.
                    if (properties.length == 3) {
                        double user_longitude = Double.valueOf(properties[0]);
                        double user_latitude = Double.valueOf(properties[1]);
                        oTalkerMark = new org.osmdroid.views.overlay.Marker(oMapView);
                        oTalkerMark.setIcon(getResources().getDrawable(R.drawable.ic_mic_red));
                        GeoPoint point = new GeoPoint(user_latitude, user_longitude);
                        oTalkerMark.setPosition(point);
                        oMapView.getOverlays().add(oTalkerMark);
                    }
                }
            }
        }
    }

    /**
     * Draws one user's latest fix as a marker made from an inflated view with the name, avatar and
     * a staleness mark. The old marker and circle for that user are replaced. Runs on the main
     * thread through mHandler.
     */
    private void handleLocGot(MyLocation loc) {
        if (mService == null) {
            return;
        }

        View marker = LayoutInflater.from(getApplicationContext()).inflate(R.layout.location_marker, null);
        TextView tv_marker = marker.findViewById(R.id.user_nick);
        NiceImageView iv_marker = marker.findViewById(R.id.user_location);
        ImageView iv_old = marker.findViewById(R.id.iv_loc_old);
        User user = mService.getUser(loc.userId);
        if (user == null) {
            return;
        }

        tv_marker.setText(user.showName());
        // A fix younger than 5 × 60 × 1000 = 300 000 ms hides the "old" mark; anything older shows
        // it.
        boolean isNew = (System.currentTimeMillis() - loc.timestamp < 5 * 60 * 1000);
        iv_old.setVisibility(isNew ? View.INVISIBLE : View.VISIBLE);

        // Online users get a red label for me and a blue one for others, with their avatar or the
        // default. Offline users get gray labels and a greyed avatar.
        if (user.online) {
            int my_userid = mService.getMyUserId();
            if (user.iId == my_userid) {
                tv_marker.setBackground(getDrawable(R.drawable.area_bg_red));
            } else {
                tv_marker.setBackground(getDrawable(R.drawable.area_bg_blue));
            }
            boolean bHasAvatar = false;

            String avatarPath = mService.getUserAvatarPath(user.iId);
            if (avatarPath != null) {
                Bitmap avatarBitmap = AppCommonUtil.getLocalBitmap(avatarPath);
                if (avatarBitmap != null) {
                    iv_marker.setImageBitmap(avatarBitmap);
                    bHasAvatar = true;
                }
            }

            if (!bHasAvatar) {
                iv_marker.setImageResource(R.drawable.ic_default_avatar);
            }
        } else {
            tv_marker.setBackground(getDrawable(R.drawable.area_bg_gray));

            boolean bHasAvatar = false;

            String avatarPath = mService.getUserAvatarPath(user.iId);
            if (avatarPath != null) {
                Bitmap avatarBitmap = AppCommonUtil.getLocalBitmap(avatarPath);
                if (avatarBitmap != null) {
                    iv_marker.setImageBitmap(AppCommonUtil.convertGreyImg(avatarBitmap));
                    bHasAvatar = true;
                }
            }

            if (!bHasAvatar) {
                iv_marker.setImageResource(R.drawable.ic_default_avatar_gray);
            }
        }

        // Baidu stores the fix in the marker's extra Bundle, which the click window, the mic
        // marker and centerAndZoom all read back.
        if (mapType == 0) {
            BitmapDescriptor bdA = BitmapDescriptorFactory.fromBitmap(getViewBitmap(marker));
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String time = sdf.format(new Date(loc.timestamp));

            //在地图上添加Marker，并显示
            Bundle locationInfo = new Bundle();
            locationInfo.putDouble("longitude", loc.longitude);
            locationInfo.putDouble("latitude", loc.latitude);
            locationInfo.putString("time", time);
            locationInfo.putInt("userid", loc.userId);
            locationInfo.putString("username", user.showName());

            LatLng point = new LatLng(loc.latitude, loc.longitude);

            //构建MarkerOption，用于在地图上添加Marker
            OverlayOptions option = new MarkerOptions()
                    .position(point)
                    .icon(bdA).extraInfo(locationInfo)
                    .anchor(0.5f, 0.7143f);

            // Keyed by user id, so each user keeps one marker; the old overlay is removed before
            // the new one is put in the map.
            Overlay record = bLocationMarkers.get(loc.userId);
            if (record != null) {
                record.remove();
            }

            record = bMap.addOverlay(option);
            bLocationMarkers.put(loc.userId, record);

            Overlay circleRecord = bCircleMarkers.get(loc.userId);
            if (circleRecord != null) {
                circleRecord.remove();
            }

            // The circle radius is the fix's radius truncated to whole meters, drawn only while
            // the radius setting is on.
            if (AppSettings.getInstance(this).getShowRadius()) {
                OverlayOptions ooCircle = new CircleOptions().fillColor(0x384D73B3)
                        .center(point).stroke(new Stroke(3, 0x784D73B3))
                        .radius((int) (loc.radius));
                Overlay circleOverlay = bMap.addOverlay(ooCircle);
                bCircleMarkers.put(loc.userId, circleOverlay);
            }
        } else if (mapType == 1) {
            // The Google map may not be ready yet; fixes that come earlier are dropped, and the
            // next polling pass draws them.
            if (gMap == null) {
                return;
            }

            com.google.android.gms.maps.model.BitmapDescriptor bdA = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(getViewBitmap(marker));
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String time = sdf.format(new Date(loc.timestamp));

            double[] latLon = {loc.latitude, loc.longitude};
            // Coordinates pass through GPSUtil.bd09_To_Gcj02 only when GPSUtil.pointInChina holds.
            // The MyLocation object is changed in place.
            if (GPSUtil.pointInChina(loc.latitude, loc.longitude)) {
                latLon = GPSUtil.bd09_To_Gcj02(loc.latitude, loc.longitude);
            }
            loc.latitude = latLon[0];
            loc.longitude = latLon[1];

            // The last field is a single space, so the six-field split in getInfoContents still
            // works and no check-in is shown.
            String info = loc.longitude + "----" + loc.latitude + "----" + time + "----" + loc.userId + "----" + user.showName() + "----" + " ";

            com.google.android.gms.maps.model.LatLng point = new com.google.android.gms.maps.model.LatLng(loc.latitude, loc.longitude);

            com.google.android.gms.maps.model.MarkerOptions option = new com.google.android.gms.maps.model.MarkerOptions().position(point).icon(bdA).snippet(info).anchor(0.5f, 0.7143f);

            com.google.android.gms.maps.model.Marker old = gLocationMarkers.get(loc.userId);
            // runOnUiThread runs the block at once when already on the main thread, as it is here
            // through mHandler.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (old != null) {
                        old.remove();
                    }
                    com.google.android.gms.maps.model.Marker mkr = gMap.addMarker(option);
                    gLocationMarkers.put(loc.userId, mkr);
                }
            });

            Circle oldCircle = gCircleMarkers.get(loc.userId);
            if (oldCircle != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        oldCircle.remove();
                    }
                });
            }

            if (AppSettings.getInstance(this).getShowRadius()) {
                com.google.android.gms.maps.model.CircleOptions ooCircle = new com.google.android.gms.maps.model.CircleOptions().fillColor(0x384D73B3)
                        .center(point).strokeWidth(3).strokeColor(0x784D73B3)
                        .radius(loc.radius);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Circle theCircle = gMap.addCircle(ooCircle);
                        gCircleMarkers.put(loc.userId, theCircle);
                    }
                });
            }
        } else if (mapType == 2) {

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String time = sdf.format(new Date(loc.timestamp));

            double[] latLon = {loc.latitude, loc.longitude};
            // osm positions use GPSUtil.bd09_To_gps84 under the same pointInChina test.
            if (GPSUtil.pointInChina(loc.latitude, loc.longitude)) {
                latLon = GPSUtil.bd09_To_gps84(loc.latitude, loc.longitude);
            }
            loc.latitude = latLon[0];
            loc.longitude = latLon[1];

            GeoPoint point = new GeoPoint(loc.latitude, loc.longitude);

            org.osmdroid.views.overlay.Marker oOverlay = new org.osmdroid.views.overlay.Marker(oMapView);
            oOverlay.setPosition(point);

            Bitmap markerBitmap = getViewBitmap(marker);

            oOverlay.setIcon(new BitmapDrawable(getResources(), markerBitmap));
            oOverlay.setTitle(user.showName() + "(" + loc.userId + ")");
            oOverlay.setSnippet(loc.longitude + "\n" + loc.latitude + "\n" + time);
            oOverlay.setInfoWindow(new BasicInfoWindow(R.layout.bonuspack_bubble, oMapView));

            org.osmdroid.views.overlay.Marker mkr = oOverlay;
            org.osmdroid.views.overlay.Marker oldMarker = oLocationMarkers.get(loc.userId);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (oldMarker != null) {
                        oldMarker.remove(oMapView);
                    }
                    oMapView.getOverlays().add(mkr);
                    oLocationMarkers.put(loc.userId, mkr);
                }
            });

            if (AppSettings.getInstance(this).getShowRadius()) {

            }
        }

    }

    /**
     * Fits the camera to every marker in the current mode: track markers while showTrack is set,
     * otherwise live markers. Without bForce it yields to a user who has moved the map.
     */
    private void centerAndZoom(boolean bForce) {
        if (!bForce && userTouched) {
            return;
        }

        if (mapType == 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    Map<?, Overlay> targetMarkers = showTrack ? bTrackMarkers : bLocationMarkers;

                    int count = 0;
                    for (Overlay mkr : targetMarkers.values()) {
                        double user_longitude = mkr.getExtraInfo().getDouble("longitude");
                        double user_latitude = mkr.getExtraInfo().getDouble("latitude");
                        LatLng point = new LatLng(user_latitude, user_longitude);
                        builder.include(point);
                        count++;
                    }

                    if (count > 0) {
                        LatLngBounds bounds = builder.build();
                        // Fits the box to the whole view size, then stores the centre so the
                        // status-change listener does not count this move as a user move.
                        MapStatusUpdate u = MapStatusUpdateFactory.newLatLngBounds(bounds, bMapView.getWidth(), bMapView.getHeight());
                        bMap.setMapStatus(u);
                        bAutoZoomLatLng = bounds.getCenter();
                    }
                }
            });

        } else if (mapType == 1) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    com.google.android.gms.maps.model.LatLngBounds.Builder bld = new com.google.android.gms.maps.model.LatLngBounds.Builder();
                    Map<?, com.google.android.gms.maps.model.Marker> targetMarkers = showTrack ? gTrackMarkers : gLocationMarkers;

                    int count = 0;
                    for (com.google.android.gms.maps.model.Marker mkr : targetMarkers.values()) {
                        com.google.android.gms.maps.model.LatLng loc = mkr.getPosition();
                        bld.include(loc);
                        count++;
                    }

                    if (count > 0) {
                        // Google fits with 100 px padding. Camera calls can fail before the map
                        // has a size, so errors are only logged.
                        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bld.build(), 100);
                        try {
                            gMap.moveCamera(cu);
                            gMap.animateCamera(cu);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } else if (mapType == 2) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Builds the box from extreme latitudes and longitudes. Example: markers at
                    // (30, 120) and (31, 119) give north 31, south 30, east 120, west 119.
                    boolean bFirst = true;
                    Map<?, org.osmdroid.views.overlay.Marker> targetMarkers = showTrack ? oTrackMarkers : oLocationMarkers;
                    Double north = 0.0;
                    Double south = 0.0;
                    Double east = 0.0;
                    Double west = 0.0;
                    for (org.osmdroid.views.overlay.Marker mkr : targetMarkers.values()) {
                        GeoPoint loc = mkr.getPosition();
                        Double latitude = new Double(loc.getLatitude());
                        Double longitude = new Double(loc.getLongitude());
                        if (bFirst) {
                            bFirst = false;
                            north = latitude;
                            south = latitude;
                            east = longitude;
                            west = longitude;
                        } else {
                            if (north.compareTo(latitude) < 0) {
                                north = latitude;
                            }
                            if (south.compareTo(latitude) > 0) {
                                south = latitude;
                            }

                            if (east.compareTo(longitude) < 0) {
                                east = longitude;
                            }

                            if (west.compareTo(longitude) > 0) {
                                west = longitude;
                            }
                        }
                    }
                    // With no marker yet the map stays where it is.
                    if (!bFirst) {
                        // osmdroid takes the bounds in north, east, south, west order, animated
                        // with a 100 px border.
                        BoundingBox boundingbox = new BoundingBox(north, east, south, west);
                        oMapView.zoomToBoundingBox(boundingbox, true, 100);
                    }
                }
            });
        }
    }

    /**
     * Renders a view that was never attached into a bitmap: it is measured with no limits, laid
     * out at that size, then its drawing cache is captured and released.
     */
    private Bitmap getViewBitmap(View addViewContent) {

        addViewContent.setDrawingCacheEnabled(true);

        // UNSPECIFIED lets the view take its natural size; without layout the drawing cache would
        // be empty.
        addViewContent.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        addViewContent.layout(0, 0, addViewContent.getMeasuredWidth(), addViewContent.getMeasuredHeight());

        addViewContent.buildDrawingCache();
        Bitmap cacheBitmap = addViewContent.getDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(cacheBitmap);

        addViewContent.setDrawingCacheEnabled(false);
        addViewContent.destroyDrawingCache();

        return bitmap;
    }

    /**
     * Restarts live polling: cancels any old timer, clears the manual-move flag, and runs a task
     * at once and then every 10 000 ms.
     */
    private void startLocations() {
        stopLocations();
        userTouched = false;

        mTimer = new Timer();

        mTimerTask = new TimerTask() {

            @Override
            public void run() {

                // Turning on track mode or losing permission ends polling from inside the task
                // itself.
                if (showTrack) {
                    stopLocations();
                    return;
                }

                if (!checkSeeLocAuth()) {
                    stopLocations();
                    return;
                }

                // For "all users", one thread fetches every listed member in turn and then fits
                // the map once. With one member selected, only that member is fetched.
                if (mSelectedUser == null || mSelectedUser.iId == 0) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < myAdapter.getCount(); i ++) {
                                User user = myAdapter.getUser(i);
                                downloadLatestLocation(user.iId);
                            }
                            centerAndZoom(false);
                        }
                    }).start();
                } else {
                    // In one-to-one chats the conversation id is the peer's user id, so it is
                    // fetched directly.
                    if (mConvType == MyConversation.CONV_USER) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                downloadLatestLocation(mConvId);
                                centerAndZoom(false);
                            }
                        }).start();
                    } else if (mConvType == MyConversation.CONV_GROUP) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                downloadLatestLocation(mSelectedUser.iId);
                                centerAndZoom(false);
                            }
                        }).start();
                    }
                }
            }
        };

        mTimer.schedule(mTimerTask, 0, 10000);
    }

    /**
     * Cancelling the timer also drops its scheduled runs; the task is cancelled too, since a new
     * one is made on each start.
     */
    private void stopLocations() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
        }
    }

    /**
     * Decides whether this user may see the selected locations. It checks the group's or
     * enterprise's ban on normal members, then exempts self and anyone holding a role.
     */
    private boolean checkSeeLocAuth() {
        if (mSelectedUser == null || mSelectedUser.iId == 0) {
            if (mService == null) {
                return false;
            }

            // For "all users" the conversation id is looked up as a group, which only succeeds in
            // group chats.
            Group group = mService.getGroup(mConvId);

            if (group == null) {
                return false;
            }

            // Without the group ban anyone may look; with it, a user who has neither an enterprise
            // role nor a group role is refused.
            if (!group.bForbidNormalSeeLoc) {
                return true;
            }

            if (mService.getMyEntRole() == 0) {
                if (mService.groupRole(mService.getMyUserId(), mConvId) == 0) {
                    return false;
                }
            }

            return true;
        } else {
            if (mConvType == MyConversation.CONV_USER) {
                if (mService == null) {
                    return false;
                }

                // Viewing my own one-to-one location is always allowed. Otherwise the
                // enterprise-wide ban applies, lifted by any enterprise role.
                if (mConvId == mService.getMyUserId()) {
                    return true;
                }

                MyEntInfo entInfo = mService.getEntInfo();
                if (entInfo == null) {
                    return false;
                }

                if (!entInfo.bForbidNormalSeeLocP2p) {
                    return true;
                }

                if (mService.getMyEntRole() != 0) {
                    return true;
                }
            } else if (mConvType == MyConversation.CONV_GROUP) {
                if (mService == null) {
                    return false;
                }

                if (mSelectedUser.iId == mService.getMyUserId()) {
                    return true;
                }

                Group group = mService.getGroup(mConvId);
                if (group == null) {
                    return false;
                }

                if (!group.bForbidNormalSeeLoc) {
                    return true;
                }

                if (mService.getMyEntRole() != 0) {
                    return true;
                }

                if (mService.groupRole(mService.getMyUserId(), mConvId) != 0) {
                    return true;
                }
            } else {
                return true;
            }
        }

        // Reached when a one-to-one check found the ban in force and no enterprise role.
        return false;
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_chat;
    }

    /**
     * Member list for the map page. It keeps the users in order without duplicates and colours
     * each row by online state, self and selection.
     */
    class MapUserListAdapter extends BaseAdapter {
        private ArrayList<User> mUsers;
        private LayoutInflater mInflater;

        public MapUserListAdapter(InterpttService mService) {
            super();
            mUsers = new ArrayList<>();
            mInflater = ChatActivity.this.getLayoutInflater();
        }

        /**
         * Duplicates are judged by User.equals, so adding the same member twice keeps one row.
         */
        public void addUser(User configedMember) {
            if(!mUsers.contains(configedMember)) {
                mUsers.add(configedMember);
            }
        }

        public User getUser(int i) {
            return mUsers.get(i);
        }

        public void clear() {
            mUsers.clear();
        }

        @Override
        public int getCount() {
            return mUsers.size();
        }

        @Override
        public Object getItem(int i) {
            return mUsers.get(i);
        }

        public void setItem(int i, User user) {
            mUsers.set(i, user);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            TextView tv_nick;

            // The row's TextView is kept in the tag, so reused rows skip findViewById.
            if (view == null) {
                view = mInflater.inflate(R.layout.listitem_map_group_member, null);
                tv_nick = view.findViewById(R.id.tv_group_member_nick);
                view.setTag(tv_nick);
            } else {
                tv_nick = (TextView) view.getTag();
            }

            if (mService == null) {
                return view;
            }

            if (mUsers == null) {
                return view;
            }

            User user = mUsers.get(i);
            if (user == null) {
                return view;
            }
            tv_nick.setText(user.showName());
            // The "all users" row is always white; online members are white, or red for me, and
            // offline members gray.
            if (user.iId == 0) {
                tv_nick.setTextColor(getResources().getColor(R.color.white));
            } else {
                if (user.online) {
                    if (user.iId == mService.getMyUserId()) {
                        tv_nick.setTextColor(getResources().getColor(R.color.map_myself_red));
                    } else {
                        tv_nick.setTextColor(getResources().getColor(R.color.white));
                    }
                } else {
                    tv_nick.setTextColor(getResources().getColor(R.color.gray_90));
                }
            }

            // Highlight uses identity, so only the exact object stored in mSelectedUser is shown
            // as selected.
            if (user == mSelectedUser) {
                view.setBackgroundColor(getResources().getColor(R.color.item_blue_selected));
                tv_nick.setSelected(true);
            } else {
                view.setBackgroundColor(getResources().getColor(R.color.item_blue));
                tv_nick.setSelected(false);
            }

            return view;
        }
    }

    /**
     * Fetches one user's latest fix from the location host with a POST whose parameters sit in the
     * query string. On success, handleLocGot is posted to the main thread; every error is only
     * logged. Always returns -1.
     */
    private int downloadLatestLocation(int uid) {

        if (mService == null) {
            return -1;
        }

        int entId = Integer.valueOf(mService.getEntid());
        int userId = uid;

        HttpURLConnection connection = null;

        try {
            // The endpoint is plain HTTP on the host the service supplies; ent_id and user_id pick
            // the record.
            String urlStr = "http://" + mService.getLocationHost() + "/DispWeb/File/downloadLatestLocation.do";
            urlStr += "?ent_id=" + entId;
            urlStr += "&user_id=" + userId;
            urlStr += "&enc_string=" + LibCommonUtil.getExtraEncString(mService.getEncString());

            URL url = new URL(urlStr);

            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");

            connection.connect();

            InputStream is = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            StringBuffer buffer = new StringBuffer();
            String line = null;

            // Lines are joined with CRLF; the JSON parser ignores the added whitespace.
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
                buffer.append("\r\n");
            }
            reader.close();
            String result = buffer.toString();
            JSONObject jsonObject = new JSONObject(result);
            // A false success flag means no fix, and nothing is drawn.
            boolean success = jsonObject.getBoolean("success");
            if (success) {
                String time_stamp = jsonObject.getString("time_stamp");
                String longitude = jsonObject.getString("longitude");
                String latitude = jsonObject.getString("latitude");
                String radius = jsonObject.getString("radius");
                // check-in text is optional in the reply; the other four fields are parsed as
                // numbers.
                String checkin_info = jsonObject.has("checkin_info") ? jsonObject.getString("checkin_info") : null;

                if (time_stamp != null && longitude != null && latitude != null && radius != null) {
                    long timestamp = Long.parseLong(time_stamp);
                    double loc_longitude = Double.parseDouble(longitude);
                    double loc_latitude = Double.parseDouble(latitude);
                    double loc_radius = Double.parseDouble(radius);

                    MyLocation loc = new MyLocation(entId, userId, timestamp, loc_longitude, loc_latitude, loc_radius, checkin_info);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handleLocGot(loc);
                        }
                    });
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return -1;
    }

    /**
     * Downloads one user's fixes between two timestamps, then draws a coloured marker per point, a
     * green polyline and the time strip for the current engine. Runs off the main thread and
     * re-enables OK when done. Always returns -1.
     */
    private int downloadTrack(int uid, long startTimeStamp, long endTimeStamp) {
        if (mService == null) {
            return -1;
        }

        int entId = Integer.valueOf(mService.getEntid());
        int userId = uid;
        // The name is read once and stored in every marker of the track.
        String userName = mService != null && mService.getUser(userId) != null ? mService.getUser(userId).showName() : "";

        HttpURLConnection connection = null;

        try {
            String urlStr = "http://" + mService.getLocationHost() + "/DispWeb/File/downloadTrack.do";
            urlStr += "?ent_id=" + entId;
            urlStr += "&user_id=" + userId;
            urlStr += "&start_time=" + startTimeStamp;
            urlStr += "&end_time=" + endTimeStamp;
            urlStr += "&enc_string=" + LibCommonUtil.getExtraEncString(mService.getEncString());

            URL url = new URL(urlStr);

            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");

            connection.connect();

            InputStream is = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            StringBuffer buffer = new StringBuffer();
            String line = null;

            while ((line = reader.readLine()) != null) {
                buffer.append(line);
                buffer.append("\r\n");
            }

            reader.close();

            String result = buffer.toString();
            JSONObject jsonObject = new JSONObject(result);
            // A missing locs array throws and lands in the catch, which shows the failure toast.
            JSONArray locs = jsonObject.getJSONArray("locs");

            // The count toast and label appear before any drawing, even if the array is empty.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    AppCommonUtil.showToast(ChatActivity.this, getString(R.string.have_track_data, locs.length()));
                    mTVLinesCount.setText(String.valueOf(locs.length()));
                }
            });

            if (mapType == 0) {
                List<LatLng> trackPoints = new ArrayList<>();
                Map<Long, MarkerOptions> trackOptions = new HashMap<>();

                for (int i = 0; i < locs.length(); i++) {
                    JSONObject loc = (JSONObject) locs.get(i);
                    String time_stamp = loc.getString("time_stamp");
                    String longitude = loc.getString("longitude");
                    String latitude = loc.getString("latitude");
                    String radius = loc.getString("radius");
                    String checkin_info = loc.has("checkin_info") ? loc.getString("checkin_info") : null;
                    if (time_stamp != null && longitude != null && latitude != null && radius != null) {
                        long timestamp = Long.parseLong(time_stamp);

                        double loc_longitude = Double.parseDouble(longitude);
                        double loc_latitude = Double.parseDouble(latitude);
                        double loc_radius = Double.parseDouble(radius);

                        LatLng point = new LatLng(loc_latitude, loc_longitude);
                        trackPoints.add(point);

                        // loc_rate is the point's place in the window in thousandths. Example: a
                        // 4-hour window with a fix one hour in gives 3 600 000 × 1000 / 14 400 000
                        // = 250.
                        long loc_rate = (timestamp - startTimeStamp) * 1000 / (endTimeStamp - startTimeStamp);

                        // Icon priority: check-in, first point, last point, then a graded icon by
                        // loc_rate in steps of 100, so 250 uses index 2 and anything from 900 up
                        // uses index 9.
                        BitmapDescriptor bdA = checkin_info != null ? BitmapDescriptorFactory
                                .fromResource(R.drawable.checkin) : i == 0 ? BitmapDescriptorFactory
                                .fromResource(R.drawable.trace_start) : i == locs.length() - 1 ? BitmapDescriptorFactory
                                .fromResource(R.drawable.trace_end) : loc_rate < 100 ? bTraceBitmapDisc[0] : loc_rate < 200 ? bTraceBitmapDisc[1]
                                : loc_rate < 300 ? bTraceBitmapDisc[2] : loc_rate < 400 ? bTraceBitmapDisc[3] : loc_rate < 500 ? bTraceBitmapDisc[4]
                                : loc_rate < 600 ? bTraceBitmapDisc[5] : loc_rate < 700 ? bTraceBitmapDisc[6] : loc_rate < 800 ? bTraceBitmapDisc[7]
                                : loc_rate < 900 ? bTraceBitmapDisc[8] : bTraceBitmapDisc[9];

                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String time = sdf.format(new Date(timestamp));

                        //在地图上添加Marker，并显示
                        Bundle locationInfo = new Bundle();
                        locationInfo.putDouble("longitude", loc_longitude);
                        locationInfo.putDouble("latitude", loc_latitude);
                        locationInfo.putString("time", time);
                        locationInfo.putInt("userid", userId);
                        locationInfo.putString("username", userName);
                        locationInfo.putString("checkin_info", checkin_info);

                        //构建MarkerOption，用于在地图上添加Marker
                        MarkerOptions option = new MarkerOptions()
                                .position(point)
                                .icon(bdA).extraInfo(locationInfo)
                                .anchor(0.5f, 0.5f);

                        // If the user left track mode while the download ran, the loop stops and
                        // no further points are drawn.
                        if (!showTrack) {
                            break;
                        }
                        // Markers are keyed by timestamp, so two fixes with the same time keep
                        // only the later one; the polyline still has both points.
                        trackOptions.put(timestamp, option);
                        mViewLines.addLine(timestamp, (int) loc_rate);
                    }
                }

                // The strip was filled off the main thread; the redraw is posted to the main
                // thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mViewLines.invalidate();
                    }
                });


                // A line needs at least two fixes.
                if (locs.length() > 1) {
                    OverlayOptions ooPolyline = new PolylineOptions().width(5).color(0xFF00FF00).points(trackPoints);
                    bMap.addOverlay(ooPolyline);
                }

                for (Map.Entry<Long, MarkerOptions> option : trackOptions.entrySet()) {
                    Overlay mkr = bMap.addOverlay(option.getValue());
                    long timestamp = option.getKey();
                    bTrackMarkers.put(timestamp, mkr);
                }
            } else if (mapType == 1) {
                List<com.google.android.gms.maps.model.LatLng> trackPoints = new ArrayList<>();
                Map<Long, com.google.android.gms.maps.model.MarkerOptions> trackOptions = new HashMap<>();
                for (int i = 0; i < locs.length(); i++) {
                    JSONObject loc = (JSONObject) locs.get(i);
                    String time_stamp = loc.getString("time_stamp");
                    String longitude = loc.getString("longitude");
                    String latitude = loc.getString("latitude");
                    String radius = loc.getString("radius");
                    String checkin_info = loc.has("checkin_info") ? loc.getString("checkin_info") : null;
                    if (time_stamp != null && longitude != null && latitude != null && radius != null) {
                        long timestamp = Long.parseLong(time_stamp);

                        double loc_longitude = Double.parseDouble(longitude);
                        double loc_latitude = Double.parseDouble(latitude);

                        // Google track points use the same pointInChina and bd09_To_Gcj02 step as
                        // live markers, so both line up on one map.
                        double[] latLon = {loc_latitude, loc_longitude};
                        if (GPSUtil.pointInChina(loc_latitude, loc_longitude)) {
                            latLon = GPSUtil.bd09_To_Gcj02(loc_latitude, loc_longitude);
                        }
                        loc_latitude = latLon[0];
                        loc_longitude = latLon[1];

                        double loc_radius = Double.parseDouble(radius);

                        com.google.android.gms.maps.model.LatLng point = new com.google.android.gms.maps.model.LatLng(loc_latitude, loc_longitude);
                        trackPoints.add(point);

                        long loc_rate = (timestamp - startTimeStamp) * 1000 / (endTimeStamp - startTimeStamp);

                        com.google.android.gms.maps.model.BitmapDescriptor bdA = checkin_info != null ?
                                com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.checkin) : i == 0 ? com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.trace_start) : i == locs.length() - 1 ? com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.trace_end) : loc_rate < 100 ? gTraceBitmapDisc[0] : loc_rate < 200 ? gTraceBitmapDisc[1] : loc_rate < 300 ? gTraceBitmapDisc[2] : loc_rate < 400 ? gTraceBitmapDisc[3] : loc_rate < 500 ? gTraceBitmapDisc[4] : loc_rate < 600 ? gTraceBitmapDisc[5] : loc_rate < 700 ? gTraceBitmapDisc[6] : loc_rate < 800 ? gTraceBitmapDisc[7] : loc_rate < 900 ? gTraceBitmapDisc[8] : gTraceBitmapDisc[9];

                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String time = sdf.format(new Date(timestamp));

                        // Uses the same six-field snippet as live markers; a missing check-in
                        // becomes a single space.
                        String info = loc_longitude + "----" + loc_latitude + "----" + time + "----" + userId + "----" + userName + "----" + (checkin_info != null ? checkin_info : " ");

                        //构建MarkerOption，用于在地图上添加Marker
                        com.google.android.gms.maps.model.MarkerOptions option = new com.google.android.gms.maps.model.MarkerOptions().position(point).icon(bdA).snippet(info).anchor(0.5f, 0.5f);

                        if (!showTrack) {
                            break;
                        }
                        trackOptions.put(timestamp, option);
                        mViewLines.addLine(timestamp, (int) loc_rate);
                    }
                }

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mViewLines.invalidate();
                    }
                });

                if (locs.length() > 1) {
                    com.google.android.gms.maps.model.PolylineOptions ooPolyline = new com.google.android.gms.maps.model.PolylineOptions().width(5).color(0xFF00FF00).addAll(trackPoints);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            gMap.addPolyline(ooPolyline);
                        }
                    });
                }

                Iterator iter = trackOptions.entrySet().iterator();

                // All marker additions run in one main-thread block, which also fills
                // gTrackMarkers for scrubbing and auto-fit.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        while (iter.hasNext()) {
                            Map.Entry entry = (Map.Entry) iter.next();
                            com.google.android.gms.maps.model.Marker mkr = gMap.addMarker((com.google.android.gms.maps.model.MarkerOptions) entry.getValue());
                            long timestamp = (long) entry.getKey();
                            gTrackMarkers.put(timestamp, mkr);
                        }
                    }
                });

            } else if (mapType == 2) {
                List<GeoPoint> trackPoints = new ArrayList<>();
                Map<Long, org.osmdroid.views.overlay.Marker> trackOverlays = new HashMap<>();
                for (int i = 0; i < locs.length(); i++) {
                    JSONObject loc = (JSONObject) locs.get(i);
                    String time_stamp = loc.getString("time_stamp");
                    String longitude = loc.getString("longitude");
                    String latitude = loc.getString("latitude");
                    String radius = loc.getString("radius");
                    String checkin_info = loc.has("checkin_info") ? loc.getString("checkin_info") : null;
                    if (time_stamp != null && longitude != null && latitude != null && radius != null) {
                        long timestamp = Long.parseLong(time_stamp);

                        double loc_longitude = Double.parseDouble(longitude);
                        double loc_latitude = Double.parseDouble(latitude);

                        double[] latLon = {loc_latitude, loc_longitude};
                        if (GPSUtil.pointInChina(loc_latitude, loc_longitude)) {
                            latLon = GPSUtil.bd09_To_gps84(loc_latitude, loc_longitude);
                        }
                        loc_latitude = latLon[0];
                        loc_longitude = latLon[1];

                        double loc_radius = Double.parseDouble(radius);

                        GeoPoint point = new GeoPoint(loc_latitude, loc_longitude);
                        trackPoints.add(point);

                        long loc_rate = (timestamp - startTimeStamp) * 1000 / (endTimeStamp - startTimeStamp);

                        // Same icon choice as the Baidu branch, using the osm drawables.
                        Drawable icon = checkin_info != null ? getDrawable(R.drawable.checkin) : i == 0 ? getDrawable(R.drawable.trace_start) : i == locs.length() - 1 ? getDrawable(R.drawable.trace_end) : loc_rate < 100 ? oTraceDrawables[0] : loc_rate < 200 ? oTraceDrawables[1] : loc_rate < 300 ? oTraceDrawables[2] : loc_rate < 400 ? oTraceDrawables[3] : loc_rate < 500 ? oTraceDrawables[4] : loc_rate < 600 ? oTraceDrawables[5] : loc_rate < 700 ? oTraceDrawables[6] : loc_rate < 800 ? oTraceDrawables[7] : loc_rate < 900 ? oTraceDrawables[8] : oTraceDrawables[9];

                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String time = sdf.format(new Date(timestamp));

                        org.osmdroid.views.overlay.Marker oOverlay = new org.osmdroid.views.overlay.Marker(oMapView);
                        oOverlay.setPosition(point);
                        oOverlay.setIcon(icon);
                        oOverlay.setSnippet(loc_longitude + "\n" + loc_latitude + "\n" + time);

                        if (!showTrack) {
                            break;
                        }
                        trackOverlays.put(timestamp, oOverlay);
                        mViewLines.addLine(timestamp, (int) loc_rate);
                    }
                }

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mViewLines.invalidate();
                    }
                });

                // The osm polyline is built and added to the overlay list on this background
                // thread, then drawn on the next map redraw.
                if (locs.length() > 1) {
                    Polyline trackLine = new Polyline(oMapView);
                    Paint paint = trackLine.getOutlinePaint();
                    paint.setStrokeWidth(5);
                    paint.setColor(0xFF00FF00);
                    trackLine.setPoints(trackPoints);
                    oMapView.getOverlays().add(trackLine);
                }

                // Marker overlays are added on the main thread and recorded by timestamp for
                // scrubbing.
                Iterator iter = trackOverlays.entrySet().iterator();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        while (iter.hasNext()) {
                            Map.Entry entry = (Map.Entry) iter.next();
                            org.osmdroid.views.overlay.Marker mkr = (org.osmdroid.views.overlay.Marker) entry.getValue();
                            oMapView.getOverlays().add(mkr);
                            long timestamp = (long) entry.getKey();
                            oTrackMarkers.put(timestamp, mkr);
                        }
                    }
                });

            }

            // A non-empty track is always fitted, even after a manual move. The fit runs through
            // runOnUiThread, so it is queued behind the marker blocks above.
            if (locs.length() > 0) {
                centerAndZoom(true);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            // Network, parse and drawing errors all end in the same failure toast.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    AppCommonUtil.showToast(ChatActivity.this, getString(R.string.query_trace_failed));
                }
            });
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Runs on success and failure alike, so OK never stays disabled.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mBtnOK.setEnabled(true);
                }
            });
        }

        return -1;
    }

    /**
     * Empties the current engine's map and all of its marker registries, and resets the time
     * strip. The talker and track-highlight fields keep their old objects, except osm's highlight,
     * which is reset.
     */
    private void clearAllMarkers() {

        if (mapType == 0) {
            if (bMap != null) {
                bMap.clear();
            }
            bLocationMarkers.clear();
            bCircleMarkers.clear();
            bTrackMarkers.clear();
        } else if (mapType == 1) {
            if (gMap != null) {
                gMap.clear();
            }
            gLocationMarkers.clear();
            gCircleMarkers.clear();
            gTrackMarkers.clear();
        } else if (mapType == 2) {
            if (oMapView != null) {
                oMapView.getOverlays().clear();
            }
            // The highlight was among the cleared overlays: the next one is made and added anew.
            oOLSelectTrack = null;
            oLocationMarkers.clear();
            oCircleMarkers.clear();
            oTrackMarkers.clear();
        }

        // The strip is cleared here, on whatever thread calls; downloadTrack posts its redraw
        // after refilling.
        mViewLines.clear();
    }


    /**
     * Main-thread handler for list refreshes. It holds the activity weakly, so queued messages do
     * not keep it reachable, and they are dropped once it is gone.
     */
    static class SendMessageHandler extends Handler {
        WeakReference<ChatActivity> mActivity;
        SendMessageHandler(ChatActivity activity) {
            mActivity = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            ChatActivity theActivity = mActivity.get();

            if (theActivity == null) {
                return;
            }

            switch (msg.what) {
                case MSG_UPDATED:
                    // Redraws the one changed row with a payload, so the adapter can update it in
                    // place.
                    theActivity.tbAdapter.notifyItemChanged(theActivity.posToBeUpdated, true);
                    break;

                case SEND_OK:
                    theActivity.tbAdapter.notifyDataSetChanged();
                    // Scrolls to the last row; the index is kept at 0 or above when the list is
                    // empty.
                    theActivity.myList.smoothScrollToPosition(theActivity.tbAdapter.getItemCount() - 1 >= 0 ? theActivity.tbAdapter.getItemCount() - 1 : 0);
                    break;
                case RECEIVE_OK:
                    theActivity.tbAdapter.notifyDataSetChanged();
                    // canScrollVertically(1) is false only at the bottom, so a new message scrolls
                    // into view only when the reader was already at the end.
                    if (!theActivity.myList.getRecyclerView().canScrollVertically(1)) {
                        //如果滚动不了了
                        theActivity.myList.smoothScrollToPosition(theActivity.tbAdapter.getItemCount() - 1 >= 0 ? theActivity.tbAdapter.getItemCount() - 1 : 0);
                    }
                    break;
                // Redraws after older rows were prepended and ends both the refresh spinner and
                // paging.
                case PULL_REFRESH:
                    theActivity.tbAdapter.notifyDataSetChanged();
                    theActivity.myList.setOnRefreshComplete();
                    theActivity.myList.onFinishLoading(true, false);
                    break;
                case REMOVE_ITEM:
                    theActivity.clearRecords();
                    break;
                case INIT_FINISH:
                    // Jumps without animation to the newest row after the first load.
                    theActivity.myList.scrollToPosition(theActivity.tbAdapter.getItemCount() - 1 >= 0 ? theActivity.tbAdapter.getItemCount() - 1 : 0);
                    break;
                case PLAYBACK_REFRESH:
                    theActivity.tbAdapter.notifyDataSetChanged();
                    break;
            }
        }
    }

    /**
     * Created in init. Calls that run before init would find it null.
     */
    SendMessageHandler sendMessageHandler;
}
