/*
 * Builds and runs the conversation list of MainActivity. createView inflates the list and adds a
 * text filter as its header row. setupList or updateConvList then attach a ConversationAdapter
 * whose rows come from InterpttService.getShowConversations. Typing in the filter runs the
 * adapter's ArrayFilter to narrow the rows by user or group name. Tapping a row opens ChatActivity
 * when that conversation is already the service's mic target, and otherwise asks the service to
 * talk to it. createView must run before setupList or updateConvList, and setService must run
 * before the list is filled, since all three use the list view and the service.
 */
package com.belletor.dispatch.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belletor.dispatch.AppConstants;
import com.belletor.dispatch.R;
import com.belletor.dispatch.chat.ChatActivity;
import com.belletor.dispatch.utils.AppCommonUtil;
import com.belletor.dispatch.view.NiceImageView;
import com.belletor.pttlib.db.ChatMessageBean;
import com.belletor.pttlib.model.Group;
import com.belletor.pttlib.model.GroupMember;
import com.belletor.pttlib.model.MyConversation;
import com.belletor.pttlib.model.User;
import com.belletor.pttlib.service.InterpttService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Holds no row data itself: the adapter owns the rows, and this class wires the list view, the
 * filter box and the click handling to it.
 */
public class ConversationViewManager {
    private MainActivity mMainActivity;
    private InterpttService mService;
    private ListView mLVMessage;
    private ConversationAdapter convAdapter;
    private Context mContext;
    private EditText mETFilter;
    /**
     * Created on the constructing thread; updateConvList posts the list redraw through it, so the
     * redraw runs later on that thread's looper.
     */
    private Handler mHandler = new Handler();
    
    public ConversationViewManager(MainActivity activity) {
        mMainActivity = activity;
        // The base context is used for toasts, strings and colors in the click handler and in
        // getView.
        mContext = activity.getBaseContext();
    }
    
    /**
     * The adapter keeps the service reference it is built with, so the service should be set
     * before setupList or the first updateConvList. The click listener and getView read this field
     * on each use.
     */
    public void setService(InterpttService service) {
        mService = service;
    }
    
    public View createView(LayoutInflater inflater, ViewGroup container) {
        // Inflated with attachToRoot false, so the returned view is added to the container by the
        // caller.
        View view = inflater.inflate(R.layout.view_message, container, false);

        mLVMessage = view.findViewById(R.id.lv_message);
        mLVMessage.setOnItemClickListener(mConversationOnItemClickListener);
        
        // add filter ----------------------
        View v = inflater.inflate(R.layout.conv_filter, container, false);
        // Only the EditText from the filter layout is kept, and it becomes the list's header row,
        // so every position the list reports is one more than the adapter index.
        mETFilter = v.findViewById(R.id.et_filter);
        mETFilter.addTextChangedListener(new TextWatcher(){
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keystrokes made before an adapter exists are ignored. Calling getFilter also
                // reloads the adapter's rows from the service, so each keystroke filters the
                // latest conversations rather than the previous result.
                if(convAdapter == null || convAdapter.getFilter() == null)
                    return;
                convAdapter.getFilter().filter(s);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void afterTextChanged(Editable s) {}
        });

        // A ListView header needs AbsListView.LayoutParams: full width, with the height wrapping
        // the text box.
        mETFilter.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        mLVMessage.addHeaderView(mETFilter);

        return view;
    }
    
    private AdapterView.OnItemClickListener mConversationOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position 0 is the filter header
            MyConversation conv = convAdapter.getConv(position-1);
            // A row is the user's own conversation when both its type and its id match the
            // service's current mic target. Only that row opens the chat screen; any other row is
            // made the talk target instead.
            boolean myselfConv = (conv.convType == mService.getMicTargetType()
                && conv.convId == mService.getMicTargetId());
            
