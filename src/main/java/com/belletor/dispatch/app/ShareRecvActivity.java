/*
 * Lets the user pick a conversation to receive content shared into the app through ACTION_SEND or
 * ACTION_SEND_MULTIPLE, then hands that content to InterpttService. The conversation list is built
 * only once the service is bound, in serviceConnected, and is filled from the service once the
 * connection state reaches CONNECTED. Typing in the filter box narrows the list through the
 * adapter's Filter. A tap selects the conversation with talkto, sends each shared item according
 * to its MIME type, finishes, broadcasts ACTION_CLOSE_CHAT and opens ChatActivity for that
 * conversation 200 ms later. Every send path resolves the URI to a file path and refuses paths
 * inside the app's own data directory.
 */
package com.belletor.dispatch.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.belletor.dispatch.AppConstants;
import com.belletor.dispatch.R;
import com.belletor.dispatch.chat.ChatActivity;
import com.belletor.dispatch.utils.AppCommonUtil;
import com.belletor.dispatch.utils.RealPathUtil;
import com.belletor.dispatch.view.NiceImageView;
import com.belletor.pttlib.model.Group;
import com.belletor.pttlib.model.MyConversation;
import com.belletor.pttlib.model.User;
import com.belletor.pttlib.service.InterpttService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ShareRecvActivity extends BaseActivity implements View.OnClickListener{

    private ListView myList;
    /**
     * Null until serviceConnected runs, which is why the text watcher checks it before filtering.
     */
    private ShareConvAdapter adapter;
    private EditText etFilter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mIVBarLeft.setImageResource(R.drawable.arrow_left);
        mIVBarLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mTVBarTitle.setText(getString(R.string.select_users));

        mLLLcd.setVisibility(View.GONE);
        mLLSendPtt.setVisibility(View.GONE);

        // The box is wired here, before the service is bound, so typing before then filters
        // nothing.
        etFilter = findViewById(R.id.et_filter_share);
        etFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (adapter != null && adapter.getFilter() != null) {
                    adapter.getFilter().filter(charSequence);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Runs once the service binding is available, so mService is usable here. When not connected,
     * login is started with null arguments and the list stays empty until onConnectionStateChanged
     * sees CONNECTED; otherwise the data loads at once.
     */
    @Override
    protected void serviceConnected() {
        myList = findViewById(R.id.lv_share_conv);
        adapter = new ShareConvAdapter(mService);
        myList.setAdapter(adapter);
        myList.setOnItemClickListener(mShareConvOnItemClickListener);

        if (mService.getConnectionState() != InterpttService.ConnState.CONNECTION_STATE_CONNECTED) {
            mService.login(null, null, null, null);
        } else {
            adapter.updateData();
        }
    }

    /**
     * Reloads and redraws the list whenever the connection reaches CONNECTED, which covers the
     * login started in serviceConnected, then passes the state on to the base class.
     */
    @Override
    public void onConnectionStateChanged(InterpttService.ConnState newState) {
        switch (newState) {
            case CONNECTION_STATE_CONNECTED:
                adapter.updateData();
                adapter.notifyDataSetChanged();
                break;
        }
        super.onConnectionStateChanged(newState);
    }

    private AdapterView.OnItemClickListener mShareConvOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            // Positions match the adapter's current, possibly filtered, list, so the conversation
            // taken is the row that was shown.
            final MyConversation con = adapter.getConv(position);

            // group 1000 is the all-users group
            if(con.convType == MyConversation.CONV_GROUP && con.convId == 1000
                    && mService.getForbidNormalEnterAllgroup() && mService.groupWeight(mService.getMyUserId(), 1000) == 0){
                AppCommonUtil.showToast(ShareRecvActivity.this, R.string.forbid_normal_enter_allgroup);
                return;
            }

            // Selects the target conversation before sending: sendTextMessage names the
            // conversation itself, but the image, video and file senders below take no
            // conversation argument.
            mService.talkto(con.convType, con.convId);

            Intent intent = getIntent();
            String action = intent.getAction();
            String type = intent.getType();

            if (Intent.ACTION_SEND.equals(action) && type != null) {
                if ("text/plain".equals(type)) {
                    String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                    handleText(intent, con, sharedText);

                } else if (type.startsWith("image/")) {
                    Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    handleImageUri(imageUri);

                } else if (type.startsWith("video/")) {
                    Uri videoUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    handleVideoUri(videoUri);

                } else {
                    Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    handleFileUri(fileUri);
                }

            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
                ArrayList<Uri> uriList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

                if (uriList == null) {
                    AppCommonUtil.showToast(ShareRecvActivity.this, R.string.cannot_send);
                } else if(type.startsWith("image/")) {
                    for (Uri imageUri: uriList) {
                        handleImageUri(imageUri);
                    }
                } else if (type.startsWith("video/")) {
                    for (Uri videoUri: uriList) {
                        handleVideoUri(videoUri);
                    }

                } else {
                    for(Uri fileUri: uriList) {
                        handleFileUri(fileUri);
                    }
                }
            }

            // The activity finishes even when a send was refused with a toast; the chosen
            // conversation is opened afterwards in either case.
            finish();

            Intent closeChatIntent = new Intent(AppConstants.ACTION_CLOSE_CHAT);
            sendBroadcast(closeChatIntent);

            // The runnable is posted to the main looper and still uses this activity as context
            // after finish, passing conv_type and conv_id as extras to ChatActivity.
            Handler handler = new Handler( Looper.getMainLooper() );
            handler.postDelayed( new Runnable() {
                public void run() {
                    Intent iChat = new Intent(ShareRecvActivity.this, ChatActivity.class);
                    iChat.putExtra("conv_type", con.convType);
                    iChat.putExtra("conv_id", con.convId);
                    startActivity(iChat);
                }
            }, 200);
        }
    };

    /**
     * Text from EXTRA_TEXT goes straight to the conversation. A text/plain share without it is
     * treated as a stream, so a shared text file is sent as a normal file after the same path
     * resolution and private-directory check as other files. An empty URI string counts as
     * missing.
     */
    private void handleText(Intent intent, MyConversation con, String sharedText) {
        if (sharedText != null) {
            mService.sendTextMessage(con.convType, con.convId, sharedText);
        } else {
            Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (fileUri != null && fileUri.toString().length() > 0){
                String filePath = null;
                try{
                    filePath = RealPathUtil.getRealPath(this, fileUri);
                }catch (Exception e){
                    e.printStackTrace();
                }
                // A resolver exception leaves the path null, so it ends in the same toast as a URI
                // that could not be resolved.
                if(filePath == null || isPrivatePath(filePath)) {
                    AppCommonUtil.showToast(ShareRecvActivity.this, R.string.cannot_send);
                    return;
                }
                mService.sendNormalFile(filePath);
            } else {
                AppCommonUtil.showToast(ShareRecvActivity.this, R.string.cannot_send);
            }
        }
    }

    /**
     * Sends the original path together with a small JPEG preview and the original file size; the
     * preview is decoded already downscaled rather than from the full image.
     */
    private void handleImageUri(Uri imageUri){
        String imgPath = null;
        try{
            imgPath = RealPathUtil.getRealPath(this, imageUri);
        }catch (Exception e){
            e.printStackTrace();
        }
        if(imgPath == null || isPrivatePath(imgPath)) {
            AppCommonUtil.showToast(ShareRecvActivity.this, R.string.cannot_send);
            return;
        }

        Bitmap bitmap;
        // This first decode only reads the dimensions into opts and returns no bitmap, which is
        // why its result is ignored.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgPath, opts);
        int imgmaxsize = opts.outWidth < opts.outHeight ? opts.outHeight : opts.outWidth;
        // Sample size is the longer side divided by 300 using integer division. A 4000x3000 photo
        // gives 13, which BitmapFactory rounds down to the power of two 8, giving a 500x375
        // preview. Sides of 300 or less keep 1.
        opts.inSampleSize = imgmaxsize > 300 ? imgmaxsize / 300 : 1;
        opts.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(imgPath, opts);
        if (bitmap == null) {
            AppCommonUtil.showToast(ShareRecvActivity.this, R.string.cannot_send);
            return;
        }

        byte[] buff;
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
        buff = outStream.toByteArray();
        // The size passed is the original file's length, not the preview's byte count.
        File file = new File(imgPath);
        mService.sendImageFile(imgPath, buff, (int)file.length());
    }

    /**
     * Refuses videos over 100 MB (104,857,600 bytes), then builds a JPEG thumbnail scaled so its
     * longer side is near 300 pixels, and sends it with the path, size and duration.
     */
    private void handleVideoUri(Uri videoUri){
        String videoPath = null;
        try{
            videoPath = RealPathUtil.getRealPath(this, videoUri);
        }catch (Exception e){
            e.printStackTrace();
        }
        if(videoPath == null || isPrivatePath(videoPath)) {
            AppCommonUtil.showToast(ShareRecvActivity.this, R.string.cannot_send);
            return;
        }

        File file = new File(videoPath);
        if(file.length() > 100*1024*1024){
            AppCommonUtil.showToast(ShareRecvActivity.this, getResources().getString(R.string.cannot_send_file_bigger)+"100MB");
            return;
        }

        Bitmap iconThumb = AppCommonUtil.getVideoThumbnail(videoPath);
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        Bitmap resizeThumb;
        float w = (float)iconThumb.getWidth();
        float h = (float)iconThumb.getHeight();
        int maxSide = iconThumb.getWidth() < iconThumb.getHeight() ? iconThumb.getHeight() : iconThumb.getWidth();
        float scalefactor = 1.0f;
        // maxSide / 300 is integer division before widening to float: 1920x1080 gives 6 and a
        // 320x180 thumbnail, while any longer side from 301 to 599 gives 1 and leaves the
        // thumbnail at full size.
        if (maxSide > 300)
            scalefactor = maxSide / 300;
        resizeThumb =
                Bitmap.createScaledBitmap(iconThumb, (int)(w/scalefactor), (int)(h/scalefactor), true);
        resizeThumb.compress(Bitmap.CompressFormat.JPEG, 100, outStream);

        mService.sendVideoFile(videoPath, outStream.toByteArray(),
                (int)file.length(), AppCommonUtil.getVideoDuration(videoPath));
    }

    /**
     * Sends any other file type by path, after the private-directory check and the same 100 MB
     * limit that applies to videos.
     */
    private void handleFileUri(Uri fileUri){
        String filePath = null;
        try{
            filePath = RealPathUtil.getRealPath(this, fileUri);
        }catch (Exception e){
            e.printStackTrace();
        }
        if(filePath == null || isPrivatePath(filePath)) {
            AppCommonUtil.showToast(ShareRecvActivity.this, R.string.cannot_send);
            return;
        }

        File file = new File(filePath);
        if(file.length() > 100*1024*1024){
            AppCommonUtil.showToast(ShareRecvActivity.this, getResources().getString(R.string.cannot_send_file_bigger)+"100MB");
            return;
        }

        mService.sendNormalFile(filePath);

    }

    /**
     * Returns true when the path lies in the app's data directory or cannot be canonicalised, and
     * every caller then refuses to send it.
     */
    private boolean isPrivatePath(String path) {
        try {
            // Canonical paths resolve symbolic links and '..' segments on both sides, so a path
            // that reaches the data directory through either is compared by its real location.
            String canonical = new File(path).getCanonicalPath();
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            // Appending the separator stops a sibling directory whose name merely begins with the
            // data directory's name from matching.
            return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved counts as private, so a failure here leads to refusal
            // rather than sending.
            return true;
        }
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_recv_share;
    }

    /**
     * Caches a row's child views in the row's tag so recycled rows skip findViewById.
     */
    static class ShareConvViewHolder {
        TextView tvName;
        TextView tvRole;
        NiceImageView civAvatar;
    }

    /**
     * Holds the list the ListView shows; getFilter replaces it with the service's full list, and
     * ArrayFilter then replaces it with the matches.
     */
    class ShareConvAdapter extends BaseAdapter implements Filterable {
        /**
         * Guards the list references shared with performFiltering, which Filter runs on a worker
         * thread, while publishResults runs on the UI thread.
         */
        private final Object mLock = new Object();
        private List<MyConversation> mConversations;
        private LayoutInflater mInflater;
        private final InterpttService service;

        /**
         * Snapshot taken at the start of each filtering pass; filtering reads copies of it instead
         * of the live list.
         */
        private ArrayList<MyConversation> mOriginalValues;
        private ArrayFilter mFilter;

        public ShareConvAdapter(InterpttService service) {
            this.service = service;
            mConversations = new ArrayList<>();
            mInflater = getLayoutInflater();
        }

        /**
         * Swaps in the service's current conversation list under mLock. It does not notify the
         * ListView itself; onConnectionStateChanged does that afterwards.
         */
        public void updateData() {
            synchronized (mLock) {
                if (mConversations == null)
                    return;
                mConversations.clear();
                if (service == null)
                    return;
                mConversations = service.getShowConversations();
            }
        }

        /**
         * Returns null only when no list is set; a position outside the list throws from List.get.
         */
        public MyConversation getConv(int position) {
            if (mConversations == null)
                return null;
            return mConversations.get(position);
        }

        @Override
        public Filter getFilter() {
            if (mFilter == null) {
                mFilter = new ArrayFilter();
            }
            // Each call reloads the full list from the service, so filtering starts from every
            // conversation rather than from the previous result. The list is told at once, so it never
            // lays out rows the adapter no longer has.
            synchronized (mLock) {
                mConversations = service.getShowConversations();
            }
            notifyDataSetChanged();
            return mFilter;
        }

        @Override
        public int getCount() {
            // A null list reads as zero rows.
            if (mConversations == null)
                return 0;
            return mConversations.size();
        }

        @Override
        public Object getItem(int i) {
            return mConversations.get(i);
        }

        public void setItem(int position, MyConversation conversation) {
            mConversations.set(position, conversation);
        }

        @Override
        public long getItemId(int i) {
            // Row ids are positions, so they change whenever filtering removes rows.
            return i;
        }

        /**
         * Binds one row: user conversations show a name, a role badge and an avatar, while group
         * conversations show a name and a group icon. A missing service, list, entry, user or
         * group returns the row without binding it.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final ShareConvViewHolder viewHolder;
            if (view == null) {
                view = mInflater.inflate(R.layout.listitem_share_conv, null);
                viewHolder = new ShareConvViewHolder();
                viewHolder.tvName = view.findViewById(R.id.tv_share_conv_name);
                viewHolder.tvRole = view.findViewById(R.id.tv_share_role);
                viewHolder.civAvatar = view.findViewById(R.id.iv_share_conv_avatar);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ShareConvViewHolder)view.getTag();
            }

            if (mService == null)
                return view;

            if (mConversations == null)
                return view;
            MyConversation con = mConversations.get(i);
            if (con == null)
                return view;
            if (con.convType == MyConversation.CONV_USER) {
                User user = mService.getUser(con.convId);
                if (user == null)
                    return view;
                // Role 2 gets an orange manager badge and role 1 a green monitor badge; any other
                // role hides the badge, so a recycled row does not keep a previous one.
                if (user.role == 2) {
                    viewHolder.tvRole.setVisibility(View.VISIBLE);
                    viewHolder.tvRole.setBackground(getDrawable(R.drawable.shape_btn_orange));
                    viewHolder.tvRole.setText(R.string.ent_role_manager);
                } else if (user.role == 1) {
                    viewHolder.tvRole.setVisibility(View.VISIBLE);
                    viewHolder.tvRole.setBackground(getDrawable(R.drawable.shape_btn_green));
                    viewHolder.tvRole.setText(R.string.ent_role_monitor);
                } else {
                    viewHolder.tvRole.setVisibility(View.GONE);
                }

                viewHolder.tvName.setText(user.name);

                // Online users show their stored avatar or the default one; offline users show the
                // avatar converted to grey, or the grey default.
                String path = mService.getUserAvatarPath(con.convId);
                if (user.online) {
                    boolean noIcon = true;
                    Bitmap bitmap;
                    if (path != null && (bitmap = AppCommonUtil.getLocalBitmap(path)) != null) {
                        noIcon = false;

                        viewHolder.civAvatar.setImageBitmap(bitmap);
                    }
                    if (noIcon) {
                        viewHolder.civAvatar.setImageResource(R.drawable.ic_default_avatar);
                    }
                } else {
                    boolean noIcon = true;
                    Bitmap bitmap;
                    if (path != null && (bitmap = AppCommonUtil.getLocalBitmap(path)) != null) {
                        noIcon = false;
                        bitmap = AppCommonUtil.convertGreyImg(bitmap);
                        viewHolder.civAvatar.setImageBitmap(bitmap);
                    }
                    if (noIcon) {
                        viewHolder.civAvatar.setImageResource(R.drawable.ic_default_avatar_gray);
                    }
                }
            } else {
                viewHolder.tvRole.setVisibility(View.GONE);
                Group group = mService.getGroup(con.convId);
                if (group == null)
                    return view;
                viewHolder.tvName.setText(group.name);
                // Group 1000 gets its own icon, the same group the tap handler checks before
                // entering.
                if (con.convId == 1000) {
                    viewHolder.civAvatar.setImageResource(R.drawable.ic_alluser_group);
                } else {
                    viewHolder.civAvatar.setImageResource(R.drawable.ic_group);
                }
            }
            return view;
        }

        private class ArrayFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence prefix) {
                FilterResults results = new FilterResults();

                synchronized (mLock) {
                    mOriginalValues = new ArrayList<MyConversation>(mConversations);
                }

                // Empty text returns a copy of every conversation, which restores the full list
                // when the box is cleared.
                if (prefix == null || prefix.length() == 0) {
                    ArrayList<MyConversation> list;
                    synchronized (mLock) {
                        list = new ArrayList<MyConversation>(mOriginalValues);
                    }
                    results.values = list;
                    results.count = list.size();
                } else {
                    String prefixString = prefix.toString().toLowerCase();

                    ArrayList<MyConversation> values;
                    synchronized (mLock) {
                        values = new ArrayList<MyConversation>(mOriginalValues);
                    }

                    final int count = values.size();
                    final ArrayList<MyConversation> newValues = new ArrayList<MyConversation>();

                    // A conversation is kept when its user or group name contains the typed text
                    // anywhere, compared with case as typed: 'ann' matches 'Joanna' but not
                    // 'Anna'. Conversations whose user or group cannot be found, and any other
                    // conversation type, are dropped.
                    for (int i = 0; i < count; i++) {
                        final MyConversation con = values.get(i);
                        if (con.convType == MyConversation.CONV_USER) {
                            final User user = mService.getUser(con.convId);
                            if (user == null)
                                continue;

                            if (user.name.contains(prefix)) {
                                newValues.add(con);
                            }
                        } else if (con.convType == MyConversation.CONV_GROUP) {
                            final Group group = mService.getGroup(con.convId);
                            if (group == null)
                                continue;

                            if (group.name.contains(prefix)) {
                                newValues.add(con);
                            }
                        }
                    }

                    results.values = newValues;
                    results.count = newValues.size();
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults resultValues) {
                // Runs on the UI thread and replaces the shown list with the matches; when nothing
                // matches, the ListView is told its data is invalid rather than just changed.
                mConversations = (List<MyConversation>) resultValues.values;
                if (resultValues.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        }
    }
}
