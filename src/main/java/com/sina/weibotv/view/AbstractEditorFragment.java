/*
 * Base editor fragment for composing a post. It inflates the editor layout, asks the application
 * object for the account's information and fills in the nickname and portrait from asynchronous
 * callbacks that are told apart by option id. While the fragment is resumed, a background thread
 * checks soft keyboard visibility every 150 ms and posts START or STOP to a handler, which swaps
 * the system bar labels and the suggestion state. Buttons and colored remote keys insert an
 * emotion, an @ placeholder or a topic placeholder, and a text watcher keeps the
 * remaining-character counter in step with the 140-character filter.
 */
package com.sina.weibotv.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.clark.log.Log;
import com.sina.openapi.WeiboOpenAPIException;
import com.sina.openapi.entity.UserShow;
import com.sina.weibotv.ImageType;
import com.sina.weibotv.NetworkCallback;
import com.sina.weibotv.R;
import com.sina.weibotv.Weibo;
import com.sina.weibotv.WeiboUtils;

public abstract class AbstractEditorFragment extends AbstractBaseFragment implements NetworkCallback {

    private static final Log LOG = Log.getLog(AbstractEditorFragment.class.getSimpleName());


    // 获得账号信息
    private static final int GET_INFORMATION_ASYNC_ID = -10001;

    // 获得头像信息
    private static final int GET_IMAGE_ASYNC_ID = -10000;

    /**
     * Application object, cast in onViewCreated; it runs the profile and portrait requests and
     * shows every toast here.
     */
    protected Weibo weibo;

    protected ImageView portraitView;

    protected EditText editorView;

    protected TextView txtnumView;

    protected TextView titleView;

    protected TextView nicknameView;

    protected CheckBox faceBtn;

    protected View atBtn;

    protected View topicBtn;

    protected CheckBox checkView;

    protected View weiboPartView;
    protected ImageView weiboImgView;
    protected TextView weiboTxtView;

    /**
     * Request code for the emotion picker; onActivityResult matches it before reading the chosen
     * face.
     */
    private static final int REQUEST_EMOTION = 0;

    /**
     * Enforced by a LengthFilter on the editor, shown as 140 minus the current length, and checked
     * before the @ and topic inserts.
     */
    private static final int MAX_TEXT_INPUT_LENGTH = 140;

    /**
     * Message codes the polling thread posts: STOP while the soft keyboard is hidden, START while
     * it is visible.
     */
    private static final int STOP = 0;

    private static final int START = 1;

    /**
     * Written on the main thread in onResume and onPause and read by the polling thread, hence
     * volatile; false ends the loop.
     */
    private volatile boolean isMonitorInputMethod = true;

    /**
     * The polling thread that the last resume started. An older one that is still sleeping when a
     * quick pause and resume set the flag again ends, as it is no longer this one.
     */
    private volatile Thread monitorThread;

