/*
 * Screen for picking users from the service's user list and returning their ids to the caller as
 * one comma-joined string. The select_purpose extra sets the mode. Adding to a group or department
 * hides the organization manager and blocks rows that already belong, drawing them with a gray
 * check. Choosing conference callees pre-selects and locks the current user and ignores taps on
 * offline users. The list is built in serviceConnected. The OK button collects the selected ids
 * and returns them together with the type_id it was given.
 */
package com.belletor.dispatch.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belletor.dispatch.AppConstants;
import com.belletor.dispatch.R;
import com.belletor.pttlib.LibConstants;
import com.belletor.pttlib.model.User;
import com.belletor.pttlib.service.InterpttService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class SelectUsers extends BaseActivity implements View.OnClickListener {
    private Button btnOK;
    private ListView myList;
    private MemberListAdapter myAdapter;
    /**
     * These three modes are set only in onCreate from select_purpose. The click handler and the
     * list fill both read them.
     */
    boolean forceSelectMyself = false;
    boolean noManager = false;
    boolean onlyOnline = false;
    /**
     * Holds the intent's select_purpose; the row tap handler and getView compare it against the
     * request codes.
     */
    private int selectPurpose = 0;
    /**
     * The id of the group or department being added to, used in the membership checks.
     */
    private int typeId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mIVBarLeft.setImageResource(R.drawable.arrow_left);
        mIVBarLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mTVBarTitle.setText(getString(R.string.select_users));
        mLLLcd.setVisibility(View.GONE);
        mLLSendPtt.setVisibility(View.GONE);

        btnOK = findViewById(R.id.btn_select_member_ok);
        btnOK.setOnClickListener(this);

        if (getIntent() != null && getIntent().getExtras() != null) {
            // getInt returns 0 for a missing key, and without any extras all three modes stay
            // false.
            selectPurpose = getIntent().getExtras().getInt("select_purpose");
            typeId = getIntent().getExtras().getInt("type_id");

            noManager = (selectPurpose == AppConstants.REQUEST_CODE_ADD_DEP_MEMBER ||
                    selectPurpose == AppConstants.REQUEST_CODE_ADD_GROUP_MEMBER);

            forceSelectMyself = (selectPurpose == AppConstants.REQUEST_CODE_SELECT_CONF_CALLEE);
            // Conference callee selection turns on both the self lock and the online-only rule.
            onlyOnline = (selectPurpose == AppConstants.REQUEST_CODE_SELECT_CONF_CALLEE);
        }

    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_select_member;
    }

    /* ****************************listview******************************** */
    @Override
    protected void serviceConnected() {
        myList = findViewById(R.id.lv_members);
        myAdapter = new MemberListAdapter(mService);

        myList.setAdapter(myAdapter);
        User me = mService.getCurrentUser();
        // With no current user myId is 0, so the self lock can then only match a member whose uid
        // is 0.
        final int myId = me == null ? 0 : me.iId;
        myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MyMember mem = (MyMember) myAdapter.getItem(position);
                // The current user's row cannot be toggled in callee mode; it stays selected from
                // the fill below.
                if (forceSelectMyself && mem.uid == myId) {
                    return;
                }

                User u = mService.getUser(mem.uid);
                // Rows whose user the service no longer knows are ignored, and so are offline
                // users when only online users may be picked.
                if (u == null) return;
                if (!u.online && onlyOnline) return;
                // Users who are already members of the target group or department cannot be
                // toggled; getView marks them with a gray check.
                if (selectPurpose == AppConstants.REQUEST_CODE_ADD_GROUP_MEMBER && mService.isGroupMember(mem.uid, typeId)) {
                    return;
                }
                if (selectPurpose == AppConstants.REQUEST_CODE_ADD_DEP_MEMBER && mService.isDepMember(mem.uid, typeId)) {
                    return;
                }
                // The MyMember object is changed in place. setItem stores the same object back,
                // and notifyDataSetChanged redraws the row.
                mem.selected = !mem.selected;
                myAdapter.setItem(position, mem);

                myAdapter.notifyDataSetChanged();
            }
        });

        // Rows appear in the iteration order of the map returned by getUsers.
        Iterator<Map.Entry<Integer, User>> it = mService.getUsers().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, User> entry = it.next();
            User user = entry.getValue();
            // In add-member modes the organization manager is left out of the list entirely.
            if (noManager && user.iId == LibConstants.ORG_MANAGER_ID) continue;

            MyMember member = new MyMember(user.iId, user.showName());
            if (forceSelectMyself && member.uid == myId) {
                // In callee mode the current user starts selected, so the returned string always
                // includes that user's id.
                member.selected = true;
            }
            myAdapter.addItem(member);
        }

        myAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_select_member_ok) {
            // Ids are joined with a trailing comma: selecting 12 and 34 gives "12,34,". With
            // nothing selected, or before the service has brought the list, the string is empty.
            String members = "";
            for (int i = 0; myAdapter != null && i < myAdapter.getCount(); i++) {
                MyMember mem = (MyMember) myAdapter.getItem(i);
                if (mem.selected) {
                    members += mem.uid + ",";
                }
            }

            // Without extras no result is set and the screen stays open.
            if (getIntent() == null || getIntent().getExtras() == null) {
                return;
            }
            Intent data = new Intent();
            // type_id is passed back unchanged, so the caller knows which group or department the
            // ids belong to.
            data.putExtra("type_id", getIntent().getExtras().getInt("type_id"));
            data.putExtra("members", members);
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    /*******************************************************************
     * *****************************listview**************************
     * *********
     */
    class MemberListAdapter extends BaseAdapter {

        /**
         * Stores the given service, though getView reads the activity's mService instead.
         */
        private final InterpttService service;
        private ArrayList<MyMember> mMembers;
        private LayoutInflater mInflater;

        public MemberListAdapter(InterpttService service) {
            super();
            this.service = service;
            mMembers = new ArrayList<MyMember>();
            mInflater = getLayoutInflater();
        }

        public void clear() {
            this.mMembers.clear();
        }

        @Override
        public int getCount() {
            return mMembers.size();
        }

        public void addItem(MyMember member) {
            mMembers.add(member);
        }

        @Override
        public Object getItem(int position) {
            return mMembers.get(position);
        }

        public void setItem(int position, MyMember mem) {
            mMembers.set(position, mem);
        }

        @Override
        public long getItemId(int i) {
            // A row's id is simply its position.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.listitem_member, null);

                holder = new ViewHolder();
                holder.tvUid = convertView.findViewById(R.id.tv_member_id);
                holder.tvNick = convertView.findViewById(R.id.tv_member_nick);
                holder.ivSelected = convertView.findViewById(R.id.iv_memeber_selected);
                convertView.setTag(holder);
            } else {
                // A recycled row already carries its ViewHolder as a tag, so its child views are
                // not looked up again.
                holder = (ViewHolder) convertView.getTag();
            }

            // If the service is null, the row is returned without being bound.
            if (mService == null) return convertView;


            ArrayList<MyMember> members = this.mMembers;
            if (members == null) {
                return convertView;
            }

            MyMember mem = members.get(position);
            if (mem == null) {
                return convertView;
            }

            holder.tvUid.setText(String.valueOf(mem.uid));
            holder.tvNick.setText(mem.nick);
            // The check shows the selection first. Existing group or department members are then
            // drawn with a gray check instead, whatever their selection state.
            holder.ivSelected.setImageResource(mem.selected ? R.drawable.checkbox_on : R.drawable.checkbox_off);

            if (selectPurpose == AppConstants.REQUEST_CODE_ADD_GROUP_MEMBER && mService.isGroupMember(mem.uid, typeId)) {
                holder.ivSelected.setImageResource(R.drawable.checkbox_on_gray);
            }
            if (selectPurpose == AppConstants.REQUEST_CODE_ADD_DEP_MEMBER && mService.isDepMember(mem.uid, typeId)) {
                holder.ivSelected.setImageResource(R.drawable.checkbox_on_gray);
            }

            User u = mService.getUser(mem.uid);
            if (u == null) {
                return convertView;
            } else {
                // Online rows are blue for the signed-in user and near-black for others; offline
                // rows are light gray, including the signed-in user's.
                if (u.online) {
                    if (u.iId == mService.getMyUserId()) {
                        holder.tvNick.setTextColor(getResources().getColor(R.color.app_blue));
                    } else {
                        holder.tvNick.setTextColor(getResources().getColor(R.color.nearblack));
                    }
                } else {
                    holder.tvNick.setTextColor(getResources().getColor(R.color.gray_b0));
                }
            }

            return convertView;
        }
    }

    /**
     * Keeps one row's child views so getView can bind a recycled row without searching for them
     * again.
     */
    static class ViewHolder {
        TextView tvUid;
        TextView tvNick;
        ImageView ivSelected;
    }

    /**
     * One list row: the user id, the display name taken when the list was built, and whether the
     * row is selected, which taps change in place.
     */
    public class MyMember {
        int uid;
        String nick;
        boolean selected;

        public MyMember(int uid, String nick) {
            this.uid = uid;
            this.nick = nick;
        }
    }

}
