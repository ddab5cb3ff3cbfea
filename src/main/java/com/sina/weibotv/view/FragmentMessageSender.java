/*
 * Composes a private message to the user named by the "user_name" argument. Creating the view
 * starts an async fetch of the current user's information, and its success loads that user's
 * nickname and portrait. onSuccess and onException tell the requests apart by their request id.
 * The red key sends the text; on success the activity gets RESULT_OK plus the sent MessageOpen and
 * finishes. While the fragment is resumed, a background thread checks soft-keyboard visibility
 * every 150 ms and posts START or STOP to the handler, which switches the systembar label and the
 * suggestion view on the UI side.
 */
package com.sina.weibotv.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.clark.log.Log;
import com.sina.openapi.WeiboOpenAPIException;
import com.sina.openapi.entity.MessageOpen;
import com.sina.openapi.entity.UserShow;
import com.sina.weibotv.ImageType;
import com.sina.weibotv.NetworkCallback;
import com.sina.weibotv.R;
import com.sina.weibotv.Weibo;
import com.sina.weibotv.WeiboUtils;

/**
 * 
 * 私信发表界面
 * 
 */
public class FragmentMessageSender extends AbstractBaseFragment implements NetworkCallback, SystemBackListener {

    private static final Log LOG = Log.getLog(FragmentMessageSender.class.getSimpleName());

    /**
     * The information and image requests use negative ids and sending uses 100; the ids must stay
     * distinct or the callbacks would take the wrong branch.
     */
    private static final int GET_IMAGE_ASYNC_ID = -10000;

    private static final int GET_INFORMATION_ASYNC_ID = -10001;

    private static final int SEND_MESSAGE_ASYNC_ID = 100;

    /**
     * STOP means the soft keyboard is hidden and START means it is visible, as posted by the
     * polling thread.
     */
    private static final int STOP = 0;

    private static final int START = 1;

    private TextView txtNumView;

    private TextView nickNameView;

    private EditText editorView;

    private ImageView portraitView;

    private TextView titleView;

    private Weibo weibo;

    private String targetUserName;

    private ProgressDialog progressDialog;

    /**
     * The polling thread reads this flag while onResume and onPause write it, so it is volatile.
     */
    private volatile boolean isMonitorInputMethod = true;

    /**
     * The polling thread that the last resume started. An older one that is still sleeping when a
     * quick pause and resume set the flag again ends, as it is no longer this one.
     */
    private volatile Thread monitorThread;

    /**
     * A no-argument Handler runs messages on the looper of the thread that creates it, so the
     * polling thread's messages change the views there. The thread posts every 150 ms even when
     * nothing changed, so these branches run over and over.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {

            switch (msg.what) {
                case STOP:
                    validateSystembar(FragmentMessageSender.this, "发送", "", "", "");
                    hideSuggestion();
                    break;
                case START:
                    validateSystembar(FragmentMessageSender.this, "", "", "", "");
                    showSuggestion();
                    break;
            }

            super.handleMessage(msg);
        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A missing "user_name" argument fails at once with an exception here, before any view
        // exists.
        targetUserName = getArguments().getString("user_name");

        if (targetUserName == null) {
            throw new NullPointerException("对话人没有昵称");
        }

        // Paired with releaseBackAction in onDestroyView, so onBackbuttonPressed is only routed
        // here while the view exists.
        holdBackAction(this);

        weibo = (Weibo) getActivity().getApplicationContext();

        return LayoutInflater.from(getActivity()).inflate(R.layout.fragment_private_message, container, false);
    }

    @Override
    public void onDestroyView() {
        releaseBackAction();
        dismissDialog();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        portraitView = (ImageView) view.findViewById(R.id.portrait);
        titleView = (TextView) view.findViewById(R.id.title);
        nickNameView = (TextView) view.findViewById(R.id.nick_name);
        editorView = (EditText) view.findViewById(R.id.editor);
        editorView.addTextChangedListener(new EditorWatcher());
        // Enter only asks the input method to show its keyboard and is consumed; any other key
        // returns false and reaches the editor.
        editorView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                boolean consumed = true;

                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                        inputMethodManager.showSoftInput(editorView, InputMethodManager.SHOW_IMPLICIT);
                        break;
                    default:
                        consumed = false;
                }

                return consumed;
            }

        });
        txtNumView = (TextView) view.findViewById(R.id.txt_num);

        titleView.setText("发给 @" + targetUserName + " 的私信");

        // Start of the load chain: success calls initViewContent, which may in turn request the
        // portrait.
        weibo.myInformation(GET_INFORMATION_ASYNC_ID, this);

        WeiboUtils.receiverBroadcast(getActivity(), editorView);
    }

    /**
     * The portrait is requested only with a network connection. A non-null return is shown at
     * once; otherwise a later GET_IMAGE_ASYNC_ID success sets it in onSuccess.
     */
    private void initViewContent(UserShow userShow) {

        Bitmap portrait = null;

        if (WeiboUtils.adjustNetConnect(getActivity())) {
            portrait = weibo.getImage(GET_IMAGE_ASYNC_ID, userShow.getProfile_image_url(), ImageType.PORTRAIT_PIC, this);
        }

        if (portrait != null) {
            portraitView.setImageBitmap(portrait);
        }

        // This is the current user's own name from myInformation, not the recipient's.
        nickNameView.setText(userShow.getName() + ":");
    }