    /**
     * Built with no Looper argument, so it runs handleMessage on the thread that created the
     * fragment. The poller posts on every tick, so labels are re-applied each 150 ms even without
     * a change.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case STOP:
                    // Keyboard hidden restores the full system bar labels; keyboard shown clears
                    // them while typing.
                    validateSystembar(AbstractEditorFragment.this, "发送", "@Ta", "插入表情", "插入话题");
                    hideSuggestion();
                    break;
                case START:
                    validateSystembar(AbstractEditorFragment.this, "", "", "", "");
                    showSuggestion();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.fragment_editor, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Assumes the application class is Weibo; any other class makes this cast throw
        // ClassCastException.
        weibo = (Weibo) getActivity().getApplicationContext();

        portraitView = (ImageView) view.findViewById(R.id.portrait);
        titleView = (TextView) view.findViewById(R.id.title);
        nicknameView = (TextView) view.findViewById(R.id.nick_name);
        editorView = (EditText) view.findViewById(R.id.editor);
        editorView.addTextChangedListener(new EditorWatcher());
        // The filter drops input past 140 characters, so the text length never exceeds the cap and
        // the watcher's >= check fires at exactly 140.
        editorView.setFilters(new InputFilter[] {new InputFilter.LengthFilter(MAX_TEXT_INPUT_LENGTH)});
        editorView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning true consumes Enter, so it opens the soft keyboard instead of reaching
                // the editor.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    inputMethodManager.showSoftInput(editorView, InputMethodManager.SHOW_IMPLICIT);
                    return true;
                }
                return false;
            }
        });
        txtnumView = (TextView) view.findViewById(R.id.txt_num);
        faceBtn = (CheckBox) view.findViewById(R.id.face);
        faceBtn.setOnClickListener(new faceClickListener());
        atBtn = view.findViewById(R.id.at);
        topicBtn = view.findViewById(R.id.topic);
        checkView = (CheckBox) view.findViewById(R.id.check_box);
        weiboPartView = view.findViewById(R.id.weibo_part);
        weiboImgView = (ImageView) view.findViewById(R.id.weibo_pic);
        weiboTxtView = (TextView) view.findViewById(R.id.weibo_content);

        AtTopicClickListener clickListener = new AtTopicClickListener();
        atBtn.setOnClickListener(clickListener);
        topicBtn.setOnClickListener(clickListener);

        // 获取个人信息
        weibo.myInformation(GET_INFORMATION_ASYNC_ID, this);
        WeiboUtils.receiverBroadcast(getActivity(), editorView);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EMOTION) {
            // Unchecked whatever the result, so cancelling the picker also clears the face button.
            faceBtn.setChecked(false);
            if (resultCode == Activity.RESULT_OK && data != null) {
                String faceStr = data.getStringExtra("data");
                LOG.e("onActivityResult = " + faceStr);
                // append adds at the end of the text, not at the cursor; a face string X becomes
                // [X].
                editorView.append("[");
                editorView.append(faceStr);
                editorView.append("]");
            }
        }
    }

    /**
     * A bitmap returned directly is shown at once; the request also passes this as callback, so
     * onSuccess with the image id can set it later. With no network no request is made and the
     * portrait keeps its layout image.
     */
    private void initViewContent(UserShow userShow) {
        Bitmap bitmap = null;
        if (WeiboUtils.adjustNetConnect(getActivity())) {
            bitmap = weibo.getImage(GET_IMAGE_ASYNC_ID, userShow.getProfile_image_url(), ImageType.PORTRAIT_PIC, this);
        }
        if (bitmap != null) {
            portraitView.setImageBitmap(bitmap);
        }
        nicknameView.setText(userShow.getName() + ":");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with unregisterReceiver in onPause, so the receiver is registered only while
        // resumed.
        getActivity().registerReceiver(WeiboUtils.getBroadcastReceiver(), WeiboUtils.getIntentFilter());
        isMonitorInputMethod = true;
        // Starts a new polling thread on each resume. The false written in onPause, or a newer
        // thread, ends it within about one 150 ms sleep.
        monitorInputMethod();

        // Sets the labels at once instead of waiting for the poller's first message.
        validateSystembar(this, "发送", "@Ta", "插入表情", "插入话题");
        showVoiceIcon();
        hideMenuIcon();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(WeiboUtils.getBroadcastReceiver());
        isMonitorInputMethod = false;
    }

    @Override
    public void onSuccess(int optionId, Object data) {
        // 获取个人信息成功回调
        if (optionId == GET_INFORMATION_ASYNC_ID) {
            // A null profile closes the host activity after a warning.
            if (data != null) {
                initViewContent((UserShow) data);
            } else {
                LOG.w("UserShow is Null");
                getActivity().finish();
            }
        } else if (optionId == GET_IMAGE_ASYNC_ID) {
            // Assumes the image reply carries a Bitmap.
            portraitView.setImageBitmap((Bitmap) data);
        }
    }

    @Override
    public void onException(int optionId, Throwable error) {
        // Any failure of the profile request closes the activity after a toast: API errors show
        // their message, and when showNetConnectError returns false an unknown-error toast is
        // shown instead.
        if (optionId == GET_INFORMATION_ASYNC_ID) {
            // 获取个人信息失败回调
            if (error instanceof WeiboOpenAPIException) {
                weibo.showToast(error.getMessage());
            } else if (!WeiboUtils.showNetConnectError(error, getActivity())) {
                // Toast未知错误提示
                weibo.showToast(R.string.error_unknown);
            }
            getActivity().finish();
        } else if (optionId == GET_IMAGE_ASYNC_ID) {
            LOG.w("头像加载失败");
        }
        // Logged for every option id, including portrait failures that change nothing on screen.
        LOG.w("", error);
    }

    @Override
    public void onClick(int keyCode) {
        // Colored remote keys reuse the button handlers: green for @, yellow for the face picker,
        // blue for topic.
        if (keyCode == AbstractSystembarActivity.KEY_GREEN) {
            atBtn.performClick();
        } else if (keyCode == AbstractSystembarActivity.KEY_YELLOW) {
            faceBtn.performClick();
        } else if (keyCode == AbstractSystembarActivity.KEY_BLUE) {
            topicBtn.performClick();
        }
    }

