/*
 * Runs the login screen of the dispatch client. It collects an enterprise id, a user id and a
 * password, saves them in AppSettings, then starts and binds InterpttService and calls login with
 * the stored server address. Results come back through the observer callbacks onRejected and
 * onConnectFailed, which post numeric codes to mHandler so the form is re-enabled and a toast is
 * shown on the main looper. A reject type of None, or a service that has already logged in once,
 * leads to jumpToChannel. That method opens MainActivity and sets autoFinish so that onDestroy
 * keeps the service alive instead of stopping it and exiting the process.
 */
package com.belletor.dispatch.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belletor.dispatch.R;
import com.belletor.dispatch.utils.AppCommonUtil;
import com.belletor.dispatch.utils.AppSettings;
import com.belletor.pttlib.LibConstants;
import com.belletor.pttlib.db.ChatMessageBean;
import com.belletor.pttlib.model.Department;
import com.belletor.pttlib.model.User;
import com.belletor.pttlib.service.BaseServiceObserver;
import com.belletor.pttlib.service.InterpttService;
import com.belletor.pttlib.utils.ServerProto;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;

/**
 * Registers itself as the service observer while bound; of all the callbacks, only onRejected and
 * onConnectFailed do any work here.
 */
public class LoginActivity extends Activity implements View.OnClickListener,
		BaseServiceObserver {

	private Button mBtnLogin;
	private EditText mETEntId;
	private EditText mETUserId;
	private EditText mETPassword;
	private TextView mTVVersion;
	
	/**
	 * Credentials for a pending login, set before binding so onServiceConnected can log in once
	 * the binder arrives; they stay null when there is nothing to log in with.
	 */
	private String mEntId, mUserId, mPwd;
	private Intent mServiceIntent = null;
	private InterpttService mService = null;
	/**
	 * Becomes true only in jumpToChannel; onDestroy reads it to choose between keeping the service
	 * and shutting the whole process down.
	 */
	private boolean autoFinish = false;

	private ServiceConnection mServiceConnection = null;
	/**
	 * Holds the result of bindService, so unbindService is only called for a bind that actually
	 * succeeded.
	 */
	private boolean mServiceBind = false;

	/**
	 * Codes 0 to 6 come from onRejected and onConnectFailed. Every message first re-enables the
	 * form with showBtn(true), so an unknown code still unlocks the inputs without showing a
	 * toast.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			LoginActivity.this.showBtn(true);
			switch (msg.what) {
			case 0:
				AppCommonUtil.showToast(LoginActivity.this, R.string.user_or_password_wrong);
				break;

			case 1:
				AppCommonUtil.showToast(LoginActivity.this, R.string.server_full);
				break;
				
			case 2:
				AppCommonUtil.showToast(LoginActivity.this, R.string.wrong_version);
				break;
				
			case 3:
				AppCommonUtil.showToast(LoginActivity.this, R.string.wrong_client_type);
				break;
				
			case 4:
				AppCommonUtil.showToast(LoginActivity.this, R.string.no_ent);
				break;
				
			case 5:
				AppCommonUtil.showToast(LoginActivity.this, R.string.no_license);
				break;
				
			case 6:
				AppCommonUtil.showToast(LoginActivity.this, R.string.connect_fail);
				break;				
			}
		}
	};

	/**
	 * Builds the connection whose onServiceConnected is the second half of every login: it
	 * registers this observer, then either skips straight to the main screen or sends the pending
	 * credentials to mService.login.
	 */
	private void initServiceConn() {
		mServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				InterpttService.LocalBinder binder = (InterpttService.LocalBinder) service;
				mService = binder.getService();
				mService.registerObserver(LoginActivity.this);

				// A service that has already logged in once is taken as a live session, so no
				// credentials are sent.
				if (mService.isLoginOnceOK()) {
					jumpToChannel();
				} else if (mEntId != null && mUserId != null && mPwd != null) {
					showBtn(false);
					if (AppCommonUtil.validUserId(mUserId)) {
						String server = AppSettings.getInstance(LoginActivity.this).getServer();
						mService.login(server, mEntId, mUserId, mPwd);
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Clearing both fields makes the next login click build a new connection and bind
				// again.
				mServiceConnection = null;
				mService = null;
			}
		};
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Window win = getWindow();
		win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		win.setStatusBarColor(ContextCompat.getColor(this, R.color.gray_13));
		
		// A login screen that is not the first activity of its task closes at once. Its onDestroy
		// then sees a null mService, so it neither stops the service nor exits the process.
		if (!isTaskRoot()) {
			finish();
			return;
		}
		
		this.setContentView(R.layout.activity_login);

		ImageView ivSlogan = this.findViewById(R.id.iv_slogan);
		mBtnLogin = this.findViewById(R.id.btn_login);
		mETEntId = this.findViewById(R.id.et_entid);
		mETUserId = this.findViewById(R.id.et_userid);
		mETPassword = this.findViewById(R.id.et_password);
		
		EditChangedListener listener = new EditChangedListener();  
		mETEntId.addTextChangedListener(listener);
		mETUserId.addTextChangedListener(listener);
		mETPassword.addTextChangedListener(listener);
		
		mTVVersion = this.findViewById(R.id.tv_version);
		mBtnLogin.setOnClickListener(this);
		mTVVersion.setText(AppCommonUtil.getAppVersionName());

		// 获取上次自动填入的调度机号码和密码
		String entid = AppSettings.getInstance(this).getEntid();
		String userid = AppSettings.getInstance(this).getUserid();
		String pwd = AppSettings.getInstance(this).getPassword();
		// The form is filled only when all three saved values pass validation; otherwise all
		// fields are cleared and the button stays disabled until EditChangedListener sees valid
		// input.
		if (AppCommonUtil.validEntId(entid) && AppCommonUtil.validUserId(userid) && AppCommonUtil.validPwd(pwd)) {
			mETEntId.setText(entid);
			mETUserId.setText(userid);
			mETPassword.setText(pwd);
			mBtnLogin.setEnabled(true);
		} else {
			mETEntId.setText("");
			mETUserId.setText("");
			mETPassword.setText("");
			mBtnLogin.setEnabled(false);
		}
		
		mETUserId.setHint(R.string.username_hint);

		TextView tvRegNewOrg = this.findViewById(R.id.tv_register_new_org);
		tvRegNewOrg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent regActivity = new Intent(LoginActivity.this, RegisterActivity.class);
				// Request code 33 is the one onActivityResult checks for the result of the
				// registration screen.
				startActivityForResult(regActivity, 33);
			}
		});
		
		TextView tvGetPCVersion = this.findViewById(R.id.tv_get_pcversion);
		tvGetPCVersion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(LoginActivity.this)
				.setMessage(R.string.pc_version_info)
				.setPositiveButton(R.string.ok, null).show();
			}
		});
		
		TextView tvForgetPwd = this.findViewById(R.id.tv_forget_pwd);
		tvForgetPwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(LoginActivity.this)
				.setMessage(R.string.forget_pwd_help)
				.setPositiveButton(R.string.ok, null).show();
			}
		});
		
		TextView tvServer = this.findViewById(R.id.tv_server);
		tvServer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final EditText etServer = new EditText(LoginActivity.this);
				String server = AppSettings.getInstance(LoginActivity.this).getServer();
				etServer.setHint("dispd.server.example");
				etServer.setText(server);
			    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
			    builder.setTitle(R.string.server_address)
			           .setView(etServer)
			           .setNegativeButton(R.string.cancel, null);

			    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				    	String text = etServer.getText().toString();
				    	// An empty entry saves the default host rather than an empty server
				    	// address.
				    	if (text.length() == 0)
				    		AppSettings.getInstance(LoginActivity.this).setServer("dispd.server.example");
				    	else
				    		AppSettings.getInstance(LoginActivity.this).setServer(text);
				    }
				});
				builder.show();
			}
		});

		// 检查对讲服务是否正常运行
		mServiceIntent = new Intent(LoginActivity.this, InterpttService.class);
		initServiceConn();
		// Binding with flags 0 does not create the service, so a running service is bound as it
		// is. Its onServiceConnected either jumps to the main screen or waits, since the
		// credential fields are still null. Otherwise, when auto-login is enabled and the saved
		// credentials are valid, the service is started first and then bound, and the connection
		// callback logs in with those values.
		if (AppCommonUtil.isServiceRunning(this, LibConstants.INTERPTT_SERVICE)) {
			// 如果服务已经启动，则绑定
			mServiceBind = getApplicationContext().bindService(mServiceIntent, mServiceConnection, 0);
		} else if (AppSettings.getInstance(LoginActivity.this).getAutoLogin()) {
			// 自动登录
			mEntId = AppSettings.getInstance(LoginActivity.this).getEntid();
			mUserId = AppSettings.getInstance(LoginActivity.this).getUserid();
			mPwd = AppSettings.getInstance(LoginActivity.this).getPassword();
			if (AppCommonUtil.validEntId(mEntId) && AppCommonUtil.validUserId(mUserId) && AppCommonUtil.validPwd(mPwd)) {
				startService(mServiceIntent);
				mServiceBind = getApplicationContext().bindService(mServiceIntent, mServiceConnection, 0);
			}
		}
		
		// 更新检查周期为5天
		AppSettings.getInstance(this).getLastCheckUpdate();
		long currentTime = System.currentTimeMillis();
		Beta.autoCheckUpgrade = false;
		// Five days in milliseconds: 5*24*60*60*1000 = 432,000,000, which still fits in an int.
		Beta.upgradeCheckPeriod = 5*24*60*60*1000;
		Beta.showInterruptedStrategy = false;
		// The Beta options are assigned ahead of Bugly.init so the init call sees them.
		Bugly.init(this.getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
		AppSettings.getInstance(this).setLastCheckUpdate(currentTime);
	}

	@Override
	protected void onDestroy() {
		// A null mService means no binding ever completed, and then only the superclass runs.
		if (mService != null) {
			mService.unregisterObserver(this);

			// Leaving without reaching the main screen tears everything down. System.exit ends the
			// process, so the unbind below is only reached when autoFinish is true.
			if (!autoFinish) { // 未跳转到主界面时，断开并停止服务，退出程序
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The disconnect runs on a worker thread, while stopSelf and System.exit
						// carry on in this thread without waiting for it.
						mService.disconnect();
					}
				}).start();
				mService.stopSelf();
				System.exit(0);
			}

			if (mServiceConnection != null) {
				if (mServiceBind)
					getApplicationContext().unbindService(mServiceConnection);
				mServiceConnection = null;
			}
			mService = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			mEntId = mETEntId.getText().toString();
			mUserId = mETUserId.getText().toString();
			mPwd = mETPassword.getText().toString();
			// Fields are checked in the order enterprise id, user id, password, and only the first
			// failure is reported. An invalid enterprise id shows the same user-id format message.
			if (!AppCommonUtil.validEntId(mEntId)) {
				AppCommonUtil.showToast(this, R.string.userid_bad_format);
			} else if (!AppCommonUtil.validUserId(mUserId)) {
				AppCommonUtil.showToast(this, R.string.userid_bad_format);
			} else if (!AppCommonUtil.validPwd(mPwd)) {
				AppCommonUtil.showToast(this, R.string.password_bad_format);
			} else {
				AppSettings.getInstance(LoginActivity.this).setEntid(mEntId);
				AppSettings.getInstance(LoginActivity.this).setUserid(mUserId);
				AppSettings.getInstance(LoginActivity.this).setPassword(mPwd);
				
				// The service is started explicitly because the bind below uses flags 0, which
				// would not create it.
				if (!AppCommonUtil.isServiceRunning(LoginActivity.this, LibConstants.INTERPTT_SERVICE))
					startService(mServiceIntent);
				// Without a bound service, login happens later in onServiceConnected, using the
				// mEntId, mUserId and mPwd just assigned. With one, login is called directly and
				// the form is locked until a result arrives.
				if (mService == null) {
					if (mServiceConnection == null)
						initServiceConn();
					mServiceBind = getApplicationContext().bindService(
							mServiceIntent, mServiceConnection, 0);
				} else {
					showBtn(false);
					if (AppCommonUtil.validUserId(mUserId)) {
						String server = AppSettings.getInstance(this).getServer();
						mService.login(server, mEntId, mUserId, mPwd);
					}
				}
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed registration leaves the form untouched.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case 33:	
			// After a successful registration the new enterprise id is filled in, with user 10000
			// and an empty password. Each setText triggers EditChangedListener, which recomputes
			// the button state.
			if (data.getExtras() != null && data.getExtras().getBoolean("reg_ok")) {
				int new_id = data.getExtras().getInt("ent_id");				
				mETEntId.setText(String.valueOf(new_id));
				mETUserId.setText("10000");
				mETPassword.setText("");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Locks or unlocks the user and password fields together with the button, and switches its
	 * label between login and logging in. The enterprise id field is not changed.
	 */
	private void showBtn(boolean enable) {
		mBtnLogin.setEnabled(enable);
		if (enable)
			mBtnLogin.setText(R.string.login);
		else
			mBtnLogin.setText(R.string.logging_in);
		mETUserId.setEnabled(enable);
		mETUserId.setClickable(enable);
		mETPassword.setEnabled(enable);
		mETPassword.setClickable(enable);
	}

	@Override
	public void onRejected(ServerProto.Reject.RejectType rejectTye) {
		Message msg = new Message();
		switch (rejectTye) {
		case None:
			jumpToChannel();
			break;
		case InvalidUsername:
		case WrongUserPW:
		case AuthenticatorFail:
			if (mService != null)
				mService.stopSelf();
			msg.what = 0;
			mHandler.sendMessage(msg);
			break;
		case ServerFull:
			msg.what = 1;
			mHandler.sendMessage(msg);
			break;
		case WrongVersion:
			msg.what = 2;
			mHandler.sendMessage(msg);
			break;
		case WrongClientType:
			msg.what = 3;
			mHandler.sendMessage(msg);
			break;
		case NoEnt:
			msg.what = 4;
			mHandler.sendMessage(msg);
			break;
		case NoLicense:
			msg.what = 5;
			mHandler.sendMessage(msg);
			break;
		default:
			break;
		}
	}

	@Override
	public void onConnectFailed() {
		// Code 6 maps to the connect_fail toast and re-enables the form.
		Message msg = new Message();
		msg.what = 6;
		mHandler.sendMessage(msg);
	}

	/**
	 * autoFinish is set before finish so that onDestroy keeps the service running for
	 * MainActivity. Nulling mServiceConnection here stops onDestroy from unbinding a second time.
	 */
	private void jumpToChannel() {
		startActivity(new Intent(LoginActivity.this, MainActivity.class));
		autoFinish = true; // 正常跳转，销毁时不退出程序
		if (mService != null)
			mService.unregisterObserver(this);
		if (mServiceConnection != null) {
			if (mServiceBind)
				getApplicationContext().unbindService(mServiceConnection);
			mServiceConnection = null;
		}
		this.finish();
	}

	/**
	 * Any edit in any of the three fields re-runs the full validation, so the button is enabled
	 * only while all three values are valid at once.
	 */
	private class EditChangedListener implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String entid = mETEntId.getText().toString();
			String userid = mETUserId.getText().toString();
			String password = mETPassword.getText().toString();

			if (AppCommonUtil.validEntId(entid) && AppCommonUtil.validUserId(userid) && AppCommonUtil.validPwd(password))
				mBtnLogin.setEnabled(true);
			else
				mBtnLogin.setEnabled(false);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

	/**
	 * The remaining observer callbacks are left empty, because the login screen only reacts to
	 * login rejection and connection failure.
	 */
	@Override
	public void onBlockVoiceChanged(int type, int targetId, boolean block) {
	}

	@Override
	public void onCastingChanged() {
	}

	@Override
	public void onConnectionStateChanged(InterpttService.ConnState connState) {
	}

	@Override
	public void onSynced() {
	}

	@Override
	public void onDepAdded(Department dep) throws RemoteException {
	}

	@Override
	public void onDepUpdated() throws RemoteException {
	}

	@Override
	public void onCurrentUserUpdated() throws RemoteException {
	}

	@Override
	public void onUserAdded(User user) {
	}

	@Override
	public void onUserUpdated(User user) {
	}

	@Override
	public void onGroupAdded(int chanId) {
	}

	@Override
	public void onGroupUpdated(int chanId) {
	}

	@Override
	public void onNewVolumeData(short shortVolume) {
	}

	@Override
	public void onTalkingTimerTick(int seconds) {
	}

	@Override
	public void onTalkingTimerCanceled() {
	}

	@Override
	public void onStopBroadcast() {
	}

	@Override
	public void onDepRemoved(int depId) throws RemoteException {
	}

	@Override
	public void onUserRemoved(int uid) {
	}

	@Override
	public void onGroupRemoved(int chanId) {
	}

	@Override
	public void onPermissionDenied(String permission, int requestCode) {
	}

	@Override
	public void onTalktoChanged() {
	}

	@Override
	public void onMicStateChanged(InterpttService.MicState state) {
	}

	@Override
	public void onConfCallReceived(ServerProto.ConfCall call) {
	}

	@Override
	public void onScoStateChanged(int state) {
	}

	@Override
	public void onPlaybackChanged(int type, int targetId, int appPlayId, boolean isPlaying) {
	}

	@Override
	public void onTargetHandmicStateChanged(final BluetoothDevice dev, final InterpttService.HandmicState state) {	
	}

	@Override
	public void onHeadsetStateChanged(InterpttService.HeadsetState state) {
	}

	@Override
	public void onUnreadMsgChanged() throws RemoteException {
	}

	@Override
	public void onTalkingChanged(ServerProto.UserTalking talking) {
	}

	@Override
	public void onEntInfoChanged() {
	}

	@Override
	public void onLeDeviceFound(BluetoothDevice dev) throws RemoteException {

	}

	@Override
	public void onLeDeviceScanStarted(boolean started) throws RemoteException {

	}
	
	@Override
	public void onCreateEntResult(boolean ok, int newId, String msg, int uid) {
		
	}
	
	@Override
	public void onMessageReceived(ChatMessageBean msg) throws RemoteException {
	
	}

	@Override
	public void onMessageUpdated(String uuid) throws RemoteException {
		
	}
	
	@Override
	public void onMessageUpdated(int msgId) throws RemoteException {
		
	}
	
	@Override
	public void onLocationToggleChanged(boolean on) {
		
	}
	
	@Override
	public void onVoiceToggleChanged(boolean on) {
		
	}

	@Override
	public void onShowToast(String msg) {
		
	}
}
