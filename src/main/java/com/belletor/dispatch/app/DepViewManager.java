/*
 * Shows an enterprise's department and member tree as an indented list, and opens a detail dialog
 * when a row is tapped. EntActivity builds this manager, then calls setService, then createView,
 * then setupList; each later updateContactList pulls the contact list from InterpttService again
 * and redraws it. DepListAdapter renders each contact. Department rows get an expand toggle, and
 * member rows get an avatar, an online colour and a role badge. The row click listener opens a
 * management dialog for departments or a detail dialog for members. Every edit is sent to the
 * service only while the connection state is connected.
 */
package com.belletor.dispatch.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belletor.dispatch.AppConstants;
import com.belletor.dispatch.R;
import com.belletor.dispatch.utils.AppCommonUtil;
import com.belletor.dispatch.view.NiceImageView;
import com.belletor.pttlib.model.Contact;
import com.belletor.pttlib.model.MyConversation;
import com.belletor.pttlib.model.User;
import com.belletor.pttlib.service.InterpttService;
import com.belletor.pttlib.service.InterpttService.ConnState;

import java.util.ArrayList;
import java.util.List;

public class DepViewManager {
    /**
     * Assigned only in createView. setupList and updateContactList dereference it, so createView
     * must run before either of them.
     */
    private ListView mLVDep;
    /**
     * May still be null before setService. getView and the row click handler check for that and
     * return early.
     */
    private InterpttService mService;
    /**
     * Built lazily by setupList or by the first updateContactList. The click listener looks
     * contacts up in it by position.
     */
    private DepListAdapter depAdapter;
    private EntActivity mEntActivity;
    /**
     * Holds the detail dialog shown most recently. The nested edit and confirm dialogs dismiss it
     * after they act, so both levels close together.
     */
    private AlertDialog mDetailDialog;
    public DepViewManager(EntActivity activity) {
        mEntActivity = activity;
    }

    /**
     * Call this before setupList. The adapter captures the service when it is constructed, and an
     * adapter built while the service is null keeps showing an empty list.
     */
    public void setService(InterpttService service) {
        mService = service;
    }

    /**
     * Inflates without attaching to the container, so the caller decides where the view goes. Row
     * taps are wired here once.
     */
    public View createView(LayoutInflater inflater, ViewGroup container) {
        View viewDepContacts = inflater.inflate(R.layout.view_dep, container, false);
        mLVDep = viewDepContacts.findViewById(R.id.lv_deps);
        mLVDep.setOnItemClickListener(mDepOnItemClickListener);
        return viewDepContacts;
    }

    /**
     * Always builds a fresh adapter and reattaches it, even if setListAdapter installed a
     * different one. It then loads the data.
     */
    public void setupList() {
        depAdapter = new DepListAdapter(mService);
        mLVDep.setAdapter(depAdapter);
        updateContactList();
    }

    /**
     * Swaps in another adapter and leaves depAdapter untouched. The null check covers calls made
     * before createView. Row taps still resolve contacts through depAdapter.
     */
    public void setListAdapter(ListAdapter adapter) {
        if (mLVDep != null) {
            mLVDep.setAdapter(adapter);
        }
    }

    /**
     * Reattaches an adapter only when none exists yet. After setListAdapter, this refreshes
     * depAdapter's data but does not bring it back on screen. The expand toggle in getView also
     * calls this.
     */
    public void updateContactList() {
        if (depAdapter == null) {
            depAdapter = new DepListAdapter(mService);
            mLVDep.setAdapter(depAdapter);
        }
        depAdapter.updateData();
        // The ListView only asks getCount and getView again after this signal, so without it the
        // freshly loaded data would not appear.
        depAdapter.notifyDataSetChanged();
    }

    /**
     * Caches the five child views found once for each inflated row. It is stored as the row's tag,
     * so a recycled row skips the findViewById lookups.
     */
    static class DepViewHolder {
        TextView tvIndent;
        TextView tvRole;
        NiceImageView civAvatar;
        TextView tvName;
        TextView tvTitle;
    }