    /**
     * monitorThread is assigned before start, so the new thread's first check sees itself as
     * current and an older thread exits on its next check.
     */
    private void monitorInputMethod() {
        // 输入法监听
        monitorThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // 主循环
                while (isMonitorInputMethod && monitorThread == Thread.currentThread()) {
                    // Posts on every pass whether or not visibility changed.
                    if (WeiboUtils.isCurrentInputVisible(getActivity())) {
                        handler.sendEmptyMessage(START);
                    } else {
                        handler.sendEmptyMessage(STOP);
                    }
                    // 间隔，避免长时间占用cpu
                    try {
                        // An interrupt is ignored; only the loop's condition ends it.
                        Thread.sleep(150);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }, "monitorInputMethod");
        monitorThread.start();
    }

    /**
     * 插入表情
     */
    private class faceClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The voice icon is hidden before the picker opens; onResume shows it again.
            hideVoiceIcon();
            Intent intent = new Intent();
            intent.setClass(getActivity(), ActivityEmotion.class);
            startActivityForResult(intent, REQUEST_EMOTION);
        }
    }

    private class AtTopicClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.at: { // 添加@
                    int num = editorView.getText().length();
                    // The placeholder "@要选择的人 " is 7 characters, so text longer than 133 is
                    // refused; at 133 the result is exactly 140. A selected range is removed
                    // first, so this check can refuse an insert that would have fit.
                    if (num > MAX_TEXT_INPUT_LENGTH - 7) {
                        weibo.showToast("无法@Ta,否则超过" + MAX_TEXT_INPUT_LENGTH + "字");
                    } else {
                        // 在光标处插入@占位文字
                        int start = editorView.getSelectionStart();
                        int end = editorView.getSelectionEnd();
                        String text = editorView.getText().toString();
                        // 获得新文本
                        editorView.setText(new StringBuilder(text.subSequence(0, start)).append("@要选择的人 ").append(text.substring(end)));
                        // Selects the five characters between @ and the space, so typing replaces
                        // the placeholder name.
                        editorView.setSelection(start + 1, start + 6);
                    }
                    editorView.requestFocus();
                    break;
                }
                case R.id.topic: { // 插入话题
                    int num = editorView.getText().length();
                    // "#要插入的话题#" is 8 characters, so text longer than 132 is refused.
                    if (num > MAX_TEXT_INPUT_LENGTH - 8) {
                        weibo.showToast("无法插入话题,否则超过" + MAX_TEXT_INPUT_LENGTH + "字");
                    } else {
                        // 插入话题
                        int start = editorView.getSelectionStart();
                        int end = editorView.getSelectionEnd();
                        String text = editorView.getText().toString();
                        // 获得新文本
                        editorView.setText(new StringBuilder(text.subSequence(0, start)).append("#要插入的话题#").append(text.substring(end)));
                        // Selects the six characters between the two # signs.
                        editorView.setSelection(start + 1, start + 7);
                    }
                    editorView.requestFocus();
                    break;
                }
                default:
                    // Only the at and topic views get this listener, so any other id is treated as
                    // an error.
                    throw new IllegalStateException();
            }
        }
    }

    private class EditorWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            LOG.d("EditorWatcher::beforeTextChanged()");
            LOG.d("CharSequence: " + s);
            LOG.d("start:" + start + "\tcount:" + count + "\tafter:" + after);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            LOG.d("EditorWatcher::onTextChanged()");
            LOG.d("CharSequence: " + s);
            LOG.d("start:" + start + "\tcount:" + count);
        }

        @Override
        public void afterTextChanged(Editable s) {
            LOG.d("EditorWatcher::afterTextChanged()");
            LOG.d("Editable: " + s);

            // Since the filter caps length at 140, the toast shows whenever an edit leaves the
            // text at the cap.
            if (s.length() >= MAX_TEXT_INPUT_LENGTH) { // 字符限制
                weibo.showToast("微博文字不能大于" + MAX_TEXT_INPUT_LENGTH + "个字");
            }
            // E.g. 25 characters shows 115; at the cap it shows 0.
            txtnumView.setText("" + (MAX_TEXT_INPUT_LENGTH - s.length()));
        }
    }
}
