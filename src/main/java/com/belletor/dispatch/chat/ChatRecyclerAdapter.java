/*
 * Binds a chat conversation's message list to a RecyclerView, one row per ChatMessageBean, picking
 * one of sixteen row layouts by content type and by whether the local user sent the message.
 * getItemViewType maps each bean to a type code. onCreateViewHolder inflates the matching layout
 * into a holder class that caches its child views. The payload-aware onBindViewHolder hands the
 * bean to a per-type layout method, which fills avatar, nickname, time header and content and
 * attaches click handlers. Those handlers ask InterpttService to download, play or stop media, and
 * start activities for images, locations, videos, files and user details. Voice playback state
 * lives in voicePlayPosition and the conversation ids, which callers set through setCurrentConv,
 * startPlayVoice and stopPlayVoice, and which are read at the next bind.
 */
package com.belletor.dispatch.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.belletor.dispatch.AppConstants;
import com.belletor.dispatch.MainApp;
import com.belletor.dispatch.R;
import com.belletor.dispatch.app.UserDetail;
import com.belletor.dispatch.sendlocation.BaiduShowLocationActivity;
import com.belletor.dispatch.sendlocation.GoogleShowLocationActivity;
import com.belletor.dispatch.sendlocation.OsmShowLocationActivity;
import com.belletor.dispatch.utils.AppCommonUtil;
import com.belletor.dispatch.utils.AppSettings;
import com.belletor.dispatch.utils.FileMimeTypeMap;
import com.belletor.dispatch.view.BubbleImageView;
import com.belletor.dispatch.view.NiceImageView;
import com.belletor.dispatch.view.RoundProgress;
import com.belletor.pttlib.db.ChatMessageBean;
import com.belletor.pttlib.model.User;
import com.belletor.pttlib.service.InterpttService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Own messages, whose from_id equals the service's user id, use the TO_* layouts; everyone else's
 * use FROM_*. A new content type needs a pair of codes and a case in each of getItemViewType,
 * onCreateViewHolder and onBindViewHolder, since onCreateViewHolder returns null for a code it
 * does not list.
 */