            if(myselfConv) {
                // conv type 1 is a group, group 1000 is the all-user group
                if(conv.convType == MyConversation.CONV_GROUP
                    && conv.convId == 1000
                    && mService.getForbidNormalEnterAllgroup()) {
                    // A weight of 0 marks an ordinary member, who is stopped with a toast when the
                    // service forbids normal users from entering the all-user group. Any other
                    // weight goes on to the chat screen.
                    int myWeight = mService.groupWeight(mService.getMyUserId(), 1000);
                    if(myWeight == 0) {
                        AppCommonUtil.showToast(mContext, R.string.forbid_normal_enter_allgroup);
                        return;
                    }
                }

                // ChatActivity gets the conversation through the conv_type and conv_id extras. Its
                // result returns to MainActivity under REQUEST_CODE_LAUNCH_CHAT.
                Intent intent = new Intent(mMainActivity, ChatActivity.class);
                intent.putExtra("conv_type", conv.convType);
                intent.putExtra("conv_id", conv.convId);
                mMainActivity.startActivityForResult(intent, AppConstants.REQUEST_CODE_LAUNCH_CHAT);
            }
            else {
                // Switching the talk target here does not open the chat. A later tap, once the row
                // matches the mic target, does.
                mService.talkto(conv.convType, conv.convId);
            }
        }
    };
    
    /**
     * Always builds a new adapter, which drops any earlier filter result, then loads and shows the
     * current conversations.
     */
    public void setupList() {
        convAdapter = new ConversationAdapter(mService);
        mLVMessage.setAdapter(convAdapter);
        updateConvList();
    }
    
    /**
     * Can run before setupList, in which case it creates the adapter itself. With text in the
     * filter box, the fresh rows are filtered again and the filter's publishResults redraws the
     * list. With an empty box, the redraw is posted through mHandler instead of running at once.
     */
    public void updateConvList() {
        if(convAdapter == null) {
            convAdapter = new ConversationAdapter(mService);
            mLVMessage.setAdapter(convAdapter);
        }
            
        convAdapter.updateData();
        String filter = mETFilter.getText().toString();
        if(filter != null && !filter.equals("")) {
            convAdapter.getFilter().filter(filter);
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    convAdapter.notifyDataSetChanged();
                }
            });
        }
    }
    
    public boolean filterHasFocus() {
        return mETFilter.hasFocus();
    }
    
    /**
     * Clearing the text fires onTextChanged with an empty string, so the filter shows every
     * conversation again before focus is dropped.
     */
    public void abandonFilterFocus() {
        mETFilter.setText("");
        mETFilter.clearFocus();
    }
    

    /**
     * The rows are whatever list mConversations holds: either the service's shown conversations or
     * a filtered list published by ArrayFilter. mLock guards the reads and swaps of that reference
     * between the UI thread and the filter's worker thread.
     */
    class ConversationAdapter extends BaseAdapter implements Filterable {
        private List<MyConversation> mConversations;
        private LayoutInflater mInflater;
        private final InterpttService service;
        private ArrayFilter mFilter;
        /**
         * A snapshot taken at the start of each filter pass; matching runs against a copy of it
         * rather than against the live row list.
         */
        private ArrayList<MyConversation> mOriginalValues;
        private final Object mLock = new Object();

        public ConversationAdapter(InterpttService service) {
            super();
            this.service = service;
            mConversations = new ArrayList<>();
            mInflater = mMainActivity.getLayoutInflater();
        }          
        
        /**
         * Replaces the rows with the service's shown conversations under mLock. With no service,
         * the row list is left empty.
         */
        public void updateData() {
            synchronized (mLock) {
                if(mConversations == null)
                    return;

                mConversations.clear();
                if(service == null)
                    return;

                mConversations = service.getShowConversations();
            }
        }
        
        /**
         * Returns null only when no list is set; an index outside the list throws from List.get.
         */
        public MyConversation getConv(int index) {
            if(mConversations == null)
                return null;
            
            return mConversations.get(index);
        }

        @Override
        public Filter getFilter() {
            if (mFilter == null) {
                mFilter = new ArrayFilter();
            }
            synchronized (mLock) {
                mConversations = service.getShowConversations();
            }
            notifyDataSetChanged();
            return mFilter;
        }
        
        @Override
        public int getCount() {
            if(mConversations == null)
                return 0;
            
            return mConversations.size();
        }

        @Override
        public Object getItem(int i) {
            return mConversations.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the id, so ids change whenever the list is filtered or
            // reloaded.
            return i;
        }
        
        public void setItem(int i, MyConversation conv) {
            // Replaces the row in place without notifying the list, so the caller must trigger a
            // redraw.
            mConversations.set(i, conv);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            MessageViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                // Inflated without a parent; the ListView supplies its own layout params when it
                // adds the row.
                final View convertView = mInflater.inflate(R.layout.listitem_conversation, null);
                viewHolder = new MessageViewHolder();
                viewHolder.tvName = convertView.findViewById(R.id.tv_conv_name);
                viewHolder.tvRole = convertView.findViewById(R.id.tv_conv_role);
                viewHolder.tvUserCount = convertView.findViewById(R.id.tv_conv_user_count);
                viewHolder.tvMsgCount = convertView.findViewById(R.id.tv_conv_msg_count);
                viewHolder.tvAbstract = convertView.findViewById(R.id.tv_msg_abstract);
                viewHolder.tvLatestTime = convertView.findViewById(R.id.tv_latest_time);
                viewHolder.tvTalker = convertView.findViewById(R.id.tv_conv_talker);
                viewHolder.civAvatar = convertView.findViewById(R.id.iv_conv_avatar);
                viewHolder.ivDevice = convertView.findViewById(R.id.iv_device);
                viewHolder.ivVideo = convertView.findViewById(R.id.iv_conv_video);
                viewHolder.ivVoice = convertView.findViewById(R.id.iv_conv_voice);
                viewHolder.ivNoPtt = convertView.findViewById(R.id.iv_forbid_ptt);
                viewHolder.ivNoSeeloc = convertView.findViewById(R.id.iv_forbid_see_loc);
                viewHolder.ivNoMsg = convertView.findViewById(R.id.iv_forbid_msg);
                convertView.setTag(viewHolder);

                view = convertView;
            } else {
                viewHolder = (MessageViewHolder) view.getTag();
            }

            // Recycled rows keep their old visibility, so the three group-restriction icons are
            // hidden first. They are shown again below only for groups that set the matching flag.
            viewHolder.ivNoPtt.setVisibility(View.INVISIBLE);
            viewHolder.ivNoSeeloc.setVisibility(View.INVISIBLE);
            viewHolder.ivNoMsg.setVisibility(View.INVISIBLE);

            // Without a service, the row comes back with only the restriction icons reset.
            if(mService == null)
                return view;
            
            MyConversation conv = null;
            if(mConversations != null)
                conv = mConversations.get(i);

            ChatMessageBean messageBean = null;
            if(conv != null)
                messageBean = conv.latestMsg;

            // content abstract
            if(messageBean != null) {
                // Example: a group message of content type 2 from a user shown as Ann gives
                // "Ann:[" + picture string + "]". A user message of type 0 gives its content text
                // alone.
                String abstractText = "";
                // group messages are prefixed with the sender's name
                if(messageBean.getTarget_type() == MyConversation.CONV_GROUP) {
                    User sender = mService.getUser(messageBean.getFrom_id());
                    if(sender != null) {
                        abstractText += sender.showName();
                        abstractText += ":";
                    }
                }
                int ctype = messageBean.getContent_type();
                if(ctype == 0)
                    abstractText += messageBean.getContent();
                else if(ctype == 1)
                    abstractText += ("[" + mContext.getString(R.string.ptt) + "]");
                else if(ctype == 2)
                    abstractText += ("[" + mContext.getString(R.string.picture) + "]");
                else if(ctype == 3)
                    abstractText += ("[" + mContext.getString(R.string.video) + "]");
                else if(ctype == 4)
                    abstractText += ("[" + mContext.getString(R.string.broadcast) + "]");
                else if(ctype == 5)
                    abstractText += ("[" + mContext.getString(R.string.location) + "]");
                else if(ctype == 6)
                    abstractText += ("[" + mContext.getString(R.string.file) + "]");
                else
                    abstractText += ("[" + mContext.getString(R.string.unknown) + "]");
                    
                viewHolder.tvAbstract.setText(abstractText);
                
                // The message time in epoch milliseconds is formatted as month/day/year
                // hour:minute, in the default locale and time zone, and then passed to
                // AppCommonUtil.getTimeShort.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");
                String timeText = simpleDateFormat.format(new Date(messageBean.getTime()));
                viewHolder.tvLatestTime.setText(AppCommonUtil.getTimeShort(timeText));
            } else {
                viewHolder.tvAbstract.setText("");
                viewHolder.tvLatestTime.setText("");
            }
            

            // display name
            if(conv != null) {
                User convUser = null;
                if(conv.convType == MyConversation.CONV_USER) {
                    convUser = mService.getUser(conv.convId);
                    if(convUser != null) {
                        viewHolder.tvName.setText(convUser.showName());
                        String avatarpath = mService.getUserAvatarPath(conv.convId);
                        boolean avatarSet = false;
                        // Online users get a colored avatar and a white name, or an app-blue name
                        // on the logged-in user's own row. Offline users get a gray name and a
                        // greyed copy of their avatar. Either way, when there is no avatar path or
                        // the file gives no bitmap, the default avatar of the matching tone is
                        // used.
                        if(convUser.online) {
                            if(convUser.iId == mService.getMyUserId()) {
                                viewHolder.tvName.setTextColor(mMainActivity.getResources().getColor(R.color.app_blue));
                            }
                            else {
                                viewHolder.tvName.setTextColor(mMainActivity.getResources().getColor(R.color.white));
                            }
                            
                            if(avatarpath != null) {
                                Bitmap bitmap = AppCommonUtil.getLocalBitmap(avatarpath);
                                if(bitmap != null) {
                                    viewHolder.civAvatar.setImageBitmap(bitmap);
                                    avatarSet = true;
                                }
                            }
                            if(!avatarSet) {
                                viewHolder.civAvatar.setImageResource(R.drawable.ic_default_avatar);
                            }
                        } else {
                            viewHolder.tvName.setTextColor(mMainActivity.getResources().getColor(R.color.gray_90));
                            
                            if(avatarpath != null) {
                                Bitmap bitmap = AppCommonUtil.getLocalBitmap(avatarpath);
                                if(bitmap != null) {
                                    bitmap = AppCommonUtil.convertGreyImg(bitmap);
                                    viewHolder.civAvatar.setImageBitmap(bitmap);
                                    avatarSet = true;
                                }
                            }
                            if(!avatarSet) {
                                viewHolder.civAvatar.setImageResource(R.drawable.ic_default_avatar_gray);
                            }
                        }
                        // audio source 8: user talks through an external device
                        if(convUser.online && convUser.audioSource == 8) {
                            viewHolder.ivDevice.setVisibility(View.VISIBLE);
                        }
                        else
                            viewHolder.ivDevice.setVisibility(View.INVISIBLE);
                            
                        // The member count applies only to group rows.
                        viewHolder.tvUserCount.setVisibility(View.GONE);
                        
                        // role 2: manager, role 1: monitor
                        if(convUser.role == 2) {
                            viewHolder.tvRole.setVisibility(View.VISIBLE);
                            viewHolder.tvRole.setBackground(mMainActivity.getDrawable(R.drawable.shape_btn_orange));
                            viewHolder.tvRole.setText(R.string.ent_role_manager);
                        } else if(convUser.role == 1) {
                            viewHolder.tvRole.setVisibility(View.VISIBLE);
                            viewHolder.tvRole.setBackground(mMainActivity.getDrawable(R.drawable.shape_btn_green));
                            viewHolder.tvRole.setText(R.string.ent_role_monitor);
                        } else
                            viewHolder.tvRole.setVisibility(View.GONE);
                    }
                } else {
                    // Role badges apply only to user rows.
                    viewHolder.tvRole.setVisibility(View.GONE);
                    Group group = mService.getGroup(conv.convId);
                    if(group != null) {
                        if(group.bForbidNormalPtt) {
                            viewHolder.ivNoPtt.setVisibility(View.VISIBLE);
                        }
                        if(group.bForbidNormalSeeLoc) {
                            viewHolder.ivNoSeeloc.setVisibility(View.VISIBLE);
                        }
                        if(group.bForbidNormalMessage) {
                            viewHolder.ivNoMsg.setVisibility(View.VISIBLE);
                        }

                        String gname = group.name;
                        // An empty name for group 1000 is replaced by the ent_group string; other
                        // groups show their name as stored.
                        if(conv.convId == 1000 && gname.length() == 0)
                            gname = mMainActivity.getString(R.string.ent_group);
                        viewHolder.tvName.setText(gname);
                        viewHolder.tvName.setTextColor(mMainActivity.getResources().getColor(R.color.white));
                        if(conv.convId == 1000)
                            viewHolder.civAvatar.setImageResource(R.drawable.ic_alluser_group);
                        else
                            viewHolder.civAvatar.setImageResource(R.drawable.ic_group);

                        viewHolder.tvUserCount.setVisibility(View.VISIBLE);
                        // Counts members the service reports as online. For example, 3 of 10
                        // members online shows "(3/10)". Members the service cannot resolve count
                        // as offline but still add to the total.
                        int online = 0;
                        for(GroupMember gm : group.allMembers.values()) {
                            User gu = mService.getUser(gm.uid);
                            if(gu != null && gu.online)
                                online++;
                        }
                        viewHolder.tvUserCount.setText("("+online+"/"+group.allMembers.size()+")");
                        
                        viewHolder.ivDevice.setVisibility(View.INVISIBLE);
                    }
                }

                // talkerIds maps to user ids. The first non-null value in the map's iteration
                // order becomes the talker shown, so with several talkers only one name appears.
                // An id the service does not know shows an empty name.
                if(conv.talkerIds.size() > 0) {
                    Integer talker = null;
                    User talkUser = null;
                    for(Map.Entry<Integer, Integer> entry : conv.talkerIds.entrySet()) {
                        talker = entry.getValue();
                        if(talker != null)
                            break;
                    }
                    if(talker != null)
                        talkUser = mService.getUser(talker);
                    viewHolder.tvTalker.setText(talkUser != null ? talkUser.showName() : "");
                }
                else {
                    viewHolder.tvTalker.setText("");
                }

                // Uses the same mic-target test as the click handler, so the row a tap would open
                // as a chat is the one highlighted.
                boolean myselfConv = (conv.convType == mService.getMicTargetType() 
                                        && conv.convId == mService.getMicTargetId());
                if(myselfConv) {
                    view.setBackgroundColor(mContext.getResources().getColor(R.color.conv_bg_talkto));
                }
                else {
                    view.setBackgroundColor(mContext.getResources().getColor(R.color.conv_bg_normal));
                }
                
                if(conv.unreadMessageCount > 0) {
                    viewHolder.tvMsgCount.setVisibility(View.VISIBLE);
                    // Counts from 1 to 99 show the number; anything above 99 shows an ellipsis so
                    // the badge stays short.
                    if(conv.unreadMessageCount > 99)
                        viewHolder.tvMsgCount.setText("...");
                    else
                        viewHolder.tvMsgCount.setText(""+conv.unreadMessageCount);
                } else {
                    viewHolder.tvMsgCount.setVisibility(View.INVISIBLE);
                }

                // A red video icon appears while the conversation has any casting; otherwise the
                // slot holds a transparent drawable.
                viewHolder.ivVideo.setImageResource(conv.castings.size() > 0 ? R.drawable.video_red : R.drawable.transp);

                // With voice blocked, the icon is a muted red one while someone talks and an off
                // icon otherwise. Without blocking, it is a red icon while someone talks and
                // transparent otherwise.
                if(conv.blockVoice) {
                    viewHolder.ivVoice.setImageResource(conv.talkerIds.size() > 0 ? R.drawable.voice_red_mute : R.drawable.group_voice_off);
                }
                else {
                    viewHolder.ivVoice.setImageResource(conv.talkerIds.size() > 0 ? R.drawable.voice_red : R.drawable.transp);
                }
            }

            return view;
        }
        
        /**
         * <p>Keeps only the conversations whose user or group name contains the supplied text.</p>
         */
        private class ArrayFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence prefix) {
                FilterResults results = new FilterResults();

                synchronized (mLock) {
                    mOriginalValues = new ArrayList<MyConversation>(mConversations);
                }

                if (prefix == null || prefix.length() == 0) {
                    ArrayList<MyConversation> list;
                    synchronized (mLock) {
                        list = new ArrayList<MyConversation>(mOriginalValues);
                    }
                    results.values = list;
                    results.count = list.size();
                } else {
                    ArrayList<MyConversation> list;
                    synchronized (mLock) {
                        list = new ArrayList<MyConversation>(mOriginalValues);
                    }
                    final int count = list.size();
                    final ArrayList<MyConversation> newValues = new ArrayList<MyConversation>();

                    for (int i = 0; i < count; i++) {
                        final MyConversation value = list.get(i);
                        if(value.convType == MyConversation.CONV_USER) {
                            User u = mService.getUser(value.convId);
                            if(u != null) {
                                if(u.showName().contains(prefix) || u.name.contains(prefix))
                                    newValues.add(value);
                            }
                        } else if(value.convType == MyConversation.CONV_GROUP){
                            Group g = mService.getGroup(value.convId);
                            if(g != null) {
                                if(g.name.contains(prefix))
                                    newValues.add(value);
                            }
                        }
                    }

                    results.values = newValues;
                    results.count = newValues.size();
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread and replaces the rows with the filter result. An empty
                // result invalidates the list instead of only notifying a change.
                mConversations = (List<MyConversation>) results.values;
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        }
        
    }
    
    /**
     * Stored as each row's tag, so recycled rows reuse these child views instead of calling
     * findViewById again.
     */
    static class MessageViewHolder {
        NiceImageView civAvatar;
        TextView tvName;
        TextView tvRole;
        TextView tvUserCount;
        TextView tvAbstract;
        TextView tvLatestTime;
        TextView tvTalker;
        TextView tvMsgCount;
        ImageView ivDevice;
        ImageView ivVideo;
        ImageView ivVoice;
        ImageView ivNoPtt;
        ImageView ivNoSeeloc;
        ImageView ivNoMsg;
    }
}
