/*
 * Builds and refreshes the user list in one tab of EntActivity. EntActivity calls createView, then
 * setupList once the list view exists; setService and updateUserList may come at any time.
 * updateUserList rebuilds the adapter's own copy of the service's users and redraws. Each row
 * shows name, id, role badge and an avatar colored by online state. A tap opens UserDetail for
 * that user through EntActivity.
 */
package com.belletor.dispatch.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belletor.dispatch.AppConstants;
import com.belletor.dispatch.R;
import com.belletor.dispatch.utils.AppCommonUtil;
import com.belletor.dispatch.view.NiceImageView;
import com.belletor.pttlib.model.User;
import com.belletor.pttlib.service.InterpttService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The Users tab of EntActivity: every user of the organization, by id. A tap opens UserDetail;
 * its "send message" result comes back to EntActivity through REQUEST_CODE_LAUNCH_CHAT.
 */
public class UserViewManager {
    private ListView mLVUsers;
    /**
     * May still be null; updateData then shows no users.
     */
    private InterpttService mService;
    private UserListAdapter userAdapter;
    private EntActivity mEntActivity;

    public UserViewManager(EntActivity activity) {
        mEntActivity = activity;
    }

    public void setService(InterpttService service) {
        mService = service;
    }

    public View createView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.view_user_list, container, false);
        mLVUsers = view.findViewById(R.id.lv_users);
        mLVUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                User user = userAdapter.getItem(position);
                Intent intent = new Intent(mEntActivity, UserDetail.class);
                // UserDetail receives only the numeric id, under user_id.
                intent.putExtra("user_id", user.iId);
                // Started from EntActivity, so its onActivityResult, not this class, gets the
                // result.
                mEntActivity.startActivityForResult(intent, AppConstants.REQUEST_CODE_LAUNCH_CHAT);
            }
        });
        return view;
    }

    /**
     * Needs createView to have run.
     */
    public void setupList() {
        userAdapter = new UserListAdapter();
        mLVUsers.setAdapter(userAdapter);
        updateUserList();
    }

    public void updateUserList() {
        // Calls before setupList are ignored; setupList runs the first update itself.
        if (userAdapter == null) {
            return;
        }
        userAdapter.updateData();
        userAdapter.notifyDataSetChanged();
    }

    /**
     * Caches a row's views in its tag so they are looked up once per new row.
     */
    static class UserViewHolder {
        NiceImageView civAvatar;
        TextView tvName;
        TextView tvRole;
        TextView tvId;
    }

    class UserListAdapter extends BaseAdapter {
        private final List<User> mUsers = new ArrayList<>();

        void updateData() {
            // Rebuilt from scratch on each update, so users no longer in the service's map drop
            // out.
            mUsers.clear();
            if (mService == null) {
                return;
            }
            // Copies the values of the service's user map; the map's own order does not matter
            // because of the sort.
            mUsers.addAll(mService.getUsers().values());
            // Integer.compare orders any two ids without overflow; ids 12, 3, 7 come out as 3, 7,
            // 12.
            Collections.sort(mUsers, new Comparator<User>() {
                @Override
                public int compare(User a, User b) {
                    return Integer.compare(a.iId, b.iId);
                }
            });
        }

        @Override
        public int getCount() {
            return mUsers.size();
        }

        @Override
        public User getItem(int i) {
            return mUsers.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The user id doubles as the row id.
            return mUsers.get(i).iId;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            UserViewHolder holder;
            if (view == null) {
                view = mEntActivity.getLayoutInflater().inflate(R.layout.listitem_user, viewGroup, false);
                holder = new UserViewHolder();
                holder.civAvatar = view.findViewById(R.id.civ_user_avatar);
                holder.tvName = view.findViewById(R.id.tv_user_name);
                holder.tvRole = view.findViewById(R.id.tv_user_role);
                holder.tvId = view.findViewById(R.id.tv_user_id);
                view.setTag(holder);
            } else {
                holder = (UserViewHolder) view.getTag();
            }
            User user = mUsers.get(i);
            holder.tvName.setText(user.showName());
            holder.tvId.setText(String.valueOf(user.iId));
            // Online names are white (the signed-in user app_blue), offline ones grey with a grey
            // avatar.
            int color = !user.online ? R.color.gray_90
                    : (mService.getMyUserId() == user.iId ? R.color.app_blue : R.color.white);
            holder.tvName.setTextColor(ContextCompat.getColor(mEntActivity, color));
            Bitmap bitmap = null;
            // The avatar file is decoded on every bind; a missing path or unreadable file falls
            // back to the default avatar, the grey one when offline.
            String avatarPath = mService.getUserAvatarPath(user.iId);
            if (avatarPath != null) {
                bitmap = AppCommonUtil.getLocalBitmap(avatarPath);
            }
            if (bitmap != null) {
                holder.civAvatar.setImageBitmap(user.online ? bitmap : AppCommonUtil.convertGreyImg(bitmap));
            } else {
                holder.civAvatar.setImageResource(user.online ? R.drawable.ic_default_avatar : R.drawable.ic_default_avatar_gray);
            }
            // Role 2 manager badge, role 1 monitor badge, none otherwise (as in the department list).
            if (user.role == 2) {
                holder.tvRole.setVisibility(View.VISIBLE);
                holder.tvRole.setBackground(mEntActivity.getDrawable(R.drawable.shape_btn_orange));
                holder.tvRole.setText(R.string.ent_role_manager);
            } else if (user.role == 1) {
                holder.tvRole.setVisibility(View.VISIBLE);
                holder.tvRole.setBackground(mEntActivity.getDrawable(R.drawable.shape_btn_green));
                holder.tvRole.setText(R.string.ent_role_monitor);
            } else {
                // Hidden for other roles so a recycled row does not keep an old badge.
                holder.tvRole.setVisibility(View.GONE);
            }
            return view;
        }
    }
}