public class ChatRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Messages in display order, with list index equal to adapter position. The constructor
     * replaces this empty list with the caller's own list object, so the caller's additions and
     * removals show here, but they reach the screen only after the caller notifies the adapter.
     * Every layout method also reads the entry at pos - 1 to build the time header, so the order
     * of entries matters.
     */
    private List<ChatMessageBean> beanList = new ArrayList<>();
    /**
     * Supplies the local user id that decides direction, user names, avatar paths, downloads and
     * voice playback. getItemViewType calls it for every row, so it must be non-null before the
     * adapter is attached.
     */
    private InterpttService mService;
    /**
     * Context for system services, string resources and every activity launch; the results of
     * UserDetail screens come back to this activity under REQUEST_CODE_LAUNCH_CHAT.
     */
    private Activity mActivity;
    private int mMaxItemWidth;// 聊天内容的最大宽度
    /**
     * Voice bubbles are sized between this minimum and mMaxItemWidth. Both values are fixed in the
     * constructor from the display width at that moment and are not recomputed later.
     */
    private int mMinItemWidth;

    /**
     * Stored by setSendErrorListener; the callback takes a row position.
     */
    private SendErrorListener sendErrorListener;
    private VoiceIsRead voiceIsRead;
    /**
     * Positions of voice rows that show the unread dot, held as decimal strings such as "7";
     * toVoiceUserLayout compares each entry with pos + "". The list is public and may be replaced
     * or set to null by callers, so the bind code null-checks it. Entries are plain positions, so
     * rows inserted above shift which row they name, and nothing in this class updates them.
     */
    public List<String> unReadPosition = new ArrayList<String>();// 未读消息位置

    /**
     * Adapter position of the voice row whose animation runs, or -1 when none. Only startPlayVoice
     * and stopPlayVoice change it; the voice layout methods compare it with each row's position at
     * bind time to choose the animated background, and at tap time to choose between stopping and
     * starting playback.
     */
    private int voicePlayPosition = -1;
    private Animation an;

    /**
     * Current conversation type and id, set by setCurrentConv and both 0 until then. They go to
     * mService.playback with each voice message, and startPlayVoice ignores play events whose ids
     * differ from them.
     */
    private int convType = 0;
    private int convId = 0;

    /**
     * View type codes in FROM/TO pairs, one pair per kind of content. The values only need to be
     * distinct: getItemViewType returns them, onCreateViewHolder and onBindViewHolder switch on
     * them, and RecyclerView reuses a recycled holder only for a row with the same code.
     */
    public static final int FROM_USER_MSG = 0;
    public static final int TO_USER_MSG = 1;

    public static final int TO_USER_IMG = 3;
    public static final int FROM_USER_IMG = 2;

    public static final int FROM_USER_VIDEO = 6;
    public static final int TO_USER_VIDEO = 7;

    public static final int FROM_USER_CAST = 8;
    public static final int TO_USER_CAST = 9;

    public static final int FROM_USER_LOC = 10;
    public static final int TO_USER_LOC = 11;

    public static final int FROM_USER_FILE = 12;
    public static final int TO_USER_FILE = 13;

    public static final int TO_USER_VOICE = 5;
    public static final int FROM_USER_VOICE = 4;

    /**
     * Returned for any content_type outside 0 to 6, so a message of an unrecognized kind still
     * gets a row with a placeholder image.
     */
    public static final int FROM_MSG_UNKNOWN = 30;
    public static final int TO_MSG_UNKNOWN = 31;

    /**
     * Created in the constructor; new Handler() binds to the Looper of the thread that runs the
     * constructor. Public so that callers can post work through it.
     */
    public Handler handler;


    /**
     * Replaces any earlier listener; null clears it.
     */
    public void setSendErrorListener(SendErrorListener sendErrorListener) {
        this.sendErrorListener = sendErrorListener;

    }

    /**
     * The listener receives the row position each time a voice bubble is tapped, before playback
     * starts or stops; with null set, no call is made.
     */
    public void setVoiceIsReadListener(VoiceIsRead voiceIsRead) {
        this.voiceIsRead = voiceIsRead;

    }

    /**
     * Empties the same list object the caller passed in, since the constructor keeps that
     * reference. No notify call is made, so the caller must notify the RecyclerView afterwards, or
     * it may try to bind positions that no longer exist.
     */
    public void clearData() {
        this.beanList.clear();
    }

    /**
     * Keeps the given list by reference and measures the default display once. For a 1080 px wide
     * screen: max = (int)(1080 × 0.50) × 5 / 7 = 540 × 5 / 7 = 385 px and min = (int)(1080 × 0.20)
     * × 5 / 7 = 216 × 5 / 7 = 154 px, with integer division after the cast. Those two values bound
     * the voice bubble width computed at each bind.
     */
    public ChatRecyclerAdapter(Activity activity, List<ChatMessageBean> beanList, InterpttService mService) {
        this.mActivity = activity;
        this.mService = mService;
        this.beanList = beanList;
        WindowManager wm = (WindowManager) mActivity
            .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        mMaxItemWidth = (int) (dm.widthPixels * 0.50f)*5/7;
        mMinItemWidth = (int) (dm.widthPixels * 0.20f)*5/7;
        handler = new Handler();
    }


    /**
     * Inflates the layout for one type code with attachToRoot false, since RecyclerView adds the
     * view itself, and wraps it in the holder class that caches its child views. Every code
     * getItemViewType can return has a case here; a code not listed would reach default and return
     * null.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        View v = null;

        switch (viewType) {
            case FROM_USER_MSG:
                v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.layout_msgfrom_list_item, parent, false);
                viewHolder = new FromUserMsgViewHolder(v);
                break;
            case TO_USER_MSG:
                v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.layout_msgto_list_item, parent, false);
                viewHolder = new ToUserMsgViewHolder(v);
                break;
            case FROM_USER_IMG:
                v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.layout_imagefrom_list_item, parent, false);
                viewHolder = new FromUserImageViewHolder(v);
                break;
            case TO_USER_IMG:
                v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.layout_imageto_list_item, parent, false);
                viewHolder = new ToUserImgViewHolder(v);
                break;
            case FROM_USER_VOICE:
                v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.layout_voicefrom_list_item, parent, false);
                viewHolder = new FromUserVoiceViewHolder(v);
                break;
            case TO_USER_VOICE:
                v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.layout_voiceto_list_item, parent, false);
                viewHolder = new ToUserVoiceViewHolder(v);
                break;
            case FROM_USER_VIDEO:
                v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.layout_videofrom_list_item, parent, false);
                viewHolder = new FromUserVideoViewHolder(v);
                break;
            case TO_USER_VIDEO:
                v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.layout_videoto_list_item, parent, false);
                viewHolder = new ToUserVideoViewHolder(v);
                break;
            case FROM_USER_CAST:
                v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.layout_castfrom_list_item, parent, false);
                viewHolder = new FromUserCastViewHolder(v);
                break;
            case TO_USER_CAST:
                v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.layout_castto_list_item, parent, false);
                viewHolder = new ToUserCastViewHolder(v);
                break;
            case FROM_USER_LOC:
                v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.layout_locfrom_list_item, parent, false);
                viewHolder = new FromUserLocViewHolder(v);
                break;
            case TO_USER_LOC:
                v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.layout_locto_list_item, parent, false);
                viewHolder = new ToUserLocViewHolder(v);
                break;
            case FROM_USER_FILE:
                v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.layout_filefrom_list_item, parent, false);
                viewHolder = new FromUserFileViewHolder(v);
                break;
            case TO_USER_FILE:
                v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.layout_fileto_list_item, parent, false);
                viewHolder = new ToUserFileViewHolder(v);
                break;
            case FROM_MSG_UNKNOWN:
                v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.layout_from_unknown_item, parent, false);
                viewHolder = new FromUnknownViewHolder(v);
                break;
            case TO_MSG_UNKNOWN:
                v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.layout_to_unknown_item, parent, false);
                viewHolder = new ToUnknownViewHolder(v);
                break;
            default:
                break;
        }

        return viewHolder;
    }


    /**
     * RecyclerView calls this overload for every bind and passes an empty payload list for a full
     * bind, so all row filling happens here. Each cast to a holder class is valid because
     * RecyclerView hands out only holders created for the row's own type code.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder,
                                 int position, @NonNull List payloads) {

        final ChatMessageBean cmb = beanList.get(position);
        int viewType = getItemViewType(position);
        // a true payload keeps the thumbnail already shown
        boolean reuseThumb = !payloads.isEmpty() && (boolean)payloads.get(0);

        // Only the first payload is read, and it has to be a Boolean: passing any other type to
        // notifyItemChanged(position, payload) makes the cast above throw ClassCastException. Only
        // the video and cast layouts take reuseThumb; every other layout always redraws fully.
        switch (viewType) {
            case FROM_USER_MSG:
                fromMsgUserLayout((FromUserMsgViewHolder)holder, cmb, position);
                break;
            case TO_USER_MSG:
                toMsgUserLayout((ToUserMsgViewHolder)holder, cmb, position);
                break;
            case FROM_USER_IMG:
                fromImgUserLayout((FromUserImageViewHolder)holder, cmb, position);
                break;
            case TO_USER_IMG:
                toImgUserLayout((ToUserImgViewHolder)holder, cmb, position);
                break;
            case FROM_USER_VOICE:
                fromVoiceUserLayout((FromUserVoiceViewHolder)holder, cmb, position);
                break;
            case TO_USER_VOICE:
                toVoiceUserLayout((ToUserVoiceViewHolder)holder, cmb, position);
                break;
            case FROM_USER_VIDEO:
                fromVideoUserLayout((FromUserVideoViewHolder)holder, cmb, position, reuseThumb);
                break;
            case TO_USER_VIDEO:
                toVideoUserLayout((ToUserVideoViewHolder)holder, cmb, position, reuseThumb);
                break;
            case FROM_USER_CAST:
                fromCastUserLayout((FromUserCastViewHolder)holder, cmb, position, reuseThumb);
                break;
            case TO_USER_CAST:
                toCastUserLayout((ToUserCastViewHolder)holder, cmb, position, reuseThumb);
                break;
            case FROM_USER_LOC:
                fromLocUserLayout((FromUserLocViewHolder)holder, cmb, position);
                break;
            case TO_USER_LOC:
                toLocUserLayout((ToUserLocViewHolder)holder, cmb, position);
                break;
            case FROM_USER_FILE:
                fromFileUserLayout((FromUserFileViewHolder)holder, cmb, position);
                break;
            case TO_USER_FILE:
                toFileUserLayout((ToUserFileViewHolder)holder, cmb, position);
                break;
            case FROM_MSG_UNKNOWN:
                fromUnknownLayout((FromUnknownViewHolder)holder, cmb, position);
                break;
            case TO_MSG_UNKNOWN:
                toUnknownLayout((ToUnknownViewHolder)holder, cmb, position);
                break;
            default:
                break;
        }
    }

    /**
     * Left empty because the payload overload above does all the binding and RecyclerView calls
     * that overload.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
    }

    /**
     * Direction comes from comparing from_id with the local user id: equal means the local user
     * sent the message and a TO_* code is returned. Content types 0 to 6 map to message, voice,
     * image, video, cast, location and file codes. Example: content_type 5 from user 12, with
     * local user 3, gives FROM_USER_LOC (10); from user 3 it gives TO_USER_LOC (11). Every other
     * content_type falls to the unknown pair.
     */
    @Override
    public int getItemViewType(int position) {
        final ChatMessageBean bean = beanList.get(position);
        int myId = mService.getMyUserId();
        // from_id must be non-null, because intValue() unboxes it.
        boolean messageDirection = (bean.getFrom_id().intValue() == myId);
        int type = bean.getContent_type();
        if (type == 0) {
            return (messageDirection ? TO_USER_MSG
                : FROM_USER_MSG);
        } else if (type == 1) {
            return (messageDirection ? TO_USER_VOICE
                : FROM_USER_VOICE);
        } else if (type == 2) {
            return (messageDirection ? TO_USER_IMG
                : FROM_USER_IMG);
        } else if (type == 3) {
            return (messageDirection ? TO_USER_VIDEO
                : FROM_USER_VIDEO);
        } else if (type == 4) {
            return (messageDirection ? TO_USER_CAST
                : FROM_USER_CAST);
        } else if (type == 5) {
            return (messageDirection ? TO_USER_LOC
                : FROM_USER_LOC);
        } else if (type == 6) {
            return (messageDirection ? TO_USER_FILE
                : FROM_USER_FILE);
        } else {
            return (messageDirection ? TO_MSG_UNKNOWN
                    : FROM_MSG_UNKNOWN);
        }
    }

    @Override
    public int getItemCount() {
        return beanList.size();
    }


    /**
     * Fills a text row from another user: nickname, avatar, time header and the message text,
     * which becomes a tappable link when the whole text looks like a URL. Every view and listener
     * is set on each bind, including clearing the click listener, because the holder is reused for
     * other rows of the same type.
     */
    private void fromMsgUserLayout(FromUserMsgViewHolder holder, ChatMessageBean bean, int pos) {
        String headpath = null;
        final int uid = bean.getFrom_id();
        // getUser may return null for a sender the service does not know; the nickname is then set
        // to blank, so a recycled holder does not keep an earlier sender's name.
        User user = mService.getUser(uid);
        holder.talkernick.setText(user == null ? "" : user.showName());
        // The avatar falls back to the default drawable when there is no path or the file does not
        // decode, so the image is replaced on every bind and never left over from a previous row.
        headpath = mService.getUserAvatarPath(uid);
        boolean setBmp = false;
        if (headpath != null) {
            Bitmap bm = AppCommonUtil.getLocalBitmap(headpath);
            if (bm != null) {
                holder.headicon.setImageBitmap(bm);
                setBmp = true;
            }
        }
        if (!setBmp) {
            holder.headicon.setImageResource(R.drawable.ic_default_avatar);
        }
        // This message's time and the previous row's time are formatted with the same pattern in
        // the default locale, and both strings go to AppCommonUtil.getTime. A null result hides
        // this row's header. Row 0 has no previous message, passes null and always shows its
        // header. getTime() is unboxed, so each bean must carry a time.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
        final String chat_time = sdf.format(new Date(bean.getTime().longValue()));
        String time_pre = null;
        if (pos > 0) {
            ChatMessageBean before = beanList.get(pos - 1);
            time_pre = sdf.format(new Date(before.getTime().longValue()));
        }
        String timeString;
        if (pos != 0) {
            timeString = AppCommonUtil.getTime(chat_time, time_pre);
            if(timeString!=null){
                holder.chat_time.setVisibility(View.VISIBLE);
                holder.chat_time.setText(timeString);
            }else{
                holder.chat_time.setVisibility(View.GONE);
            }

        } else {
            timeString = AppCommonUtil.getTime(chat_time, null);
            holder.chat_time.setVisibility(View.VISIBLE);
            holder.chat_time.setText(timeString);
        }

        holder.content.setVisibility(View.VISIBLE);
        final String txt = bean.getContent();
        holder.content.setText(txt);
        // Long-press copies the whole text to the clipboard; returning false leaves the long press
        // unconsumed.
        holder.content.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                copyToClipboard(v);
                return false;
            }
        });
        // The link test covers the whole text, not a part of it: matches() requires the entire
        // string to be a web URL, and URLUtil.isValidUrl accepts strings that start with a known
        // scheme. Text with words around a URL stays plain.
        if (Patterns.WEB_URL.matcher(txt).matches() || URLUtil.isValidUrl(txt)) {
            holder.content.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        String url = txt;
                        if (!url.startsWith("http://") && !url.startsWith("https://"))
                            url = "http://" + url;
                        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        mActivity.startActivity(browse);
                    } catch (ActivityNotFoundException e) {
                        String msg = e.getMessage();
                    }
                }
            });
        } else {
            // A recycled holder drops the link of the row it showed before.
            holder.content.setOnClickListener(null);
        }

        // Opens the sender's detail screen with the sender id under "user_id"; the result returns
        // to mActivity with REQUEST_CODE_LAUNCH_CHAT.
        holder.headicon.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent intent = new Intent(mActivity, UserDetail.class);
                intent.putExtra("user_id", uid);
                mActivity.startActivityForResult(intent, AppConstants.REQUEST_CODE_LAUNCH_CHAT);
            }
        });
    }


    /**
     * Same steps as fromMsgUserLayout for the local user's own text messages, written into the
     * sent holder's tv-prefixed views. Nickname and avatar are still looked up by the bean's
     * from_id, which for these rows is the local user's id.
     */
    private void toMsgUserLayout(ToUserMsgViewHolder holder, ChatMessageBean bean, int pos) {
        String headpath = null;
        final int uid = bean.getFrom_id();
        User user = mService.getUser(uid);
        holder.tvTalkernick.setText(user == null ? "" : user.showName());
        boolean setBmp = false;
        headpath = mService.getUserAvatarPath(uid);
        if (headpath != null) {
            Bitmap bm = AppCommonUtil.getLocalBitmap(headpath);
            if (bm != null) {
                holder.headicon.setImageBitmap(bm);
                setBmp = true;
            }
        }
        if (!setBmp) {
            holder.headicon.setImageResource(R.drawable.ic_default_avatar);
        }
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
        final String chat_time = sdf.format(new Date(bean.getTime().longValue()));
        String time_pre = null;
        if (pos > 0) {
            ChatMessageBean before = beanList.get(pos - 1);
            time_pre = sdf.format(new Date(before.getTime().longValue()));
        }
        String timeString;
        if (pos != 0) {
            timeString = AppCommonUtil.getTime(chat_time, time_pre);
            if(timeString!=null){
                holder.tvChatTime.setVisibility(View.VISIBLE);
                holder.tvChatTime.setText(timeString);
            }else{
                holder.tvChatTime.setVisibility(View.GONE);
            }

        } else {
            timeString = AppCommonUtil.getTime(chat_time, null);
            holder.tvChatTime.setVisibility(View.VISIBLE);
            holder.tvChatTime.setText(timeString);
        }

        holder.tvContent.setVisibility(View.VISIBLE);
        final String txt = bean.getContent();
        holder.tvContent.setText(txt);
        holder.tvContent.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                copyToClipboard(v);
                return false;
            }
        });
        if (Patterns.WEB_URL.matcher(txt).matches() || URLUtil.isValidUrl(txt)) {
            holder.tvContent.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        String url = txt;
                        if (!url.startsWith("http://") && !url.startsWith("https://"))
                            url = "http://" + url;
                        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        mActivity.startActivity(browse);
                    } catch (ActivityNotFoundException e) {
                        String msg = e.getMessage();
                    }
                }
            });


        } else {
            // Clears a link listener left from the row this holder showed before, so a plain
            // message is not opened as a URL.
            holder.tvContent.setOnClickListener(null);
        }

        holder.headicon.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent intent = new Intent(mActivity, UserDetail.class);
                intent.putExtra("user_id", uid);
                mActivity.startActivityForResult(intent, AppConstants.REQUEST_CODE_LAUNCH_CHAT);
            }
        });

    }

    /**
     * Takes the long-pressed view, which must be a TextView, and copies its current text as plain
     * text under the label "msg". If the clipboard service is unavailable it returns without
     * copying and without the toast; otherwise it confirms with the copied_to_clipboard string.
     */
    private void copyToClipboard(View view) {
        TextView tv = (TextView)view;
        ClipboardManager cmb = (ClipboardManager)mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cmb == null)
            return;
        ClipData clipData = ClipData.newPlainText("msg", tv.getText());
        // 设置内容到剪贴板
        cmb.setPrimaryClip(clipData);

        AppCommonUtil.showToast(mActivity, mActivity.getString(R.string.copied_to_clipboard));
    }

    /**
     * Fills an image row from another user. The bubble shows the thumbnail bytes stored on the
     * bean, and a tap opens MyImageViewActivity on the downloaded file or on the thumbnail bytes.
     * The download icon and progress text reflect the bean at bind time and change on screen only
     * when the row is bound again.
     */
    private void fromImgUserLayout(FromUserImageViewHolder holder,
                                   final ChatMessageBean cmb, final int pos) {
        String headpath = null;
        final int uid = cmb.getFrom_id();
        User user = mService.getUser(uid);
        holder.talkernick.setText(user == null ? "" : user.showName());
        boolean setBmp = false;
        headpath = mService.getUserAvatarPath(uid);
        if (headpath != null) {
            Bitmap bm = AppCommonUtil.getLocalBitmap(headpath);
            if (bm != null) {
                holder.headicon.setImageBitmap(bm);
                setBmp = true;
            }
        }
        if (!setBmp) {
            holder.headicon.setImageResource(R.drawable.ic_default_avatar);
        }
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
        String chat_time = sdf.format(new Date(cmb.getTime().longValue()));

        String time_pre = null;
        if (pos > 0) {
            ChatMessageBean before = beanList.get(pos - 1);
            time_pre = sdf.format(new Date(before.getTime().longValue()));
        }

        String timeString;
        if (pos != 0) {
            timeString = AppCommonUtil.getTime(chat_time, time_pre);
            if(timeString!=null){
                holder.chat_time.setVisibility(View.VISIBLE);
                holder.chat_time.setText(timeString);
            }else{
                holder.chat_time.setVisibility(View.GONE);
            }

        } else {
            timeString = AppCommonUtil.getTime(chat_time, null);
            holder.chat_time.setVisibility(View.VISIBLE);
            holder.chat_time.setText(timeString);
        }

        // The thumbnail comes from the bean itself, not from disk. Null, empty or undecodable
        // bytes all end at the image_corrupt drawable, so the bubble always receives a bitmap.
        byte[] bmpByteArray = cmb.getThumbnail();
        Bitmap bmpOri = null;
        if(bmpByteArray!=null&&bmpByteArray.length>0)
            bmpOri = BitmapFactory.decodeByteArray(bmpByteArray, 0, bmpByteArray.length);
        if(bmpOri == null){
            Resources res = MainApp.getContext().getResources();
            bmpOri = BitmapFactory.decodeResource(res,R.drawable.image_corrupt);
        }
        // For images the download icon depends only on whether a local path is recorded, not on
        // whether that file still exists; the click handler below checks the file itself.
        if(cmb.getLocal_file_path()==null){
            holder.ivDownload.setVisibility(View.VISIBLE);
        }else{
            holder.ivDownload.setVisibility(View.GONE);
        }

        Integer dpInteger = cmb.getDownloadProgress();
        // Progress shows only strictly between 0 and 100. Example: 45 shows "45%", while 0, 100 or
        // null hide the text. INVISIBLE keeps the label's space, so the bubble does not shift when
        // progress appears.
        if(dpInteger!=null && dpInteger>0 && dpInteger<100){
            holder.tvProgress.setText(cmb.getDownloadProgress()+"%");
            holder.tvProgress.setVisibility(View.VISIBLE);
        }else{
            holder.tvProgress.setVisibility(View.INVISIBLE);
        }
        // The second argument picks the bubble drawable: received rows use chatfrom_bubble and
        // sent rows chatto_bubble.
        holder.image_Msg.setLocalImageBitmap(bmpOri, R.drawable.chatfrom_bubble);
        holder.image_Msg.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Decides at tap time, not at bind time, whether the full image is on disk: the
                // path must be non-empty and name an existing regular file, not a directory.
                String filepath = cmb.getLocal_file_path();
                boolean localImgExist = false;
                File temp = null;
                if (filepath != null && filepath.length() > 0) {
                    temp = new File(filepath);
                    if (temp.exists() && !temp.isDirectory())
                        localImgExist = true;
                }
                if (!localImgExist) {
                    Intent intent = new Intent(mActivity, MyImageViewActivity.class);
                    byte [] imgBytes = cmb.getThumbnail();
                    // Without a local file the viewer gets the thumbnail bytes inside the intent.
                    // Intent extras cross a Binder transaction with a limited buffer, so arrays of
                    // 200000 bytes or more are not sent and the tap does nothing; a null thumbnail
                    // also does nothing.
                    if(imgBytes != null && imgBytes.length < 200000) { // 200K
                        intent.putExtra("msg_id", cmb.getMsg_id());
                        intent.putExtra("image_content", imgBytes);
                        mActivity.startActivity(intent);
                    }
                }else {
                    // With a local file only the path goes into the intent, and the viewer reads
                    // the file itself.
                    Intent intent = new Intent(mActivity, MyImageViewActivity.class);
                    intent.putExtra("msg_id", cmb.getMsg_id());
                    intent.putExtra("image_path", filepath);
                    mActivity.startActivity(intent);
                }

            }
        });
        holder.headicon.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent intent = new Intent(mActivity, UserDetail.class);
                intent.putExtra("user_id", uid);
                mActivity.startActivityForResult(intent, AppConstants.REQUEST_CODE_LAUNCH_CHAT);
            }
        });
    }

    /**
     * Same flow as fromImgUserLayout for images the local user sent, with the chatto_bubble
     * background and the sent holder's view ids.
     */
    private void toImgUserLayout(ToUserImgViewHolder holder, final ChatMessageBean cmb,
                                 final int pos) {
        String headpath = null;
        final int uid = cmb.getFrom_id();
        User user = mService.getUser(uid);
        holder.talkernick.setText(user == null ? "" : user.showName());
        boolean setBmp = false;
        headpath = mService.getUserAvatarPath(uid);
        if (headpath != null) {
            Bitmap bm = AppCommonUtil.getLocalBitmap(headpath);
            if (bm != null) {
                holder.headicon.setImageBitmap(bm);
                setBmp = true;
            }
        }
        if (!setBmp) {
            holder.headicon.setImageResource(R.drawable.ic_default_avatar);
        }
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
        String chat_time = sdf.format(new Date(cmb.getTime().longValue()));

        String time_pre = null;
        if (pos > 0) {
            ChatMessageBean before = beanList.get(pos - 1);
            time_pre = sdf.format(new Date(before.getTime().longValue()));
        }
        String timeString;
        if (pos != 0) {
            timeString = AppCommonUtil.getTime(chat_time, time_pre);
            if(timeString!=null){
                holder.chat_time.setVisibility(View.VISIBLE);
                holder.chat_time.setText(timeString);
            }else{
                holder.chat_time.setVisibility(View.GONE);
            }

        } else {
            timeString = AppCommonUtil.getTime(chat_time, null);
            holder.chat_time.setVisibility(View.VISIBLE);
            holder.chat_time.setText(timeString);
        }

        byte[] bmpByteArray = cmb.getThumbnail();
        Bitmap bmpOri = null;
        if(bmpByteArray!=null&&bmpByteArray.length>0)
            bmpOri = BitmapFactory.decodeByteArray(bmpByteArray, 0, bmpByteArray.length);
        if(bmpOri == null){
            Resources res = MainApp.getContext().getResources();
            bmpOri = BitmapFactory.decodeResource(res,R.drawable.image_corrupt);
        }
        if(cmb.getLocal_file_path()==null){
            holder.ivDownload.setVisibility(View.VISIBLE);
        }else{
            holder.ivDownload.setVisibility(View.GONE);
        }
        Integer dpInteger = cmb.getDownloadProgress();
        if(dpInteger!=null && dpInteger>0 && dpInteger<100){
            holder.tvProgress.setText(cmb.getDownloadProgress()+"%");
            holder.tvProgress.setVisibility(View.VISIBLE);
        }else{
            holder.tvProgress.setVisibility(View.INVISIBLE);
        }
        holder.image_Msg.setLocalImageBitmap(bmpOri, R.drawable.chatto_bubble);
        holder.image_Msg.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                    String filepath = cmb.getLocal_file_path();
                    boolean localImgExist = false;
                    File temp = null;
                    if (filepath != null&&filepath.length()>0) {
                        temp = new File(filepath);
                        if(temp.exists()&&!temp.isDirectory())
                            localImgExist = true;
                    }
                if(!localImgExist) {
                    Intent intent = new Intent(mActivity, MyImageViewActivity.class);
                    byte [] imgBytes = cmb.getThumbnail();
                    // The same cap as on the received side.
                    if(imgBytes != null && imgBytes.length < 200000) {
                        intent.putExtra("msg_id", cmb.getMsg_id());
                        intent.putExtra("image_content", imgBytes);
                        mActivity.startActivity(intent);
                    }
                }else {
                        Intent intent = new Intent(mActivity, MyImageViewActivity.class);
                    intent.putExtra("msg_id", cmb.getMsg_id());
                        intent.putExtra("image_path", filepath);
                        mActivity.startActivity(intent);
                }

            }
        });
        holder.headicon.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent intent = new Intent(mActivity, UserDetail.class);
                intent.putExtra("user_id", uid);
                mActivity.startActivityForResult(intent, AppConstants.REQUEST_CODE_LAUNCH_CHAT);
            }
        });
    }

    /**
     * Fills a video row from another user. The thumbnail is redrawn unless the payload asked to
     * keep it, so progress-only updates do not decode the bitmap again. A tap downloads a missing
     * video or hands an existing one to a video player; duration, play icon, download icon and
     * progress text are set on every bind, partial or full.
     */
    private void fromVideoUserLayout(FromUserVideoViewHolder holder, final ChatMessageBean cmb,
                                 final int pos, boolean reuseThumb) {
        String headpath = null;
        final int uid = cmb.getFrom_id();
        User user = mService.getUser(uid);
        holder.talkernick.setText(user == null ? "" : user.showName());
        boolean setBmp = false;
        headpath = mService.getUserAvatarPath(uid);
        if (headpath != null) {
            Bitmap bm = AppCommonUtil.getLocalBitmap(headpath);
            if (bm != null) {
                holder.headicon.setImageBitmap(bm);
                setBmp = true;
            }
        }
        if (!setBmp) {
            holder.headicon.setImageResource(R.drawable.ic_default_avatar);
        }
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
        String chat_time = sdf.format(new Date(cmb.getTime().longValue()));

        String time_pre = null;
        if (pos > 0) {
            ChatMessageBean before = beanList.get(pos - 1);
            time_pre = sdf.format(new Date(before.getTime().longValue()));
        }

        String timeString;
        if (pos != 0) {
            timeString = AppCommonUtil.getTime(chat_time, time_pre);
            if(timeString!=null){
                holder.chat_time.setVisibility(View.VISIBLE);
                holder.chat_time.setText(timeString);
            }else{
                holder.chat_time.setVisibility(View.GONE);
            }

        } else {
            timeString = AppCommonUtil.getTime(chat_time, null);
            holder.chat_time.setVisibility(View.VISIBLE);
            holder.chat_time.setText(timeString);
        }
        // Skipped for a true payload, where the bubble still holds the bitmap from the earlier
        // full bind of this same row, since RecyclerView delivers payloads only to a holder
        // already bound to that item. An empty payload list always decodes.
        if(!reuseThumb){
            byte[] bmpByteArray = cmb.getThumbnail();
            Bitmap bmpOri = null;
            if(bmpByteArray!=null&&bmpByteArray.length>0)
                bmpOri = BitmapFactory.decodeByteArray(bmpByteArray, 0, bmpByteArray.length);
            if(bmpOri == null){
                Resources res = MainApp.getContext().getResources();
                bmpOri = BitmapFactory.decodeResource(res,R.drawable.image_corrupt);
            }

            holder.image_Msg.setLocalImageBitmap(bmpOri, R.drawable.chatfrom_bubble);
        }
        holder.image_Msg.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                String filepath = cmb.getLocal_file_path();
                boolean localImgExist = false;
                File temp = null;
                if (filepath != null&&filepath.length()>0) {
                    temp = new File(filepath);
                    if(temp.exists()&&!temp.isDirectory())
                        localImgExist = true;
                }
                if(!localImgExist) {
                    // A progress value strictly between 0 and 100 leads to a confirmation dialog
                    // before downloading again. Any other value, or none, starts the download at
                    // once.
                    int dp = cmb.getDownloadProgress() == null ? 0 : cmb.getDownloadProgress();
                    if(dp>0&&dp<100){
                        new AlertDialog.Builder(mActivity)
                                .setMessage(R.string.confirm_download_again)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mService.downloadFile(cmb.getMsg_id());
                                    }
                                })
                                .setNegativeButton(R.string.cancel, null)
                                .show();
                    }else{
                        mService.downloadFile(cmb.getMsg_id());
                    }
                }else {
                    Uri videoUri;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        File file = new File(filepath);
                        videoUri = FileProvider.getUriForFile(mActivity.getApplicationContext(),
                                "com.belletor.dispatch.provider", file);
                    } else {
                        videoUri = Uri.parse("file://"+filepath);
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(videoUri, "video/*");
                    mActivity.startActivity(intent);
                }

            }
        });

        // The stored duration value goes to AppCommonUtil.msToString unchanged. The play icon
        // stays gray while no local path is recorded, and the download icon's visibility follows
        // the same test.
        int duration = cmb.getDuration();
        holder.tvDuration.setText(AppCommonUtil.msToString(duration));
        if(cmb.getLocal_file_path() == null) {
            holder.ivPlayVideo.setImageResource(R.drawable.ic_play_video_gray);
            holder.ivDownload.setVisibility(View.VISIBLE);
        }else{
            holder.ivPlayVideo.setImageResource(R.drawable.ic_play_video);
            holder.ivDownload.setVisibility(View.INVISIBLE);
        }
        Integer dpInteger = cmb.getDownloadProgress();
        if(dpInteger!=null && dpInteger>0 && dpInteger<100){
            holder.tvProgress.setText(cmb.getDownloadProgress()+"%");
            holder.tvProgress.setVisibility(View.VISIBLE);
        }else{
            holder.tvProgress.setVisibility(View.INVISIBLE);
        }

        holder.headicon.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent intent = new Intent(mActivity, UserDetail.class);
                intent.putExtra("user_id", uid);
                mActivity.startActivityForResult(intent, AppConstants.REQUEST_CODE_LAUNCH_CHAT);
            }
        });
    }

    /**
     * Same flow as fromVideoUserLayout for videos the local user sent, plus an upload ring. A tap
     * on a sent video whose local copy is gone also downloads it, with the same confirmation while
     * a download is partway.
     */
    private void toVideoUserLayout(ToUserVideoViewHolder holder, final ChatMessageBean cmb,
                                     final int pos, boolean reuseThumb) {
        String headpath = null;
        // TO_USER_VIDEO layout
        final int uid = cmb.getFrom_id();
        User user = mService.getUser(uid);
        holder.talkernick.setText(user == null ? "" : user.showName());
        boolean setBmp = false;
        headpath = mService.getUserAvatarPath(uid);
        if (headpath != null) {
            Bitmap bm = AppCommonUtil.getLocalBitmap(headpath);
            if (bm != null) {
                holder.headicon.setImageBitmap(bm);
                setBmp = true;
            }
        }
        if (!setBmp) {
            holder.headicon.setImageResource(R.drawable.ic_default_avatar);
        }
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
        String chat_time = sdf.format(new Date(cmb.getTime().longValue()));

        String time_pre = null;
        if (pos > 0) {
            ChatMessageBean before = beanList.get(pos - 1);
            time_pre = sdf.format(new Date(before.getTime().longValue()));
        }

        String timeString;
        if (pos != 0) {
            timeString = AppCommonUtil.getTime(chat_time, time_pre);
            if(timeString!=null){
                holder.chat_time.setVisibility(View.VISIBLE);
                holder.chat_time.setText(timeString);
            }else{
                holder.chat_time.setVisibility(View.GONE);
            }

        } else {
            timeString = AppCommonUtil.getTime(chat_time, null);
            holder.chat_time.setVisibility(View.VISIBLE);
            holder.chat_time.setText(timeString);
        }
        if(!reuseThumb){
            byte[] bmpByteArray = cmb.getThumbnail();
            Bitmap bmpOri = null;
            if(bmpByteArray!=null&&bmpByteArray.length>0)
                bmpOri = BitmapFactory.decodeByteArray(bmpByteArray, 0, bmpByteArray.length);
            if(bmpOri == null){
                Resources res = MainApp.getContext().getResources();
                bmpOri = BitmapFactory.decodeResource(res,R.drawable.image_corrupt);
            }

            holder.image_Msg.setLocalImageBitmap(bmpOri, R.drawable.chatto_bubble);
        }
        holder.image_Msg.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                String filepath = cmb.getLocal_file_path();
                boolean localImgExist = false;
                File temp = null;
                if (filepath != null&&filepath.length()>0) {
                    temp = new File(filepath);
                    if(temp.exists()&&!temp.isDirectory())
                        localImgExist = true;
                }
                if(!localImgExist) {
                    int dp = cmb.getDownloadProgress() == null ? 0 : cmb.getDownloadProgress();
                    if(dp>0&&dp<100){
                        // Cancel has a null listener and only closes the dialog; OK requests the
                        // download again by message id.
                        new AlertDialog.Builder(mActivity)
                                .setMessage(R.string.confirm_download_again)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mService.downloadFile(cmb.getMsg_id());
                                    }
                                })
                                .setNegativeButton(R.string.cancel, null)
                                .show();
                    }else{
                        mService.downloadFile(cmb.getMsg_id());
                    }
                }else {
                    Uri videoUri;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        File file = new File(filepath);
                        videoUri = FileProvider.getUriForFile(mActivity.getApplicationContext(),
                                "com.belletor.dispatch.provider", file);
                    } else {
                        videoUri = Uri.parse("file://"+filepath);
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(videoUri, "video/*");
                    mActivity.startActivity(intent);
                }

            }
        });

        int duration = cmb.getDuration();
        holder.tvDuration.setText(AppCommonUtil.msToString(duration));
        if(cmb.getLocal_file_path() == null) {
            holder.ivPlayVideo.setImageResource(R.drawable.ic_play_video_gray);
            holder.ivDownload.setVisibility(View.VISIBLE);
        }else{
            holder.ivPlayVideo.setImageResource(R.drawable.ic_play_video);
            holder.ivDownload.setVisibility(View.INVISIBLE);
        }
        Integer dpInteger = cmb.getDownloadProgress();
        if(dpInteger!=null && dpInteger>0 && dpInteger<100){
            holder.tvProgress.setText(dpInteger+"%");
            holder.tvProgress.setVisibility(View.VISIBLE);
        }else{
            holder.tvProgress.setVisibility(View.INVISIBLE);
        }
        holder.headicon.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent intent = new Intent(mActivity, UserDetail.class);
                intent.putExtra("user_id", uid);
                mActivity.startActivityForResult(intent, AppConstants.REQUEST_CODE_LAUNCH_CHAT);
            }
        });

        // The upload ring appears only for 1 to 99. Example: 30 shows the ring at 30, while 0, 100
        // or null hide it with GONE, so a finished upload also frees the ring's space.
        Integer upProgress = cmb.getUploadProgress();
        if(upProgress != null && upProgress>0 && upProgress<100) {
            holder.rpSendProgress.setVisibility(View.VISIBLE);
            holder.rpSendProgress.setProgress(upProgress);
        }else{
            holder.rpSendProgress.setVisibility(View.GONE);
        }

    }

    private void fromCastUserLayout(FromUserCastViewHolder holder, final ChatMessageBean cmb,
                                     final int pos, boolean reuseThumb) {
        String headpath = null;
        final int uid = cmb.getFrom_id();
        User user = mService.getUser(uid);
        holder.talkernick.setText(user == null ? "" : user.showName());
        boolean setBmp = false;
        headpath = mService.getUserAvatarPath(uid);
        if (headpath != null) {
            Bitmap bm = AppCommonUtil.getLocalBitmap(headpath);
            if (bm != null) {
                holder.headicon.setImageBitmap(bm);
                setBmp = true;
            }
        }
        if (!setBmp) {
            holder.headicon.setImageResource(R.drawable.ic_default_avatar);
        }
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
        String chat_time = sdf.format(new Date(cmb.getTime().longValue()));

        String time_pre = null;
        if (pos > 0) {
            ChatMessageBean before = beanList.get(pos - 1);
            time_pre = sdf.format(new Date(before.getTime().longValue()));
        }

        String timeString;
        if (pos != 0) {
            timeString = AppCommonUtil.getTime(chat_time, time_pre);
            if(timeString!=null){
                holder.chat_time.setVisibility(View.VISIBLE);
                holder.chat_time.setText(timeString);
            }else{
                holder.chat_time.setVisibility(View.GONE);
            }

        } else {
            timeString = AppCommonUtil.getTime(chat_time, null);
            holder.chat_time.setVisibility(View.VISIBLE);
            holder.chat_time.setText(timeString);
        }
        if(!reuseThumb){
            byte[] bmpByteArray = cmb.getThumbnail();
            Bitmap bmpOri = null;
            if(bmpByteArray!=null&&bmpByteArray.length>0)
                bmpOri = BitmapFactory.decodeByteArray(bmpByteArray, 0, bmpByteArray.length);
            if(bmpOri == null){
                Resources res = MainApp.getContext().getResources();
                bmpOri = BitmapFactory.decodeResource(res,R.drawable.image_corrupt);
            }

            holder.image_Msg.setLocalImageBitmap(bmpOri, R.drawable.chatfrom_bubble);
        }
        holder.image_Msg.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String filepath = cmb.getLocal_file_path();
                boolean localImgExist = false;
                File temp = null;
                if (filepath != null&&filepath.length()>0) {
                    temp = new File(filepath);
                    if(temp.exists()&&!temp.isDirectory())
                        localImgExist = true;
                }
                if(!localImgExist) {
                    int dp = cmb.getDownloadProgress() == null ? 0 : cmb.getDownloadProgress();
                    if(dp>0&&dp<100){
                        new AlertDialog.Builder(mActivity)
                                .setMessage(R.string.confirm_download_again)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mService.downloadFile(cmb.getMsg_id());
                                    }
                                })
                                .setNegativeButton(R.string.cancel, null)
                                .show();
                    }else if(cmb.getContent() != null && cmb.getContent().length()>0){
                        // Null or empty content leaves nothing to fetch, so that case shows the
                        // toast instead. A partway download still goes through the dialog whatever
                        // the content, because that branch is tested first.
                        mService.downloadFile(cmb.getMsg_id());
                    }else{
                        AppCommonUtil.showToast(mActivity, R.string.no_server_file);
                    }
                }else {
                    Uri videoUri;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        File file = new File(filepath);
                        videoUri = FileProvider.getUriForFile(mActivity.getApplicationContext(),
                                "com.belletor.dispatch.provider", file);
                    } else {
                        videoUri = Uri.parse("file://"+filepath);
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(videoUri, "video/*");
                    mActivity.startActivity(intent);
                }

            }
        });

        int duration = cmb.getDuration();
        holder.tvDuration.setText(AppCommonUtil.msToString(duration));
        // Gray broadcast icon and visible download icon while no local path is recorded; the
        // colored icon once a path exists, whether or not the file is still there.
        if(cmb.getLocal_file_path() == null) {
            holder.ivPlayCast.setImageResource(R.drawable.ic_broadcast_gray);
            holder.ivDownload.setVisibility(View.VISIBLE);
        }else{
            holder.ivPlayCast.setImageResource(R.drawable.ic_broadcast);
            holder.ivDownload.setVisibility(View.INVISIBLE);
        }
        Integer dpInteger = cmb.getDownloadProgress();
        if(dpInteger!=null && dpInteger>0 && dpInteger<100){
            holder.tvProgress.setText(cmb.getDownloadProgress()+"%");
            holder.tvProgress.setVisibility(View.VISIBLE);
        }else{
            holder.tvProgress.setVisibility(View.INVISIBLE);
        }

        holder.headicon.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent intent = new Intent(mActivity, UserDetail.class);
                intent.putExtra("user_id", uid);
                mActivity.startActivityForResult(intent, AppConstants.REQUEST_CODE_LAUNCH_CHAT);
            }
        });

    }

    /**
     * Fills a row for a content type outside 0 to 6 from another user: the usual avatar, nickname
     * and time header, and a fixed placeholder image in the bubble. No listener is set on the
     * bubble; tapping the avatar still opens the sender's details.
     */
    private void fromUnknownLayout(FromUnknownViewHolder holder, final ChatMessageBean cmb,
                                final int pos) {
        String headpath = null;
        final int uid = cmb.getFrom_id();
        User user = mService.getUser(uid);
        holder.talkernick.setText(user == null ? "" : user.showName());
        boolean setBmp = false;
        headpath = mService.getUserAvatarPath(uid);
        if (headpath != null) {
            Bitmap bm = AppCommonUtil.getLocalBitmap(headpath);
            if (bm != null) {
                holder.headicon.setImageBitmap(bm);
                setBmp = true;
            }
        }
        if (!setBmp) {
            holder.headicon.setImageResource(R.drawable.ic_default_avatar);
        }
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
        String chat_time = sdf.format(new Date(cmb.getTime().longValue()));

        String time_pre = null;
        if (pos > 0) {
            ChatMessageBean before = beanList.get(pos - 1);
            time_pre = sdf.format(new Date(before.getTime().longValue()));
        }

        String timeString;
        if (pos != 0) {
            timeString = AppCommonUtil.getTime(chat_time, time_pre);
            if(timeString!=null){
                holder.chat_time.setVisibility(View.VISIBLE);
                holder.chat_time.setText(timeString);
            }else{
                holder.chat_time.setVisibility(View.GONE);
            }

        } else {
            timeString = AppCommonUtil.getTime(chat_time, null);
            holder.chat_time.setVisibility(View.VISIBLE);
            holder.chat_time.setText(timeString);
        }

        byte[] bmpByteArray = cmb.getThumbnail();
        Bitmap bmpOri = null;
            // The placeholder is decoded from resources on every bind, whatever the bean holds.
            Resources res = MainApp.getContext().getResources();
            bmpOri = BitmapFactory.decodeResource(res, R.drawable.image_unknown);

        holder.image_Msg.setLocalImageBitmap(bmpOri, R.drawable.chatfrom_bubble);

        holder.headicon.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent intent = new Intent(mActivity, UserDetail.class);
                intent.putExtra("user_id", uid);
                mActivity.startActivityForResult(intent, AppConstants.REQUEST_CODE_LAUNCH_CHAT);
            }
        });


    }

    /**
     * Sent-side twin of fromUnknownLayout, with the chatto_bubble background and the sent holder's
     * view ids.
     */
    private void toUnknownLayout(ToUnknownViewHolder holder, final ChatMessageBean cmb,
                                final int pos) {
        String headpath = null;
        final int uid = cmb.getFrom_id();
        User user = mService.getUser(uid);
        holder.talkernick.setText(user == null ? "" : user.showName());
        boolean setBmp = false;
        headpath = mService.getUserAvatarPath(uid);
        if (headpath != null) {
            Bitmap bm = AppCommonUtil.getLocalBitmap(headpath);
            if (bm != null) {
                holder.headicon.setImageBitmap(bm);
                setBmp = true;
            }
        }
        if (!setBmp) {
            holder.headicon.setImageResource(R.drawable.ic_default_avatar);
        }
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
        String chat_time = sdf.format(new Date(cmb.getTime().longValue()));

        String time_pre = null;
        if (pos > 0) {
            ChatMessageBean before = beanList.get(pos - 1);
            time_pre = sdf.format(new Date(before.getTime().longValue()));
        }
        String timeString;
        if (pos != 0) {
            timeString = AppCommonUtil.getTime(chat_time, time_pre);
            if(timeString!=null){
                holder.chat_time.setVisibility(View.VISIBLE);
                holder.chat_time.setText(timeString);
            }else{
                holder.chat_time.setVisibility(View.GONE);
            }

        } else {
            timeString = AppCommonUtil.getTime(chat_time, null);
            holder.chat_time.setVisibility(View.VISIBLE);
            holder.chat_time.setText(timeString);
        }

        byte[] bmpByteArray = cmb.getThumbnail();
        Bitmap bmpOri = null;
        Resources res = MainApp.getContext().getResources();
        bmpOri = BitmapFactory.decodeResource(res, R.drawable.image_unknown);

        holder.image_Msg.setLocalImageBitmap(bmpOri, R.drawable.chatto_bubble);

        holder.headicon.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent intent = new Intent(mActivity, UserDetail.class);
                intent.putExtra("user_id", uid);
                mActivity.startActivityForResult(intent, AppConstants.REQUEST_CODE_LAUNCH_CHAT);
            }
        });
    }

    private String secondsToStr(int second){
        String result;
        if(second<10){
            result = "0:0"+second;
        }else if(second <60){
            result = "0:" + second;
        }else if(second < 3600){
            result = "0:" + second/60+":"+second%60;
        }else{
            result = second/3600 + ":" + second%3600/60 + ":" + second%60;
        }
        return result;
    }

    /**
     * Sent-side twin of fromCastUserLayout, with chatto_bubble and the sent holder's ids; the tap
     * rules, including the no_server_file toast for empty content, are the same.
     */
    private void toCastUserLayout(ToUserCastViewHolder holder, final ChatMessageBean cmb,
                                   final int pos, boolean reuseThumb) {
        String headpath = null;
        final int uid = cmb.getFrom_id();
        User user = mService.getUser(uid);
        holder.talkernick.setText(user == null ? "" : user.showName());

        boolean setBmp = false;
        headpath = mService.getUserAvatarPath(uid);
        if (headpath != null) {
            Bitmap bm = AppCommonUtil.getLocalBitmap(headpath);
            if (bm != null) {
                holder.headicon.setImageBitmap(bm);
                setBmp = true;
            }
        }
        if (!setBmp) {
            holder.headicon.setImageResource(R.drawable.ic_default_avatar);
        }
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
        String chat_time = sdf.format(new Date(cmb.getTime().longValue()));

        String time_pre = null;
        if (pos > 0) {
            ChatMessageBean before = beanList.get(pos - 1);
            time_pre = sdf.format(new Date(before.getTime().longValue()));
        }

        String timeString;
        if (pos != 0) {
            timeString = AppCommonUtil.getTime(chat_time, time_pre);
            if(timeString!=null){
                holder.chat_time.setVisibility(View.VISIBLE);
                holder.chat_time.setText(timeString);
            }else{
                holder.chat_time.setVisibility(View.GONE);
            }

        } else {
            timeString = AppCommonUtil.getTime(chat_time, null);
            holder.chat_time.setVisibility(View.VISIBLE);
            holder.chat_time.setText(timeString);
        }

        if(!reuseThumb){
            byte[] bmpByteArray = cmb.getThumbnail();
            Bitmap bmpOri = null;
            if(bmpByteArray != null && bmpByteArray.length>0)
                bmpOri = BitmapFactory.decodeByteArray(bmpByteArray, 0, bmpByteArray.length);
            if(bmpOri == null){
                Resources res = MainApp.getContext().getResources();
                bmpOri = BitmapFactory.decodeResource(res,R.drawable.image_corrupt);
            }

            holder.image_Msg.setLocalImageBitmap(bmpOri, R.drawable.chatto_bubble);
        }
        holder.image_Msg.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                String filepath = cmb.getLocal_file_path();
                boolean localImgExist = false;
                File temp = null;
                if (filepath != null&&filepath.length()>0) {
                    temp = new File(filepath);
                    if(temp.exists()&&!temp.isDirectory())
                        localImgExist = true;
                }
                if(!localImgExist) {
                    int dp = cmb.getDownloadProgress() == null ? 0 : cmb.getDownloadProgress();
                    if(dp>0&&dp<100){
                        new AlertDialog.Builder(mActivity)
                                .setMessage(R.string.confirm_download_again)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mService.downloadFile(cmb.getMsg_id());
                                    }
                                })
                                .setNegativeButton(R.string.cancel, null)
                                .show();
                    }else if(cmb.getContent() != null && cmb.getContent().length()>0){
                        // Reached only with no local file, no download partway and non-empty
                        // content.
                        mService.downloadFile(cmb.getMsg_id());
                    }else{
                        AppCommonUtil.showToast(mActivity, R.string.no_server_file);
                    }
                }else {
                    Uri videoUri;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        File file = new File(filepath);
                        videoUri = FileProvider.getUriForFile(mActivity.getApplicationContext(),
                                "com.belletor.dispatch.provider", file);
                    } else {
                        videoUri = Uri.parse("file://"+filepath);
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(videoUri, "video/*");
                    mActivity.startActivity(intent);
                }

            }
        });

        int duration = cmb.getDuration();
        holder.tvDuration.setText(AppCommonUtil.msToString(duration));
        if(cmb.getLocal_file_path() == null) {
            holder.ivPlayCast.setImageResource(R.drawable.ic_broadcast_gray);
            holder.ivDownload.setVisibility(View.VISIBLE);
        }else{
            holder.ivPlayCast.setImageResource(R.drawable.ic_broadcast);
            holder.ivDownload.setVisibility(View.INVISIBLE);
        }
        Integer dpInteger = cmb.getDownloadProgress();
        if(dpInteger!=null && dpInteger>0 && dpInteger<100){
            holder.tvProgress.setText(cmb.getDownloadProgress()+"%");
            holder.tvProgress.setVisibility(View.VISIBLE);
        }else{
            holder.tvProgress.setVisibility(View.INVISIBLE);
        }

        holder.headicon.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent intent = new Intent(mActivity, UserDetail.class);
                intent.putExtra("user_id", uid);
                mActivity.startActivityForResult(intent, AppConstants.REQUEST_CODE_LAUNCH_CHAT);
            }
        });

    }


    /**
     * Fills a voice row from another user. The bubble width grows with the duration, the animation
     * runs only on the row equal to voicePlayPosition, and the download icon replaces the wave
     * icon while the audio file is missing. A tap stops playback when this row is the one playing,
     * plays the local file otherwise, or requests a download when there is no file.
     */
    private void fromVoiceUserLayout(FromUserVoiceViewHolder holder, final ChatMessageBean cmb,
                                     final int pos) {
        String headpath = null;
        final int uid = cmb.getFrom_id();
        User user = mService.getUser(uid);
        holder.talkernick.setText(user == null ? "" : user.showName());
        boolean setBmp = false;
        headpath = mService.getUserAvatarPath(uid);
        if (headpath != null) {
            Bitmap bm = AppCommonUtil.getLocalBitmap(headpath);
            if (bm != null) {
                holder.headicon.setImageBitmap(bm);
                setBmp = true;
            }
        }
        if (!setBmp) {
            holder.headicon.setImageResource(R.drawable.ic_default_avatar);
        }
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
        String chat_time = sdf.format(new Date(cmb.getTime().longValue()));

        String time_pre = null;
        if (pos > 0) {
            ChatMessageBean before = beanList.get(pos - 1);
            time_pre = sdf.format(new Date(before.getTime().longValue()));
        }
        String timeString;
        if (pos != 0) {
            timeString = AppCommonUtil.getTime(chat_time, time_pre);
            if (timeString != null) {
                holder.chat_time.setVisibility(View.VISIBLE);
                holder.chat_time.setText(timeString);
            } else {
                holder.chat_time.setVisibility(View.GONE);
            }
        } else {
            timeString = AppCommonUtil.getTime(chat_time, null);
            holder.chat_time.setVisibility(View.VISIBLE);
            holder.chat_time.setText(timeString);
        }

        holder.voice_group.setVisibility(View.VISIBLE);
        // The row position is kept as the animation view's id; the click handler reads it back
        // with getId() to compare with voicePlayPosition and to pass to mService.playback. A
        // recycled holder gets the new position at each bind.
        holder.voice_anim.setId(pos);
        // The playing row gets the animated background and starts it; other rows get the static
        // drawable, which also replaces an animation left on a recycled holder.
        if (pos == voicePlayPosition) {
            holder.voice_anim.setBackgroundResource(R.drawable.from_v_anim3);
            holder.voice_anim.setBackgroundResource(R.drawable.voice_play_receiver);
            // voice_play_receiver has to be an animation-list drawable for this cast to hold.
            AnimationDrawable animation = (AnimationDrawable)holder.voice_anim
                    .getBackground();
            animation.start();

        } else {
            holder.voice_anim
                    .setBackgroundResource(R.drawable.from_v_anim3);
        }

        // Unlike image rows, voice rows check the file itself at bind time: the path must be
        // non-empty and name an existing regular file. A recorded path whose file is gone shows
        // the download icon.
        String filepath = cmb.getLocal_file_path();
        boolean localExist = false;
        File temp = null;
        if (filepath != null&&filepath.length()>0) {
            temp = new File(filepath);
            if(temp.exists()&&!temp.isDirectory())
                localExist = true;
        }
        if(localExist){
            holder.voice_anim.setVisibility(View.VISIBLE);
            holder.ivDownloadVoiceRecv.setVisibility(View.INVISIBLE);
        }else{
            holder.voice_anim.setVisibility(View.INVISIBLE);
            holder.ivDownloadVoiceRecv.setVisibility(View.VISIBLE);
        }
        // The listener captures holder and pos; since a new listener is set on every bind, it
        // always refers to the row the holder shows now.
        holder.voice_group.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The background drops to the static drawable at once; if playback then starts,
                // the animation appears only after the row is bound again with the new
                // voicePlayPosition.
                holder.voice_anim
                .setBackgroundResource(R.drawable.from_v_anim3);

                if(voiceIsRead!=null)
                    voiceIsRead.voiceOnClick(pos);
                // This handler never changes voicePlayPosition itself; it changes only through
                // startPlayVoice and stopPlayVoice, so the comparison reflects what callers last
                // reported.
                if (voicePlayPosition == holder.voice_anim.getId()) {
                    mService.stopPlayback();
                } else {
                    // The file check is repeated at tap time because the file may have been
                    // downloaded or deleted since the bind.
                    boolean localExist = false;
                    String filepath = cmb.getLocal_file_path();
                    if (filepath != null&&filepath.length()>0) {
                        File temp = new File(filepath);

                        if (temp.exists()&&!temp.isDirectory())
                            localExist = true;
                    }
                    if(localExist){
                        // The service receives the bean, the current conversation ids and the row
                        // position; startPlayVoice later accepts a position only when its
                        // conversation ids equal the ones set here.
                        mService.playback(cmb, convType, convId, holder.voice_anim.getId());
                    }else{
                        mService.downloadFile(cmb.getMsg_id());
                    }
                }

            }

        });

        final int duration = cmb.getDuration();
        // Shows the stored duration number followed by a double quote, for example 12 becomes 12".
        holder.voice_time.setText(duration + "\"");
        LayoutParams lParams = holder.voice_image.getLayoutParams();
        // Width grows linearly from the minimum by mMaxItemWidth/64 per unit of duration. On a 1080
        // px screen that is 154 + 385/64 × d, so d = 10 gives 214 px.
        int calcWidth = (int) (mMinItemWidth + mMaxItemWidth / 64f
                * duration);
        // The cap applies from about 39 units on the 1080 px screen: d = 38 gives 382 px, while d
        // = 39 gives 388 and is clamped to 385. A duration of 0 gives the minimum, 154 px.
        lParams.width = calcWidth > mMaxItemWidth ? mMaxItemWidth : calcWidth;
        holder.voice_image.setLayoutParams(lParams);

        holder.headicon.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent intent = new Intent(mActivity, UserDetail.class);
                intent.putExtra("user_id", uid);
                mActivity.startActivityForResult(intent, AppConstants.REQUEST_CODE_LAUNCH_CHAT);
            }
        });
    }

    /**
     * Same flow as fromVoiceUserLayout for the local user's own voice messages, using the v_anim3
     * and voice_play_send drawables, plus an unread dot driven by unReadPosition.
     */
    private void toVoiceUserLayout(ToUserVoiceViewHolder holder, final ChatMessageBean cmb, final int pos) {

        String headpath = null;
        final int uid = cmb.getFrom_id();
        User user = mService.getUser(uid);
        holder.talkernick.setText(user == null ? "" : user.showName());
        boolean setBmp = false;
        headpath = mService.getUserAvatarPath(uid);
        if (headpath != null) {
            Bitmap bm = AppCommonUtil.getLocalBitmap(headpath);
            if (bm != null) {
                holder.headicon.setImageBitmap(bm);
                setBmp = true;
            }
        }
        if (!setBmp) {
            holder.headicon.setImageResource(R.drawable.ic_default_avatar);
        }
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
        String chat_time = sdf.format(new Date(cmb.getTime().longValue()));

        String time_pre = null;
        if (pos > 0) {
            ChatMessageBean before = beanList.get(pos - 1);
            time_pre = sdf.format(new Date(before.getTime().longValue()));
        }
        String timeString;
        if (pos != 0) {
            timeString = AppCommonUtil.getTime(chat_time, time_pre);
            if (timeString != null) {
                holder.chat_time.setVisibility(View.VISIBLE);
                holder.chat_time.setText(timeString);
            } else {
                holder.chat_time.setVisibility(View.GONE);
            }
        } else {
            timeString = AppCommonUtil.getTime(chat_time, null);
            holder.chat_time.setVisibility(View.VISIBLE);
            holder.chat_time.setText(timeString);
        }

        // 显示语音消息
        holder.voice_group.setVisibility(View.VISIBLE);
        // 未读标志
        if(holder.receiver_voice_unread!= null)
        holder.receiver_voice_unread.setVisibility(View.GONE);
        // The dot is hidden first and then shown only if some entry equals this position as a
        // string, so a recycled holder does not keep an earlier row's dot. Example: pos 4 with
        // entries "2" and "4" shows the dot, and the loop stops at the first match. Both steps run
        // only when the holder has an unread view.
        if(holder.receiver_voice_unread!= null&&unReadPosition != null)
            for (String temp : unReadPosition) {
                if (temp.equals(pos + "")) {
                    holder.receiver_voice_unread.setVisibility(View.VISIBLE);
                    break;
                }
            }
        holder.voice_anim.setId(pos);
        if (pos == voicePlayPosition) {
            holder.voice_anim.setBackgroundResource(R.drawable.v_anim3);
            holder.voice_anim.setBackgroundResource(R.drawable.voice_play_send);
            AnimationDrawable animation = (AnimationDrawable)holder.voice_anim
                    .getBackground();
            animation.start();

        } else {
            holder.voice_anim
                    .setBackgroundResource(R.drawable.v_anim3);
        }

        String filepath = cmb.getLocal_file_path();
        boolean localExist = false;
        File temp = null;
        if (filepath != null&&filepath.length()>0) {
            temp = new File(filepath);
            if(temp.exists()&&!temp.isDirectory())
                localExist = true;
        }
        if(localExist){
            holder.voice_anim.setVisibility(View.VISIBLE);
            holder.ivDownloadVoiceSend.setVisibility(View.INVISIBLE);
        }else{
            holder.voice_anim.setVisibility(View.INVISIBLE);
            holder.ivDownloadVoiceSend.setVisibility(View.VISIBLE);
        }

        holder.voice_group.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // This hides only the view; the entry stays in unReadPosition unless a caller
                // removes it, and the next bind reads that list again.
                if(holder.receiver_voice_unread!= null)
                    holder.receiver_voice_unread.setVisibility(View.GONE);
                holder.voice_anim
                        .setBackgroundResource(R.drawable.v_anim3);

                if(voiceIsRead!=null)
                    voiceIsRead.voiceOnClick(pos);

                if (voicePlayPosition == holder.voice_anim.getId()) {
                    mService.stopPlayback();
                } else {
                    boolean localExist = false;
                    String filepath = cmb.getLocal_file_path();
                    if (filepath != null&&filepath.length()>0) {
                        File temp = new File(filepath);

                        if (temp.exists()&&!temp.isDirectory())
                            localExist = true;
                    }
                    if(localExist){
                        mService.playback(cmb, convType, convId, holder.voice_anim.getId());
                    }else{
                        mService.downloadFile(cmb.getMsg_id());
                    }
                }

            }

        });

        holder.headicon.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent intent = new Intent(mActivity, UserDetail.class);
                intent.putExtra("user_id", uid);
                mActivity.startActivityForResult(intent, AppConstants.REQUEST_CODE_LAUNCH_CHAT);
            }
        });

        final int duration = cmb.getDuration();
        holder.voice_time.setText(duration + "\"");
        LayoutParams lParams = holder.voice_image.getLayoutParams();
        // The width is set on each bind because a recycled holder keeps the layout params of the
        // row it showed before.
        int calcWidth = (int) (mMinItemWidth + mMaxItemWidth / 64f
                * duration);
        lParams.width = calcWidth > mMaxItemWidth ? mMaxItemWidth : calcWidth;
        holder.voice_image.setLayoutParams(lParams);

    }

    /**
     * Fills a location row from another user. The content holds longitude, latitude and then an
     * optional name and address, separated by "----" or, when that separator is absent, by commas.
     * The bean's thumbnail is the bubble image, and a tap opens a map screen chosen by the map
     * type setting.
     */
    private void fromLocUserLayout(FromUserLocViewHolder holder, final ChatMessageBean cmb,
                                     final int pos) {
        String headpath = null;
        final int uid = cmb.getFrom_id();
        User user = mService.getUser(uid);
        holder.talkernick.setText(user == null ? "" : user.showName());
        boolean setBmp = false;
        headpath = mService.getUserAvatarPath(uid);
        if (headpath != null) {
            Bitmap bm = AppCommonUtil.getLocalBitmap(headpath);
            if (bm != null) {
                holder.headicon.setImageBitmap(bm);
                setBmp = true;
            }
        }
        if (!setBmp) {
            holder.headicon.setImageResource(R.drawable.ic_default_avatar);
        }
        final String content = cmb.getContent();
        final String [] locInfo;
        // The "----" form wins when present, so a name or address containing commas stays whole:
        // "113.2----23.1----name----addr, 5" splits into four fields, while "113.2,23.1" gives
        // two. content must be non-null for location rows.
        if(content.contains("----")){
            locInfo = content.split("----");
        }else{
            locInfo = content.split(",");
        }
        // The address label is filled only when there are at least four fields, else emptied.
        holder.tvLocAddress.setText(locInfo.length>3 ? locInfo[3] : "");

        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
        String chat_time = sdf.format(new Date(cmb.getTime().longValue()));

        String time_pre = null;
        if (pos > 0) {
            ChatMessageBean before = beanList.get(pos - 1);
            time_pre = sdf.format(new Date(before.getTime().longValue()));
        }

        String timeString;
        if (pos != 0) {
            timeString = AppCommonUtil.getTime(chat_time, time_pre);
            if(timeString!=null){
                holder.chat_time.setVisibility(View.VISIBLE);
                holder.chat_time.setText(timeString);
            }else{
                holder.chat_time.setVisibility(View.GONE);
            }

        } else {
            timeString = AppCommonUtil.getTime(chat_time, null);
            holder.chat_time.setVisibility(View.VISIBLE);
            holder.chat_time.setText(timeString);
        }

        byte[] bmpByteArray = cmb.getThumbnail();
        Bitmap bmpOri = null;
        if(bmpByteArray!=null&&bmpByteArray.length>0)
            bmpOri = BitmapFactory.decodeByteArray(bmpByteArray, 0, bmpByteArray.length);
        if(bmpOri == null){
            Resources res = MainApp.getContext().getResources();
            bmpOri = BitmapFactory.decodeResource(res,R.drawable.image_corrupt);
        }

        holder.image_Msg.setLocalImageBitmap(bmpOri, R.drawable.chatfrom_bubble);
        holder.image_Msg.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // The map screen is read from AppSettings at tap time: 0
                // BaiduShowLocationActivity, 1 GoogleShowLocationActivity, 2
                // OsmShowLocationActivity. Any other value leaves intent null and the tap does
                // nothing.
                int mapType = AppSettings.getInstance(mActivity).getMapType();
                Intent intent = null;
                switch (mapType) {
                    case 0:
                        intent = new Intent(mActivity, BaiduShowLocationActivity.class);
                        break;
                    case 1:
                        intent = new Intent(mActivity, GoogleShowLocationActivity.class);
                        break;
                    case 2:
                        intent = new Intent(mActivity, OsmShowLocationActivity.class);
                        break;
                }
                if (intent != null) {
                    // Field 0 is read as longitude and field 1 as latitude; both need to exist and
                    // parse with Double.valueOf, which throws NumberFormatException on non-numeric
                    // text. Name and address extras are added only for three or more fields, and
                    // with exactly three the name is sent as the address too.
                    double longitude = Double.valueOf(locInfo[0]);
                    double latitude = Double.valueOf(locInfo[1]);
                    intent.putExtra("latitude", latitude);// 纬度
                    intent.putExtra("longitude", longitude);// 经度
                    if (locInfo.length > 2) {
                        intent.putExtra("name", locInfo[2]);
                        if (locInfo.length > 3)
                            intent.putExtra("address", locInfo[3]);
                        else
                            intent.putExtra("address", locInfo[2]);
                    }

                    mActivity.startActivity(intent);
                }

            }
        });

        holder.headicon.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent intent = new Intent(mActivity, UserDetail.class);
                intent.putExtra("user_id", uid);
                mActivity.startActivityForResult(intent, AppConstants.REQUEST_CODE_LAUNCH_CHAT);
            }
        });
    }

    /**
     * Sent-side twin of fromLocUserLayout, with the same parsing and map choice and the
     * chatto_bubble background.
     */
    private void toLocUserLayout(ToUserLocViewHolder holder, final ChatMessageBean cmb, final int pos) {

        String headpath = null;
        final int uid = cmb.getFrom_id();
        User user = mService.getUser(uid);
        holder.talkernick.setText(user == null ? "" : user.showName());
        boolean setBmp = false;
        headpath = mService.getUserAvatarPath(uid);
        if (headpath != null) {
            Bitmap bm = AppCommonUtil.getLocalBitmap(headpath);
            if (bm != null) {
                holder.headicon.setImageBitmap(bm);
                setBmp = true;
            }
        }
        if (!setBmp) {
            holder.headicon.setImageResource(R.drawable.ic_default_avatar);
        }
        final String content = cmb.getContent();
        final String [] locInfo;
        if(content.contains("----")){
            locInfo = content.split("----");
        }else{
            locInfo = content.split(",");
        }
        holder.tvLocAddress.setText(locInfo.length>3 ? locInfo[3] : "");

        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
        String chat_time = sdf.format(new Date(cmb.getTime().longValue()));

        String time_pre = null;
        if (pos > 0) {
            ChatMessageBean before = beanList.get(pos - 1);
            time_pre = sdf.format(new Date(before.getTime().longValue()));
        }
        String timeString;
        if (pos != 0) {
            timeString = AppCommonUtil.getTime(chat_time, time_pre);
            if(timeString!=null){
                holder.chat_time.setVisibility(View.VISIBLE);
                holder.chat_time.setText(timeString);
            }else{
                holder.chat_time.setVisibility(View.GONE);
            }

        } else {
            timeString = AppCommonUtil.getTime(chat_time, null);
            holder.chat_time.setVisibility(View.VISIBLE);
            holder.chat_time.setText(timeString);
        }

        byte[] bmpByteArray = cmb.getThumbnail();
        Bitmap bmpOri = null;
        if(bmpByteArray!=null&&bmpByteArray.length>0)
            bmpOri = BitmapFactory.decodeByteArray(bmpByteArray, 0, bmpByteArray.length);
        if(bmpOri == null){
            Resources res = MainApp.getContext().getResources();
            bmpOri = BitmapFactory.decodeResource(res,R.drawable.image_corrupt);
        }

        holder.image_Msg.setLocalImageBitmap(bmpOri, R.drawable.chatto_bubble);

        holder.image_Msg.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                int mapType = AppSettings.getInstance(mActivity).getMapType();
                Intent intent = null;
                switch (mapType) {
                    case 0:
                        intent = new Intent(mActivity, BaiduShowLocationActivity.class);
                        break;
                    case 1:
                        intent = new Intent(mActivity, GoogleShowLocationActivity.class);
                        break;
                    case 2:
                        intent = new Intent(mActivity, OsmShowLocationActivity.class);
                        break;
                }
                if (intent != null) {
                    double longitude = Double.valueOf(locInfo[0]);
                    double latitude = Double.valueOf(locInfo[1]);
                    intent.putExtra("latitude", latitude);// 纬度
                    intent.putExtra("longitude", longitude);// 经度
                    if (locInfo.length > 2) {
                        intent.putExtra("name", locInfo[2]);
                        if (locInfo.length > 3)
                            intent.putExtra("address", locInfo[3]);
                        else
                            intent.putExtra("address", locInfo[2]);
                    }

                    mActivity.startActivity(intent);
                }

            }
        });

        holder.headicon.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent intent = new Intent(mActivity, UserDetail.class);
                intent.putExtra("user_id", uid);
                mActivity.startActivityForResult(intent, AppConstants.REQUEST_CODE_LAUNCH_CHAT);
            }
        });
    }

    /**
     * Fills a file row from another user: original file name, a size label, a download icon while
     * the file is absent, and progress text. A tap opens the local file in another app or starts
     * the download, after a confirmation when one is partway.
     */
    private void fromFileUserLayout(FromUserFileViewHolder holder, final ChatMessageBean cmb,
                                     final int pos) {
        String headpath = null;
        final int uid = cmb.getFrom_id();
        User user = mService.getUser(uid);
        holder.talkernick.setText(user == null ? "" : user.showName());
        boolean setBmp = false;
        headpath = mService.getUserAvatarPath(uid);
        if (headpath != null) {
            Bitmap bm = AppCommonUtil.getLocalBitmap(headpath);
            if (bm != null) {
                holder.headicon.setImageBitmap(bm);
                setBmp = true;
            }
        }
        if (!setBmp) {
            holder.headicon.setImageResource(R.drawable.ic_default_avatar);
        }

        String filename = cmb.getOrigName();
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
        String chat_time = sdf.format(new Date(cmb.getTime().longValue()));

        String time_pre = null;
        if (pos > 0) {
            ChatMessageBean before = beanList.get(pos - 1);
            time_pre = sdf.format(new Date(before.getTime().longValue()));
        }
        String timeString;
        if (pos != 0) {
            timeString = AppCommonUtil.getTime(chat_time, time_pre);
            if(timeString!=null){
                holder.chat_time.setVisibility(View.VISIBLE);
                holder.chat_time.setText(timeString);
            }else{
                holder.chat_time.setVisibility(View.GONE);
            }

        } else {
            timeString = AppCommonUtil.getTime(chat_time, null);
            holder.chat_time.setVisibility(View.VISIBLE);
            holder.chat_time.setText(timeString);
        }

        holder.tvFileName.setText(filename);
        int fileSize = cmb.getSize();
        String fileInfo;
        // Size label in binary units with one decimal: 1536 bytes gives "1.5KB" and 3145728 gives
        // "3.0MB". On this side any size under 1024, including 0, shows as "1KB". String.format
        // uses the default locale, so the decimal mark may be a comma.
        if(fileSize < 1024){
            fileInfo = "1KB";
        }else if(fileSize < 1024*1024){
            fileInfo = String.format("%.1f",fileSize/1024f)+"KB";
        }else{
            fileInfo = String.format("%.1f",fileSize/1024f/1024f)+"MB";
        }
        holder.tvFileSize.setText(fileInfo);

        String filepath = cmb.getLocal_file_path();
        boolean localExist = false;
        File temp = null;
        if (filepath != null&&filepath.length()>0) {
            temp = new File(filepath);
            if(temp.exists()&&!temp.isDirectory())
                localExist = true;
        }
        // The icon follows whether the file exists on disk at bind time, not just whether a path
        // is recorded.
        if(localExist){
            holder.ivDownload.setVisibility(View.INVISIBLE);
        }else{
            holder.ivDownload.setVisibility(View.VISIBLE);
        }

        Integer dpInteger = cmb.getDownloadProgress();
        if(dpInteger!=null && dpInteger>0 && dpInteger<100){
            holder.tvProgress.setText(cmb.getDownloadProgress()+"%");
            holder.tvProgress.setVisibility(View.VISIBLE);
        }else{
            holder.tvProgress.setVisibility(View.INVISIBLE);
        }

        holder.image_Msg.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){
                String filepath = cmb.getLocal_file_path();
                boolean localExist = false;
                File temp = null;
                if (filepath != null&&filepath.length()>0) {
                    temp = new File(filepath);
                    if(temp.exists()&&!temp.isDirectory())
                        localExist = true;
                }
                // temp is non-null here, because localExist becomes true only after temp has been
                // created.
                if(localExist){
                    openFile(temp);
                }else{
                    int dp = cmb.getDownloadProgress() == null ? 0 : cmb.getDownloadProgress();
                    if(dp>0&&dp<100){
                        new AlertDialog.Builder(mActivity)
                                .setMessage(R.string.confirm_download_again)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mService.downloadFile(cmb.getMsg_id());
                                    }
                                })
                                .setNegativeButton(R.string.cancel, null)
                                .show();
                    }else{
                        mService.downloadFile(cmb.getMsg_id());
                    }
                }
            }
        });

        holder.headicon.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent intent = new Intent(mActivity, UserDetail.class);
                intent.putExtra("user_id", uid);
                mActivity.startActivityForResult(intent, AppConstants.REQUEST_CODE_LAUNCH_CHAT);
            }
        });
    }

    /**
     * Asks the system to show the file in another app with ACTION_VIEW and a MIME type guessed
     * from the extension. The activity starts only when at least one activity matches with
     * MATCH_DEFAULT_ONLY, so a file no app can open ends quietly instead of throwing
     * ActivityNotFoundException.
     */
    private void openFile(File f) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FLAG_ACTIVITY_NEW_TASK starts the viewer in a task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // reset the VM policy so a file:// uri may be passed to other apps
        if(Build.VERSION.SDK_INT >= 24){
            // setVmPolicy sets the process-wide VM policy, and a default Builder enables no
            // checks, so the change stays in force for the whole process once the first file has
            // been opened.
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }
        Uri file_uri = Uri.fromFile(f);
        String mime_type = getMimeTypeFromFile(f);
        intent.setDataAndType(file_uri, mime_type);
        PackageManager packageManager = mActivity.getPackageManager();
        List<ResolveInfo> activitiesList = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        if(activitiesList.size()>0){
            mActivity.startActivity(intent);
        }
    }

    private String getMimeTypeFromFile(File file) {
        String defaultType = "*/*";
        String fileName = file.getName();
        int dotPosition = fileName.lastIndexOf(".");
        if(dotPosition>0){
            String extension = fileName.substring(dotPosition, fileName.length()).toLowerCase(Locale.getDefault());
            // Lookup keys carry the dot, because the substring starts at the dot position.
            HashMap<String, String> mimeTypeMap = FileMimeTypeMap.getFileMimeTypeMap();
            Set<String> keys = mimeTypeMap.keySet();
            if(!TextUtils.isEmpty(extension) && keys.contains(extension)) {
                return mimeTypeMap.get(extension);
            }
        }
        return defaultType;
    }

    /**
     * Sent-side twin of fromFileUserLayout with two differences: sizes under 1024 show the byte
     * count followed by the bytes string resource, and an upload ring shows progress while the
     * file is being sent.
     */
    private void toFileUserLayout(ToUserFileViewHolder holder, final ChatMessageBean cmb, final int pos) {

        String headpath = null;
        final int uid = cmb.getFrom_id();
        User user = mService.getUser(uid);
        holder.talkernick.setText(user == null ? "" : user.showName());
        boolean setBmp = false;
        headpath = mService.getUserAvatarPath(uid);
        if (headpath != null) {
            Bitmap bm = AppCommonUtil.getLocalBitmap(headpath);
            if (bm != null) {
                holder.headicon.setImageBitmap(bm);
                setBmp = true;
            }
        }
        if (!setBmp) {
            holder.headicon.setImageResource(R.drawable.ic_default_avatar);
        }

        String filename = cmb.getOrigName();
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
        String chat_time = sdf.format(new Date(cmb.getTime().longValue()));

        String time_pre = null;
        if (pos > 0) {
            ChatMessageBean before = beanList.get(pos - 1);
            time_pre = sdf.format(new Date(before.getTime().longValue()));
        }
        String timeString;
        if (pos != 0) {
            timeString = AppCommonUtil.getTime(chat_time, time_pre);
            if(timeString!=null){
                holder.chat_time.setVisibility(View.VISIBLE);
                holder.chat_time.setText(timeString);
            }else{
                holder.chat_time.setVisibility(View.GONE);
            }

        } else {
            timeString = AppCommonUtil.getTime(chat_time, null);
            holder.chat_time.setVisibility(View.VISIBLE);
            holder.chat_time.setText(timeString);
        }
        holder.tvFileName.setText(filename);
        int fileSize = cmb.getSize();
        String fileInfo;
        // Example: 512 shows "512" followed by the text of R.string.bytes; 1024 and up use the
        // same KB and MB rule as received files.
        if(fileSize < 1024){
            fileInfo = fileSize+mActivity.getResources().getString(R.string.bytes);
        }else if(fileSize < 1024*1024){
            fileInfo = String.format("%.1f",fileSize/1024f)+"KB";
        }else{
            fileInfo = String.format("%.1f",fileSize/1024f/1024f)+"MB";
        }
        holder.tvFileSize.setText(fileInfo);

        String filepath = cmb.getLocal_file_path();
        boolean localExist = false;
        File temp = null;
        if (filepath != null&&filepath.length()>0) {
            temp = new File(filepath);
            if(temp.exists()&&!temp.isDirectory())
                localExist = true;
        }
        if(localExist){
            holder.ivDownload.setVisibility(View.INVISIBLE);
        }else{
            holder.ivDownload.setVisibility(View.VISIBLE);
        }

        Integer dpInteger = cmb.getDownloadProgress();
        if(dpInteger!=null && dpInteger>0 && dpInteger<100){
            holder.tvProgress.setText(dpInteger + "%");
            holder.tvProgress.setVisibility(View.VISIBLE);
        }else{
            holder.tvProgress.setVisibility(View.INVISIBLE);
        }

        holder.image_Msg.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){
                String filepath = cmb.getLocal_file_path();
                boolean localExist = false;
                File temp = null;
                if (filepath != null&&filepath.length()>0) {
                    temp = new File(filepath);
                    if(temp.exists()&&!temp.isDirectory())
                        localExist = true;
                }
                if(localExist){
                    openFile(temp);
                }else{
                    int dp = cmb.getDownloadProgress() == null ? 0 : cmb.getDownloadProgress();
                    if(dp>0&&dp<100){
                        new AlertDialog.Builder(mActivity)
                                .setMessage(R.string.confirm_download_again)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mService.downloadFile(cmb.getMsg_id());
                                    }
                                })
                                .setNegativeButton(R.string.cancel, null)
                                .show();
                    }else{
                        mService.downloadFile(cmb.getMsg_id());
                    }
                }
            }
        });

        holder.headicon.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent intent = new Intent(mActivity, UserDetail.class);
                intent.putExtra("user_id", uid);
                mActivity.startActivityForResult(intent, AppConstants.REQUEST_CODE_LAUNCH_CHAT);
            }
        });
        Integer upProgress = cmb.getUploadProgress();
        // The ring shows only for 1 to 99 and is otherwise GONE: 99 shows it, 100 removes it
        // together with its space.
        if(upProgress != null && upProgress>0 && upProgress<100) {
            holder.rpUpload.setVisibility(View.VISIBLE);
            holder.rpUpload.setProgress(upProgress);
        }else{
            holder.rpUpload.setVisibility(View.GONE);
        }
    }

    /**
     * Callback type taking a row position; setSendErrorListener stores one.
     */
    public interface SendErrorListener {
        public void onClick(int position);
    }

    /**
     * Receives the position of a tapped voice row from both voice layouts, before playback starts
     * or stops.
     */
    public interface VoiceIsRead {
        public void voiceOnClick(int pos);
    }

    /**
     * Sets the conversation that playback calls carry and that startPlayVoice filters on. It has
     * to be set before voice rows are tapped for the ids passed to mService.playback to name this
     * conversation.
     */
    public void setCurrentConv(int type, int id){
        this.convType = type;
        this.convId = id;
    }

    /**
     * Records the playing row only when the event's conversation matches the current one. Example:
     * with convType 1 and convId 42, startPlayVoice(1, 42, 3) sets position 3, while
     * startPlayVoice(1, 7, 3) is ignored. No rows are refreshed here, so the caller must notify
     * the adapter for the animation to appear.
     */
    public void startPlayVoice(int ctype, int cid, int pos){
        if(ctype == this.convType && cid == this.convId){
            this.voicePlayPosition = pos;
        }
    }

    /**
     * -1 matches no row, since positions start at 0, so every voice row binds with its static icon
     * afterwards. It does not check the conversation and does not refresh rows.
     */
    public void stopPlayVoice(){
        this.voicePlayPosition = -1;
    }

    /**
     * Caches the views of a received text row so binding does not repeat findViewById. Received
     * layouts use the tb_other_user_icon and chat_time ids; sent layouts use tb_my_user_icon and
     * mychat_time.
     */
    class FromUserMsgViewHolder extends RecyclerView.ViewHolder{
        private NiceImageView headicon;
        private TextView talkernick;
        private TextView chat_time;
        private TextView content;

        FromUserMsgViewHolder(View convertView){
            super(convertView);
            this.talkernick = convertView.findViewById(R.id.tv_talker_nick);
            this.headicon = convertView.findViewById(R.id.tb_other_user_icon);
            this.chat_time = convertView.findViewById(R.id.chat_time);
            this.content = convertView.findViewById(R.id.content);
        }
    }

    /**
     * Sent text row; its text view has the id tv_content_msgto.
     */
    class ToUserMsgViewHolder extends RecyclerView.ViewHolder{
        private NiceImageView headicon;
        private TextView tvChatTime;
        private TextView tvTalkernick;
        private TextView tvContent;
        ToUserMsgViewHolder(View convertView){
            super(convertView);
            this.tvTalkernick = convertView.findViewById(R.id.tv_talker_nick);
            this.headicon = convertView.findViewById(R.id.tb_my_user_icon);
            this.tvChatTime = convertView.findViewById(R.id.mychat_time);
            this.tvContent = convertView.findViewById(R.id.tv_content_msgto);
        }
    }

    /**
     * Received image row; the progress label id here is tv_imagefrom_download_progress, while the
     * sent side uses iv_imageto_download_progress.
     */
    class FromUserImageViewHolder extends RecyclerView.ViewHolder{
        private NiceImageView headicon;
        private ImageView ivDownload;
        private TextView tvProgress;
        private TextView talkernick;
        private TextView chat_time;
        private BubbleImageView image_Msg;
        FromUserImageViewHolder(View convertView){
            super(convertView);
            this.talkernick = convertView.findViewById(R.id.tv_talker_nick);
            this.headicon = convertView.findViewById(R.id.tb_other_user_icon);
            this.ivDownload = convertView.findViewById(R.id.iv_download);
            this.tvProgress = convertView.findViewById(R.id.tv_imagefrom_download_progress);
            this.chat_time = convertView.findViewById(R.id.chat_time);
            this.image_Msg = convertView.findViewById(R.id.image_message);
        }
    }

    class ToUserImgViewHolder extends RecyclerView.ViewHolder{
        private NiceImageView headicon;
        private ImageView ivDownload;
        private TextView tvProgress;
        private TextView talkernick;
        private TextView chat_time;
        private BubbleImageView image_Msg;
        ToUserImgViewHolder(View convertView){
            super(convertView);
            this.talkernick = convertView.findViewById(R.id.tv_talker_nick);
            this.headicon = convertView.findViewById(R.id.tb_my_user_icon);
            this.ivDownload = convertView.findViewById(R.id.iv_download);
            this.tvProgress = convertView.findViewById(R.id.iv_imageto_download_progress);
            this.chat_time = convertView.findViewById(R.id.mychat_time);
            this.image_Msg = convertView.findViewById(R.id.image_message);
        }
    }

    /**
     * Received video row; duration text lives in tv_video_length and progress text in tv_progress.
     */
    class FromUserVideoViewHolder extends RecyclerView.ViewHolder{
        private NiceImageView headicon;
        private ImageView ivDownload;
        private ImageView ivPlayVideo;
        private TextView chat_time;
        private BubbleImageView image_Msg;
        private TextView tvDuration;
        private TextView tvProgress;
        private TextView talkernick;
        FromUserVideoViewHolder(View convertView){
            super(convertView);
            this.talkernick = convertView.findViewById(R.id.tv_talker_nick);
            this.headicon = convertView.findViewById(R.id.tb_other_user_icon);
            this.ivDownload = convertView.findViewById(R.id.iv_download);
            this.ivPlayVideo = convertView.findViewById(R.id.iv_play_video);
            this.chat_time = convertView.findViewById(R.id.chat_time);
            this.image_Msg = convertView.findViewById(R.id.image_message);
            this.tvDuration = convertView.findViewById(R.id.tv_video_length);
            this.tvProgress = convertView.findViewById(R.id.tv_progress);
        }
    }

    /**
     * Sent video row, adding the pb_send_video ring used for upload progress.
     */
    class ToUserVideoViewHolder extends RecyclerView.ViewHolder{
        private NiceImageView headicon;
        private ImageView ivDownload;
        private ImageView ivPlayVideo;
        private TextView chat_time;
        private BubbleImageView image_Msg;
        private TextView tvDuration;
        private TextView tvProgress;
        private TextView talkernick;
        private RoundProgress rpSendProgress;
        ToUserVideoViewHolder(View convertView){
            super(convertView);
            this.talkernick = convertView.findViewById(R.id.tv_talker_nick);
            this.headicon = convertView.findViewById(R.id.tb_my_user_icon);
            this.ivDownload = convertView.findViewById(R.id.iv_download);
            this.ivPlayVideo = convertView.findViewById(R.id.iv_play_video);
            this.chat_time = convertView.findViewById(R.id.mychat_time);
            this.image_Msg = convertView.findViewById(R.id.image_message);
            this.tvDuration = convertView.findViewById(R.id.tv_video_length);
            this.tvProgress = convertView.findViewById(R.id.tv_progress);
            this.rpSendProgress = convertView.findViewById(R.id.pb_send_video);
        }
    }

    /**
     * Received cast row; it uses the video layout's ids, holding the iv_play_video view as
     * ivPlayCast.
     */
    class FromUserCastViewHolder extends RecyclerView.ViewHolder{
        private NiceImageView headicon;
        private ImageView ivDownload;
        private ImageView ivPlayCast;
        private TextView chat_time;
        private BubbleImageView image_Msg;
        private TextView tvDuration;
        private TextView tvProgress;
        private TextView talkernick;
        FromUserCastViewHolder(View convertView){
            super(convertView);
            this.talkernick = convertView.findViewById(R.id.tv_talker_nick);
            this.headicon = convertView.findViewById(R.id.tb_other_user_icon);
            this.ivDownload = convertView.findViewById(R.id.iv_download);
            this.ivPlayCast = convertView.findViewById(R.id.iv_play_video);
            this.chat_time = convertView.findViewById(R.id.chat_time);
            this.image_Msg = convertView.findViewById(R.id.image_message);
            this.tvDuration = convertView.findViewById(R.id.tv_video_length);
            this.tvProgress = convertView.findViewById(R.id.tv_progress);
        }
    }

    /**
     * Sent cast row, with the same ids as the received one apart from avatar and time.
     */
    class ToUserCastViewHolder extends RecyclerView.ViewHolder{
        private NiceImageView headicon;
        private ImageView ivDownload;
        private ImageView ivPlayCast;
        private TextView chat_time;
        private BubbleImageView image_Msg;
        private TextView tvDuration;
        private TextView tvProgress;
        private TextView talkernick;
        ToUserCastViewHolder(View convertView){
            super(convertView);
            this.talkernick = convertView.findViewById(R.id.tv_talker_nick);
            this.headicon = convertView.findViewById(R.id.tb_my_user_icon);
            this.ivDownload = convertView.findViewById(R.id.iv_download);
            this.ivPlayCast = convertView.findViewById(R.id.iv_play_video);
            this.chat_time = convertView.findViewById(R.id.mychat_time);
            this.image_Msg = convertView.findViewById(R.id.image_message);
            this.tvDuration = convertView.findViewById(R.id.tv_video_length);
            this.tvProgress = convertView.findViewById(R.id.tv_progress);
        }
    }

    /**
     * Received voice row; voice_image is the frame whose width follows the duration, and
     * voice_anim the view whose background animates and whose id carries the row position.
     */
    class FromUserVoiceViewHolder extends RecyclerView.ViewHolder{
        private NiceImageView headicon;
        private TextView talkernick;
        private TextView chat_time;
        private LinearLayout voice_group;
        private View voice_anim;
        private TextView voice_time;
        private FrameLayout voice_image;
        private ImageView ivDownloadVoiceRecv;
        FromUserVoiceViewHolder(View convertView){
            super(convertView);
            this.headicon = convertView.findViewById(R.id.tb_other_user_icon);
            this.talkernick = convertView.findViewById(R.id.tv_talker_nick);
            this.chat_time = convertView.findViewById(R.id.chat_time);
            this.voice_group = convertView.findViewById(R.id.voice_group);
            this.voice_time = convertView.findViewById(R.id.voice_time);
            this.voice_image = convertView.findViewById(R.id.voice_receiver_image);
            this.ivDownloadVoiceRecv = convertView.findViewById(R.id.iv_download_voice_receive);
            this.voice_anim = convertView.findViewById(R.id.id_receiver_recorder_anim);
        }
    }

    /**
     * Sent voice row; ivDownloadVoiceSend takes the wave's place while the audio file is absent.
     */
    class ToUserVoiceViewHolder extends RecyclerView.ViewHolder{
        private NiceImageView headicon;
        private TextView talkernick;
        private TextView chat_time;
        private LinearLayout voice_group;
        private View voice_anim;
        private TextView voice_time;
        private FrameLayout voice_image;
        private ImageView ivDownloadVoiceSend;
        private View receiver_voice_unread;
        ToUserVoiceViewHolder(View convertView){
            super(convertView);
            this.headicon = convertView.findViewById(R.id.tb_my_user_icon);
            this.chat_time = convertView.findViewById(R.id.mychat_time);
            this.voice_group = convertView.findViewById(R.id.voice_group);
            this.voice_time = convertView.findViewById(R.id.voice_time);
            this.voice_image = convertView.findViewById(R.id.voice_image);
            this.ivDownloadVoiceSend = convertView.findViewById(R.id.iv_download_voice_send);
            this.voice_anim = convertView.findViewById(R.id.id_recorder_anim);
            this.talkernick = convertView.findViewById(R.id.tv_talker_nick);
        }
    }

    /**
     * Received location row; tvLocAddress shows the fourth field of the content, or nothing.
     */
    class FromUserLocViewHolder extends RecyclerView.ViewHolder{
        private NiceImageView headicon;
        private TextView talkernick;
        private TextView chat_time;
        private TextView tvLocName;
        private TextView tvLocAddress;
        private BubbleImageView image_Msg;
        FromUserLocViewHolder(View convertView){
            super(convertView);
            this.talkernick = convertView.findViewById(R.id.tv_talker_nick);
            this.headicon = convertView.findViewById(R.id.tb_other_user_icon);
            this.chat_time = convertView.findViewById(R.id.chat_time);
            this.image_Msg = convertView.findViewById(R.id.image_message);
            this.tvLocAddress = convertView.findViewById(R.id.tv_loc_address);
        }
    }

    class ToUserLocViewHolder extends RecyclerView.ViewHolder{
        private NiceImageView headicon;
        private TextView talkernick;
        private TextView chat_time;
        private TextView tvLocName;
        private TextView tvLocAddress;
        private BubbleImageView image_Msg;
        ToUserLocViewHolder(View convertView){
            super(convertView);
            this.talkernick = convertView.findViewById(R.id.tv_talker_nick);
            this.headicon = convertView.findViewById(R.id.tb_my_user_icon);
            this.chat_time = convertView.findViewById(R.id.mychat_time);
            this.image_Msg = convertView.findViewById(R.id.image_message);
            this.tvLocAddress = convertView.findViewById(R.id.tv_loc_address);
        }
    }

    /**
     * Received file row; image_Msg is a plain ImageView here and is the tap target for opening or
     * downloading.
     */
    class FromUserFileViewHolder extends RecyclerView.ViewHolder{
        private NiceImageView headicon;
        private TextView talkernick;
        private TextView chat_time;
        private TextView tvFileName;
        private TextView tvFileSize;
        private ImageView image_Msg;
        private ImageView ivDownload;
        private TextView tvProgress;
        FromUserFileViewHolder(View convertView){
            super(convertView);
            this.talkernick = convertView.findViewById(R.id.tv_talker_nick);
            this.headicon = convertView.findViewById(R.id.tb_other_user_icon);
            this.chat_time = convertView.findViewById(R.id.chat_time);
            this.image_Msg = convertView.findViewById(R.id.image_message);
            this.tvFileName = convertView.findViewById(R.id.tv_filename);
            this.tvFileSize = convertView.findViewById(R.id.tv_filesize);
            this.ivDownload = convertView.findViewById(R.id.iv_download);
            this.tvProgress = convertView.findViewById(R.id.tv_progress);
        }
    }

    /**
     * Sent file row, adding the rp_send_file ring for upload progress.
     */
    class ToUserFileViewHolder extends RecyclerView.ViewHolder{
        private NiceImageView headicon;
        private TextView talkernick;
        private TextView chat_time;
        private TextView tvFileName;
        private TextView tvFileSize;
        private ImageView image_Msg;
        private ImageView ivDownload;
        private TextView tvProgress;
        private RoundProgress rpUpload;
        ToUserFileViewHolder(View convertView){
            super(convertView);
            this.talkernick = convertView.findViewById(R.id.tv_talker_nick);
            this.headicon = convertView.findViewById(R.id.tb_my_user_icon);
            this.chat_time = convertView.findViewById(R.id.mychat_time);
            this.image_Msg = convertView.findViewById(R.id.image_message);
            this.tvFileName = convertView.findViewById(R.id.tv_filename);
            this.tvFileSize = convertView.findViewById(R.id.tv_filesize);
            this.ivDownload = convertView.findViewById(R.id.iv_download);
            this.tvProgress = convertView.findViewById(R.id.tv_progress);
            this.rpUpload = convertView.findViewById(R.id.rp_send_file);
        }
    }

    /**
     * Received unknown-type row: avatar, nickname, time header and the placeholder bubble.
     */
    class FromUnknownViewHolder extends RecyclerView.ViewHolder{
        private NiceImageView headicon;
        private TextView talkernick;
        private TextView chat_time;
        private BubbleImageView image_Msg;
        FromUnknownViewHolder(View convertView){
            super(convertView);
            this.talkernick = convertView.findViewById(R.id.tv_talker_nick);
            this.headicon = convertView.findViewById(R.id.tb_other_user_icon);
            this.chat_time = convertView.findViewById(R.id.chat_time);
            this.image_Msg = convertView.findViewById(R.id.image_message);
        }
    }

    /**
     * Sent unknown-type row, with the sent-side avatar and time ids.
     */
    class ToUnknownViewHolder extends RecyclerView.ViewHolder{
        private NiceImageView headicon;
        private TextView talkernick;
        private TextView chat_time;
        private BubbleImageView image_Msg;
        ToUnknownViewHolder(View convertView){
            super(convertView);
            this.talkernick = convertView.findViewById(R.id.tv_talker_nick);
            this.headicon = convertView.findViewById(R.id.tb_my_user_icon);
            this.chat_time = convertView.findViewById(R.id.mychat_time);
            this.image_Msg = convertView.findViewById(R.id.image_message);
        }
    }
}
