/*
 * Shows an organization screen with three swipeable pages (organization, users, departments) held
 * in a MyScrollScreen, each page built by its own view manager, plus a highlight bar that slides
 * under the three tab headers. The managers are created in onCreate but only get the service in
 * serviceConnected, which then fills each page; later user, department, group and enterprise-info
 * callbacks refresh only the pages they affect. The two buttons open dialogs that, for a non-zero
 * enterprise role on a connected service, create a user (paid with month or permanent cards) or a
 * group through the service. Picker results add department members, and chat results are handed
 * back to the caller.
 */
package com.belletor.dispatch.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belletor.dispatch.AppConstants;
import com.belletor.dispatch.R;
import com.belletor.dispatch.utils.AppCommonUtil;
import com.belletor.dispatch.view.MyScrollScreen;
import com.belletor.pttlib.model.Department;
import com.belletor.pttlib.model.MyEntInfo;
import com.belletor.pttlib.model.User;
import com.belletor.pttlib.service.InterpttService;

/**
 * Uses the inherited mService and title-bar views, and overrides BaseActivity callbacks; its own
 * onClick always ends by passing the click on to BaseActivity.
 */
public class EntActivity extends BaseActivity implements OnClickListener {

	LinearLayout llTabOrg, llTabUser, llTabDep;
	private MyScrollScreen mScreen;

	private LinearLayout mLLTabBg;
	/**
	 * Index of the page now shown, starting at 0; the page-change listener reads it as the
	 * animation start and then overwrites it.
	 */
	private int currIndex;
	/**
	 * Left x offsets, in pixels, of the highlight bar for tabs 0, 1 and 2, set once in InitWidth.
	 */
	private int position0, position1, position2;

	private Handler mHandler = new Handler();

	private OrgViewManager mOrgViewManager;
	private UserViewManager mUserViewManager;
	private DepViewManager mDepViewManager;

	private Button mBtnCreateUser, mBtnCreateGroup;

	/**
	 * Card type chosen in the create-user dialog: false means month cards, true means one
	 * permanent card; read when the dialog's OK is pressed.
	 */
	private boolean usePermCard = false;

	@Override
	protected int getContentViewId() {
		return R.layout.activity_ent;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mIVBarLeft.setImageResource(R.drawable.arrow_left);
		mIVBarLeft.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mTVBarTitle.setText(getText(R.string.organization));
		mLLLcd.setVisibility(View.GONE);
		mLLSendPtt.setVisibility(View.GONE);

		mBtnCreateUser = findViewById(R.id.btn_create_user);
		mBtnCreateUser.setOnClickListener(this);
		mBtnCreateGroup = findViewById(R.id.btn_create_group);
		mBtnCreateGroup.setOnClickListener(this);

		// InitViewPager must run here because serviceConnected and every list callback dereference
		// the managers it creates.
		InitWidth();
		InitTab();
		InitViewPager();
	}

	@Override
	protected void serviceConnected() {
		// Each manager receives the service first, and only then is asked to show or list its
		// content.
		mOrgViewManager.setService(mService);
		mUserViewManager.setService(mService);
		mDepViewManager.setService(mService);
		mOrgViewManager.showContent();
		mUserViewManager.setupList();
		mDepViewManager.setupList();
	}

