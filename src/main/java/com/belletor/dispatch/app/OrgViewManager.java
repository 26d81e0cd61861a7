/*
 * Shows the organization's details and five on/off settings in a view, and sends setting changes
 * to the service. createView inflates the layout and stores its widgets in fields. showContent
 * relies on those fields and on the service passed to setService. It fills them from the service's
 * MyEntInfo and returns without changes if the service or that info is null. The first three
 * settings ask for confirmation in a dialog before calling the service; the last two call it
 * straight away. In this class the check images only change when showContent runs again, so a tap
 * does not redraw them by itself.
 */
package com.belletor.dispatch.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belletor.dispatch.R;
import com.belletor.pttlib.model.MyEntInfo;
import com.belletor.pttlib.service.InterpttService;

import java.text.SimpleDateFormat;
import java.util.Date;

public class OrgViewManager {
    /**
     * Used as the context for the confirmation dialogs and as the source of their strings.
     */
    private EntActivity mEntActivity;
    private InterpttService mService;

    /**
     * These fields stay null until createView fills them, so showContent must not run before
     * createView.
     */
    TextView tvId;
    TextView tvName;
    TextView tvCreateTime;
    TextView tvAllMonth;
    TextView tvRemainMonth;
    TextView tvAllPerm;
    TextView tvRemainPerm;
    TextView tvUserCount;
    TextView tvGroupCount;
    LinearLayout llManageContent;
    ImageView ivForbidP2p;
    ImageView ivForbidSeeLocP2p;
    ImageView ivForceLocate;
    ImageView ivForbidNormalEnterAllgroup;
    ImageView ivForbidNormalSeeEnt;

    public OrgViewManager(EntActivity activity) {
        mEntActivity = activity;
    }

    public void setService(InterpttService service) {
        mService = service;
    }

