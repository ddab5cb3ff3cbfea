/*
 * Repost editor. It reads the status to repost from the "status" argument, shows the target's
 * author and text under the editor, and sends the edited text with the red key. When the status is
 * itself a repost, the request targets the reposted status, and the editor is prefilled with "
 * //@name:text" so the chain is kept. A progress dialog covers the request and is dismissed on
 * success, on failure and when the view is destroyed. Back presses are intercepted to confirm
 * discarding edits.
 */
package com.sina.weibotv.view;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sina.openapi.WeiboOpenAPIException;
import com.sina.openapi.entity.Status;
import com.sina.weibotv.NetworkCallback;
import com.sina.weibotv.WeiboUtils;

public class FragmentWeiboReposter extends AbstractEditorFragment implements
		NetworkCallback, SystemBackListener {

	private static final int SEND_WEIBO_ASYNC_ID = 100;

	private ProgressDialog progressDialog;

	private Status status;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The argument is read before the base class builds the view, so onViewCreated and onClick
		// can rely on it.
		status = (Status) getArguments().getSerializable("status");

		if (status == null) {
			throw new NullPointerException("no status argument.");
		}
		// Back handling is claimed here and released in onDestroyView; the two calls must stay
		// paired.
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
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		titleView.setText("转发微博");
		checkView.setVisibility(View.VISIBLE);
		checkView.setText(" 同时作为评论发布");
		weiboPartView.setVisibility(View.VISIBLE);

		// This local status shadows the field and is the status to display: the reposted one when
		// there is one.
		Status status;
		if (this.status.hasRetweetedStatus()) {
			status = this.status.getRetweeted_status();
			String oriTxt = " //@" + this.status.getUser().getName() + ":"
					+ this.status.getText();
			SpannableString spannableString = new SpannableString(oriTxt);
			WeiboUtils.highlightContent(getActivity(), spannableString);
			editorView.setText(spannableString);
			// Selects the leading space, so that typing replaces it and new text lands before the
			// " //@" chain.
			editorView.setSelection(0, 1);
		} else {
			status = this.status;
		}

		SpannableStringBuilder text = new SpannableStringBuilder();
		text.append(status.getUser().getName());
		text.append("   ");
		text.append(status.getText());
		WeiboUtils.highlightContent(getActivity(), text);

		// The author name takes the first name.length() characters of the text, so it is
		// highlighted from index 0.
		WeiboUtils.highlightAuthorName(getActivity(), text, 0, status.getUser()
				.getName().length());

		weiboTxtView.setText(text);
	}

	@Override
	public void onClick(int keyCode) {
		if (keyCode == AbstractSystembarActivity.KEY_RED) {
			String text = editorView.getText().toString();
			// Blank or whitespace-only input is still sent, using the default text "转发微博".
			if (text.trim().length() == 0) {
				text = "转发微博";
			}
			progressDialog = ProgressDialog.show(getActivity(), null, "发送中");
			View view = progressDialog.getWindow().getDecorView();
			WeiboUtils.setDialogText(view);
			// The last argument is 3 when the comment checkbox is ticked and 0 otherwise. The
			// target id is the reposted status's id when this status is a repost.
			weibo.repostStatus(SEND_WEIBO_ASYNC_ID,
					(status.hasRetweetedStatus() ? status.getRetweeted_status() : status).getId(), text,
					checkView.isChecked() ? 3 : 0, this);
		} else {
			super.onClick(keyCode);
		}
	}


	@Override
	public void onSuccess(int id, Object result) {
		// The dialog is dismissed before dispatching, even for ids handled by the base class.
		dismissDialog();
		if (id == SEND_WEIBO_ASYNC_ID) {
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
				weibo.showToast("发送失败");
			}
		} else {
			super.onException(id, throwable);
		}
	}

	private void dismissDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onBackbuttonPressed() {
		// An empty editor closes at once; otherwise a confirmation dialog finishes the activity. A
		// repost of a repost is prefilled, so it always asks.
		if (editorView.getText().toString().length() == 0) {
			getActivity().finish();
		} else {
			WeiboUtils.setDialogText(getActivity(), "是否退出转发编辑？",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							getActivity().finish();
						}
					});
		}
	}
}
