/*
 * Shows one user's details (avatar, id, name, role, comment, service expiry, online state) and
 * offers actions on that user, with each action gated by comparing enterprise roles from mService.
 * onCreate reads the target id from the launching intent, and all rendering happens in
 * showContent. showContent runs on serviceConnected and again whenever onUserUpdated reports this
 * same user, so the view always reflects the service's current copy. Every request goes through
 * mService, usually after a connection check and one or two confirmation dialogs. The send-message
 * action does not contact the service: it hands the user id back to the caller through setResult
 * and closes, and onUserRemoved closes the screen if this user is deleted.
 */
package com.belletor.dispatch.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belletor.dispatch.R;
import com.belletor.dispatch.utils.AppCommonUtil;
import com.belletor.dispatch.view.NiceImageView;
import com.belletor.pttlib.model.MyConversation;
import com.belletor.pttlib.model.MyEntInfo;
import com.belletor.pttlib.model.User;
import com.belletor.pttlib.service.InterpttService;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UserDetail extends BaseActivity {
    /**
     * Target user id, taken from the "user_id" extra; it keeps the Java default when the intent
     * carries no extras, and every lookup and request below uses it.
     */
    private int mUserId;
    /**
     * Card type chosen in the allocation dialog: false means month cards and true means a
     * permanent card. The two radio rows write it and the OK handler reads it, and it is reset to
     * false each time the dialog opens so that month cards are the default.
     */
    private boolean usePermCard = false;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_user_detail;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The back arrow and the hidden panels are only set up when extras exist; without extras
        // the screen keeps the layout's defaults for these widgets.
        if (getIntent() != null && getIntent().getExtras() != null) {
            mUserId = getIntent().getExtras().getInt("user_id");
            mIVBarLeft.setImageResource(R.drawable.arrow_left);
            mIVBarLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            mLLLcd.setVisibility(View.GONE);
            mLLSendPtt.setVisibility(View.GONE);
        }
    }

    @Override
    protected void serviceConnected() {
        // Rendering waits for this callback because showContent returns early while mService is
        // still null.
        showContent();
    }

    @Override
    public void onUserUpdated(User user) {
        // Updates for other users are ignored; a match re-reads the user and rebuilds the whole
        // screen, including every click listener.
        if (user.iId == mUserId) {
            showContent();
        }
    }

    /**
     * Can be called repeatedly: each setOnClickListener call replaces the view's previous listener
     * rather than adding a second one, so re-rendering does not stack handlers.
     */
    private void showContent() {
        if (mService == null) { return; }

        User user = mService.getUser(mUserId);
        // The user may be unknown to the service, giving null; text fields then fall back to empty
        // strings and the role to normal. strUserName (the raw name, not showName) is also what
        // the rename dialog later pre-fills.
        String strUserName = (user != null) ? user.name : "";
        String showUserName = (user != null) ? user.showName() : "";
        mTVBarTitle.setText(showUserName);

        NiceImageView ivAvatar = findViewById(R.id.civ_user_detail_avatar);
        TextView tvUserId = findViewById(R.id.tv_user_detail_id);
        TextView tvUserName = findViewById(R.id.tv_user_detail_name);
        TextView tvUserAuth = findViewById(R.id.tv_user_detail_auth);
        ImageView ivEditUserAuth = findViewById(R.id.iv_edit_auth);
        TextView tvUserComment = findViewById(R.id.tv_user_detail_comment);
        ImageView ivEditUserComment = findViewById(R.id.iv_edit_comment);
        TextView tvUserServiceTime = (TextView)findViewById(R.id.tv_user_detail_expire_time);
        TextView tvUserOnline = findViewById(R.id.tv_user_detail_online);

        // load user avatar
        boolean bShowAvatar = false;
        // Two cases fall through to the default avatar below: a null path, and a path whose file
        // getLocalBitmap cannot turn into a bitmap.
        String strAvatarPath = mService.getUserAvatarPath(mUserId);
        if (strAvatarPath != null) {
            Bitmap bitmap = AppCommonUtil.getLocalBitmap(strAvatarPath);
            if (bitmap != null) {
                ivAvatar.setImageBitmap(bitmap);
                bShowAvatar = true;
            }
        }
        if (!bShowAvatar) {
            ivAvatar.setImageResource(R.drawable.ic_default_avatar);
        }

        tvUserId.setText(String.valueOf(mUserId));
        tvUserName.setText(strUserName);

        // Role codes as mapped here are 2 for manager and 1 for monitor; any other value, or a
        // null user, keeps the normal label.
        String strUserRole = getString(R.string.ent_role_normal);   // default role is normal
        if (user != null) {
            if (user.role == 2) {
                strUserRole = getString(R.string.ent_role_manager);
            }
            else if (user.role == 1) {
                strUserRole = getString(R.string.ent_role_monitor);
            }
        }
        tvUserAuth.setText(strUserRole);
        ivEditUserAuth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Role editing is allowed only when the viewer is a manager (2) and the target is
                // not a manager; this reads getEntRole from the service rather than the cached
                // user.role shown above.
                if ((mService.getMyEntRole() == 2)
                        && (mService.getEntRole(mUserId) != 2)) {
                    changeRole();
                }
                else {
                    AppCommonUtil.showToast(UserDetail.this, R.string.only_permit_ent_manager);
                }
            }
        });

        String strComment = (user != null) ? user.strComment : "";
        tvUserComment.setText(strComment);
        // Comment editing has no role check and is open to any viewer of this screen.
        ivEditUserComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeComment();
            }
        });

        // Id 10000 always shows the unlimited text and keeps whatever text color the view already
        // has, even when the user is null.
        if (mUserId == 10000) {
            tvUserServiceTime.setText(getString(R.string.serve_time) + getString(R.string.unlimit_time));
        }
        else if (user != null) {
            // expireTime is treated as epoch milliseconds and printed as a date in the device's
            // default time zone.
            Date date = new Date(user.expireTime);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String strDate = simpleDateFormat.format(date);
            tvUserServiceTime.setText(getString(R.string.serve_time) + strDate);

            long how = System.currentTimeMillis();
            // 1296000000 ms is 15 days × 86,400,000 ms. For example, 10 days remaining
            // (864,000,000 ms) turns orange, a past date (negative difference) turns red, and 20
            // days stays white.
            if (user.expireTime - how < 0) {
                // 已逾期
                tvUserServiceTime.setTextColor(getResources().getColor(R.color.app_red));
            }
            else if (user.expireTime - how < 1296000000L) {
                // 服务时间即将到期（< 15天）
                tvUserServiceTime.setTextColor(getResources().getColor(R.color.holo_orange_dark));
            }
            else {
                // normal color
                tvUserServiceTime.setTextColor(getResources().getColor(R.color.white));
            }
        }

        // With a null user the online line is left untouched, so it keeps the layout's text.
        if (user != null) {
            if (user.online) {
                tvUserOnline.setText(getString(R.string.connected));
                tvUserOnline.setTextColor(ContextCompat.getColor(this, R.color.white));
            }
            else {
                tvUserOnline.setText(getString(R.string.disconnected));
                tvUserOnline.setTextColor(ContextCompat.getColor(this, R.color.gray_b0));
            }
        }

        TextView tvChangeName = findViewById(R.id.tv_user_detail_change_name);
        TextView tvResetPwd = findViewById(R.id.tv_user_detail_reset_pwd);
        TextView tvAllocCard = findViewById(R.id.tv_alloc_card);
        TextView tvDeleteUser =  findViewById(R.id.tv_user_detail_delete_user);
        TextView tvSendMsg =  findViewById(R.id.tv_user_detail_send_msg);

        // Admin actions appear only when the viewer's role is strictly higher than the target's: a
        // manager (2) sees them for a monitor (1), but two monitors do not see them for each
        // other. This branch only makes the actions visible and never hides them again.
        if (mService.getMyEntRole() > mService.getEntRole(mUserId)) {
            tvChangeName.setVisibility(View.VISIBLE);
            tvResetPwd.setVisibility(View.VISIBLE);
            tvAllocCard.setVisibility(View.VISIBLE);
            tvDeleteUser.setVisibility(View.VISIBLE);

            tvChangeName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 立即触发有效的网络连接检查
                    if (mService.getConnectionState() != InterpttService.ConnState.CONNECTION_STATE_CONNECTED) {
                        AppCommonUtil.showToast(UserDetail.this, R.string.please_connect_server_app);
                        return;
                    }

                    AlertDialog.Builder dialog = new AlertDialog.Builder(UserDetail.this);
                    final View dialogView = LayoutInflater.from(UserDetail.this)
                            .inflate(R.layout.change_user_name, null);

                    dialog.setTitle(R.string.edit_user_name);
                    dialog.setView(dialogView);
                    final EditText etName = dialogView.findViewById(R.id.et_change_user_name);
                    // Pre-filled with the raw name, not the display name shown in the title bar.
                    etName.setText(strUserName);
                    dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // 立即触发有效的网络连接检查
                            if (mService.getConnectionState() != InterpttService.ConnState.CONNECTION_STATE_CONNECTED) {
                                AppCommonUtil.showToast(UserDetail.this, R.string.please_connect_server_app);
                                return;
                            }

                            String newName = etName.getText().toString();
                            // Only length is tested, so a name made only of spaces still reaches
                            // changeUserName.
                            if (newName.length() == 0) {
                                AppCommonUtil.showToast(UserDetail.this, R.string.name_bad_format);
                            }
                            else if (mService != null
                                    && mService.getConnectionState() == InterpttService.ConnState.CONNECTION_STATE_CONNECTED) {
                                // CAUTION: ignore the `illegal` character in newName temporarily here !!!
                                mService.changeUserName(mUserId, newName);
                            }
                        }
                    });
                    dialog.setNegativeButton(R.string.cancel, null);
                    dialog.show();
                }
            });

            tvResetPwd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 立即触发有效的网络连接检查
                    if (mService.getConnectionState() != InterpttService.ConnState.CONNECTION_STATE_CONNECTED) {
                        AppCommonUtil.showToast(UserDetail.this, R.string.please_connect_server_app);
                        return;
                    }

                    new AlertDialog.Builder(UserDetail.this).setTitle(UserDetail.this.getString(R.string.notif))
                            .setMessage(UserDetail.this.getString(R.string.confirm_reset_pwd))
                            .setPositiveButton(UserDetail.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // A single confirmation is enough to reset the password, and
                                    // this handler sends the request without checking the
                                    // connection again.
                                    mService.resetUserPwd(mUserId);
                                }
                            })
                            .setNegativeButton(UserDetail.this.getString(R.string.cancel), null)
                            .show();
                }
            });

            tvAllocCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 立即触发有效的网络连接检查
                    if (mService.getConnectionState() != InterpttService.ConnState.CONNECTION_STATE_CONNECTED) {
                        AppCommonUtil.showToast(UserDetail.this, R.string.please_connect_server_app);
                        return;
                    }

                    // Resets the selection for this dialog so that a choice from an earlier
                    // opening does not carry over.
                    usePermCard = false;
                    AlertDialog.Builder dialog = new AlertDialog.Builder(UserDetail.this);
                    final View dialogView = LayoutInflater.from(UserDetail.this)
                            .inflate(R.layout.alloc_card, null);

                    dialog.setTitle(R.string.alloc_card);
                    dialog.setView(dialogView);
                    final EditText etCards = (EditText)dialogView.findViewById(R.id.et_alloc_user_cards);

                    LinearLayout llUseMonthCard = (LinearLayout)dialogView.findViewById(R.id.ll_use_monthcard);
                    LinearLayout llUsePermCard = (LinearLayout)dialogView.findViewById(R.id.ll_use_permcard);
                    final ImageView ivUseMonthCard = (ImageView)dialogView.findViewById(R.id.iv_use_monthcard);
                    final ImageView ivUsePermCard = (ImageView)dialogView.findViewById(R.id.iv_use_permcard);
                    llUseMonthCard.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            usePermCard = false;
                            ivUseMonthCard.setImageResource(R.drawable.radio_on);
                            ivUsePermCard.setImageResource(R.drawable.radio_off);
                        }
                    });
                    llUsePermCard.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            usePermCard = true;
                            ivUseMonthCard.setImageResource(R.drawable.radio_off);
                            ivUsePermCard.setImageResource(R.drawable.radio_on);
                        }
                    });

                    TextView tvNowCard = (TextView)dialogView.findViewById(R.id.tv_now_card);
                    MyEntInfo entInfo = mService.getEntInfo();
                    // With no enterprise info the method returns before dialog.show(), so nothing
                    // appears and no toast explains why.
                    if (entInfo == null) {
                        return;
                    }

                    // Shows the remaining month and permanent card counts; this same entInfo
                    // object is read again by the OK handler, so its counts are the ones checked.
                    String msg = getString(R.string.now_card, entInfo.remainMonth, entInfo.remainPerm);
                    tvNowCard.setText(msg);

                    dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // 立即触发有效的网络连接检查
                            if (mService.getConnectionState() != InterpttService.ConnState.CONNECTION_STATE_CONNECTED) {
                                AppCommonUtil.showToast(UserDetail.this, R.string.please_connect_server_app);
                                return;
                            }

                            if (usePermCard == false) {     // 月卡
                                String strCards = etCards.getText().toString();
                                int cards = 0;
                                try {
                                    // Empty or non-numeric input throws, which is caught here and
                                    // leaves cards at 0; the cards <= 0 branch then rejects it.
                                    // For example, "abc" gives 0 and shows wrong_card_amount, and
                                    // "5" with only 3 month cards left shows no_month_card.
                                    cards = Integer.parseInt(strCards);
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // The stock check runs before the positive check, so with 0 cards
                                // left and input 0 the user sees wrong_card_amount rather than
                                // no_month_card.
                                if (cards > entInfo.remainMonth) {
                                    AppCommonUtil.showToast(UserDetail.this, R.string.no_month_card);
                                }
                                else if (cards <= 0) {
                                    AppCommonUtil.showToast(UserDetail.this, R.string.wrong_card_amount);
                                }
                                else if (mService != null
                                        && mService.getConnectionState() == InterpttService.ConnState.CONNECTION_STATE_CONNECTED) {
                                    // Copied into a final local so the inner confirmation listener
                                    // can capture it.
                                    final int realCards = cards;
                                    new AlertDialog.Builder(UserDetail.this)
                                            .setTitle(UserDetail.this.getString(R.string.notif))
                                            .setMessage(UserDetail.this.getString(R.string.confirm_alloc_card))
                                            .setPositiveButton(UserDetail.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // As called here, the second argument selects the
                                                    // card type (0 for month cards, 1 for permanent) and
                                                    // the third is the count.
                                                    mService.allocCard(mUserId, 0, realCards);
                                                }
                                            })
                                            .setNegativeButton(UserDetail.this.getString(R.string.cancel), null)
                                            .show();
                                }
                            }
                            else if (usePermCard == true) { // 永久卡
                                // A permanent allocation needs no typed amount: it only requires
                                // at least one card left and always sends a count of one.
                                if (entInfo.remainPerm <= 0) {
                                    AppCommonUtil.showToast(UserDetail.this, R.string.no_perm_card);
                                }
                                else if (mService != null
                                        && mService.getConnectionState() == InterpttService.ConnState.CONNECTION_STATE_CONNECTED) {
                                    new AlertDialog.Builder(UserDetail.this)
                                            .setTitle(UserDetail.this.getString(R.string.notif))
                                            .setMessage(UserDetail.this.getString(R.string.confirm_alloc_card))
                                            .setPositiveButton(UserDetail.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    mService.allocCard(mUserId, 1, 1);
                                                }
                                            })
                                            .setNegativeButton(UserDetail.this.getString(R.string.cancel), null)
                                            .show();
                                }
                            }
                        }
                    });

                    dialog.setNegativeButton(R.string.cancel, null);
                    dialog.show();
                }
            });

            tvDeleteUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 立即触发有效的网络连接检查
                    if (mService.getConnectionState() != InterpttService.ConnState.CONNECTION_STATE_CONNECTED) {
                        AppCommonUtil.showToast(UserDetail.this, R.string.please_connect_server_app);
                        return;
                    }

                    // Deletion needs two separate confirmations; the connection is checked before
                    // the first dialog and again on the final OK, but not between the two dialogs.
                    new AlertDialog.Builder(UserDetail.this).setTitle(UserDetail.this.getString(R.string.notif))
                            .setMessage(UserDetail.this.getString(R.string.confirm_delete_user))
                            .setPositiveButton(UserDetail.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new AlertDialog.Builder(UserDetail.this).setTitle(UserDetail.this.getString(R.string.notif))
                                            .setMessage(UserDetail.this.getString(R.string.confirm_delete_user2))
                                            .setPositiveButton(UserDetail.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // 立即触发有效的网络连接检查
                                                    if (mService.getConnectionState() != InterpttService.ConnState.CONNECTION_STATE_CONNECTED) {
                                                        AppCommonUtil.showToast(UserDetail.this, R.string.please_connect_server_app);
                                                        return;
                                                    }

                                                    mService.deleteUser(mUserId);
                                                }
                                            })
                                            .setNegativeButton(UserDetail.this.getString(R.string.cancel), null)
                                            .show();
                                }
                            })
                            .setNegativeButton(UserDetail.this.getString(R.string.cancel), null)
                            .show();
                }
            });
        }

        // Shown to every viewer regardless of role. Instead of opening a chat itself, it returns
        // the conversation type and this user's id to the calling activity as RESULT_OK and
        // closes.
        tvSendMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 立即触发有效的网络连接检查
                if (mService.getConnectionState() != InterpttService.ConnState.CONNECTION_STATE_CONNECTED) {
                    AppCommonUtil.showToast(UserDetail.this, R.string.please_connect_server_app);
                    return;
                }

                Intent intent = new Intent();
                intent.putExtra("auto_chat_type", MyConversation.CONV_USER);
                intent.putExtra("auto_chat_id", mUserId);
                UserDetail.this.setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public void onUserRemoved(int iUserId) {
        // Removal of any other user is ignored; removal of this one closes the screen because
        // there is nothing left to show.
        if (iUserId == mUserId) {
            finish();
        }
    }

    /**
     * Edits the user's comment through changeUserComment, but pre-fills the field with showName()
     * rather than the current strComment. Empty text is accepted and sent as-is.
     */
    private void changeComment() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.change_name, null);
        dialog.setView(dialogView);
        final EditText etNick = dialogView.findViewById(R.id.et_change_name);
        if (mService != null) {
            User user = mService.getUser(mUserId);
            if (user != null) {
                etNick.setText(user.showName());
            }
        }

        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // 立即触发有效的网络连接检查
                if (mService.getConnectionState() != InterpttService.ConnState.CONNECTION_STATE_CONNECTED) {
                    AppCommonUtil.showToast(UserDetail.this, R.string.please_connect_server_app);
                    return;
                }

                // Only the typed text is sent, without trimming or validation.
                String nick = etNick.getText().toString();
                if (mService != null
                        && mService.getConnectionState() == InterpttService.ConnState.CONNECTION_STATE_CONNECTED) {
                    mService.changeUserComment(mUserId, nick);
                }
            }
        });
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.show();
    }

    /**
     * Pre-selects the radio button for the target's current role, then on OK sends either monitor
     * (1) or normal (0). When the manager button is left checked, no request is made, so this
     * dialog only ever moves a user to roles 1 or 0.
     */
    private void changeRole() {
        if (mService == null) {
            return;
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.change_role, null);
        dialog.setView(dialogView);
        final RadioButton rbManager = dialogView.findViewById(R.id.rb_manager);
        final RadioButton rbMonitor = dialogView.findViewById(R.id.rb_monitor);
        final RadioButton rbNormal = dialogView.findViewById(R.id.rb_normal);

        User user = mService.getUser(mUserId);
        // Without a cached user no current role can be pre-selected, so the dialog is not shown.
        if (user == null)  return;
        if (user.role == 2) {
            rbManager.setChecked(true);
        }
        else if (user.role == 1) {
            rbMonitor.setChecked(true);
        }
        else {
            rbNormal.setChecked(true);
        }

        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (rbMonitor.isChecked()) {
                    // The buttons are checked in order, and if neither monitor nor normal is
                    // selected this handler does nothing.
                    mService.setEntRole(mUserId, 1);
                }
                else if (rbNormal.isChecked()) {
                    mService.setEntRole(mUserId, 0);
                }
            }
        });
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.show();
    }
}