    public View createView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.view_org, container, false);

        tvId = view.findViewById(R.id.tv_ent_info_id);
        tvName = view.findViewById(R.id.tv_ent_info_name);
        tvCreateTime = view.findViewById(R.id.tv_ent_info_create_time);
        tvAllMonth = view.findViewById(R.id.tv_ent_info_all_month);
        tvRemainMonth = view.findViewById(R.id.tv_ent_info_remain_month);
        tvAllPerm = view.findViewById(R.id.tv_ent_info_all_perm);
        tvRemainPerm = view.findViewById(R.id.tv_ent_info_remain_perm);
        tvUserCount = view.findViewById(R.id.tv_ent_info_user_count);
        tvGroupCount = view.findViewById(R.id.tv_ent_info_group_count);

        llManageContent = view.findViewById(R.id.ll_manager_content);
        ivForbidP2p = view.findViewById(R.id.iv_forbid_normal_p2p);
        ivForbidSeeLocP2p = view.findViewById(R.id.iv_forbid_normal_see_loc_p2p);
        ivForceLocate = view.findViewById(R.id.iv_force_locate);
        ivForbidNormalEnterAllgroup = view.findViewById(R.id.iv_forbid_normal_enter_allgroup);
        ivForbidNormalSeeEnt = view.findViewById(R.id.iv_forbid_normal_see_ent);

        return view;
    }

    public void showContent() {
        if (mService == null) return;
        final MyEntInfo ei = mService.getEntInfo();
        if (ei == null) return;

        // A set flag shows checkbox_on and a clear flag shows checkbox_off; the other four
        // settings follow the same pattern.
        ivForbidP2p.setImageResource(ei.bForbidNormalP2p ? R.drawable.checkbox_on : R.drawable.checkbox_off);
        ivForbidP2p.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is read from the captured info object when the tap happens, not when
                // showContent ran, and is frozen in a final local so the dialog's OK button acts
                // on the value the message described.
                final boolean now = ei.bForbidNormalP2p;
                // The message is chosen from the current state: if the flag is set, the text for
                // turning it off is shown.
                String strTip = mEntActivity.getString(now ? R.string.confirm_forbid_normal_p2p_false : R.string.confirm_forbid_normal_p2p_true);
                new AlertDialog.Builder(mEntActivity).setTitle(mEntActivity.getString(R.string.notif)).setMessage(strTip)
                        .setPositiveButton(mEntActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Sends the opposite of the flag as read when the dialog opened:
                                // true becomes false and false becomes true.
                                mService.setForbidP2p(now ? false : true);
                            }
                        }).setNegativeButton(mEntActivity.getString(R.string.cancel), null).show();
            }
        });

        ivForbidSeeLocP2p.setImageResource(ei.bForbidNormalSeeLocP2p ? R.drawable.checkbox_on : R.drawable.checkbox_off);
        ivForbidSeeLocP2p.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final boolean now = ei.bForbidNormalSeeLocP2p;
                // Same confirm-then-invert flow as the first setting, for the location-viewing
                // flag.
                String strTip = mEntActivity.getString(now ? R.string.confirm_forbid_normal_see_loc_p2p_false : R.string.confirm_forbid_normal_see_loc_p2p_true);
                new AlertDialog.Builder(mEntActivity).setTitle(mEntActivity.getString(R.string.notif)).setMessage(strTip)
                        .setPositiveButton(mEntActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                mService.setForbidSeeLocP2p(now ? false : true);
                            }
                        }).setNegativeButton(mEntActivity.getString(R.string.cancel), null).show();
            }
        });

        ivForceLocate.setImageResource(ei.bForceLocate ? R.drawable.checkbox_on : R.drawable.checkbox_off);
        ivForceLocate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final boolean now = ei.bForceLocate;
                // Same confirm-then-invert flow, for forced locating.
                String strTip = mEntActivity.getString(now ? R.string.confirm_force_locate_false : R.string.confirm_force_locate_true);
                new AlertDialog.Builder(mEntActivity).setTitle(mEntActivity.getString(R.string.notif)).setMessage(strTip)
                        .setPositiveButton(mEntActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                mService.setForceLocate(now ? false : true);
                            }
                        }).setNegativeButton(mEntActivity.getString(R.string.cancel), null).show();
            }
        });

        ivForbidNormalEnterAllgroup.setImageResource(ei.bForbidNormalEnterAllgroup ? R.drawable.checkbox_on : R.drawable.checkbox_off);
        ivForbidNormalEnterAllgroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the three settings above, this one calls the service at once with the
                // inverted flag and shows no confirmation.
                boolean orig = ei.bForbidNormalEnterAllgroup;
                mService.setForbidNormalEnterAllgroup(!orig);
            }
        });

        ivForbidNormalSeeEnt.setImageResource(ei.bForbidNormalSeeEnt ? R.drawable.checkbox_on : R.drawable.checkbox_off);
        ivForbidNormalSeeEnt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Also changed straight away without a dialog, sending the inverse of the current
                // flag.
                boolean orig = ei.bForbidNormalSeeEnt;
                mService.setForbidNormalSeeEnt(!orig);
            }
        });

        // role 0: normal member, no management rights
        if(mService.getMyEntRole() == 0) {
            // For role 0 the management area is hidden and every toggle is disabled. A disabled
            // view does not deliver taps, so the listeners attached above never fire.
            llManageContent.setVisibility(View.GONE);

            ivForbidP2p.setEnabled(false);
            ivForbidSeeLocP2p.setEnabled(false);
            ivForceLocate.setEnabled(false);
            ivForbidNormalEnterAllgroup.setEnabled(false);
            ivForbidNormalSeeEnt.setEnabled(false);
        }

        tvId.setText(mService.getEntid());
        tvName.setText(mService.getEntName());

        // createTime is treated as milliseconds since the epoch. It is formatted with the device's
        // default time zone, for example as year-month-day hours:minutes:seconds with zero
        // padding.
        Date date = new Date(ei.createTime);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String strTime = format.format(date);
        tvCreateTime.setText(strTime);

        // Concatenating with an empty string turns each number into text. This makes setText take
        // a CharSequence rather than the int overload, which would treat the number as a string
        // resource id.
        tvAllMonth.setText(""+ei.allMonth);
        tvRemainMonth.setText(""+ei.remainMonth);
        tvAllPerm.setText(""+ei.allPerm);
        tvRemainPerm.setText(""+ei.remainPerm);
        tvUserCount.setText(""+mService.getUserCount());
        // The shown group count is the size of the collection the service returns at this moment.
        tvGroupCount.setText(""+mService.getGroups().size());
    }
}
