/*
 * New-status editor. It prefills the editor from an optional "text" argument, sends the text with
 * the red key behind a progress dialog, and finishes the activity on success. Back presses are
 * intercepted: an empty draft closes at once, and a non-empty one asks for confirmation before the
 * activity finishes.
 */
package com.sina.weibotv.view;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sina.openapi.WeiboOpenAPIException;
import com.sina.weibotv.NetworkCallback;
import com.sina.weibotv.R;
import com.sina.weibotv.WeiboUtils;

public class FragmentWeiboSender extends AbstractEditorFragment implements
		NetworkCallback, SystemBackListener {

	private static final int SEND_WEIBO_ASYNC_ID = 100;

	private ProgressDialog progressDialog;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		titleView.setText("发表新微博");
		Bundle bundle = getArguments();
		if (bundle != null) {
			String initText = bundle.getString("text");
			if (initText != null) {
				editorView.setText(initText);
				// Puts the cursor at the end of the prefilled text.
				editorView.setSelection(initText.length(), initText.length());
			}
		}
	}

	@Override
	public void onSuccess(int id, Object result) {
		// Unlike onException, the dialog is dismissed here only for this fragment's own request
		// id.
		if (id == SEND_WEIBO_ASYNC_ID) {
			dismissDialog();
			weibo.showToast("发送成功");
			getActivity().finish();
		} else {
			super.onSuccess(id, result);
		}
	}

	@Override
	public void onException(int id, Throwable throwable) {
		dismissDialog();
		if (id == SEND_WEIBO_ASYNC_ID) {
			if (throwable instanceof WeiboOpenAPIException) {
				weibo.showToast(throwable.getMessage());
			} else if (!WeiboUtils.showNetConnectError(throwable,
					getActivity())) {
				weibo.showToast(R.string.save_status_failure);
			}
		} else {
			super.onException(id, throwable);
		}
	}

	@Override
	public void onClick(int keyCode) {
		if (keyCode == AbstractSystembarActivity.KEY_RED) {
			String text = editorView.getText().toString();
			// Whitespace-only text is rejected with a toast and nothing is sent.
			if (text.trim().length() == 0) {
				weibo.showToast("微博内容不能为空");
			} else {
				progressDialog = ProgressDialog.show(getActivity(), null, "发送中");
				View view = progressDialog.getWindow().getDecorView();
				WeiboUtils.setDialogText(view);
				weibo.sendStatus(SEND_WEIBO_ASYNC_ID, text, this);
			}
		} else {
			super.onClick(keyCode);
		}
	}

	private void dismissDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Back handling is claimed here and released in onDestroyView.
		holdBackAction(this);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		releaseBackAction();
		dismissDialog();
		super.onDestroyView();
	}

	@Override
	public void onBackbuttonPressed() {
		if (editorView.getText().toString().length() == 0) {
			getActivity().finish();
		} else {
			WeiboUtils.setDialogText(getActivity(), "是否退出微博编辑？",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							getActivity().finish();
						}
					});
		}
	}
}
