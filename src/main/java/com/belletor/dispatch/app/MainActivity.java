/*
 * Runs the main dispatch screen: a conversation list plus a title bar whose buttons act on the
 * push-to-talk service held in the inherited mService field. Clicks on the bar and its popup menu
 * open dialogs and child activities, and each child's result comes back through onActivityResult,
 * which picks a branch by request code. The avatar change runs as a chain of results: album or
 * camera, then a crop step writing a fixed temp file, then an upload of that file. Dialogs read
 * current values from the service or AppSettings and write changes straight back. Service
 * callbacks refresh the list, title, toggle icons and an open account dialog.
 */
package com.belletor.dispatch.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.belletor.dispatch.AppConstants;
import com.belletor.dispatch.MainApp;
import com.belletor.dispatch.R;
import com.belletor.dispatch.chat.ChatActivity;
import com.belletor.dispatch.utils.AppCommonUtil;
import com.belletor.dispatch.utils.AppSettings;
import com.belletor.dispatch.view.MyScrollScreen;
import com.belletor.pttlib.LibConstants;
import com.belletor.pttlib.db.ChatMessageBean;
import com.belletor.pttlib.model.Department;
import com.belletor.pttlib.model.MyConversation;
import com.belletor.pttlib.model.User;
import com.belletor.pttlib.service.InterpttService;
import com.belletor.pttlib.utils.LibCommonUtil;
import com.belletor.pttlib.utils.LibSettings;
import com.belletor.pttlib.utils.ServerProto;
import com.uuzuche.lib_zxing.activity.CaptureActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Extends BaseActivity, which supplies mService, the title-bar views and the service callbacks
 * overridden below; several overrides do their own work first and then forward to super.
 */
public class MainActivity extends BaseActivity implements OnClickListener {

