/*
 * Editor screen for writing a comment on a status, or a reply to one comment of it, with an option
 * to repost at the same time. The argument "data" is an array holding the status at index 0 and
 * the comment being answered, or null, at index 1. The back key is claimed while the view exists
 * and released in onDestroyView. The red key sends the text under a progress dialog, and the send
 * result closes the dialog and, on success, the activity.
 */
package com.sina.weibotv.view;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sina.openapi.WeiboOpenAPIException;
import com.sina.openapi.entity.CommentOpen;
import com.sina.openapi.entity.Status;
import com.sina.weibotv.NetworkCallback;
import com.sina.weibotv.WeiboUtils;

public class FragmentWeiboComment extends AbstractEditorFragment implements NetworkCallback,
		SystemBackListener {
	private static final int SEND_COMMENT_ASYNC_ID = 100;
	private Status status;
	/**
	 * Made for each send and closed on the send result or when the view is destroyed.
	 */
	private ProgressDialog progressDialog;
	private CommentOpen commentOpen;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// An array shorter than two entries throws here, before the status check.
		Object[] datas = (Object[]) getArguments().getSerializable("data");
		this.status = ((Status) datas[0]);
		if (this.status == null) {
			throw new NullPointerException("no status argument.");
		}
		commentOpen = (CommentOpen) datas[1];
		// Back presses come to onBackbuttonPressed until releaseBackAction in onDestroyView.
		holdBackAction(this);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		releaseBackAction();
		// A dialog still showing when the view goes away is closed here.
		dismissDialog();
		super.onDestroyView();
	}

	private void dismissDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onBackbuttonPressed() {
		// An empty editor closes at once; any text, even spaces only, first asks for confirmation,
		// and the dialog's click listener closes the activity.
		if (editorView.getText().toString().length() == 0) {
			getActivity().finish();
		} else {
			WeiboUtils.setDialogText(this.getActivity(), "是否退出评论编辑？",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							getActivity().finish();
						}
					});
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		titleView.setText("发表评论");
		checkView.setVisibility(View.VISIBLE);
		checkView.setText(" 同时转发到我的微博");
		weiboPartView.setVisibility(View.VISIBLE);
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		// The preview shows the comment being answered, or the status itself, as name, three
		// spaces, then text, with the name's span from 0 to its length highlighted.
		if (commentOpen == null) {
			ssb.append(this.status.getUser().getName()).append("   ")
					.append(this.status.getText());
			WeiboUtils.highlightContent(this.getActivity(), ssb);
			WeiboUtils.highlightAuthorName(this.getActivity(), ssb, 0,
					this.status.getUser().getName().length());
		} else {
			ssb.append(commentOpen.getUser().getName()).append("   ")
					.append(commentOpen.getText());
			WeiboUtils.highlightContent(this.getActivity(), ssb);
			WeiboUtils.highlightAuthorName(this.getActivity(), ssb, 0,
					commentOpen.getUser().getName().length());
		}

		weiboTxtView.setText(ssb);
	}

	@Override
	public void onClick(int keyCode) {
		if (keyCode == AbstractSystembarActivity.KEY_RED) {
			String text = editorView.getText().toString();
			// Whitespace-only input such as "   " is rejected here, since trim leaves nothing.
			if (text.trim().length() == 0) {
				this.weibo.showToast("评论内容不能为空");
			} else {
				progressDialog = ProgressDialog.show(this.getActivity(), null,
						"发送中");
				View decorView = progressDialog.getWindow().getDecorView();
				WeiboUtils.setDialogText(decorView);
				// The comment id goes along only when replying, and the checkbox is sent as 1 when
				// checked, else 0.
				weibo.commentStatus(SEND_COMMENT_ASYNC_ID,
						status.getId(),
						text,
						commentOpen != null ? commentOpen.getId() : null,
						checkView.isChecked() ? 1 : 0, this);
			}
		} else {
			super.onClick(keyCode);
		}
	}

	@Override
	public void onSuccess(int callBackId, Object obj) {
		// Other callback ids are passed on to the base class unchanged.
		if (callBackId == SEND_COMMENT_ASYNC_ID) {
			dismissDialog();
			weibo.showToast("发送成功");
			getActivity().finish();
		} else {
			super.onSuccess(callBackId, obj);
		}

	}

	@Override
	public void onException(int callBackId, Throwable throwable) {
		if (callBackId == SEND_COMMENT_ASYNC_ID) {
			dismissDialog();
			// The dialog is closed first; then an API error shows its message, and a generic
			// failure toast appears only when showNetConnectError returns false.
			if (throwable instanceof WeiboOpenAPIException) {
				weibo.showToast(throwable.getMessage());
			} else if (!WeiboUtils
					.showNetConnectError(throwable, getActivity())) {
				weibo.showToast("发送失败");
			}

		} else {
			super.onException(callBackId, throwable);
		}
	}

}
