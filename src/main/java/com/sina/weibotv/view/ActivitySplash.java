/*
 * Runs the login screen, which shows a logo while waiting and switches to a name and password form
 * when needed. onCreate wires up the input fields and the login button, then calls autoLogin.
 * autoLogin polls on a background thread until the application reports it has started, then asks
 * ServiceAccount to log in automatically. Results come back as broadcasts under ACTION_RECEIVER,
 * which ReceiverAccountAction passes to callback. It is registered only between onResume and
 * onPause. Success opens ActivityMain and finishes this screen, while any failure switches the
 * ViewSwitcher from the logo to the form.
 */
package com.sina.weibotv.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ViewSwitcher;

import com.clark.log.Log;
import com.sina.openapi.WeiboOpenAPIException;
import com.sina.weibotv.R;
import com.sina.weibotv.ServiceAccount;
import com.sina.weibotv.Weibo;
import com.sina.weibotv.WeiboUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ActivitySplash extends AbstractLeTVActivity implements AccountCallback {

    /**
     * Action that account results must be broadcast under to reach ReceiverAccountAction, whose
     * filter is built from it in onResume.
     */
    public static final String ACTION_RECEIVER = "com.sina.weibotv.view.ReceiverAccountAction.ACTION_RECEIVER";
    /**
     * Values expected in the "result" extra read by callback; any other value, including a missing
     * extra read as -1, makes callback throw.
     */
    public static final int RESULT_OK = 1;
    public static final int RESULT_ERROR = 2;
    public static final int RESULT_EXCEPTION = 3;
    public static final int RESULT_NET_EXCEPTION = 4;
    private static final Log LOG = Log.getLog(ActivitySplash.class.getSimpleName());
    /**
     * Static, so it is shared by every instance and filled at most once per process by
     * ensureAutoCompleteNames.
     */
    private static final List<String> autoCompleteNames = new ArrayList<String>();

    // 视图类型
    private enum ShowViewType {
        FORM,
        LOGO,
    }

    // 变量
    private Weibo weibo;
    private EditText nameEdit;
    private EditText pwdEdit;
    private ViewSwitcher viewSwitcher;
    private Button loginButton;
    private ReceiverAccountAction accountActionReceiver;
    private InputMethodManager inputMethodManager;
    /**
     * Tracks which child of viewSwitcher is visible. It starts at LOGO, and showWhichView toggles
     * with showNext, so the switcher's first child has to be the logo.
     */
    private ShowViewType currentShowView = ShowViewType.LOGO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        weibo = (Weibo) getApplicationContext();
        setContentView(R.layout.activity_splash);
        // Only the first call in the process loads anything, because the method returns early once
        // the shared list is non-empty.
        ActivitySplash.ensureAutoCompleteNames(weibo);

        // 初始化控件
        nameEdit = (EditText) findViewById(R.id.user_name);
        // Enter on the name field is consumed (returns true) and only asks for the soft keyboard,
        // so Enter never moves focus or submits from here.
        nameEdit.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    inputMethodManager.showSoftInput(nameEdit, InputMethodManager.SHOW_IMPLICIT);
                    return true;
                }
                return false;
            }
        });

        pwdEdit = (EditText) findViewById(R.id.password);
        pwdEdit.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    inputMethodManager.showSoftInput(pwdEdit, InputMethodManager.SHOW_IMPLICIT);
                    return true;
                }
                return false;
            }
        });
        loginButton = (Button) findViewById(R.id.login);
        // When focus reaches the login button, the keyboard opened for the fields is hidden;
        // HIDE_NOT_ALWAYS leaves it open if the user opened it explicitly.
        loginButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    inputMethodManager.hideSoftInputFromWindow(pwdEdit.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
        viewSwitcher = (ViewSwitcher) findViewById(R.id.switcher);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        // 监听
        WeiboUtils.receiverBroadcast(this, nameEdit);

        // Auto-login is started last, so all views and listeners exist before any result can reach
        // callback.
        autoLogin();
    }

    /**
     * Waiting happens off the UI thread so the screen stays responsive, checking every 500 ms.
     * Interrupts are swallowed, so the loop ends only when isWeiboStarted returns true. The
     * service request is then posted back to the UI thread.
     */
    private void autoLogin() {
        new Thread() {
            @Override
            public void run() {
                // 等待应用启动完成后再请求自动登录
                while (!weibo.isWeiboStarted()) {
                    try {
                        sleep(500);
                    } catch (InterruptedException e) {
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // setPackage limits resolution of this action to components in this app's
                        // own package.
                        Intent intent = new Intent(ServiceAccount.ACTION_ACCOUNT).setPackage(getPackageName());
                        intent.putExtra("action", ServiceAccount.SERVICE_ACTION_AUTOLOGIN);
                        startService(intent);
                    }
                });
            }
        }.start();
    }

    @Override
    protected void onResume() {
        // 重新注册BroadcastReceiver
        super.onResume();
        // Both receivers are registered here and unregistered in onPause. Account results
        // broadcast while the activity is paused therefore never reach callback.
        registerReceiver(WeiboUtils.getBroadcastReceiver(), WeiboUtils.getIntentFilter());
        ReceiverAccountAction tempAccountActionReceiver = new ReceiverAccountAction();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_RECEIVER);
        registerReceiver(tempAccountActionReceiver, intentFilter);
        // The field is assigned only after registration, so onPause always unregisters the same
        // instance that was registered.
        this.accountActionReceiver = tempAccountActionReceiver;
    }

    @Override
    protected void onPause() {
        unregisterReceiver(WeiboUtils.getBroadcastReceiver());
        unregisterReceiver(accountActionReceiver);
        super.onPause();
    }

    /**
     * Null is rejected outright. Example: while LOGO is shown, FORM sets the state, calls showNext
     * and focuses the name field; asking for FORM again does nothing, so the switcher never gets
     * out of step.
     */
    private void showWhichView(ShowViewType type) {
        if (type == null) {
            throw new NullPointerException();
        }
        if (this.currentShowView != type) {
            this.currentShowView = type;
            this.viewSwitcher.showNext();
            if (this.currentShowView == ShowViewType.FORM) {
                this.nameEdit.requestFocus();
            }
        }
    }

    /**
     * Both inputs are trimmed, and the name is checked first, so an empty name and an empty
     * password give only the name toast. Valid input is sent to ServiceAccount, and the logo is
     * shown until callback receives the outcome.
     */
    private void login() {
        String username = nameEdit.getText().toString().trim();
        String password = pwdEdit.getText().toString().trim();
        if (username.equals("")) {
            weibo.showToast(R.string.username_cannot_empty);
        } else if (password.equals("")) {
            weibo.showToast(R.string.password_cannot_empty);
        } else {
            Intent intent = new Intent(ServiceAccount.ACTION_ACCOUNT).setPackage(getPackageName());
            intent.putExtra("action", ServiceAccount.SERVICE_ACTION_LOGIN);
            intent.putExtra("name", username);
            intent.putExtra("password", password);
            startService(intent);
            showWhichView(ShowViewType.LOGO);
        }
    }

    @Override
    public void callback(Intent intent) {
        LOG.d("ActivitySplash.callback()");
        LOG.i(intent.toString());
        int clientResult = intent.getIntExtra("result", -1);
        switch (clientResult) {
            case RESULT_OK:
                startActivity(new Intent().setClassName(getApplicationContext(), ActivityMain.class
                        .getCanonicalName()));
                finish();
                break;
            case RESULT_ERROR:
                showWhichView(ShowViewType.FORM);
                break;
            case RESULT_EXCEPTION:
                Throwable e = (Throwable) intent.getSerializableExtra("exception");
                if (e instanceof WeiboOpenAPIException) {
                    weibo.showToast(e.getMessage());
                } else if (!WeiboUtils.showNetConnectError(e, this)) {
                    weibo.showToast(R.string.error_unknown);
                }
                showWhichView(ShowViewType.FORM);
                break;
            case RESULT_NET_EXCEPTION:
                LOG.e("RESULT_NET_EXCEPTION!!!");
                showWhichView(ShowViewType.FORM);
                break;
            default:
                LOG.e("result = " + clientResult);
                throw new IllegalStateException();
        }
    }

    /**
     * Declared as an inner class so it can call the owning activity's callback; its only instance
     * is created and registered in onResume.
     */
    class ReceiverAccountAction extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            LOG.d("ActivitySplash.ReceiverAccountAction.onReceive()");
            ActivitySplash.this.callback(intent);
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////
    // 自动联想微博帐号
    private static void ensureAutoCompleteNames(Context context) {
        if (ActivitySplash.autoCompleteNames.size() <= 0) {
            Weibo weibo = (Weibo) context.getApplicationContext();
            ActivitySplash.autoCompleteNames.addAll(weibo.getAllUserNames());
            String[] autoCompleteArray = context.getResources().getStringArray(
                    R.array.usr_name_auto_complete);
            ActivitySplash.autoCompleteNames.addAll(Arrays.asList(autoCompleteArray));
        }
    }

}