	/**
	 * Created in onCreate and given the service in serviceConnected; nearly every service callback
	 * below ends in one of its refresh calls, so it must exist before any callback arrives.
	 */
	private ConversationViewManager mConversationViewManager;
	/**
	 * Created with no Looper argument, so it runs posted work on the thread that built the
	 * activity; callbacks use it to touch the list and the account dialog there.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Set only by doQuit; when a later DISCONNECTED state arrives, onConnectionStateChanged sees
	 * it and calls bye(), so a disconnect the user did not ask for leaves the screen open.
	 */
	private boolean appWantQuit = false;
	/**
	 * The avatar-source dialog; both of its rows dismiss it through this field once they have
	 * started the picker.
	 */
	private AlertDialog mDialog = null;
	/**
	 * Kept so onUserUpdated can find the account dialog's views and refresh them while it is still
	 * showing.
	 */
	private AlertDialog accountDialog;
	// The password asked for, kept for the login once the server confirmed it.
	private String mNewPwd;
	/**
	 * The top-level settings dialog; the map-type radio listeners dismiss it through this field
	 * once a map is chosen.
	 */
	private AlertDialog settingDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The keep-screen-on flag is applied here from the stored setting; the settings toggle
		// adds or clears it later at runtime, and this line restores it on the next launch.
		if(AppSettings.getInstance(this).getScreenOn()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		// The view is looked up straight after super.onCreate, so the content view must already be
		// set by then.
		MyScrollScreen mainScreen = findViewById(R.id.scroll_screen);
		mConversationViewManager = new ConversationViewManager(this);

		LayoutInflater inflater = LayoutInflater.from(this);
		// Only the conversation view is added as a screen; it is inflated with no parent.
		mainScreen.addScreen(mConversationViewManager.createView(inflater, null));
		
		// While this activity is in front, the hardware volume keys change STREAM_MUSIC rather
		// than the ringer volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		mIVBarLeft.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Before the service is bound the tap does nothing; the icon is not changed here
				// but in onVoiceToggleChanged, once the service reports the new state.
				if(mService != null) {
					mService.toggleVoiceOn();
				}

			}
		});
		
		mIVBarLeftInner.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// As with voice, the location icon and toast come later from
				// onLocationToggleChanged.
				if(mService != null) {
					mService.toggleLocationOn();
				}
			}
		});
		
		mIVBarRightInner.setImageResource(R.drawable.ic_org);
		mIVBarRightInner.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Role 0 is shown as the normal role in the account dialog. Example: forbid flag
				// true and role 0 gives the toast and returns; role 1 or 2, or forbid flag false,
				// opens EntActivity.
				final boolean forbidNormalSeeEnt = mService.getForbidNormalSeeEnt();
				final int entRole = mService.getMyEntRole();
				if(forbidNormalSeeEnt && entRole == 0) {
					AppCommonUtil.showToast(MainActivity.this, R.string.forbid_normal_see_ent);
					return;
				}
				Intent intent = new Intent(MainActivity.this, EntActivity.class);
				// Launched with the chat request code, so a conversation picked there comes back
				// through the chat branch of onActivityResult.
				startActivityForResult(intent, AppConstants.REQUEST_CODE_LAUNCH_CHAT);
			}
		});

		mIVBarRight.setImageResource(R.drawable.ic_menu_white);
		mIVBarRight.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
                // The menu is rebuilt on each tap; in each add call the second argument is the
                // item id the listener switches on, and the third sets the display order.
                PopupMenu popupMenu = new PopupMenu(MainActivity.this, mIVBarRight);
                Menu menu = popupMenu.getMenu();
                menu.add(0, 2, 1, getString(R.string.account));
                menu.add(0, 4, 3, getString(R.string.checkin));
                menu.add(0, 5, 4, getString(R.string.settings));
				menu.add(0, 6, 5, getString(R.string.accessory));
                menu.add(0, 7, 6, getString(R.string.help));
                menu.add(0, 8, 7, getString(R.string.about));
                menu.add(0, 9, 8, getString(R.string.quit));

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Each id maps to one dialog or activity launcher; an id with no case does
                        // nothing.
                        switch (item.getItemId()){
                            case 2:
                                accountDlg();
                                break;
                            case 3:
								meeting();
                                break;
                            case 4:
								checkin();
                                break;
                            case 5:
								settings();
                                break;
							case 6:
								handMicActivity();
								break;
                            case 7:
                                help();
                                break;
                            case 8:
                                about();
                                break;
                            case 9:
                                quit();
                                break;
                        }
                        // Returning true marks the click as handled whichever item it was.
                        return true;
                    }
                });
                popupMenu.show();


			}
		});

		// help() runs once, on the first launch; the flag is cleared after the call so later
		// launches skip it.
		if(AppSettings.getInstance(this).getFirstUse()) {
			help();
			AppSettings.getInstance(this).setFirstUse(false);
		}

		getPermissions();

        // Settings.canDrawOverlays exists from API 23, so the overlay prompt is only built on
        // those versions and only when the permission is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if(!Settings.canDrawOverlays(this)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.notif);
				builder.setMessage(R.string.need_manage_overlay_permission);
				builder.setPositiveButton(R.string.set_now, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
                        // 第二个参数为跳转至指定App的权限管理界面，无需多此一举获取列表，再选择
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName()));
                        // resolveActivity guards startActivity, which would throw
                        // ActivityNotFoundException if no screen handled the action; in that case
                        // the tap just closes the dialog.
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        }
					}
				});
				// Choosing later only closes the dialog; the same check runs again on the next
				// onCreate.
				builder.setNegativeButton(R.string.set_later, null);
				builder.show();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The float-window broadcasts pair with onPause: hidden while this screen is visible,
		// shown again when it goes to the background.
		Intent intent = new Intent();
		intent.setAction(LibConstants.ACTION_FLOAT_WINDOW_HIDE);
		sendBroadcast(intent);

		// On the first resume the service may not be bound yet, and the call is skipped.
		if(mService != null)
			mService.activityShowing(true);
	}

	/**
	 * Asks the float window to show again while the activity is not in front.
	 */
	public void onPause() {
		super.onPause();
		
		Intent intent = new Intent();
		intent.setAction(LibConstants.ACTION_FLOAT_WINDOW_SHOW);
		sendBroadcast(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first drops focus from the list's filter field; only a second Back, with no filter
		// focus, reaches the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && mConversationViewManager.filterHasFocus()) {
			mConversationViewManager.abandonFilterFocus();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any result other than RESULT_OK, including a cancel, is dropped for every request code.
		if(resultCode != RESULT_OK) {return;}
		// Both EntActivity and ChatActivity are started with this code, so a result from either
		// one lands here.
		if(requestCode == AppConstants.REQUEST_CODE_LAUNCH_CHAT) {
			//进入讨论组/联系人对话界面
			if(data.getExtras() != null) {
				// getInt returns 0 for a missing key, so an absent type or id arrives here as 0.
				final int autoChatType = data.getExtras().getInt("auto_chat_type");
				final int autoChatId = data.getExtras().getInt("auto_chat_id");
				//enter group 1000
				if(autoChatType == MyConversation.CONV_GROUP && autoChatId == 1000) {
					final boolean forbidNormalEntAllGroup = mService.getForbidNormalEnterAllgroup();
					if(forbidNormalEntAllGroup) {
                        int myUserId = mService.getMyUserId();
                        if(mService.groupWeight(myUserId, 1000) == 0)//位权为0的普通成员不允许进入此群组
						{
							AppCommonUtil.showToast(this, R.string.forbid_normal_enter_allgroup);
							return;
						}
                    }
				}
				
				// The service's talk target is set to the chosen conversation before its chat
				// screen opens.
				if(mService != null) {
					mService.talkto(autoChatType, autoChatId);
				}

				// ChatActivity is started with the same request code, so if it returns OK with new
				// auto_chat extras this branch runs again and opens that conversation next.
				Intent intent = new Intent(this, ChatActivity.class);
				intent.putExtra("conv_type", autoChatType);
				intent.putExtra("conv_id", autoChatId);
				startActivityForResult(intent, AppConstants.REQUEST_CODE_LAUNCH_CHAT);
			}
		}else if (requestCode == AppConstants.REQUEST_CODE_SCAN_QR) {
			if(data == null)
				return;
			//处理扫描结果（在界面上显示）
			Bundle bundle = data.getExtras();
			if (bundle == null){
				return;
			}

			// result_type 1 carries the scanned text and 2 marks a failed parse; any other value
			// is ignored.
			if (bundle.getInt("result_type") == 1) {
				final String result = bundle.getString("result_string");
				//点击确定打卡
				AlertDialog msgDlg = new AlertDialog.Builder(this)
						.setMessage(result + "\n\n" + getString(R.string.checkin) + "?")
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The raw scanned string is sent to checkIn only after the
										// user confirms it.
										mService.checkIn(result);
									}
								}
						)
						.setNegativeButton(R.string.cancel, null)
						.show();
			} else if (bundle.getInt("result_type") == 2) {
				AppCommonUtil.showToast(this, R.string.parse_qr_failed);
			}
		}else if(requestCode == AppConstants.REQUEST_CODE_SELECT_CONF_CALLEE) {
			if(data == null || data.getExtras() == null) {
				return;
			}
			// members is a comma-separated id string; null or empty means nobody was chosen and no
			// call is offered.
			final String members = (String)data.getExtras().get("members");
			if(members == null || members.length() == 0) {
				return;
			}

			// The invite is the AV host with exactly one trailing slash plus 16 random characters.
			// Example: host "av" becomes "av/" + 16 chars; "av/" is used as it is, so no double
			// slash appears.
			final String inviteServer = mService.getAvHost();
			String inviteServer0;
			if(!inviteServer.endsWith("/")) {
				inviteServer0 = inviteServer+"/";
			}else {
				inviteServer0 = inviteServer;
			}
			final String invite = inviteServer0 + LibCommonUtil.getRandomStr(16);
			
			// Splitting "3,7,9" gives 3, so the message reads the have_selected text, 3, then the
			// users text; the length check above keeps the string non-empty.
			String[] ids = members.split(",");
			String haveSelected = getString(R.string.have_selected) + ids.length;
			String userCount = haveSelected + getString(R.string.users);
			// The positive button starts an audio conference and the negative one a video
			// conference, both with the same member list and invite.
			new AlertDialog.Builder(this)
			.setMessage(userCount)
			.setPositiveButton(R.string.audio,
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mService.confCall(members, invite, false);
						}
					}
			)
			.setNegativeButton(R.string.video,
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mService.confCall(members, invite, true);
						}
					}
			)
			.show();
					
		}else if(requestCode == AppConstants.REQUEST_CODE_SELECT_AVATAR_ALBUM) {
			// The album branch passes the picked image URI straight to the crop step.
			cropUri(data.getData());
		} else if(requestCode == AppConstants.REQUEST_CODE_SELECT_AVATAR_CAMERA) {
			// The camera wrote its photo to the fixed temp path given as EXTRA_OUTPUT in
			// pickFromCamera, so the image is read from that path, not from the result intent.
			if(hasSdcard()) {
				String path = LibCommonUtil.getAppDir()+AppConstants.TEMP_AVATAR_IMAGE_NAME;
				cropPath(path);
			} else {
				AppCommonUtil.showToast(this, R.string.no_sdcard);
			}

		} else if(requestCode == AppConstants.REQUEST_CODE_CUT_AVATAR) {
			// The crop step wrote the fixed crop file; it is uploaded only when the service is
			// bound and has a current user, else a network-failure toast shows.
			if (null == mService || null == mService.getCurrentUser()) {
				AppCommonUtil.showToast(this, R.string.net_fail);
				return;
			}

			String path = LibCommonUtil.getAppDir()+AppConstants.TEMP_AVATAR_CROP_IMAGE_NAME;
			mService.setAvatar(path);
		}
	}

	@Override
	protected void serviceConnected() {
		// The service is handed to the list manager before setupList, which builds the list from
		// it.
		mConversationViewManager.setService(mService);

		// Tapping the service's notification brings the user back to this activity.
		Intent intent = new Intent(MainApp.getContext(), MainActivity.class); 
		mService.setNotifIntent(intent);
		mConversationViewManager.setupList();

		// Bar taps made before binding were ignored, so the title and both toggle icons are synced
		// from service state here.
		mTVBarTitle.setText(mService.getEntName());
		boolean voiceOn = mService.getVoiceOn();
		mIVBarLeft.setImageResource(voiceOn ? R.drawable.voice_on : R.drawable.voice_off);

		boolean locationOn = mService.getLocationOn();
		mIVBarLeftInner.setImageResource(locationOn ? R.drawable.location_on : R.drawable.location_off);
		
		// A launch carrying incoming_confcall true hands the service's pending conference call to
		// onConfCallReceived; without the extra, getBoolean yields false and nothing happens.
		Bundle bundle = getIntent().getExtras();
		boolean launchConferenceActivity = false;
		if(bundle != null){
			launchConferenceActivity = bundle.getBoolean("incoming_confcall");
		}
		if(launchConferenceActivity) {
			onConfCallReceived(mService.getPendingConfcall());
		}
	}

	/**
	 * Builds the account dialog from the current user. Nothing is shown when the service or the
	 * current user is null; the dialog is stored in accountDialog so onUserUpdated can refresh it.
	 */
	private void accountDlg() {
		if(mService == null)
			return;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View viewDlg = inflater.inflate(R.layout.account, null);

		builder.setTitle(R.string.account);
		builder.setView(viewDlg);
		
		ImageView mAvatar = viewDlg.findViewById(R.id.civ_myavatar);
		// When the path or the decoded bitmap is null, the layout's default image stays.
		String path = mService.getUserAvatarPath(mService.getMyUserId());
		if(path != null) {
			Bitmap bm = AppCommonUtil.getLocalBitmap(path);
			if(bm != null) {
				mAvatar.setImageBitmap(bm);
			}
		}

		// Tapping the avatar starts the pick, crop and upload chain.
		mAvatar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setAvatar();
			}
		});
		
		TextView tvEntID = viewDlg.findViewById(R.id.tv_ent_id);;
		TextView tvUserID = viewDlg.findViewById(R.id.tv_my_id);;
		TextView tvUserRole = viewDlg.findViewById(R.id.tv_my_role);
		TextView tvUserName = viewDlg.findViewById(R.id.tv_change_name);
		TextView tvUserPhone = viewDlg.findViewById(R.id.tv_my_phone);
		TextView tvUserEmail = viewDlg.findViewById(R.id.tv_my_email);
	
		User me = mService.getCurrentUser();
		if(me != null) {
			int entId = mService.getmEntId();
			tvEntID.setText(getString(R.string.myentid, entId));
			tvUserID.setText(getString(R.string.myid, me.iId));
			
			// Role 1 shows the monitor label, 2 the manager label, and any other value the normal
			// label.
			String roleStr = getString(R.string.ent_role_normal);
			if(me.role == 1) {
				roleStr = getString(R.string.ent_role_monitor);
			}else if(me.role == 2) {
				roleStr = getString(R.string.ent_role_manager);
			}
			tvUserRole.setText(getString(R.string.myrole, roleStr));
			tvUserName.setText(getString(R.string.myname, me.name));
			tvUserPhone.setText(getString(R.string.myphone, me.phone));
			tvUserEmail.setText(getString(R.string.myemail, me.email));

			TextView tvServiceTime = viewDlg.findViewById(R.id.tv_service_time);
			// The user with id 10000 always shows unlimited service time, with no colour change.
			if (me.iId == 10000) {
				//admin一直可以用
				tvServiceTime.setText(getString(R.string.serve_time) + getString(R.string.unlimit_time));
			} else {
				Date date = new Date(me.expireTime);//此处时间戳，必须转换成为13位（秒*1000）
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				String nowDate = sdf.format(date);
				tvServiceTime.setText(getString(R.string.serve_time) + nowDate);
				long nowTime = System.currentTimeMillis();
				//字体颜色随剩余时间而变
				if ((me.expireTime - nowTime) < 0) {
					tvServiceTime.setTextColor(getResources().getColor(R.color.app_red));
				} else if ((me.expireTime - nowTime) < 1296000000L) {
					tvServiceTime.setTextColor(getResources().getColor(R.color.holo_orange_dark));
				} else {
					tvServiceTime.setTextColor(getResources().getColor(R.color.dimgray));
				}
			}

			// Each field opens its own edit dialog on top of this one; the account text changes
			// only through onUserUpdated, not in these dialogs.
			tvUserName.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					changeNick();
				}
			});
			
			tvUserPhone.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					changePhone();
				}
			});
			
			tvUserEmail.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					changeEmail();
				}
			});
			
			TextView tvUserPwd = viewDlg.findViewById(R.id.tv_change_password);
			tvUserPwd.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					changePwd();
				}
			});

			builder.setPositiveButton(R.string.ok, null);
			accountDialog = builder.show();
		}
	}

	/**
	 * The edit field is prefilled with the current name; OK needs a live connection and a name
	 * that passes validNick before changeUserName is sent.
	 */
	private void changeNick() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View viewDlg = inflater.inflate(R.layout.change_name, null);

		builder.setTitle(R.string.change_name);
		builder.setView(viewDlg);
		final EditText etNick = viewDlg.findViewById(R.id.et_change_name);

		if (null != mService && null != mService.getCurrentUser()) {
			etNick.setText(mService.getCurrentUser().name);
		}

		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The connection is checked when OK is pressed, since it may drop while
						// the dialog stays open.
						if(mService.getConnectionState() != InterpttService.ConnState.CONNECTION_STATE_CONNECTED) {
							AppCommonUtil.showToast(MainActivity.this, R.string.please_connect_server_app);
							return;
						}
						
						String nick = etNick.getText().toString();
						// A name failing validNick gives a toast and nothing is sent.
						if (!AppCommonUtil.validNick(nick)) {
							AppCommonUtil.showToast(MainActivity.this, R.string.name_bad_format);
							return;
						}

						if (null == mService) {
							return;
						}
						
						if (mService.getConnectionState() != InterpttService.ConnState.CONNECTION_STATE_CONNECTED) {
							return;
						}
						
						mService.changeUserName(mService.getCurrentUser().iId, nick);
					}
				});

		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}
	
	/**
	 * Reuses the name-edit layout and its field, with no title; the phone text is sent as typed
	 * once the connection check passes.
	 */
	private void changePhone() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View viewDlg = inflater.inflate(R.layout.change_name, null);

		builder.setView(viewDlg);
		final EditText etPhone = viewDlg.findViewById(R.id.et_change_name);

		if (null != mService && null != mService.getCurrentUser()) {
			etPhone.setText(mService.getCurrentUser().phone);
		}

		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if(mService.getConnectionState() != InterpttService.ConnState.CONNECTION_STATE_CONNECTED) {
							AppCommonUtil.showToast(MainActivity.this, R.string.please_connect_server_app);
							return;
						}
						
						String phone = etPhone.getText().toString();

						if (null == mService) {
							return;
						}
						
						if (mService.getConnectionState() != InterpttService.ConnState.CONNECTION_STATE_CONNECTED) {
							return;
						}
						
						mService.changeUserPhone(mService.getCurrentUser().iId, phone);
					}
				});

		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}
	
	/**
	 * Same pattern as changePhone, for the email field.
	 */
	private void changeEmail() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View viewDlg = inflater.inflate(R.layout.change_name, null);

		builder.setView(viewDlg);
		final EditText etEmail = viewDlg.findViewById(R.id.et_change_name);

		if (null != mService && null != mService.getCurrentUser()) {
			etEmail.setText(mService.getCurrentUser().email);
		}

		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if(mService.getConnectionState() != InterpttService.ConnState.CONNECTION_STATE_CONNECTED) {
							AppCommonUtil.showToast(MainActivity.this, R.string.please_connect_server_app);
							return;
						}
						
						String email = etEmail.getText().toString();

						if (null == mService) {
							return;
						}

						if (mService.getConnectionState() != InterpttService.ConnState.CONNECTION_STATE_CONNECTED) {
							return;
						}
						
						mService.changeUserEmail(mService.getCurrentUser().iId, email);
					}
				});

		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}
	
	/**
	 * Needs a live connection; offers album or camera, and each choice starts its picker and then
	 * dismisses this dialog.
	 */
	private void setAvatar() {
		if(mService.getConnectionState() != InterpttService.ConnState.CONNECTION_STATE_CONNECTED) {
			AppCommonUtil.showToast(MainActivity.this, R.string.please_connect_server_app);
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View viewDlg = inflater.inflate(R.layout.set_avatar, null);

		builder.setTitle(R.string.set_avatar);
		builder.setView(viewDlg);

		TextView tvFromAlbum = viewDlg.findViewById(R.id.tv_from_album);
		tvFromAlbum.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pickFromGallery();
				// mDialog is assigned when the dialog is shown, before any tap can happen, so it
				// is set by the time this runs.
				mDialog.dismiss();
			}
		});
		
		TextView tvFromCamera = viewDlg.findViewById(R.id.tv_from_camera);
		tvFromCamera.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pickFromCamera();
				mDialog.dismiss();
			}
		});
		
		mDialog = builder.show();
	}
	
	/**
	 * Without the storage permission it only asks for it and returns; the user must tap again
	 * after granting. The chosen image comes back through the album branch.
	 */
	public void pickFromGallery() {
		if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ArrayList<String> permission_list = new ArrayList<>();
			permission_list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // request 请求权限
            requestPermissions(permission_list.toArray(new String[permission_list.size()]), SDK_PERMISSION_REQUEST);
			return;
		}

		final Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		startActivityForResult(intent, AppConstants.REQUEST_CODE_SELECT_AVATAR_ALBUM);
	}
	
	/**
	 * Three gates in order: connection, storage permission, camera permission. Example: with
	 * neither permission granted, the first tap asks for storage, the second asks for camera, and
	 * the third opens the camera.
	 */
	public void pickFromCamera() {
		if(mService.getConnectionState() != InterpttService.ConnState.CONNECTION_STATE_CONNECTED) {
			AppCommonUtil.showToast(MainActivity.this, R.string.please_connect_server);
			return;
		}
		
		if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ArrayList<String> permission_list = new ArrayList<>();
			permission_list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            requestPermissions(permission_list.toArray(new String[permission_list.size()]), SDK_PERMISSION_REQUEST);
			return;
		}

		if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			ArrayList<String> permission_list = new ArrayList<>();
			permission_list.add(Manifest.permission.CAMERA);
            requestPermissions(permission_list.toArray(new String[permission_list.size()]), SDK_PERMISSION_REQUEST);
			return;
		}

		final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With no mounted external storage nothing happens and no message shows.
		if(hasSdcard()) {
			File file = new File(LibCommonUtil.getAppDir()+AppConstants.TEMP_AVATAR_IMAGE_NAME);//创建一个头像文件
			// createFile's returned string is the success test; null or empty aborts before the
			// camera opens.
			String ret = AppCommonUtil.createFile(file);
			if(ret == null || ret.length() <= 0)
				return;

			Uri path;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				//7.0及以上
				path = FileProvider.getUriForFile(getApplicationContext(), "com.belletor.dispatch.provider", file);
			} else {
				//7.0以下
				path = Uri.fromFile(file);
			}
			// EXTRA_OUTPUT makes the camera write the full photo into that file, which the camera
			// branch reads back by path.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, path);
			startActivityForResult(intent, AppConstants.REQUEST_CODE_SELECT_AVATAR_CAMERA);
		}
	}
	
	/**
	 * True only for MEDIA_MOUNTED; a read-only mount or removed storage counts as absent.
	 */
	private boolean hasSdcard(){
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            return true;
        }else{
            return false;
        }
    }
	
	/**
	 * Turns the camera's file path into a content URI through the helper and hands it to cropUri;
	 * a null path gives an error toast.
	 */
	private void cropPath(String path) {
		if(path == null) {
			AppCommonUtil.showToast(this, R.string.image_path_error);
			return;
		}
		File picture = new File(path);
		Uri uri = AppCommonUtil.getImageContentUri(this, picture);
		cropUri(uri);
	}
	
	/**
	 * Creates the crop target first and aborts if that fails, then asks the crop activity for a
	 * 1:1 image at 120x120 in JPEG, written to the file (return-data false); the result comes back
	 * under the crop code.
	 */
	private void cropUri(Uri uri) {
		File file = new File(LibCommonUtil.getAppDir()+AppConstants.TEMP_AVATAR_CROP_IMAGE_NAME);//创建一个头像文件
		String ret = AppCommonUtil.createFile(file);
		if(ret == null || ret.length() <= 0)
			return;

		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// The read grant lets the crop activity open the source content URI, which it may not
		// reach on its own.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra("crop", true);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 120);
		intent.putExtra("outputY", 120);
		intent.putExtra("scale", true);

		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection
		intent.putExtra("return-data", false);
		startActivityForResult(intent, AppConstants.REQUEST_CODE_CUT_AVATAR);
	}

	/**
	 * Checks in order: old password equals the one in AppSettings, both new entries match,
	 * validPwd accepts it, then the connection. Example: "abc1" and "abc2" as new entries give the
	 * different_pwd toast and nothing is sent.
	 */
	private void changePwd() {
		if(mService.getConnectionState() != InterpttService.ConnState.CONNECTION_STATE_CONNECTED) {
			AppCommonUtil.showToast(MainActivity.this, R.string.please_connect_server_app);
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View viewDlg = inflater.inflate(R.layout.change_password, null);

		builder.setTitle(R.string.change_pwd);
		builder.setView(viewDlg);
		
		final EditText etPwd0 = viewDlg.findViewById(R.id.et_change_pwd0);
		final EditText etPwd1 = viewDlg.findViewById(R.id.et_change_pwd1);
		final EditText etPwd2 = viewDlg.findViewById(R.id.et_change_pwd2);

		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String pwd0 = etPwd0.getText().toString();
						String pwd1 = etPwd1.getText().toString();
						String pwd2 = etPwd2.getText().toString();
						if(!pwd0.equals(AppSettings.getInstance(MainActivity.this).getPassword())) {
							AppCommonUtil.showToast(MainActivity.this, R.string.wrong_old_pwd);
							return;
						}
						
						if(!pwd1.equals(pwd2)) {
							AppCommonUtil.showToast(MainActivity.this, R.string.different_pwd);
							return;
						}
						
						if (!AppCommonUtil.validPwd(pwd1)) {
							AppCommonUtil.showToast(MainActivity.this, R.string.password_bad_format);
							return;
						}

						if (null == mService) {
							return;
						}

						if (mService.getConnectionState() != InterpttService.ConnState.CONNECTION_STATE_CONNECTED) {
							return;
						}

						try {
							// mNewPwd is set before the request so onCurrentUserUpdated can match
							// it; it is also left set when changePassword throws, but is only
							// saved once LibSettings holds the same value.
							mNewPwd = pwd1;
							mService.changePassword(pwd0, pwd1);
						} catch (Exception e) {
							e.printStackTrace();
							AppCommonUtil.showToast(MainActivity.this, R.string.reset_pwd_fail);
						}
					}
				});

		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	/**
	 * The chosen members come back through the conference branch, which offers audio or video.
	 */
	private void meeting() {
		//打开选择成员对话框
		Intent intent = new Intent(this, SelectUsers.class);
		intent.putExtra("select_purpose", AppConstants.REQUEST_CODE_SELECT_CONF_CALLEE);
		startActivityForResult(intent, AppConstants.REQUEST_CODE_SELECT_CONF_CALLEE);

	}

    /**
     * The scan result returns through the QR branch, with result_type and result_string in its
     * extras.
     */
    private void checkin() {
        //扫描二维码
        //打开扫描界面扫描条形码或二维码
        Intent intent = new Intent(this, CaptureActivity.class);
        startActivityForResult(intent, AppConstants.REQUEST_CODE_SCAN_QR);

    }
	
	/**
	 * Every toggle row follows one pattern: read the current value, show the checkbox image, and
	 * on a click read it again, store the flipped value and redraw the image, so changes apply at
	 * once with no OK needed.
	 */
	private void settings() {
		if(mService == null)
			return;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View viewDlg = inflater.inflate(R.layout.settings, null);

		builder.setTitle(R.string.settings);
		builder.setView(viewDlg);
		
		ImageView ivFloatBtn = viewDlg.findViewById(R.id.iv_float_btn);
		boolean isFloatBtnShow = mService.getFloatWindow();
		ivFloatBtn.setImageResource(isFloatBtnShow ? R.drawable.checkbox_on : R.drawable.checkbox_off);
		LinearLayout llFloatBtn = viewDlg.findViewById(R.id.ll_float_btn);
		llFloatBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
                // Turning the float window on under API 23+ without overlay permission opens the
                // system page and returns unsaved, so the user taps again after granting; turning
                // it off always saves.
                boolean show = !mService.getFloatWindow();
                if(show && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if(!Settings.canDrawOverlays(MainActivity.this)) {
                        // 启动Activity让用户授权
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName()));
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                            return;
                        }
                    }
                }

				mService.setFloatWindow(show);
				ivFloatBtn.setImageResource(show ? R.drawable.checkbox_on : R.drawable.checkbox_off);

			}
		});
		
		ImageView ivAutoLaunch = viewDlg.findViewById(R.id.iv_auto_launch);
		boolean autoLaunch = AppSettings.getInstance(this).getAutoLaunch();
		ivAutoLaunch.setImageResource(autoLaunch ? R.drawable.checkbox_on : R.drawable.checkbox_off);
		LinearLayout llAutoLaunch = viewDlg.findViewById(R.id.ll_auto_launch);
		llAutoLaunch.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Auto-launch lives in AppSettings, not in the service, unlike most toggles here.
				boolean launch = !AppSettings.getInstance(MainActivity.this).getAutoLaunch();
				AppSettings.getInstance(MainActivity.this).setAutoLaunch(launch);
				ivAutoLaunch.setImageResource(launch ? R.drawable.checkbox_on : R.drawable.checkbox_off);
			}
		});

		ImageView ivStrongOnline = viewDlg.findViewById(R.id.iv_strong_online);
		boolean strongOnline = mService.getStrongOnline();
		ivStrongOnline.setImageResource(strongOnline ? R.drawable.checkbox_on : R.drawable.checkbox_off);
		LinearLayout llStrongOnline = viewDlg.findViewById(R.id.ll_strong_online);
		llStrongOnline.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Stored in the service; the help icon below only shows an explanation and changes
				// nothing.
				boolean strong = !mService.getStrongOnline();
				mService.setStrongOnline(strong);
				ivStrongOnline.setImageResource(strong ? R.drawable.checkbox_on : R.drawable.checkbox_off);
			}
		});
		
		ImageView ivMoreHeartbeatHelp = viewDlg.findViewById(R.id.iv_more_heartbeat_help);
		ivMoreHeartbeatHelp.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog help = new AlertDialog.Builder(MainActivity.this)
				.setMessage(R.string.more_heartbeat_help)
				.setPositiveButton(R.string.ok, null)
				.show();
			}
		});
		
		LinearLayout llNotif = viewDlg.findViewById(R.id.ll_notification);
		llNotif.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the notification sub-dialog on top of settings.
				notifSetting();
			}
		});
		
		ImageView ivHeadsetKey = viewDlg.findViewById(R.id.iv_headset_key);
		boolean support = mService.getSupportHeadsetKey();
		ivHeadsetKey.setImageResource(support ? R.drawable.checkbox_on : R.drawable.checkbox_off);
		LinearLayout llHeadsetKey = viewDlg.findViewById(R.id.ll_headset_key);
		llHeadsetKey.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The headset-key switch is read from and written to the service.
				boolean support = !mService.getSupportHeadsetKey();
				mService.setSupportHeadsetKey(support);
				ivHeadsetKey.setImageResource(support ? R.drawable.checkbox_on : R.drawable.checkbox_off);
			}
		});
		
		ImageView ivHeadsetHelp = viewDlg.findViewById(R.id.iv_headset_help);
		ivHeadsetHelp.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog help = new AlertDialog.Builder(MainActivity.this)
				.setMessage(R.string.headset_help)
				.setPositiveButton(R.string.ok, null)
				.show();
			}
		});
		
		ImageView ivScreenOn = viewDlg.findViewById(R.id.iv_screen_on);
		boolean screenOn = AppSettings.getInstance(this).getScreenOn();
		ivScreenOn.setImageResource(screenOn ? R.drawable.checkbox_on : R.drawable.checkbox_off);
		LinearLayout llScreenOn = viewDlg.findViewById(R.id.ll_screen_on);
		llScreenOn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The change is stored and applied to the current window at once; onCreate applies
				// the stored value on later launches.
				boolean on = !AppSettings.getInstance(MainActivity.this).getScreenOn();
				AppSettings.getInstance(MainActivity.this).setScreenOn(on);
				ivScreenOn.setImageResource(on ? R.drawable.checkbox_on : R.drawable.checkbox_off);
				if(on) {
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}else {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		});
		
		ImageView ivTtsOn = viewDlg.findViewById(R.id.iv_tts_on);
		boolean ttsOn = mService.getTtsOn();
		ivTtsOn.setImageResource(ttsOn ? R.drawable.checkbox_on : R.drawable.checkbox_off);
		LinearLayout llTtsOn = viewDlg.findViewById(R.id.ll_tts_on);
		llTtsOn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// TTS on or off is kept in the service.
				boolean on = !mService.getTtsOn();
				mService.setTtsOn(on);
				ivTtsOn.setImageResource(on ? R.drawable.checkbox_on : R.drawable.checkbox_off);
			}
		});
		
		LinearLayout llMapSet = viewDlg.findViewById(R.id.ll_map_set);
		TextView tvMap = viewDlg.findViewById(R.id.tv_map);
		// 0 shows Baidu, 1 Google and 2 OSM; any other value leaves the layout's default label.
		int mapType = AppSettings.getInstance(this).getMapType();
		if(mapType == 0) {
			tvMap.setText(R.string.baidu);
		}else if(mapType == 1) {
			tvMap.setText(R.string.google);
		}else if(mapType == 2) {
			tvMap.setText(R.string.osm);
		}
		llMapSet.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
				View viewDlg = inflater.inflate(R.layout.set_map_type, null);
				
				RadioButton rbBaiduMap = viewDlg.findViewById(R.id.rb_baidu_map);
				RadioButton rbGoogleMap = viewDlg.findViewById(R.id.rb_google_map);
				// The Google option cannot be picked here, though it still shows checked if the
				// stored type is 1.
				rbGoogleMap.setEnabled(false);
				RadioButton rbOsmMap = viewDlg.findViewById(R.id.rb_osm_map);

				int mapType = AppSettings.getInstance(MainActivity.this).getMapType();
				// The initial check is set before the listeners are attached, so opening the
				// dialog neither saves a value nor dismisses settings.
				switch(mapType) {
				case 0:
					rbBaiduMap.setChecked(true);
					break;
				case 1:
					rbGoogleMap.setChecked(true);
					break;
				case 2:
					rbOsmMap.setChecked(true);
					break;
				}

				rbBaiduMap.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(isChecked) {
							// Picking a map saves the type and dismisses the settings dialog, so
							// the map label shows the new choice when settings is reopened.
							AppSettings.getInstance(MainActivity.this).setMapType(0);
							settingDialog.dismiss();
						}
					}
				});

				rbGoogleMap.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(isChecked) {
							AppSettings.getInstance(MainActivity.this).setMapType(1);
							settingDialog.dismiss();
						}
					}
				});

				rbOsmMap.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(isChecked) {
							AppSettings.getInstance(MainActivity.this).setMapType(2);
							settingDialog.dismiss();
						}
					}
				});

				builder.setView(viewDlg);
				builder.setPositiveButton(R.string.ok, null);
				builder.show();
			}
		});
		
		LinearLayout llPttKey = viewDlg.findViewById(R.id.ll_ptt_key);
		final TextView tvPttKeycode = viewDlg.findViewById(R.id.tv_ptt_keycode);
		// The current push-to-talk key code is shown as a plain number.
		int ptt = mService.getPttKeycode();
		tvPttKeycode.setText(String.valueOf(ptt));
		llPttKey.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
				View viewDlg = inflater.inflate(R.layout.set_ptt_key, null);
				
				final EditText etKeycode = viewDlg.findViewById(R.id.et_keycode);
				Button btnDeleteKeycode = viewDlg.findViewById(R.id.btn_delete_keycode);

				btnDeleteKeycode.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View view) {
						// Puts KEYCODE_UNKNOWN (0) into the field; it is stored only if OK is then
						// pressed.
						etKeycode.setText(String.valueOf(KeyEvent.KEYCODE_UNKNOWN));
					}
				});
				
				// Opens a sub-dialog for the pair of broadcast action strings sent on key down and
				// key up.
				LinearLayout llSetPttBroadcast = viewDlg.findViewById(R.id.ll_set_ptt_broadcast);
				llSetPttBroadcast.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View view) {
						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
						LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
						View viewDlg = inflater.inflate(R.layout.set_ptt_broadcast, null);
						
						final EditText etDown = viewDlg.findViewById(R.id.et_broadcast_down);
						final EditText etUp = viewDlg.findViewById(R.id.et_broadcast_up);
						String down = mService.getBroadcastDown();
						String up = mService.getBroadcastUp();
						
						etDown.setText(down);
						etUp.setText(up);

						builder.setView(viewDlg);
						builder.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										String down = etDown.getText().toString();
										String up = etUp.getText().toString();
										
										// Both strings are required. Example: down filled and up
										// empty gives the format toast and neither value is
										// stored.
										if(down == null || up == null || down.length() == 0 || up.length() == 0) {
											AppCommonUtil.showToast(MainActivity.this, R.string.broadcast_format_error);
											return;
										}
										
										// Both strings are stored first, then
										// updateCustomPttKeyReceiver is told to apply them.
										mService.setBroadcastDown(down);
										mService.setBroadcastUp(up);
										if(mService != null)
											mService.updateCustomPttKeyReceiver();
									}
								});

						builder.setNegativeButton(R.string.cancel, null);
						builder.show();
					}
				});

				int ptt = mService.getPttKeycode();
				etKeycode.setText(String.valueOf(ptt));
				
				builder.setView(viewDlg);
				builder.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							// The label is updated only after setPttKeycode succeeds, so on a
							// parse failure it keeps the old code.
							public void onClick(DialogInterface dialog, int whichButton) {
								String keycode = etKeycode.getText().toString();
								try {
									mService.setPttKeycode(Integer.valueOf(keycode));
								} catch (NumberFormatException e) {
									// A cleared or non-numeric field keeps the key code as it was.
									return;
								}
								tvPttKeycode.setText(keycode);
							}
						});

				builder.setNegativeButton(R.string.cancel, null);
				
				// create() rather than show(), so the key listener is attached before the dialog
				// appears.
				AlertDialog dialog = builder.create();
				// 按下的键码直接填入输入框，系统及媒体键除外
				dialog.setOnKeyListener(new OnKeyListener() {
					
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// Listed keys return false and keep their usual effect, so Back still
						// closes the dialog. Any other key is consumed and its code written in.
						// Example: volume up writes 24.
						if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_MENU ||
								keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
								|| keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
							return false;
						}
						
						etKeycode.setText(String.valueOf(keyCode));
						return true;
					}
				});
				dialog.show();
			}
		});

		LinearLayout llRecordMode = viewDlg.findViewById(R.id.ll_record_mode);
		llRecordMode.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
				View viewDlg = inflater.inflate(R.layout.set_record_mode, null);
				
				RadioButton rbNormal = viewDlg.findViewById(R.id.rb_recordmode_normal);
				RadioButton rbProcess = viewDlg.findViewById(R.id.rb_recordmode_process);
				RadioButton rbOther1 = viewDlg.findViewById(R.id.rb_recordmode_other1);
				RadioButton rbOther2 = viewDlg.findViewById(R.id.rb_recordmode_other2);
				RadioButton rbOther3 = viewDlg.findViewById(R.id.rb_recordmode_other3);
				RadioButton rbOther4 = viewDlg.findViewById(R.id.rb_recordmode_other4);
				RadioButton rbOther5 = viewDlg.findViewById(R.id.rb_recordmode_other5);
				RadioButton rbOther6 = viewDlg.findViewById(R.id.rb_recordmode_other6);

				// Modes 0 to 7 map in order to the eight radio buttons; a value outside that range
				// leaves all of them unchecked.
				int recordMode = mService.getRecordMode();
				switch(recordMode) {
				case 0:
					rbNormal.setChecked(true);
					break;
				case 1:
					rbProcess.setChecked(true);
					break;
				case 2:
					rbOther1.setChecked(true);
					break;
				case 3:
					rbOther2.setChecked(true);
					break;
				case 4:
					rbOther3.setChecked(true);
					break;
				case 5:
					rbOther4.setChecked(true);
					break;
				case 6:
					rbOther5.setChecked(true);
					break;
				case 7:
					rbOther6.setChecked(true);
					break;
				}
				// Listeners are attached after the initial check, so only a user's pick writes a
				// mode, and it writes at once; OK just closes.
				rbNormal.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(isChecked)
							mService.setRecordMode(0);
					}
				});

				rbProcess.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(isChecked)
							mService.setRecordMode(1);
					}
				});
				rbOther1.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(isChecked)
							mService.setRecordMode(2);
					}
				});
				rbOther2.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(isChecked)
							mService.setRecordMode(3);
					}
				});
				rbOther3.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(isChecked)
							mService.setRecordMode(4);
					}
				});
				rbOther4.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(isChecked)
							mService.setRecordMode(5);
					}
				});
				rbOther5.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(isChecked)
							mService.setRecordMode(6);
					}
				});
				rbOther6.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(isChecked)
							mService.setRecordMode(7);
					}
				});
				
				ImageView ivFix3sMode = viewDlg.findViewById(R.id.iv_fix_3s);
				// A null service reads as off, and a click then only flips the image without
				// storing anything.
				boolean fix3s = mService == null ? false : mService.getFix3s();
				ivFix3sMode.setImageResource(fix3s ? R.drawable.checkbox_on : R.drawable.checkbox_off);
				LinearLayout llFix3sMode = viewDlg.findViewById(R.id.ll_fix_3s);
				llFix3sMode.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						boolean fix = !(mService == null ? false : mService.getFix3s());
						ivFix3sMode.setImageResource(fix ? R.drawable.checkbox_on : R.drawable.checkbox_off);
						if(mService != null)
							mService.setFix3s(fix);
					}
				});
				
				builder.setView(viewDlg);
				builder.setPositiveButton(R.string.ok, null);
				builder.show();
			}
		});
		
		LinearLayout llOtherSetting = viewDlg.findViewById(R.id.ll_other_setting);
		llOtherSetting.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
				View otherSettingView = inflater.inflate(R.layout.other_setting, null);
				
				ImageView ivFixMtu = otherSettingView.findViewById(R.id.iv_fix_mtu);
				boolean fixMtu = mService == null ? false : mService.getFixMtu();
				ivFixMtu.setImageResource(fixMtu ? R.drawable.checkbox_on : R.drawable.checkbox_off);
				LinearLayout llFixMtu = otherSettingView.findViewById(R.id.ll_fix_mtu);
				llFixMtu.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						boolean fix = !(mService == null ? false : mService.getFixMtu());
						ivFixMtu.setImageResource(fix ? R.drawable.checkbox_on : R.drawable.checkbox_off);
						if(mService != null) {
							// The flag is stored and the global BLE_MTU set at once: 23 when
							// fixed, 125 otherwise; with no service neither happens.
							mService.setFixMtu(fix);
							if(fix)
								LibConstants.BLE_MTU = 23;
							else
								LibConstants.BLE_MTU = 125;
						}
					}
				});
				
				ImageView ivBtBtnShortClick = otherSettingView.findViewById(R.id.iv_bt_btn_short_click);
				boolean btShortClick = mService == null ? false : mService.getBtShortClick();
				ivBtBtnShortClick.setImageResource(btShortClick ? R.drawable.checkbox_on : R.drawable.checkbox_off);
				LinearLayout llBtBtnShortClick = otherSettingView.findViewById(R.id.ll_bt_btn_short_click);
				llBtBtnShortClick.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Same pattern for the Bluetooth button short-click option; a null service
						// reads as off.
						boolean shortClick = !(mService == null ? false : mService.getBtShortClick());
						ivBtBtnShortClick.setImageResource(shortClick ? R.drawable.checkbox_on : R.drawable.checkbox_off);
						if(mService != null) {
							mService.setBtShortClick(shortClick);
						}
					}
				});
				
				builder.setView(otherSettingView);
				builder.setPositiveButton(R.string.ok, null);
				builder.show();
			}
		});

		builder.setPositiveButton(R.string.ok, null);
		// settingDialog is only assigned here, after every listener above is built; the map
		// listeners read it later, when the dialog is already showing.
		settingDialog = builder.show();
	}

	/**
	 * The notification dialog holds one row, which opens the six alert-volume sliders.
	 */
	private void notifSetting() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View viewDlg = inflater.inflate(R.layout.settings_alert, null);

		builder.setTitle(R.string.notification);
		builder.setView(viewDlg);
		
		LinearLayout llAlertVolume = viewDlg.findViewById(R.id.ll_alert_volume);
		llAlertVolume.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder1 = new AlertDialog.Builder(MainActivity.this);
				LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
				View viewDlg = inflater.inflate(R.layout.set_alert_volume, null);
				
				final SeekBar sbVolumeOnline = viewDlg.findViewById(R.id.sb_volume_online);
				final SeekBar sbVolumeOffline = viewDlg.findViewById(R.id.sb_volume_offline);
				final SeekBar sbVolumeIBeginTalk = viewDlg.findViewById(R.id.sb_volume_i_begin);
				final SeekBar sbVolumeIEndTalk = viewDlg.findViewById(R.id.sb_volume_i_end);
				final SeekBar sbVolumeOtherBeginTalk = viewDlg.findViewById(R.id.sb_volume_other_begin);
				final SeekBar sbVolumeOtherEndTalk = viewDlg.findViewById(R.id.sb_volume_other_end);
				
				int volOnline = mService.getVolumeOnline();
				int volOffline = mService.getVolumeOffline();
				int volIBeginTalk = mService.getVolumeTalkroomBegin();
				int volIEndTalk = mService.getVolumeTalkroomEnd();
				int volOtherBeginTalk = mService.getVolumeOtherBegin();
				int volOtherEndTalk = mService.getVolumeOtherEnd();
				
				// SeekBar.setProgress clamps to the bar's range, so a stored value above the
				// layout's max shows as the max.
				sbVolumeOnline.setProgress(volOnline);
				sbVolumeOffline.setProgress(volOffline);
				sbVolumeIBeginTalk.setProgress(volIBeginTalk);
				sbVolumeIEndTalk.setProgress(volIEndTalk);
				sbVolumeOtherBeginTalk.setProgress(volOtherBeginTalk);
				sbVolumeOtherEndTalk.setProgress(volOtherEndTalk);

				builder1.setView(viewDlg);
				builder1.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// All six volumes are read and stored only on OK; Cancel drops any
								// slider moves.
								int volOnline = sbVolumeOnline.getProgress();
								int volOffline = sbVolumeOffline.getProgress();
								int volIBeginTalk = sbVolumeIBeginTalk.getProgress();
								int volIEndTalk = sbVolumeIEndTalk.getProgress();
								int volOtherBeginTalk = sbVolumeOtherBeginTalk.getProgress();
								int volOtherEndTalk = sbVolumeOtherEndTalk.getProgress();
								
								if(mService != null) {
									mService.setVolumeOnline(volOnline);
									mService.setVolumeOffline(volOffline);
									mService.setVolumeTalkroomBegin(volIBeginTalk);
									mService.setVolumeTalkroomEnd(volIEndTalk);
									mService.setVolumeOtherBegin(volOtherBeginTalk);
									mService.setVolumeOtherEnd(volOtherEndTalk);
								}
							}
						});

				builder1.setNegativeButton(R.string.cancel, null);
				builder1.show();
			}
		});
		
		builder.setPositiveButton(R.string.ok, null);

		builder.show();
	}
	
	private void about() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View viewDlg = inflater.inflate(R.layout.app_about, null);
		
		TextView tvVersion = viewDlg.findViewById(R.id.tv_about_version);
		// Shows the app version name; the update row calls checkUpdate with true on each tap.
		tvVersion.setText(AppCommonUtil.getAppVersionName());
		
		TextView tvUpdate = viewDlg.findViewById(R.id.tv_about_update);
		tvUpdate.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				AppCommonUtil.checkUpdate(true);
			}
		});
		
		TextView tvFeedback = viewDlg.findViewById(R.id.tv_about_feedback);
		tvFeedback.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				feedback();
			}
		});

		builder.setTitle(R.string.app_name);
		builder.setView(viewDlg);
		builder.setPositiveButton(R.string.ok, null);

		builder.show();
	}
	
	private void feedback() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View viewDlg = inflater.inflate(R.layout.feedback, null);

		builder.setTitle(R.string.feed_back);
		builder.setView(viewDlg);
		final EditText etFeedback = viewDlg.findViewById(R.id.et_feedback);
		final EditText etContact = viewDlg.findViewById(R.id.et_feedback_contact);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String content = null;
						if(etFeedback.getText() != null)
							content = etFeedback.getText().toString();
						// Only non-empty content is sent, with the contact text as typed, which
						// may be empty; the thank-you toast shows straight after the call, not on
						// a reply.
						if(content != null && content.length() > 0) {
							mService.reportFeedback(content, etContact.getText().toString());
							AppCommonUtil.showToast(MainActivity.this, R.string.feedback_ok);
						}else {
							AppCommonUtil.showToast(MainActivity.this, R.string.feedback_no_content);
						}
					}
				});

		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}
	
	private void quit() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View viewDlg = inflater.inflate(R.layout.confirm_quit_app, null);

		builder.setTitle(R.string.quit_app);
		builder.setView(viewDlg);
		// The checkbox shows the auto-login setting, and a change is saved at once, so it sticks
		// even if the quit is cancelled.
		final CheckBox cb = viewDlg.findViewById(R.id.cb_auto_login);
		cb.setChecked(AppSettings.getInstance(this).getAutoLogin());

		cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				cb.setChecked(b);
				AppSettings.getInstance(MainActivity.this).setAutoLogin(b);
			}
		});
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						doQuit();
					}
				});

		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}
	
	/**
	 * Marks the quit, calls userPressUp, and disconnects only when the state is neither
	 * disconnected nor connecting; bye() runs straight away either way.
	 */
	private void doQuit() {
		if(mService != null) {
			appWantQuit = true;
			mService.userPressUp();

			InterpttService.ConnState state = mService.getConnectionState();
			if(state != InterpttService.ConnState.CONNECTION_STATE_DISCONNECTED && 
					state != InterpttService.ConnState.CONNECTION_STATE_CONNECTING)
				mService.disconnect();
		}

		bye();
	}
	
	@Override
	public void onConnectionStateChanged(InterpttService.ConnState connState) {
		switch (connState) {
		case CONNECTION_STATE_CONNECTING:
			break;
		case CONNECTION_STATE_CONNECTED:
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					mConversationViewManager.setupList();
				}
			});
			break;
		case CONNECTION_STATE_DISCONNECTED:
			if(appWantQuit)
				bye();
			break;
		}

		super.onConnectionStateChanged(connState);
	}
	
	@Override
	public void onGroupAdded(int gid) {
		// An added group refreshes the list only while connected; removal and update below refresh
		// it in every state.
		if (null != mService && mService.getConnectionState() == InterpttService.ConnState.CONNECTION_STATE_CONNECTED) {
			mConversationViewManager.updateConvList();
		}
	}

	@Override
	public void onGroupRemoved(int gid) {
		mConversationViewManager.updateConvList();
	}

	@Override
	public void onGroupUpdated(int gid) {
		mConversationViewManager.updateConvList();
	}

	@Override
	public void onUserUpdated(final User user) {
		mConversationViewManager.updateConvList();

		final int myId = mService != null ? mService.getMyUserId() : 0;
		
		if(myId != user.iId)//判断是不是自己的信息更改了，如果是，就更改对话框
			return;
		
		// The dialog's views are refreshed on the handler's thread and only while it is showing.
		// The text comes from the user argument, while the avatar is re-read from the service's
		// path.
		if(accountDialog != null && accountDialog.isShowing()) {
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					ImageView mAvatar = accountDialog.findViewById(R.id.civ_myavatar);
					String path = mService.getUserAvatarPath(mService.getMyUserId());
					if(path != null) {
						Bitmap bm = AppCommonUtil.getLocalBitmap(path);
						if(bm != null) {
							mAvatar.setImageBitmap(bm);
						}
					}
					
					TextView tvUserName = accountDialog.findViewById(R.id.tv_change_name);
					TextView tvUserPhone = accountDialog.findViewById(R.id.tv_my_phone);
					TextView tvUserEmail = accountDialog.findViewById(R.id.tv_my_email);
								
					tvUserName.setText(getString(R.string.myname, user.name));
					tvUserPhone.setText(getString(R.string.myphone, user.phone));
					tvUserEmail.setText(getString(R.string.myemail, user.email));

					TextView tvServiceTime = accountDialog.findViewById(R.id.tv_service_time);
					if (user.iId == 10000) {
						//admin一直可以用
						tvServiceTime.setText(getString(R.string.serve_time) + getString(R.string.unlimit_time));
					} else {
						Date date = new Date(user.expireTime);//此处时间戳，必须转换成为13位（秒*1000）
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
						String nowDate = sdf.format(date);
						tvServiceTime.setText(getString(R.string.serve_time) + nowDate);
						long nowTime = System.currentTimeMillis();
						//字体颜色随剩余时间而变
						if ((user.expireTime - nowTime) < 0) {
							tvServiceTime.setTextColor(getResources().getColor(R.color.app_red));
						} else if ((user.expireTime - nowTime) < 1296000000L) {
							tvServiceTime.setTextColor(getResources().getColor(R.color.holo_orange_dark));
						} else {
							tvServiceTime.setTextColor(getResources().getColor(R.color.dimgray));
						}
					}
				}
			});
		}
	}

	@Override
	public void onMessageReceived(ChatMessageBean cmb) {
		// New messages refresh the list only while connected.
		if (null != mService && mService.getConnectionState() == InterpttService.ConnState.CONNECTION_STATE_CONNECTED) {
			mConversationViewManager.updateConvList();
		}
	}
	
	@Override
	public void onUnreadMsgChanged() {
		// Unread-count changes refresh the list only while connected.
		if (null != mService && mService.getConnectionState() == InterpttService.ConnState.CONNECTION_STATE_CONNECTED) {
			mConversationViewManager.updateConvList();
		}
	}
	
	@Override
	public void onTalkingChanged(final ServerProto.UserTalking talking) {
		// The list is refreshed first, then super handles the talking state.
		mConversationViewManager.updateConvList();
		
		super.onTalkingChanged(talking);
	}

	@Override
	public void onCastingChanged() {
		// The list is refreshed before super handles the casting change.
		mConversationViewManager.updateConvList();
		
		super.onCastingChanged();
	}
	
	@Override
	public void onUserAdded(User user) {
		// An added user refreshes the list only while connected; removal and sync below refresh it
		// in every state.
		if (null != mService && mService.getConnectionState() == InterpttService.ConnState.CONNECTION_STATE_CONNECTED) {
			mConversationViewManager.updateConvList();
		}
	}
	
	@Override
	public void onUserRemoved(int uid) {
		mConversationViewManager.updateConvList();
	}
	
	@Override
	public void onSynced() {
		mConversationViewManager.updateConvList();
	}

	@Override
	public void onTalktoChanged() {
		// The list is refreshed before super handles the new talk target.
		mConversationViewManager.updateConvList();
		
		super.onTalktoChanged();
	}

	@Override
	public void onBlockVoiceChanged(int convType, int convId, boolean blockVoice) {
		// The list is refreshed before super receives the new block-voice state for that
		// conversation.
		mConversationViewManager.updateConvList();
		
		super.onBlockVoiceChanged(convType, convId, blockVoice);
	}

	@Override
	public void onCurrentUserUpdated() {
		// The service holds the new password only after the server confirmed the change.
		if(mNewPwd != null && mNewPwd.equals(LibSettings.getInstance(this).getPassword())) {
			AppSettings.getInstance(this).setPassword(mNewPwd);
			mNewPwd = null;
		}
	}

	@Override
	public void onDepAdded(Department dep) throws RemoteException {
		super.onDepAdded(dep);
	}

	@Override
	public void onDepUpdated() throws RemoteException {
		super.onDepUpdated();
	}

	@Override
	public void onDepRemoved(int did) throws RemoteException {
		super.onDepRemoved(did);
	}

	@Override
	public void onVoiceToggleChanged(boolean on) {
		// Here a voice-toggle tap becomes visible: the icon and a mute or unmute toast follow the
		// service's reported state.
		mIVBarLeft.setImageResource(on ? R.drawable.voice_on : R.drawable.voice_off);
		AppCommonUtil.showToast(this, on ? R.string.all_unmute : R.string.all_mute);
		
		super.onVoiceToggleChanged(on);
	}
	
	@Override
	public void onLocationToggleChanged(boolean on) {
		// The location icon and a start or stop reporting toast follow the state the service
		// reports.
		mIVBarLeftInner.setImageResource(on ? R.drawable.location_on : R.drawable.location_off);
		AppCommonUtil.showToast(this, on ? R.string.start_report_location : R.string.stop_report_location);
		
		super.onLocationToggleChanged(on);
	}

	@Override
	public void onEntInfoChanged() {
		// A null service leaves the title unchanged; otherwise the enterprise name is read again.
		if(mService == null)
			return;
		
		mTVBarTitle.setText(mService.getEntName());
	}

	@Override
	public void onPermissionDenied(String errMsg, int denyCode) {
		// denyCode indexes the permission_deny string array, so it must lie within that array's
		// length.
		AppCommonUtil.showToast(this, getResources().getStringArray(R.array.permission_deny)[denyCode]);
	}

	/**
	 * The layout resource used for this screen.
	 */
	protected int getContentViewId() {
		return R.layout.activity_main;
	}
}