    @Override
    public void onSuccess(int id, Object result) {

        if (id == GET_INFORMATION_ASYNC_ID) {

            initViewContent((UserShow) result);

        } else if (id == GET_IMAGE_ASYNC_ID) {

            portraitView.setImageBitmap((Bitmap) result);

        } else if (id == SEND_MESSAGE_ASYNC_ID) {

            dismissDialog();

            Intent intent = new Intent();
            // Hands the sent message back to the calling activity under "send_message".
            intent.putExtra("send_message", (MessageOpen) result);
            getActivity().setResult(Activity.RESULT_OK, intent);

            weibo.showToast("发送成功");

            getActivity().finish();
        }

    }

    @Override
    public void onException(int id, Throwable throwable) {

        // Without the user's own information the screen closes. API errors show the server
        // message; other errors show the network message, or a generic error when
        // showNetConnectError returns false.
        if (id == GET_INFORMATION_ASYNC_ID) {

            if (throwable instanceof WeiboOpenAPIException) {
                weibo.showToast(throwable.getMessage());
            } else if (!WeiboUtils.showNetConnectError(throwable, getActivity())) {
                weibo.showToast(R.string.error_unknown);
            }

            getActivity().finish();

        } else if (id == GET_IMAGE_ASYNC_ID) {

            // A failed portrait only logs, and the screen stays usable.
            LOG.w("头像加载失败");

        } else if (id == SEND_MESSAGE_ASYNC_ID) {

            // A failed send keeps the screen and the typed text, so the user can press send again.
            dismissDialog();

            if (throwable instanceof WeiboOpenAPIException) {
                weibo.showToast(throwable.getMessage());
            } else if (!WeiboUtils.showNetConnectError(throwable, getActivity())) {
                weibo.showToast("发送失败");
            }
        }

        // Every failure is logged here, whatever its id.
        LOG.w("", throwable);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Must stay paired with the unregisterReceiver call in onPause.
        getActivity().registerReceiver(WeiboUtils.getBroadcastReceiver(), WeiboUtils.getIntentFilter());
        // Set before the thread starts. Each resume starts a new polling thread, and onPause, or a
        // newer thread, ends it within about one 150 ms sleep.
        isMonitorInputMethod = true;
        monitorInputMethod();
        // Starts with the "发送" label, the same as STOP, until the first poll reports.
        validateSystembar(this, "发送", "", "", "");
        hideMenuIcon();
        showVoiceIcon();
    }

    @Override
    public void onPause() {

        getActivity().unregisterReceiver(WeiboUtils.getBroadcastReceiver());
        // The polling thread sees this at its next loop check and exits.
        isMonitorInputMethod = false;

        super.onPause();
    }

    @Override
    public void onClick(int keyCode) {

        if (keyCode == AbstractSystembarActivity.KEY_RED) {

            // The text is sent as typed; trimming is used only for the emptiness check, so "  hi "
            // is sent with its spaces.
            String txt = editorView.getText().toString();

            if (txt.trim().length() == 0) {
                weibo.showToast("私信内容不能为空");
            } else {

                progressDialog = ProgressDialog.show(getActivity(), null, "发送中");

                View view = progressDialog.getWindow().getDecorView();

                WeiboUtils.setDialogText(view);

                weibo.sendPrivateMessage(SEND_MESSAGE_ASYNC_ID, targetUserName, txt, this);
            }
        }

    }

    /**
     * Does nothing when no dialog was shown or it is already hidden, so onDestroyView can call it
     * unconditionally.
     */
    private void dismissDialog() {

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

    }

    private class EditorWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            // Past 300 characters the excess is cut. For example, pasting up to 305 deletes the
            // last 5 and leaves the counter at 0. The delete fires this watcher again, but that
            // pass sees 300 and only updates the counter.
            if (s.length() > 300) {
                s.delete(300, s.length());
                weibo.showToast("私信文字不能大于300个字");
            }

            // Shows the characters left: 12 typed gives 288.
            txtNumView.setText(300 - s.length() + "");
        }

    }

    @Override
    public void onBackbuttonPressed() {

        // Any text at all, even spaces, asks for confirmation before closing; an empty editor
        // closes at once.
        if (!(editorView.getText().toString().length() == 0)) {
            WeiboUtils.setDialogText(getActivity(), "是否退出私信编辑？", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();
                }

            });
        } else {
            getActivity().finish();
        }
    }

    /**
     * Each call makes a new thread and stores it in monitorThread. The loop stops when the flag is
     * cleared or a newer thread has replaced this one. An interrupt during the sleep is ignored
     * and the loop carries on.
     */
    private void monitorInputMethod() {

        monitorThread = new Thread(new Runnable() {

            @Override
            public void run() {

                while (isMonitorInputMethod && monitorThread == Thread.currentThread()) {

                    if (WeiboUtils.isCurrentInputVisible(getActivity())) {
                        handler.sendEmptyMessage(START);
                    } else {
                        handler.sendEmptyMessage(STOP);
                    }

                    try {
                        Thread.sleep(150);
                    } catch (InterruptedException e) {
                    }
                }

            }
        }, "monitorInputMethod");
        monitorThread.start();

    }

}
