/*
 * Shows and edits the settings of one group whose id arrives in the launching intent. onCreate
 * reads that id and wires the back arrow and the delete button; serviceConnected binds the setting
 * images, their help icons and the rename icon. Each toggle checks the user's group weight from
 * the service, then sends the inverse of the group's current flag to the service. The click itself
 * never changes an image; the checkboxes are redrawn by refreshShow, which runs at the end of
 * serviceConnected and again whenever onGroupUpdated names this group. onActivityResult turns a
 * returned member list into add-member requests.
 */
package com.belletor.dispatch.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belletor.dispatch.AppConstants;
import com.belletor.dispatch.R;
import com.belletor.dispatch.utils.AppCommonUtil;
import com.belletor.pttlib.model.Group;
import com.belletor.pttlib.service.InterpttService.ConnState;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GroupSetting extends BaseActivity {
	/**
	 * Group id taken from the "group_id" extra; Bundle.getInt yields 0 when the key is absent.
	 */
	private int mGroupId;
	private Button mBtnDelete;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without extras the method returns here, so mGroupId stays 0 and neither the back arrow
		// nor the delete button gets a listener.
		if(getIntent()==null||getIntent().getExtras()==null){
			return;
		}
		Bundle bundle = getIntent().getExtras();
		mGroupId=bundle.getInt("group_id");

		mIVBarLeft.setImageResource(R.drawable.arrow_left);
		mIVBarLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mBtnDelete=findViewById(R.id.btn_delete_group);
		mBtnDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deleting needs a live connection; otherwise a toast is shown and no dialog
				// opens.
				if(mService.getConnectionState()!=ConnState.CONNECTION_STATE_CONNECTED){
					AppCommonUtil.showToast(GroupSetting.this, R.string.please_connect_server_app);
					return;
				}
				AlertDialog.Builder builder;
				builder=new AlertDialog.Builder(GroupSetting.this);
				builder.setTitle(GroupSetting.this.getString(R.string.confirm_delete_group));

				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The screen closes right after the request, without waiting for
						// onGroupRemoved to report the deletion.
						mService.deleteGroup(mGroupId);
						finish();
					}
				});
				builder.setNegativeButton(R.string.cancel, null);
				builder.show();
			}
		});
		
		// These inherited views are hidden on this screen.
		mLLLcd.setVisibility(View.GONE);
		mLLSendPtt.setVisibility(View.GONE);
	}

	private TextView tvGroupId;
	private TextView tvCreateTime;
	private TextView tvName;
	private ImageView ivFreemic;
	private ImageView ivFreemicHelp;
	private ImageView ivForbidNormalPTT;
	private ImageView ivForbidNormalPTTHelp;
	private ImageView ivForbidNormalSeeLoc;
	private ImageView ivForbidNormalSeeLocHelp;
	private ImageView ivForbidNormalMessage;
	private ImageView ivForbidNormalMessageHelp;
	private ImageView ivForceListen;
	private ImageView ivForceListenHelp;
	private ImageView ivBlockM2m;
	private ImageView ivBlockM2mHelp;
	private ImageView ivChangeName;

	@Override
	protected void serviceConnected(){
		// The views are looked up only once the service is available, and refreshShow relies on
		// these fields being set.
		tvGroupId=findViewById(R.id.tv_group_id);
		tvGroupId.setText(getString(R.string.group_id)+":"+mGroupId);

		tvCreateTime=findViewById(R.id.tv_group_create_time);
		
		ivFreemic=findViewById(R.id.iv_free_mic);
		ivFreemic.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mService==null)return;
				int user_id=mService.getMyUserId();
				// A weight below 1 rejects the change. For example, weight 0 shows the toast,
				// while weight 1 or 2 passes.
				boolean notPermitted=(1 > mService.groupWeight(user_id, mGroupId));
				if(notPermitted){
					AppCommonUtil.showToast(GroupSetting.this, getResources().getString(R.string.only_permit_ent_or_group_manager));
					return;
				}
				
				// The new value is the negation of the flag the service holds now. If the service
				// has no such group, nothing is sent.
				Group group = mService.getGroup(mGroupId);
				if(group!=null){
					boolean bFreemic= group.bFreeMic;
					mService.setGroupFreemic(mGroupId, !bFreemic);					
				}
			}
		});
		ivFreemicHelp=findViewById(R.id.iv_freemic_help);
		ivFreemicHelp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each help icon only shows a fixed text in a dialog with an OK button.
				new AlertDialog.Builder(GroupSetting.this).setMessage(R.string.freemic_help).setPositiveButton(R.string.ok, null).show();
			}
		});
		
		ivForbidNormalPTT=findViewById(R.id.iv_forbid_normal_member_ptt);
		ivForbidNormalPTT.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mService==null)return;
				int user_id=mService.getMyUserId();
				boolean notPermitted=(1 > mService.groupWeight(user_id, mGroupId));
				if(notPermitted){
					AppCommonUtil.showToast(GroupSetting.this, getResources().getString(R.string.only_permit_ent_or_group_manager));
					return;
				}
				
				Group group = mService.getGroup(mGroupId);
				if(group!=null){
					boolean bIsForbidden= group.bForbidNormalPtt;
					mService.setGroupForbidNormalPtt(mGroupId, !bIsForbidden);					
				}
			}
		});
		ivForbidNormalPTTHelp=findViewById(R.id.iv_forbid_normal_member_ptt_help);
		ivForbidNormalPTTHelp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(GroupSetting.this).setMessage(R.string.forbid_normal_member_ptt_help).setPositiveButton(R.string.ok, null).show();
			}
		});
		
		ivForbidNormalSeeLoc=findViewById(R.id.iv_forbid_normal_member_see_loc);
		ivForbidNormalSeeLoc.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mService==null)return;
				int user_id=mService.getMyUserId();
				boolean notPermitted=(1 > mService.groupWeight(user_id, mGroupId));
				if(notPermitted){
					AppCommonUtil.showToast(GroupSetting.this, getResources().getString(R.string.only_permit_ent_or_group_manager));
					return;
				}
				
				Group group=mService.getGroup(mGroupId);
				if(group!=null){
					boolean bIsForbidden= group.bForbidNormalSeeLoc;
					mService.setGroupForbidNormalSeeLoc(mGroupId, !bIsForbidden);					
				}
			}
		});
		ivForbidNormalSeeLocHelp=findViewById(R.id.iv_forbid_normal_member_see_loc_help);
		ivForbidNormalSeeLocHelp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(GroupSetting.this).setMessage(R.string.forbid_normal_member_see_loc_help).setPositiveButton(R.string.ok, null).show();
			}
		});
		
		ivForbidNormalMessage=findViewById(R.id.iv_forbid_normal_member_message);
		ivForbidNormalMessage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mService==null)return;
				int user_id=mService.getMyUserId();
				boolean notPermitted=(1 > mService.groupWeight(user_id, mGroupId));
				if(notPermitted){
					AppCommonUtil.showToast(GroupSetting.this, getResources().getString(R.string.only_permit_ent_or_group_manager));
					return;
				}
				
				Group group=mService.getGroup(mGroupId);
				if(group!=null){
					boolean bIsForbidden= group.bForbidNormalMessage;
					mService.setGroupForbidNormalMessage(mGroupId, !bIsForbidden);					
				}
			}
		});
		ivForbidNormalMessageHelp=findViewById(R.id.iv_forbid_normal_member_message_help);
		ivForbidNormalMessageHelp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(GroupSetting.this).setMessage(R.string.forbid_normal_member_message_help).setPositiveButton(R.string.ok, null).show();
			}
		});
		
		ivForceListen=findViewById(R.id.iv_force_listen);
		ivForceListen.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mService==null)return;
				int user_id=mService.getMyUserId();
				boolean notPermitted=(1 > mService.groupWeight(user_id, mGroupId));
				if(notPermitted){
					AppCommonUtil.showToast(GroupSetting.this, getResources().getString(R.string.only_permit_ent_or_group_manager));
					return;
				}
				
				Group group=mService.getGroup(mGroupId);
				if(group!=null){
					boolean bForceListen= group.bForceListen;
					mService.setGroupForceListen(mGroupId, !bForceListen);					
				}
			}
		});
		ivForceListenHelp=findViewById(R.id.iv_force_listen_help);
		ivForceListenHelp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(GroupSetting.this).setMessage(R.string.force_listen_help).setPositiveButton(R.string.ok, null).show();
			}
		});
		
		ivBlockM2m=findViewById(R.id.iv_block_m2m);
		ivBlockM2m.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mService==null)return;
				int user_id=mService.getMyUserId();
				// This toggle needs a higher weight than the others. Weight 2 is rejected with the
				// enterprise-manager message, and only 3 or more passes.
				boolean notPermitted=(3 > mService.groupWeight(user_id, mGroupId));
				if(notPermitted){
					AppCommonUtil.showToast(GroupSetting.this, getResources().getString(R.string.only_permit_ent_manager));
					return;
				}
				
				Group group=mService.getGroup(mGroupId);
				if(group!=null){
					boolean bBlockM2m= group.bBlockM2m;
					mService.setGroupBlockM2m(mGroupId, !bBlockM2m);					
				}
			}
		});
		ivBlockM2mHelp=findViewById(R.id.iv_block_m2m_help);
		ivBlockM2mHelp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(GroupSetting.this).setMessage(R.string.block_m2m_help).setPositiveButton(R.string.ok, null).show();
			}
		});
		
		tvName=findViewById(R.id.tv_group_name);
		ivChangeName=findViewById(R.id.iv_change_group_name);
		ivChangeName.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mService==null)return;
				int user_id=mService.getMyUserId();
				// Renaming needs a weight above 2, so weight 3 shows the dialog and weight 2 gets
				// the toast.
				boolean show_input_name=(mService.groupWeight(user_id, mGroupId) > 2);
				if(show_input_name){
					AlertDialog.Builder builder;
					builder=new AlertDialog.Builder(GroupSetting.this);
					View view=LayoutInflater.from(GroupSetting.this).inflate(R.layout.change_group_name, null);
					builder.setTitle(R.string.change_group_name);
					builder.setView(view);
					final EditText etName=view.findViewById(R.id.et_change_group_name);
					// The input is prefilled with the current name when the service knows the
					// group.
					if(mService.getGroup(mGroupId)!=null){
						etName.setText(mService.getGroup(mGroupId).name);
					}

					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String name=etName.getText().toString();
							// Only an empty string is rejected. A name of spaces has a nonzero
							// length and is sent.
							if(name.length()==0){
								AppCommonUtil.showToast(GroupSetting.this, R.string.name_bad_format);
							}else{
								if(mService!=null){
									// When not connected, the rename is dropped without a toast,
									// unlike the delete button.
									if(mService.getConnectionState()!=ConnState.CONNECTION_STATE_CONNECTED)return;
									mService.changeGroupName(mGroupId, name);
								}
							}
						}
					});
					builder.setNegativeButton(R.string.cancel, null);
					builder.show();
				}else{
					AppCommonUtil.showToast(GroupSetting.this, getResources().getString(R.string.only_permit_ent_or_group_manager));
				}
			}
		});
		
		// The first draw happens here, after every view field above has been assigned.
		refreshShow();
		
		// Group 1000 never gets a visible delete button. Other groups get one only for a weight
		// above 2. This code only ever sets the button to visible and never hides it again.
		if(mGroupId!=1000){
			int user_id=mService.getMyUserId();
			boolean canDelete=(mService.groupWeight(user_id, mGroupId) > 2);
			if(canDelete)
				mBtnDelete.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected int getContentViewId() {
		return R.layout.group_setting;
	}
	
	/**
	 * Updates for other groups are ignored; a match redraws every control from the service's
	 * current group data.
	 */
	@Override
	public void onGroupUpdated(int group_id){
		if(group_id==mGroupId)refreshShow();		
	}
	
	@Override
	public void onGroupRemoved(int group_id){
		// Leaves the screen once this group no longer exists, whether the user deleted it or it
		// was removed some other way.
		if(group_id==mGroupId)finish();
	}

	/**
	 * Redraws the name, the creation time, the six checkbox images and the bar title from the
	 * service's copy of the group. It returns without changes when the service or the group is
	 * missing.
	 */
	private void refreshShow(){
		if(mService==null)return;
		Group group=mService.getGroup(mGroupId);
		if(group==null)return;

		tvName.setText(group.name);
		
		// Date reads createTime as milliseconds since the epoch. The pattern prints it in the
		// device's default time zone, for example "create time:" followed by a date such as
		// 2020-01-05 14:03:09.
		Date date=new Date(group.createTime);
		 SimpleDateFormat format=new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		tvCreateTime.setText(getString(R.string.create_time)+":"+format.format(date));

		// Each image shows checkbox_on when its flag is true and checkbox_off when it is false.
		ivFreemic.setImageResource(group.bFreeMic?R.drawable.checkbox_on:R.drawable.checkbox_off);
		ivForbidNormalPTT.setImageResource(group.bForbidNormalPtt?R.drawable.checkbox_on:R.drawable.checkbox_off);
		ivForbidNormalSeeLoc.setImageResource(group.bForbidNormalSeeLoc?R.drawable.checkbox_on:R.drawable.checkbox_off);
		ivForbidNormalMessage.setImageResource(group.bForbidNormalMessage?R.drawable.checkbox_on:R.drawable.checkbox_off);
		ivForceListen.setImageResource(group.bForceListen?R.drawable.checkbox_on:R.drawable.checkbox_off);
		ivBlockM2m.setImageResource(group.bBlockM2m?R.drawable.checkbox_on:R.drawable.checkbox_off);
		
		// The title bar mirrors the group name, so a rename shows in both places after the next
		// update.
		mTVBarTitle.setText(group.name);
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results that are not OK return before super.onActivityResult is called.
		if(resultCode!=RESULT_OK)return;
		if(requestCode==AppConstants.REQUEST_CODE_ADD_GROUP_MEMBER){
		// Member additions are only sent while connected; otherwise a toast is shown and super is
		// skipped.
		if(mService.getConnectionState()!=ConnState.CONNECTION_STATE_CONNECTED){
			AppCommonUtil.showToast(this, R.string.please_connect_server_app);
			return;
		}
		if(data.getExtras()==null)return;
		// type_id falls back to 0 when the extra is absent. The same value is passed for every
		// member in the list.
		int type_id=data.getExtras().getInt("type_id");
		String members=(String) data.getExtras().get("members");
		if(members==null||members.length()==0)return;
		// Members arrive as comma-separated user ids. For example, "12,,7" splits into "12", ""
		// and "7". The empty entry is skipped, and changeGroupMember(true, type_id, …) is sent for
		// 12 and then for 7.
		String[] users=members.split(",");
		for(String user:users){
			if(user.length()<=0)continue;
			// Integer.valueOf throws NumberFormatException for an entry that is not a plain
			// integer.
			int uid=Integer.valueOf(user);
			mService.changeGroupMember(true, type_id, uid);
		}
		}
		// Reached for OK results with other request codes and after a successful member loop.
		super.onActivityResult(requestCode, resultCode, data);	
	}
}