    /**
     * Rows follow the order of the service's contact list. Each contact's depth sets its indent,
     * so the tree shape comes from that order together with depth.
     */
    class DepListAdapter extends BaseAdapter {
        private final InterpttService service;
        private LayoutInflater mInflater;
        private List<Contact> mContacts;

        /**
         * Starts with an empty list, so getCount returns 0 until the first updateData.
         */
        public DepListAdapter(InterpttService service) {
            super();
            this.service = service;
            mContacts = new ArrayList<>();
            mInflater = mEntActivity.getLayoutInflater();
        }

        /**
         * Empties the current list, then adopts the list the service returns. That list is used
         * directly rather than copied. If the adapter was built without a service, the list stays
         * empty.
         */
        public void updateData() {
            mContacts.clear();
            if (service == null) {
                return;
            }
            mContacts = mService.getContacts();
        }

        /**
         * Has no bounds check, so position must be below getCount.
         */
        public Contact getContact(int position) {
            return mContacts.get(position);
        }

        public void clear() {
            mContacts.clear();
        }

        @Override
        public int getCount() {
            return mContacts.size();
        }

        @Override
        public Object getItem(int i) {
            return mContacts.get(i);
        }

        private void getItems(int type) {

        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Replaces the entry in place. The caller must call notifyDataSetChanged for the change to
         * be drawn.
         */
        public void setItem(int index, Contact item) {
            mContacts.set(index, item);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            DepViewHolder viewHolder;
            View retView;
            // A new row is inflated only when the list has none to recycle. Its holder is attached
            // as the tag for later binds.
            if (view == null) {
                retView = mInflater.inflate(R.layout.listitem_contact, null);
                viewHolder = new DepViewHolder();
                viewHolder.tvIndent = retView.findViewById(R.id.tv_indent);
                viewHolder.civAvatar = retView.findViewById(R.id.civ_contact_avatar);
                viewHolder.tvRole = retView.findViewById(R.id.tv_user_role);
                viewHolder.tvName = retView.findViewById(R.id.tv_contact_name);
                viewHolder.tvTitle = retView.findViewById(R.id.tv_contact_title);
                retView.setTag(viewHolder);
            } else {
                retView = view;
                viewHolder = (DepViewHolder) view.getTag();
            }
            // Without a service, no user or avatar can be looked up. The row is returned with
            // whatever content it already had.
            if (mService == null) {
                return retView;
            }

            if (mContacts == null) {
                return retView;
            }
            Contact item = mContacts.get(i);
            if (item == null) {
                return retView;
            }
            // The background is reset on every bind, so new and recycled rows end up with the same
            // background.
            retView.setBackgroundColor(ContextCompat.getColor(mEntActivity, R.color.white));
            viewHolder.tvName.setText(item.name);
            viewHolder.tvTitle.setText(item.title);
            if (!item.isDepartment) {
                // A reused department row leaves its expand toggle on the avatar: a user's avatar
                // passes the tap on to the row, which opens the user.
                viewHolder.civAvatar.setOnClickListener(null);
                viewHolder.civAvatar.setClickable(false);
                User pUser = mService.getUser(item.iId);
                if (pUser == null) {
                    return retView;
                }
                // Online member: the name is white, or app_blue on the current user's own row. The
                // avatar is loaded from the local file path. The default avatar is used when there
                // is no path or the bitmap fails to load.
                if (pUser.online) {
                    viewHolder.tvName.setTextColor(ContextCompat.getColor(mEntActivity, R.color.white));
                    if (mService.getMyUserId() == item.iId) {
                        viewHolder.tvName.setTextColor(ContextCompat.getColor(mEntActivity, R.color.app_blue));
                    }
                    boolean hasAvatar = false;
                    String avatarPath = mService.getUserAvatarPath(pUser.iId);
                    if (avatarPath != null) {
                        Bitmap bitmap = AppCommonUtil.getLocalBitmap(avatarPath);
                        if (bitmap != null) {
                            hasAvatar = true;
                            viewHolder.civAvatar.setImageBitmap(bitmap);
                        }
                    }
                    if (!hasAvatar) {
                        viewHolder.civAvatar.setImageResource(R.drawable.ic_default_avatar);
                    }
                } else {
                    // Offline member: the name is gray. A stored avatar is shown in a greyscale
                    // copy, and the gray default is used when none loads.
                    viewHolder.tvName.setTextColor(ContextCompat.getColor(mEntActivity, R.color.gray_90));
                    boolean hasAvatar = false;
                    String avatarPath = mService.getUserAvatarPath(pUser.iId);
                    if (avatarPath != null) {
                        Bitmap bitmap = AppCommonUtil.getLocalBitmap(avatarPath);
                        if (bitmap != null) {
                            hasAvatar = true;
                            Bitmap bmGrayImg = AppCommonUtil.convertGreyImg(bitmap);
                            viewHolder.civAvatar.setImageBitmap(bmGrayImg);
                        }
                    }
                    if (!hasAvatar) {
                        viewHolder.civAvatar.setImageResource(R.drawable.ic_default_avatar_gray);
                    }
                }
                // A role of 2 shows an orange badge with the manager text. A role of 1 shows a
                // green badge with the monitor text. Any other value hides the badge. Visibility
                // is set on every branch, so a recycled row never keeps an old badge.
                if (pUser.role == 2) {
                    viewHolder.tvRole.setVisibility(View.VISIBLE);
                    viewHolder.tvRole.setBackground(mEntActivity.getDrawable(R.drawable.shape_btn_orange));
                    viewHolder.tvRole.setText(R.string.ent_role_manager);
                } else if (pUser.role == 1) {
                    viewHolder.tvRole.setVisibility(View.VISIBLE);
                    viewHolder.tvRole.setBackground(mEntActivity.getDrawable(R.drawable.shape_btn_green));
                    viewHolder.tvRole.setText(R.string.ent_role_monitor);
                } else {
                    viewHolder.tvRole.setVisibility(View.GONE);
                }
            } else {
                // Department rows never show a role badge, and their name is always white.
                viewHolder.tvRole.setVisibility(View.GONE);
                viewHolder.tvName.setTextColor(ContextCompat.getColor(mEntActivity, R.color.white));
                // The icon mirrors the expand flag: minus when the department is expanded, plus
                // when it is collapsed.
                if (item.expand) {
                    viewHolder.civAvatar.setImageResource(R.drawable.ic_action_minus);
                } else {
                    viewHolder.civAvatar.setImageResource(R.drawable.ic_action_add);
                }
                // Tapping the icon asks the service to flip the stored expand flag for this
                // department id. It then reloads the whole list, so the children appear or
                // disappear. A new listener bound to this item is set on every bind.
                viewHolder.civAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mService.setExpand(item.iId, !item.expand);
                        updateContactList();
                    }
                });
            }
            // The indent width is depth times 80 pixels. For example, depth 0 gives 0, and depth 3
            // gives 240. It is recomputed on every bind, so recycled rows get the right indent.
            ViewGroup.LayoutParams params = viewHolder.tvIndent.getLayoutParams();
            params.width = item.depth * 80;
            viewHolder.tvIndent.setLayoutParams(params);
            return retView;
        }
    }

    /**
     * A department row opens a management dialog, and only managers can open it. A member row
     * opens a detail dialog for anyone.
     */
    private AdapterView.OnItemClickListener mDepOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes depAdapter's current contact list.
            Contact contact = depAdapter.getContact(position);
            if (contact == null) {
                return;
            }
            if (mService == null) {
                return;
            }
            if (contact.isDepartment) {
                if (contact.iId == 1) { // can not edit root department
                    return;
                }
                // Any role above 0 counts as a manager. With role 0, tapping a department does
                // nothing.
                boolean isManager = mService.getMyEntRole() > 0;
                if (!isManager) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(mEntActivity);
                View dialogView = LayoutInflater.from(mEntActivity).inflate(R.layout.dep_detail, null);
                builder.setTitle(contact.name);
                builder.setView(dialogView);
                TextView tvEditEntName = dialogView.findViewById(R.id.tv_edit_ent_name);
                TextView tvEditDep = dialogView.findViewById(R.id.tv_edit_dep);
                TextView tvAddDepMember = dialogView.findViewById(R.id.tv_add_dep_member);
                TextView tvAddSubDep = dialogView.findViewById(R.id.tv_add_sub_dep);
                TextView tvDeleteDep = dialogView.findViewById(R.id.tv_delete_dep);
                // Adding a member and adding a sub-department are made visible for both the
                // enterprise row and departments. The other options depend on the id checked
                // below.
                tvAddDepMember.setVisibility(View.VISIBLE);
                tvAddSubDep.setVisibility(View.VISIBLE);
                if (contact.iId == 0) { // direct click on enterprise
                    tvEditEntName.setVisibility(View.VISIBLE);
                } else { // click on department
                    tvEditDep.setVisibility(View.VISIBLE);
                    tvDeleteDep.setVisibility(View.VISIBLE);
                }
                // Listeners are attached to all five options, including those this row leaves
                // hidden.
                tvEditEntName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each action checks the connection before opening its input. When
                        // disconnected, it shows a toast instead.
                        if (mService.getConnectionState() != ConnState.CONNECTION_STATE_CONNECTED) {
                            AppCommonUtil.showToast(mEntActivity, R.string.please_connect_server_app);
                            return;
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(mEntActivity);
                        View dialogView = LayoutInflater.from(mEntActivity).inflate(R.layout.change_ent_name, null);
                        builder.setTitle(R.string.edit_ent_name);
                        builder.setView(dialogView);
                        EditText etName = dialogView.findViewById(R.id.et_change_ent_name);
                        etName.setText(contact.name);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Empty input shows a toast and sends nothing. Otherwise the
                                // service and connection are checked again, because the link can
                                // drop while the dialog is open. The detail dialog is dismissed in
                                // either case.
                                String entName = etName.getText().toString();
                                if (entName.length() == 0) {
                                    AppCommonUtil.showToast(mEntActivity, R.string.name_bad_format);
                                } else {
                                    if (mService != null) {
                                        if (mService.getConnectionState() == ConnState.CONNECTION_STATE_CONNECTED) {
                                            mService.changeEntName(entName);
                                        }
                                    }
                                }
                                mDetailDialog.dismiss();
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, null);
                        builder.show();
                    }
                });
                // Opens a rename dialog prefilled with the current name. It sends changeDepName
                // with this department's id.
                tvEditDep.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mService.getConnectionState() != ConnState.CONNECTION_STATE_CONNECTED) {
                            AppCommonUtil.showToast(mEntActivity, R.string.please_connect_server_app);
                            return;
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(mEntActivity);
                        View dialogView = LayoutInflater.from(mEntActivity).inflate(R.layout.change_dep_name, null);
                        builder.setTitle(R.string.edit_dep_name);
                        builder.setView(dialogView);
                        EditText etName = dialogView.findViewById(R.id.et_change_dep_name);
                        etName.setText(contact.name);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String depName = etName.getText().toString();
                                if (depName.length() == 0) {
                                    AppCommonUtil.showToast(mEntActivity, R.string.name_bad_format);
                                } else {
                                    if (mService != null) {
                                        if (mService.getConnectionState() == ConnState.CONNECTION_STATE_CONNECTED) {
                                            mService.changeDepName(contact.iId, depName);
                                        }
                                    }
                                }
                                mDetailDialog.dismiss();
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, null);
                        builder.show();
                    }
                });
                // Opens SelectUsers with the purpose and this department's id as extras. The
                // result arrives in EntActivity under the same request code. The detail dialog
                // closes at once.
                tvAddDepMember.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mService.getConnectionState() != ConnState.CONNECTION_STATE_CONNECTED) {
                            AppCommonUtil.showToast(mEntActivity, R.string.please_connect_server_app);
                            return;
                        }
                        Intent intent = new Intent(mEntActivity, SelectUsers.class);
                        intent.putExtra("select_purpose", AppConstants.REQUEST_CODE_ADD_DEP_MEMBER);
                        intent.putExtra("type_id", contact.iId);
                        mEntActivity.startActivityForResult(intent, AppConstants.REQUEST_CODE_ADD_DEP_MEMBER);
                        mDetailDialog.dismiss();
                    }
                });
                // Opens an empty name field. On confirm, it passes this row's id and the new name
                // to createDep.
                tvAddSubDep.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mService.getConnectionState() != ConnState.CONNECTION_STATE_CONNECTED) {
                            AppCommonUtil.showToast(mEntActivity, R.string.please_connect_server_app);
                            return;
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(mEntActivity);
                        View dialogView = LayoutInflater.from(mEntActivity).inflate(R.layout.add_dep, null);
                        builder.setTitle(R.string.add_sub_dep);
                        builder.setView(dialogView);
                        EditText etName = dialogView.findViewById(R.id.et_add_dep_name);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String depName = etName.getText().toString();
                                if (depName.length() == 0) {
                                    AppCommonUtil.showToast(mEntActivity, R.string.name_bad_format);
                                } else {
                                    if (mService != null) {
                                        if (mService.getConnectionState() == ConnState.CONNECTION_STATE_CONNECTED) {
                                            mService.createDep(contact.iId, depName);
                                        }
                                    }
                                }
                                mDetailDialog.dismiss();
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, null);
                        builder.show();
                    }
                });
                // Asks for a second confirmation. On OK, it calls deleteDep with this department's
                // id and closes the detail dialog.
                tvDeleteDep.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mService.getConnectionState() != ConnState.CONNECTION_STATE_CONNECTED) {
                            AppCommonUtil.showToast(mEntActivity, R.string.please_connect_server_app);
                            return;
                        }
                        new AlertDialog.Builder(mEntActivity)
                                .setTitle(mEntActivity.getString(R.string.notif))
                                .setMessage(mEntActivity.getString(R.string.confirm_delete_dep))
                                .setPositiveButton(mEntActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mService.deleteDep(contact.iId);
                                        mDetailDialog.dismiss();
                                    }
                                })
                                .setNegativeButton(mEntActivity.getString(R.string.cancel), null)
                                .show();
                    }
                });
                // show returns the dialog, which is stored so the nested handlers above can
                // dismiss it.
                mDetailDialog = builder.show();
            } else {
                // Member detail dialog with avatar, id, name and online status. It also offers a
                // send-message action and, for managers, title and removal actions.
                AlertDialog.Builder builder = new AlertDialog.Builder(mEntActivity);
                View dialogView = LayoutInflater.from(mEntActivity).inflate(R.layout.dep_member_detail, null);
                builder.setTitle(contact.name);
                builder.setView(dialogView);
                NiceImageView civAvatar = dialogView.findViewById(R.id.civ_contact_detail_avatar);
                TextView tvContactId = dialogView.findViewById(R.id.tv_contact_detail_id);
                TextView tvContactName = dialogView.findViewById(R.id.tv_contact_detail_name);
                TextView tvContactStatus = dialogView.findViewById(R.id.tv_contact_detail_online);
                // Uses the same avatar fallback as the list, but always in colour.
                boolean hasAvatar = false;
                String avatarPath = mService.getUserAvatarPath(contact.iId);
                if (avatarPath != null) {
                    Bitmap bitmap = AppCommonUtil.getLocalBitmap(avatarPath);
                    if (bitmap != null) {
                        hasAvatar = true;
                        civAvatar.setImageBitmap(bitmap);
                    }
                }
                if (!hasAvatar) {
                    civAvatar.setImageResource(R.drawable.ic_default_avatar);
                }
                tvContactId.setText(String.valueOf(contact.iId));
                tvContactName.setText(contact.name);
                // Status text is set only when the service knows this user. An offline user also
                // gets grayed status text.
                User user = mService.getUser(contact.iId);
                if (user != null) {
                    if (user.online) {
                        tvContactStatus.setText(mEntActivity.getString(R.string.connected));
                    } else {
                        tvContactStatus.setText(mEntActivity.getString(R.string.disconnected));
                        tvContactStatus.setTextColor(ContextCompat.getColor(mEntActivity, R.color.gray_b0));
                    }
                }
                TextView tvSetTitle = dialogView.findViewById(R.id.tv_set_title);
                TextView tvDeleteMember = dialogView.findViewById(R.id.tv_delete_dep_member);
                TextView tvSendMsg = dialogView.findViewById(R.id.tv_member_detail_send_msg);
                // The title and removal actions need a role above 0 and a userDepId other than 1.
                // Otherwise they keep the layout's visibility and get no listeners.
                if (mService.getMyEntRole() > 0) {
                    if (contact.userDepId != 1) {
                        tvSetTitle.setVisibility(View.VISIBLE);
                        tvDeleteMember.setVisibility(View.VISIBLE);
                        tvSetTitle.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mService.getConnectionState() != ConnState.CONNECTION_STATE_CONNECTED) {
                                    AppCommonUtil.showToast(mEntActivity, R.string.please_connect_server_app);
                                    return;
                                }
                                // Opens an input prefilled with the current title. It sends
                                // changeTitle with the department id, user id and new title,
                                // following the same empty and connection checks as the other
                                // edits.
                                AlertDialog.Builder builder = new AlertDialog.Builder(mEntActivity);
                                View dialogView = LayoutInflater.from(mEntActivity).inflate(R.layout.change_title, null);
                                builder.setTitle(R.string.edit_title);
                                builder.setView(dialogView);
                                EditText etTitle = dialogView.findViewById(R.id.et_change_title);
                                etTitle.setText(contact.title);
                                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String title = etTitle.getText().toString();
                                        if (title.length() == 0) {
                                            AppCommonUtil.showToast(mEntActivity, R.string.name_bad_format);
                                        } else {
                                            if (mService != null) {
                                                if (mService.getConnectionState() == ConnState.CONNECTION_STATE_CONNECTED) {
                                                    mService.changeTitle(contact.userDepId, contact.iId, title);
                                                }
                                            }
                                        }
                                        mDetailDialog.dismiss();
                                    }
                                });
                                builder.setNegativeButton(R.string.cancel, null);
                                builder.show();
                            }
                        });
                        tvDeleteMember.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mService.getConnectionState() != ConnState.CONNECTION_STATE_CONNECTED) {
                                    AppCommonUtil.showToast(mEntActivity, R.string.please_connect_server_app);
                                    return;
                                }
                                // Confirms first, then calls changeDepMember with false, the
                                // member's department id and user id.
                                new AlertDialog.Builder(mEntActivity)
                                        .setTitle(mEntActivity.getString(R.string.notif))
                                        .setMessage(mEntActivity.getString(R.string.confirm_delete_dep_member))
                                        .setPositiveButton(mEntActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                mService.changeDepMember(false, contact.userDepId, contact.iId);
                                                mDetailDialog.dismiss();
                                            }
                                        })
                                        .setNegativeButton(mEntActivity.getString(R.string.cancel), null)
                                        .show();
                            }
                        });
                    }
                }
                // Puts the user conversation type and this user's id into the activity result. It
                // then finishes EntActivity, so the activity that started it for a result can open
                // that chat.
                tvSendMsg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mService.getConnectionState() != ConnState.CONNECTION_STATE_CONNECTED) {
                            AppCommonUtil.showToast(mEntActivity, R.string.please_connect_server_app);
                            return;
                        }
                        Intent intent = new Intent();
                        intent.putExtra("auto_chat_type", MyConversation.CONV_USER);
                        intent.putExtra("auto_chat_id", contact.iId);
                        mEntActivity.setResult(Activity.RESULT_OK, intent);
                        mDetailDialog.dismiss();
                        mEntActivity.finish();
                    }
                });
                // Stored so the title, removal and send-message handlers can dismiss it.
                mDetailDialog = builder.show();
            }
        }
    };
}
