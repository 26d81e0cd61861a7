/*
 * Shows the members of one group, whose id comes from the launching intent's extras, and lets the
 * user edit a member's group settings in a detail dialog. Once the service is available,
 * serviceConnected builds MemberListAdapter, hooks the search box to its filter and calls
 * refreshShow. Every later group update for this id calls refreshShow again, which reloads the
 * list and redraws the open dialog. Adding members goes out to SelectUsers and comes back through
 * onActivityResult, which asks the service to add each returned uid.
 */
package com.belletor.dispatch.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belletor.dispatch.AppConstants;
import com.belletor.dispatch.R;
import com.belletor.dispatch.utils.AppCommonUtil;
import com.belletor.dispatch.view.NiceImageView;
import com.belletor.pttlib.model.Group;
import com.belletor.pttlib.model.GroupMember;
import com.belletor.pttlib.model.MyConversation;
import com.belletor.pttlib.model.User;
import com.belletor.pttlib.service.InterpttService;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives group callbacks through onGroupUpdated and onGroupRemoved, and clicks on the member
 * list as its OnItemClickListener; mGroupId scopes every callback and every service query.
 */
public class GroupDetail extends BaseActivity implements AdapterView.OnItemClickListener {

    private ListView myList;
    private MemberListAdapter myAdapter;
    private int mGroupId;
    private int mUserId;//在显示成员信息详情ITEM时用来记录对应的USERID
    private LinearLayout mLLSetting;
    /**
     * The member detail dialog most recently opened by onItemClick; it is replaced on each item
     * click and read later by refreshShow, onGroupRemoved and the dialog's send button.
     */
    private AlertDialog groupItemDialog;
    private EditText mETFilter;
    /**
     * Caches a row's child views so getView can skip the findViewById lookups on a recycled row;
     * stored as the row view's tag.
     */
    static class ViewHolder {
        NiceImageView civAvatar;
        TextView tvNick;
        TextView tvRole;
        TextView tvId;
        ImageView ivDumb;
        ImageView ivRole;
        ImageView ivMute;
        ImageView ivMicLevel;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without extras the toolbar is left unwired and mGroupId stays 0.
        if (getIntent() != null && getIntent().getExtras() != null){
            // The caller must pass the group id under "group_id"; later service queries and the
            // group callbacks are all matched against it.
            mGroupId = getIntent().getExtras().getInt("group_id");

            mIVBarLeft.setImageResource(R.drawable.arrow_left);
            mIVBarLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            mLLSetting = findViewById(R.id.ll_group_setting);
            mLLSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(GroupDetail.this, GroupSetting.class);
                    // GroupSetting receives the group id under the same key this activity was
                    // launched with.
                    intent.putExtra("group_id", mGroupId);
                    startActivity(intent);
                }
            });

            //处于群组内时,不显示LCD,不显示按住说话
            mLLLcd.setVisibility(View.GONE);
            mLLSendPtt.setVisibility(View.GONE);

        }

    }

    @Override
    protected void serviceConnected() {
        myList = findViewById(R.id.lv_members);
        // The adapter starts empty; refreshShow below fills it from the service.
        myAdapter = new MemberListAdapter(mService);
        myList.setAdapter(myAdapter);
        myList.setOnItemClickListener(this);

        //下面代码增加对联系人昵称、企业注释或ID的搜索功能
        mETFilter = findViewById(R.id.et_filter);
        mETFilter.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke calls getFilter, which reloads all members, and then filters them
                // asynchronously, so the result reflects the whole text typed so far.
                if (myAdapter != null && myAdapter.getFilter() != null)
                myAdapter.getFilter().filter(s);
                }
            @Override
            public void afterTextChanged(Editable s) {}
            });

        // Runs after the adapter and search box exist, since refreshShow clears and refills the
        // adapter and reads the search text.
        refreshShow();
        //群组1000中不显示增加群成员按钮
        if (mGroupId != 1000){
            // For group id 1000 no add button is set up at all. For other groups it appears only
            // when groupWeight reports more than 1 for the current user; a weight of 1 leaves the
            // right toolbar icon unchanged.
            int myUid = mService.getMyUserId();
            int weight  =  mService.groupWeight(myUid, mGroupId);
            if (weight > 1) {
                mIVBarRight.setImageResource(R.drawable.ic_new_user);
                mIVBarRight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Checked at click time rather than when the button is set up, since the
                        // connection can drop while the screen is open.
                        if (mService.getConnectionState() != InterpttService.ConnState.CONNECTION_STATE_CONNECTED) {
                            AppCommonUtil.showToast(GroupDetail.this, R.string.please_connect_server_app);
                            return;
                        }
                        Intent intent = new Intent(GroupDetail.this, SelectUsers.class);
                        // The same request code is passed as the purpose extra and to
                        // startActivityForResult, so onActivityResult can match the returned
                        // selection.
                        intent.putExtra("select_purpose", AppConstants.REQUEST_CODE_ADD_GROUP_MEMBER);
                        intent.putExtra("type_id", mGroupId);
                        startActivityForResult(intent, AppConstants.REQUEST_CODE_ADD_GROUP_MEMBER);
                    }
                });
            }
        }
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_group_detail;
    }

    @Override
    public void onGroupUpdated(int groupId) {
        // Updates for other groups are ignored; for this group the list and any open member dialog
        // are rebuilt.
        if (groupId == mGroupId) {
            refreshShow();
        }
    }

    @Override
    public void onGroupRemoved(int groupId) {
        // The dialog is dismissed before finish so it closes together with the screen.
        if (groupId == mGroupId) {
            if (groupItemDialog != null)
                groupItemDialog.dismiss();
            finish();
        }
    }

    // 如果对组的成员信息详情界面正在显示，将对应的组ID和USER ID 传入，  更新对应的按钮状态
    private void refreshShow(){
        // Returns quietly when the service is not bound or no longer knows the group; the list
        // then keeps its previous contents.
        if (mService == null)
            return;
        Group group = mService.getGroup(mGroupId);
        if (group == null)
            return;
        // Role, mic level, dumb and mute clicks in the dialog only send requests to the service.
        // The open dialog's icons change only here, when a group update arrives and the member is
        // read again by mUserId.
        // The member was removed from the group while its dialog was open: the dialog closes and
        // the list below drops the member.
        if (groupItemDialog != null && groupItemDialog.isShowing() && group.allMembers.get(mUserId) == null)
            groupItemDialog.dismiss();
        // After the dismiss above, this block is skipped for a removed member, so member is
        // non-null here whenever the dialog is still showing.
        if (groupItemDialog != null && groupItemDialog.isShowing()){//如果对应组的当前选项正在显示
            GroupMember member = group.allMembers.get(mUserId);//则获取对应选项组内USER值，并更新角色
            final ImageView ivRoleMember = groupItemDialog.findViewById(R.id.iv_role_member);
            final ImageView ivRoleMonitor = groupItemDialog.findViewById(R.id.iv_role_monitor);
            final ImageView ivRoleManager = groupItemDialog.findViewById(R.id.iv_role_manager);
            // Role values 0, 1 and 2 select the member, monitor and manager radio icon; any other
            // value leaves the three icons as they were.
            if (member.role == 0) {
                ivRoleMember.setImageResource(R.drawable.radiobutton_on);
                ivRoleMonitor.setImageResource(R.drawable.radiobutton_off);
                ivRoleManager.setImageResource(R.drawable.radiobutton_off);
            } else  if (member.role == 1) {
                ivRoleMember.setImageResource(R.drawable.radiobutton_off);
                ivRoleMonitor.setImageResource(R.drawable.radiobutton_on);
                ivRoleManager.setImageResource(R.drawable.radiobutton_off);
            } else  if (member.role == 2) {
                ivRoleMember.setImageResource(R.drawable.radiobutton_off);
                ivRoleMonitor.setImageResource(R.drawable.radiobutton_off);
                ivRoleManager.setImageResource(R.drawable.radiobutton_on);
            }

            ImageView ivLevelLow = groupItemDialog.findViewById(R.id.iv_level_low);
            ImageView ivLevelMid = groupItemDialog.findViewById(R.id.iv_level_mid);
            ImageView ivLevelHigh = groupItemDialog.findViewById(R.id.iv_level_high);
            // Mic levels 0, 1 and 2 map to the low, mid and high icons in the same way.
            if (member.micLevel == 0) {
                ivLevelLow.setImageResource(R.drawable.radiobutton_on);
                ivLevelMid.setImageResource(R.drawable.radiobutton_off);
                ivLevelHigh.setImageResource(R.drawable.radiobutton_off);
            }
            else if (member.micLevel == 1) {
                ivLevelLow.setImageResource(R.drawable.radiobutton_off);
                ivLevelMid.setImageResource(R.drawable.radiobutton_on);
                ivLevelHigh.setImageResource(R.drawable.radiobutton_off);
            }
            else if (member.micLevel == 2) {
                ivLevelLow.setImageResource(R.drawable.radiobutton_off);
                ivLevelMid.setImageResource(R.drawable.radiobutton_off);
                ivLevelHigh.setImageResource(R.drawable.radiobutton_on);
            }
            ((ImageView)groupItemDialog.findViewById(R.id.iv_dumb)).setImageResource(member.dumb ? R.drawable.checkbox_on : R.drawable.checkbox_off);
            ((ImageView)groupItemDialog.findViewById(R.id.iv_mute)).setImageResource(member.mute ? R.drawable.checkbox_on : R.drawable.checkbox_off);
        }

        myAdapter.clear();
        // The title follows the group name, so a rename that arrives as a group update is shown.
        mTVBarTitle.setText(group.name);
        // Reloads every member of the group from the service, narrowed again by the search text.
        myAdapter.refresh();
        // The filter is reapplied only when text is present. getFilter reloads all members first;
        // for example, with "7" in the box, the refreshed list is narrowed back to users whose
        // name, comment or id contains 7.
        if (mETFilter.length() > 0)
            myAdapter.getFilter().filter(mETFilter.getText());
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, including a cancelled selection, returns before the
        // base class sees it.
        if (resultCode != RESULT_OK)
            return;
        if (requestCode == AppConstants.REQUEST_CODE_ADD_GROUP_MEMBER) {
            if (mService.getConnectionState() != InterpttService.ConnState.CONNECTION_STATE_CONNECTED) {
                AppCommonUtil.showToast(GroupDetail.this, R.string.please_connect_server_app);
                return;
            }
            if (data.getExtras() == null)
                return;
            // The target group is read from the returned extras rather than from mGroupId.
            int groupId = data.getExtras().getInt("type_id");
            String memberIdList = (String) data.getExtras().get("members");	//uidlist in the format of "uid1,uid2,"...
            if(memberIdList == null || memberIdList.length() == 0)
                return;
            // split drops trailing empty strings and the length check skips inner ones. For
            // example, "12,34," becomes changeGroupMember(true, groupId, 12) followed by the same
            // call for 34. A piece that is not a number makes Integer.valueOf throw
            // NumberFormatException.
            String[] memberIdArray = memberIdList.split(",");
            for (String memberIdStr : memberIdArray) {
                if (memberIdStr.length() > 0) {
                    int mUid = Integer.valueOf(memberIdStr);
                    mService.changeGroupMember(true, groupId, mUid);
                }
            }
        }
        // Reached only when none of the early returns above fired.
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mService == null)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        final View inputView = inflater.inflate(R.layout.group_member_detail,null);

        // The dialog view is already inflated, but if the group, member or user lookup returns
        // null, nothing is shown and mUserId keeps its previous value.
        final Group group = mService.getGroup(mGroupId);
        if (group == null)
            return;
        // position indexes the adapter's current, possibly filtered, list, so it matches the row
        // the user tapped.
        final GroupMember member = myAdapter.getMember(position);
        if (member == null)
            return;
        final User user = mService.getUser(member.uid);
        if (user == null)
            return;

        // Recorded so refreshShow can find this member again in later group updates while the
        // dialog is open.
        mUserId = member.uid;
        builder.setView(inputView);
        TextView tvId = inputView.findViewById(R.id.tv_group_member_detail_id);
        tvId.setText(String.valueOf(member.uid));

        TextView tvNick = inputView.findViewById(R.id.tv_group_member_detail_name);
        tvNick.setText(user.showName());
        TextView tvOnline = inputView.findViewById(R.id.tv_group_member_detail_online);
        // Only the offline case sets a text color; the online text keeps the layout's color.
        if (user.online) {
            tvOnline.setText(getString(R.string.connected));
        } else {
            tvOnline.setText(getString(R.string.disconnected));
            tvOnline.setTextColor(ContextCompat.getColor(this,R.color.gray_b0));
        }
        final ImageView ivRoleMember = inputView.findViewById(R.id.iv_role_member);
        final ImageView ivRoleMonitor = inputView.findViewById(R.id.iv_role_monitor);
        final ImageView ivRoleManager = inputView.findViewById(R.id.iv_role_manager);
        if (member.role == 0) {
            ivRoleMember.setImageResource(R.drawable.radiobutton_on);
            ivRoleMonitor.setImageResource(R.drawable.radiobutton_off);
            ivRoleManager.setImageResource(R.drawable.radiobutton_off);
        } else if (member.role == 1) {
            ivRoleMember.setImageResource(R.drawable.radiobutton_off);
            ivRoleMonitor.setImageResource(R.drawable.radiobutton_on);
            ivRoleManager.setImageResource(R.drawable.radiobutton_off);
        } else if (member.role == 2) {
            ivRoleMember.setImageResource(R.drawable.radiobutton_off);
            ivRoleMonitor.setImageResource(R.drawable.radiobutton_off);
            ivRoleManager.setImageResource(R.drawable.radiobutton_on);
        }

        // Values 0, 1 and 2 sent here use the same role numbering the icons above display, for the
        // member and group captured when the dialog opened.
        ivRoleMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mService.setGroupRole(member.uid, group.id, 0);
             }
        });
        ivRoleMonitor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mService.setGroupRole(member.uid, group.id, 1);
             }
        });
        ivRoleManager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mService.setGroupRole(member.uid, group.id, 2);
             }
        });


        final ImageView ivLevelLow = inputView.findViewById(R.id.iv_level_low);
        final ImageView ivLevelMid = inputView.findViewById(R.id.iv_level_mid);
        final ImageView ivLevelHigh = inputView.findViewById(R.id.iv_level_high);

        if (member.micLevel == 0) {
            ivLevelLow.setImageResource(R.drawable.radiobutton_on);
            ivLevelMid.setImageResource(R.drawable.radiobutton_off);
            ivLevelHigh.setImageResource(R.drawable.radiobutton_off);
        }
        else if (member.micLevel == 1) {
            ivLevelLow.setImageResource(R.drawable.radiobutton_off);
            ivLevelMid.setImageResource(R.drawable.radiobutton_on);
            ivLevelHigh.setImageResource(R.drawable.radiobutton_off);
        }
        else if (member.micLevel == 2) {
            ivLevelLow.setImageResource(R.drawable.radiobutton_off);
            ivLevelMid.setImageResource(R.drawable.radiobutton_off);
            ivLevelHigh.setImageResource(R.drawable.radiobutton_on);
        }

        // Level requests use the same 0 to 2 numbering as the low, mid and high icons.
        ivLevelLow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mService.setMicLevel(member.uid, group.id, 0);
             }
        });
        ivLevelMid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mService.setMicLevel(member.uid, group.id, 1);
             }
        });
        ivLevelHigh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mService.setMicLevel(member.uid, group.id, 2);
             }
        });


          final ImageView ivDumb = inputView.findViewById(R.id.iv_dumb);
        ivDumb.setImageResource(member.dumb ? R.drawable.checkbox_on : R.drawable.checkbox_off);
        ivDumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the opposite of member.dumb as held by the member object captured when the
                // dialog opened; a member shown with dumb false is sent true. The mute handler
                // below works the same way.
                mService.setDumb(member.uid, group.id, !member.dumb);
             }
        });
        final ImageView ivMute = inputView.findViewById(R.id.iv_mute);
        ivMute.setImageResource(member.mute ? R.drawable.checkbox_on : R.drawable.checkbox_off);
        ivMute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mService.setMute(member.uid, group.id, !member.mute);
             }
        });

        final TextView tvDelete = inputView.findViewById(R.id.tv_delete_group_member);
        tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removal takes two steps: a live connection at click time, then a confirmation.
                // Only the positive button sends changeGroupMember with false for this uid in
                // group.id.
                if (mService.getConnectionState() != InterpttService.ConnState.CONNECTION_STATE_CONNECTED) {
                    AppCommonUtil.showToast(GroupDetail.this, R.string.please_connect_server_app);
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(GroupDetail.this)
                        .setTitle(getString(R.string.notif))
                        .setMessage(getString(R.string.confirm_delete_group_member))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mService.changeGroupMember(false, group.id, member.uid);
                            }
                        }).setNegativeButton(getString(R.string.cancel), null);
                builder.show();
          }
        });

        // Comparing the two group weights decides whether the control labels turn black and the
        // delete option becomes visible. A member whose weight is equal to or above the current
        // user's keeps the layout's label colors and delete visibility. The click listeners above
        // are attached in both cases.
        int me = mService.getMyUserId();
        int myWeight = mService.groupWeight(me, mGroupId);
        int weight = mService.groupWeight(member.uid, mGroupId);
        if (myWeight > weight) {
            TextView tvRoleMember = inputView.findViewById(R.id.tv_role_member);
            TextView tvRoleMonitor = inputView.findViewById(R.id.tv_role_monitor);
            TextView tvRoleManager = inputView.findViewById(R.id.tv_role_manager);
            tvRoleMember.setTextColor(getResources().getColor(R.color.black));
            tvRoleMonitor.setTextColor(getResources().getColor(R.color.black));
            tvRoleManager.setTextColor(getResources().getColor(R.color.black));
            TextView tvLevelLow = inputView.findViewById(R.id.tv_level_low);
            TextView tvLevelMid = inputView.findViewById(R.id.tv_level_mid);
            TextView tvLevelHigh = inputView.findViewById(R.id.tv_level_high);
            tvLevelLow.setTextColor(getResources().getColor(R.color.black));
            tvLevelMid.setTextColor(getResources().getColor(R.color.black));
            tvLevelHigh.setTextColor(getResources().getColor(R.color.black));

            TextView tvDumb = inputView.findViewById(R.id.tv_dumb);
            TextView tvMute = inputView.findViewById(R.id.tv_mute);
            tvDumb.setTextColor(getResources().getColor(R.color.black));
            tvMute.setTextColor(getResources().getColor(R.color.black));
            tvDelete.setVisibility(View.VISIBLE);
        }

        final TextView tvSend = inputView.findViewById(R.id.tv_group_member_detail_send_msg);
        tvSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the chosen member back to the activity that started this one for a result,
                // as a user conversation keyed by uid, then closes the dialog and this screen.
                Intent intent = new Intent();
                intent.putExtra("auto_chat_type", MyConversation.CONV_USER); //0--uid, 1--groupid
                intent.putExtra("auto_chat_id", member.uid);
                GroupDetail.this.setResult(RESULT_OK, intent);
                groupItemDialog.dismiss();
                finish();
            }
        });
        // Runs after the weight check, so group 1000 hides the delete option even when the
        // comparison made it visible.
        if (mGroupId == 1000){//群组1000中不显示删除群成员选项
            tvDelete.setVisibility(View.GONE);
        }

        // show returns the created dialog, which is kept so refreshShow and onGroupRemoved can
        // reach it.
        groupItemDialog = builder.show();
    }

    //GroupMemberListAdapter
    class MemberListAdapter extends BaseAdapter {
        private final InterpttService service;
        /**
         * The list the ListView displays. refresh and getFilter replace it with the service's
         * member list, and publishResults replaces it with a filtered copy.
         */
        private List<GroupMember> mMembers;
        private LayoutInflater mInflater;
        public MemberListAdapter(InterpttService service) {
            super();
            this.service = service;
            mMembers = new ArrayList<GroupMember>();
            mInflater = GroupDetail.this.getLayoutInflater();
        }
        /**
         * Guards reads and replacements of mMembers shared between the UI thread and the Filter's
         * worker thread.
         */
        private final Object mLock = new Object();
        private ArrayFilter mFilter;
        /**
         * Snapshot of mMembers taken at the start of each filtering pass; the pass reads only from
         * this snapshot.
         */
        private ArrayList<GroupMember> mOriginalValues;

        /**
         * <p>Keeps the members whose name, comment or id contains the
         * supplied text.</p>
         */
        private class ArrayFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence prefix) {
                FilterResults results = new FilterResults();
                synchronized (mLock) {
                    mOriginalValues = new ArrayList<>(mMembers);
                }
                // Null or empty text keeps every member, returned as a fresh copy.
                if (prefix == null || prefix.length() == 0) {
                    ArrayList<GroupMember> list;
                    synchronized (mLock) {
                        list = new ArrayList<>(mOriginalValues);
                    }
                    results.values = list;
                    results.count = list.size();
                } else {
                    ArrayList<GroupMember> values;
                    synchronized (mLock) {
                        values = new ArrayList<>(mOriginalValues);
                    }
                    final int count = values.size();
                    final ArrayList<GroupMember> newValues = new ArrayList<>();
                    for (int i = 0; i < count; i++) {
                        final GroupMember value = values.get(i);
                        final User user = mService.getUser(value.uid);
                        //子串包含判断
                        if (user != null && (user.name.contains(prefix) || (user.strComment != null && user.strComment.contains(prefix)) || (String.valueOf(user.iId).contains(prefix)))){
                                newValues.add(value);
                        }
                    }
                    results.values = newValues;
                    results.count = newValues.size();
                }
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Runs on the UI thread and swaps in the filtered list; an empty result
                    // invalidates the list instead of only reporting a change.
                    mMembers = (List<GroupMember>) results.values;
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        }
        public Filter getFilter() {
            if (mFilter == null) {
                mFilter = new ArrayFilter();
            }
            // Reloads the full member list before every filter pass, so performFiltering always
            // narrows from all members rather than from the previous result. Shortening or
            // clearing the search text therefore brings rows back. The list is told at once, so it
            // never lays out rows the adapter no longer has.
            synchronized (mLock) {
                mMembers = mService.getMembers(mGroupId);
            }
            notifyDataSetChanged();
            return mFilter;
        }
        /**
         * Replaces the list with the service's current members for mGroupId and notifies the
         * ListView, which discards any filtered view.
         */
        public void refresh() {
            synchronized (mLock) {
                mMembers = mService.getMembers(mGroupId);
            }
            notifyDataSetChanged();
        }


        /**
         * An index outside the currently displayed list makes List.get throw
         * IndexOutOfBoundsException.
         */
        public GroupMember getMember(int position) {
            return mMembers.get(position);
        }

        /**
         * Empties the current list in place without notifying the ListView; refreshShow follows it
         * with refresh, which does notify.
         */
        public void clear() {
            synchronized (mLock) {
                mMembers.clear();
            }
        }

        @Override
        public int getCount() {
            // A null list counts as no rows.
            if (mMembers == null)
                return 0;
            return mMembers.size();
        }

        @Override
        public Object getItem(int i) {
            return mMembers.get(i);
        }

        public void setItem(int i, GroupMember item) {
            mMembers.set(i, item);
        }

        @Override
        public long getItemId(int i) {
            // Row ids are only positions, so they shift when filtering drops rows.
            return i;
        }

        // notice: this view is being reused!
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            View inflateView = view;
            // A null view means there is no row to recycle, so one is inflated and its children
            // are cached in a ViewHolder tag; otherwise the cached holder is reused.
            if (inflateView == null) {
                inflateView = mInflater.inflate(R.layout.listitem_group_member, null);
                viewHolder = new ViewHolder();
                viewHolder.civAvatar = inflateView.findViewById(R.id.civ_avatar_group_member);
                viewHolder.ivDumb = inflateView.findViewById(R.id.iv_group_member_dumb);
                viewHolder.ivMute = inflateView.findViewById(R.id.iv_group_member_mute);
                viewHolder.ivRole = inflateView.findViewById(R.id.iv_group_member_role);
                viewHolder.ivMicLevel = inflateView.findViewById(R.id.iv_group_member_miclevel);
                viewHolder.tvNick = inflateView.findViewById(R.id.tv_group_member_nick);
                viewHolder.tvRole = inflateView.findViewById(R.id.tv_user_role);
                viewHolder.tvId = inflateView.findViewById(R.id.tv_group_member_id);
                inflateView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) inflateView.getTag();
            }

            if (mService == null)
                return inflateView;
            if (mMembers == null)
                return inflateView;
            GroupMember member = mMembers.get(i);
            if (member == null)
                return inflateView;
            viewHolder.tvId.setText(String.valueOf(member.uid));

            User user = mService.getUser(member.uid);
            if (user == null)
                return inflateView;
            viewHolder.tvNick.setText(user.showName());


            // Online users get a colored name (app_blue for the current user, nearblack for
            // others) and their stored avatar. Offline users get gray text and a greyscale copy of
            // the avatar.
            if (user.online) {
                //根据当前用户ID,对当前显示的昵称颜色进行赋值
                if (member.uid == mService.getMyUserId()) {
                    viewHolder.tvNick.setTextColor(getResources().getColor(R.color.app_blue));
                } else {
                    viewHolder.tvNick.setTextColor(getResources().getColor(R.color.nearblack));
                }

                boolean findAvatar = false;
                // Falls back to the default avatar when the path is null or getLocalBitmap returns
                // null.
                String imagePath = mService.getUserAvatarPath(member.uid);
                if (imagePath != null) {
                    Bitmap bitmap = AppCommonUtil.getLocalBitmap(imagePath); //给群成员头像赋值
                    if (bitmap != null) {
                        viewHolder.civAvatar.setImageBitmap(bitmap);
                        findAvatar = true;
                    }
                }
                if (!findAvatar)
                    viewHolder.civAvatar.setImageResource(R.drawable.ic_default_avatar);

            } else {
                viewHolder.tvNick.setTextColor(getResources().getColor(R.color.gray_b0));
                boolean findAvatar = false;
                // Same lookup as the online branch, but a decoded bitmap is converted to grey and
                // the fallback is the gray default avatar.
                String imagePath = mService.getUserAvatarPath(member.uid);
                if (imagePath != null) {
                    Bitmap bitmap = AppCommonUtil.getLocalBitmap(imagePath);
                    if (bitmap != null) {   //将的群组成员头像转换为灰色,显示不在线状态
                        bitmap  = AppCommonUtil.convertGreyImg(bitmap);
                        viewHolder.civAvatar.setImageBitmap(bitmap);
                        findAvatar = true;
                    }
                }
                if (!findAvatar)
                    viewHolder.civAvatar.setImageResource(R.drawable.ic_default_avatar_gray);
            }

            // INVISIBLE rather than GONE keeps the row layout the same whether or not the flags
            // are set.
            viewHolder.ivDumb.setVisibility(member.dumb?View.VISIBLE:View.INVISIBLE);
            viewHolder.ivMute.setVisibility(member.mute?View.VISIBLE:View.INVISIBLE);
            // The role icon uses the group role from groupRole as its drawable level, while the
            // badge below uses the user's own role field, so the two can differ.
            int role = mService.groupRole(member.uid, mGroupId);
            viewHolder.ivRole.setImageLevel(role);

            // User role 2 gets the orange manager badge and role 1 the green monitor badge; any
            // other value hides the badge.
            if (user.role == 2) {  // 显示管理员
                viewHolder.tvRole.setVisibility(View.VISIBLE);
                viewHolder.tvRole.setBackground(getDrawable(R.drawable.shape_btn_orange));
                viewHolder.tvRole.setText(R.string.ent_role_manager);
            } else if (user.role == 1) {   // 显示监管员
                viewHolder.tvRole.setVisibility(View.VISIBLE);
                viewHolder.tvRole.setBackground(getDrawable(R.drawable.shape_btn_green));
                viewHolder.tvRole.setText(R.string.ent_role_monitor);
            } else {
                viewHolder.tvRole.setVisibility(View.GONE);
            }
            // The mic level selects the level of the mic icon drawable in the same way.
            int micLevel = mService.groupMicLevel(member.uid, mGroupId);
            viewHolder.ivMicLevel.setImageLevel(micLevel);

            return inflateView;
        }
    }
}
