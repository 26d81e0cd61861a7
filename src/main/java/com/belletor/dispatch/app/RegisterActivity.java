/*
 * Screen for registering a new organization. A tap on the register button checks the name, phone
 * and password in that order and shows a toast for the first one that fails. When all three pass,
 * it asks the service to register with the server address held in AppSettings; email and comment
 * are passed on unchecked. The answer arrives in onCreateEntResult, which disconnects the service,
 * shows a summary dialog and, once OK is pressed, hands reg_ok and ent_id back to the caller.
 */
package com.belletor.dispatch.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.belletor.dispatch.R;
import com.belletor.dispatch.utils.AppCommonUtil;
import com.belletor.dispatch.utils.AppSettings;

public class RegisterActivity extends BaseActivity {

    private Button mBtnRegister;
    private EditText mETName;
    private EditText mETPhone;
    private EditText mETPwd;
    private EditText mETEmail;
    private EditText mETComment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        forRegister = true;

        mIVBarLeft.setImageResource(R.drawable.arrow_left);
        mIVBarLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mTVBarTitle.setText(getText(R.string.organization));
        mLLLcd.setVisibility(View.GONE);
        mLLSendPtt.setVisibility(View.GONE);

        mETName = findViewById(R.id.et_ent_name);
        mETPhone = findViewById(R.id.et_ent_phone);
        mETPwd = findViewById(R.id.et_ent_pwd);
        mETEmail = findViewById(R.id.et_ent_email);
        mETComment = findViewById(R.id.et_ent_comment);
        mBtnRegister = findViewById(R.id.btn_register);

        mBtnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before the service is available do nothing.
                if (mService == null) return;

                String name = mETName.getText().toString();
                String phone = mETPhone.getText().toString();
                String pwd = mETPwd.getText().toString();
                String email = mETEmail.getText().toString();
                String comment = mETComment.getText().toString();
                // Only the first failing check produces a toast, so a bad name hides any problem
                // with the phone or password.
                if (!AppCommonUtil.validNick(name)) {
                    AppCommonUtil.showToast(RegisterActivity.this, R.string.name_bad_format);
                } else if (!AppCommonUtil.validPhone(phone)) {
                    AppCommonUtil.showToast(RegisterActivity.this, R.string.phone_bad_format);
                } else if (!AppCommonUtil.validPwd(pwd)) {
                    AppCommonUtil.showToast(RegisterActivity.this, R.string.password_bad_format);
                } else {
                    if (mService != null) {
                        // The server address is read from settings at tap time, so a change made
                        // elsewhere takes effect on the next tap.
                        String server = AppSettings.getInstance(RegisterActivity.this).getServer();
                        mService.registerEnt(server, name, phone, pwd, email, comment);
                    }
                }
            }
        });
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_register_ent;
    }

    @Override
    protected void serviceConnected() {

    }

    @Override
    public void onCreateEntResult(final boolean suc, final int eid, final String entName, final int remainCard) {
        // The service is disconnected first, whether registration succeeded or not.
        mService.disconnect();
        AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
        String strTip = "";
        if (suc) {
            strTip += getString(R.string.register_ok);
            strTip += "\n";
            strTip += getString(R.string.ent_id) + ":" + eid + "\n";
            strTip += getString(R.string.ent_name) + ":" + entName + "\n";
            // remain_card is a format string, and remainCard is placed into it.
            strTip += getString(R.string.remain_card, remainCard) + "\n\n";
            strTip += getString(R.string.please_admin_login) + "\n";
        } else {
            strTip += getString(R.string.register_failed);
        }
        builder.setMessage(strTip);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The launching intent is reused as the result data, with the two extras added.
                // ent_id is set even on failure, carrying whatever eid was reported.
                Intent data = getIntent();
                data.putExtra("reg_ok", suc);
                data.putExtra("ent_id", eid);
                // RESULT_OK is returned on failure too, so the caller has to check reg_ok to know
                // the outcome.
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });
        builder.show();
    }
}