	private void createUser() {

		// A missing or disconnected service makes the button do nothing, with no message; only
		// role 0 gets a toast.
		if (mService == null)
			return;
		
		if (mService.getConnectionState() == InterpttService.ConnState.CONNECTION_STATE_DISCONNECTED) {
			return;
		}

		if (mService.getMyEntRole() == 0) {
			AppCommonUtil.showToast(this, R.string.only_permit_ent_manager);
			return;
		}

		// Reset on every open so month cards are the default, matching a fresh dialog rather than
		// the previous choice.
		usePermCard = false;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View mView = inflater.inflate(R.layout.create_user, null);

		builder.setView(mView);

		final MyEntInfo ei = mService.getEntInfo();
		// The card counts shown and checked below come from this snapshot; without it no dialog
		// appears.
		if (ei == null){
			return;
		}
		
		TextView tvCard = (TextView) mView.findViewById(R.id.tv_now_card);
		tvCard.setText(getString(R.string.now_card, ei.remainMonth, ei.remainPerm));

		LinearLayout llCardMonth = (LinearLayout) mView.findViewById(R.id.ll_use_monthcard);
		LinearLayout llCardPerm = (LinearLayout) mView.findViewById(R.id.ll_use_permcard);

		final ImageView ivMonth = (ImageView) mView.findViewById(R.id.iv_use_monthcard);
		final ImageView ivPerm = (ImageView) mView.findViewById(R.id.iv_use_permcard);

		// The two rows act as one radio pair: each click sets usePermCard and swaps both icons.
		llCardMonth.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				usePermCard = false;
				ivMonth.setImageResource(R.drawable.radio_on);
				ivPerm.setImageResource(R.drawable.radio_off);
			}
		});

		llCardPerm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				usePermCard = true;
				ivMonth.setImageResource(R.drawable.radio_off);
				ivPerm.setImageResource(R.drawable.radio_on);
			}
		});

		final EditText etName = (EditText) mView.findViewById(R.id.et_create_user_name);
		final EditText etCards = (EditText) mView.findViewById(R.id.et_create_user_cards);
		final EditText etPwd = (EditText) mView.findViewById(R.id.et_create_user_pwd);
		final EditText etPhone = (EditText) mView.findViewById(R.id.et_create_user_phone);
		final EditText etMail = (EditText) mView.findViewById(R.id.et_create_user_email);

		builder.setTitle(R.string.create_user);

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				final String name = etName.getText().toString();
				final String cards = etCards.getText().toString();
				final String pwd = etPwd.getText().toString();
				final String phone = etPhone.getText().toString();
				final String email = etMail.getText().toString();

				// An empty name stops creation; the outer dialog still closes, so the user must
				// reopen it.
				if (name == null || name.length() == 0) {
					AppCommonUtil.showToast(EntActivity.this, R.string.name_bad_format);
					return;
				}

				// A password may be left empty, but if typed it needs at least 6 characters: ""
				// passes, "abc" is rejected.
				if (pwd != null && pwd.length() > 0 && pwd.length() < 6) {
					AppCommonUtil.showToast(EntActivity.this, R.string.password_bad_format);
					return;
				}

				if (!usePermCard) {

					if (etCards.getText().toString().length() == 0) {
						AppCommonUtil.showToast(EntActivity.this, R.string.please_input_month_card_amount);
						return;
					}

					if (ei.remainMonth < 1) {
						AppCommonUtil.showToast(EntActivity.this, R.string.no_month_card);
						return;
					}

					// A count that does not parse leaves num at 0, so the stock check passes and
					// the confirmation reports 0 used, while the raw text in cards is still what
					// gets sent.
					int num = 0;

					try {
						num = Integer.parseInt(etCards.getText().toString());
					} catch (Exception e) {

					}

					// Example: remainMonth 5 and input "3" give temp 2; input "7" gives -2 and is
					// refused.
					int temp = ei.remainMonth - num;

					if (temp < 0) {
						AppCommonUtil.showToast(EntActivity.this, R.string.month_card_is_not_enough);
						return;
					}

					// Creation waits for this second confirmation; only its OK calls createUser
					// with type 0 and the typed count string.
					AlertDialog.Builder builder = new AlertDialog.Builder(EntActivity.this);
					builder.setTitle(R.string.notif);
					builder.setMessage(getString(R.string.notify_month_card, ei.remainMonth, num, temp));
					builder.setNegativeButton(R.string.cancel, null);
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mService.createUser(0, name, cards, pwd, phone, email);
						}
					});
					builder.show();
				} else if (usePermCard) {

					// A permanent card always costs exactly one: with remainPerm 4 the message
					// shows 4, 1 and 3, and createUser gets type 1 with "1" as the count.
					if (ei.remainPerm < 1) {
						AppCommonUtil.showToast(EntActivity.this, R.string.no_perm_card);
						return;
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(EntActivity.this);
					builder.setTitle(R.string.notif);
					builder.setMessage(getString(R.string.notify_perm_card, ei.remainPerm, 1, ei.remainPerm - 1));
					builder.setNegativeButton(R.string.cancel, null);
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mService.createUser(1, name, "1", pwd, phone, email);
						}
					});
					builder.show();
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	/**
	 * Same service, connection and role gates as createUser; the only field checked is a non-empty
	 * name.
	 */
	private void createGroup() {

		if (mService == null)
			return;

		if (mService.getConnectionState() == InterpttService.ConnState.CONNECTION_STATE_DISCONNECTED) {
			return;
		}

		if (mService.getMyEntRole() == 0) {
			AppCommonUtil.showToast(this, R.string.only_permit_ent_manager);
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View mView = inflater.inflate(R.layout.create_group, null);
		builder.setView(mView);
		final EditText etName = mView.findViewById(R.id.et_create_group_name);
		builder.setTitle(R.string.create_group);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				final String name = etName.getText().toString();

				if (name == null || name.length() == 0) {
					AppCommonUtil.showToast(EntActivity.this, R.string.name_bad_format);
					return;
				}

				mService.createGroup(name);
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only successful results that carry extras are handled; anything else is ignored.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		if (data == null || data.getExtras() == null)
			return;

		if (requestCode == AppConstants.REQUEST_CODE_ADD_DEP_MEMBER) {
			final int type_id = data.getExtras().getInt("type_id");
			final String members = (String) data.getExtras().get("members");

			if (members == null || members.length() == 0)
				return;

			// The members extra is a comma-separated list of user ids; each non-empty item is one
			// changeDepMember call adding that user to department type_id, so "12,,34" makes two
			// calls.
			final String[] ary = members.split(",");

			for (String item : ary) {
				if (item.length() > 0) {
					int uid = Integer.valueOf(item);
					mService.changeDepMember(true, type_id, uid);
				}
			}
		} else if (requestCode == AppConstants.REQUEST_CODE_LAUNCH_CHAT) {
			// The chat result is passed on unchanged to whoever started this
			// activity.
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}

	@Override
	public void onClick(View v) {

		// Tab headers jump straight to their page; the slide animation then comes from the
		// screen-change listener, not from here.
		switch (v.getId()) {

		case R.id.btn_create_user:
			createUser();
			break;

		case R.id.btn_create_group:
			createGroup();
			break;

		case R.id.ll_tab_org:
			mScreen.setToScreen(0);
			break;

		case R.id.ll_tab_user:
			mScreen.setToScreen(1);
			break;

		case R.id.ll_tab_department:
			mScreen.setToScreen(2);
			break;
		}

		// Runs after every branch, including unmatched ids, so BaseActivity still sees each click.
		super.onClick(v);
	}

	private void InitWidth() {
		mLLTabBg = findViewById(R.id.ll_tab_bg);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;
		int screenH = dm.heightPixels;
		position0 = 0;
		// Example with a 1080-pixel screen: offsets 0, 360 and 720, and the bar itself is set to
		// 360 wide, one tab.
		position1 = screenW / 3;
		position2 = screenW * 2 / 3;
		ViewGroup.LayoutParams lp = mLLTabBg.getLayoutParams();
		lp.width = position1;
		mLLTabBg.setLayoutParams(lp);
	}

	private void InitTab() {

		llTabOrg = findViewById(R.id.ll_tab_org);
		llTabUser = findViewById(R.id.ll_tab_user);
		llTabDep = findViewById(R.id.ll_tab_department);

		llTabOrg.setOnClickListener(this);
		llTabUser.setOnClickListener(this);
		llTabDep.setOnClickListener(this);
	}

	private void InitViewPager() {

		mScreen = findViewById(R.id.screen_ent);

		mOrgViewManager = new OrgViewManager(this);
		mUserViewManager = new UserViewManager(this);
		mDepViewManager = new DepViewManager(this);

		LayoutInflater inflater = LayoutInflater.from(this);
		mScreen.addScreen(mOrgViewManager.createView(inflater, null));
		mScreen.addScreen(mUserViewManager.createView(inflater, null));
		mScreen.addScreen(mDepViewManager.createView(inflater, null));

		// The bar's layout position never moves; a translate animation offsets it from that spot,
		// so each animation must start from the previous tab's offset to avoid a jump.
		mScreen.setOnScreenChangedListener(new MyScrollScreen.OnScreenChangeListener() {

			@Override
			public void onScreenChanged(int whichScreen) {

				Animation mAnim = null;
				// Picks start and end offsets from the old and new page; e.g. going from page 2 to
				// 0 on a 1080 screen animates 720 to 0. Reselecting the same page leaves mAnim
				// null and nothing moves.
				switch (whichScreen) {
				case 0:
					if (currIndex == 1) {
						mAnim = new TranslateAnimation(position1, position0, 0, 0);
					} else if (currIndex == 2) {
						mAnim = new TranslateAnimation(position2, position0, 0, 0);
					}
					break;
				case 1:
					if (currIndex == 0) {
						mAnim = new TranslateAnimation(position0, position1, 0, 0);
					} else if (currIndex == 2) {
						mAnim = new TranslateAnimation(position2, position1, 0, 0);
					}
					break;
				case 2:
					if (currIndex == 0) {
						mAnim = new TranslateAnimation(position0, position2, 0, 0);
					} else if (currIndex == 1) {
						mAnim = new TranslateAnimation(position1, position2, 0, 0);
					}
					break;
				}

				// Stored before starting the animation so the next change starts from this page.
				currIndex = whichScreen;
				if (mAnim != null) {
					mAnim.setFillAfter(true); // True:图片停在动画结束位置
					// A 100 ms slide.
					mAnim.setDuration(100);
					mLLTabBg.startAnimation(mAnim);
				}
			}
		});
	}

	@Override
	public void onUserAdded(User user) {
		// User changes refresh both the user page and the department contact list.
		mUserViewManager.updateUserList();
		mDepViewManager.updateContactList();
	}

	@Override
	public void onUserRemoved(int ui) {
		mUserViewManager.updateUserList();
		mDepViewManager.updateContactList();
	}

	@Override
	public void onUserUpdated(User user) {
		mUserViewManager.updateUserList();
		mDepViewManager.updateContactList();
	}

	@Override
	public void onDepAdded(final Department dt) throws RemoteException {
		// Department changes refresh only the department page.
		mDepViewManager.updateContactList();
	}

	@Override
	public void onDepRemoved(final int id) throws RemoteException {
		mDepViewManager.updateContactList();
	}

	@Override
	public void onDepUpdated() throws RemoteException {
		mDepViewManager.updateContactList();
	}

	@Override
	public void onEntInfoChanged() {
		// The organization page is rebuilt whenever enterprise info changes, the same call used
		// after connecting.
		mOrgViewManager.showContent();
	}

	@Override
	public void onGroupAdded(int groupId) {
		// The Org tab counts the groups.
		mOrgViewManager.showContent();
	}

	@Override
	public void onGroupRemoved(int grpId) {
		// Removals rebuild the organization page just as additions do.
		mOrgViewManager.showContent();
	}
}
