/*
 * Shows one status, passed as the serializable argument "status": the author's name and portrait,
 * its text, any reposted status, one picture, a date and source line, and the comment and repost
 * counts. onViewCreated binds the views and click listeners, and onStart fills the text and
 * images. Results of asynchronous requests come back through onSuccess and onException, which tell
 * them apart by request id. The colour keys and the options list (returned through
 * onActivityResult) share the isFavoritesStatus flag, which sets the favorite label and is
 * inverted after each toggle request.
 */
package com.sina.weibotv.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.clark.log.Log;
import com.sina.openapi.WeiboOpenAPIException;
import com.sina.openapi.entity.CountsResults;
import com.sina.openapi.entity.Status;
import com.sina.weibotv.ImageType;
import com.sina.weibotv.NetworkCallback;
import com.sina.weibotv.R;
import com.sina.weibotv.Weibo;
import com.sina.weibotv.WeiboUtils;

import java.text.ParseException;

public class FragmentWeiboDetail extends AbstractBaseFragment implements NetworkCallback {

    private static final Log LOG = Log.getLog(FragmentWeiboDetail.class.getSimpleName());

    /**
     * Request ids passed with each asynchronous call; onSuccess and onException use them to decide
     * which view a result belongs to, so they must stay distinct.
     */
    private static final int GET_PORTRAIT_ASYNC_ID = 100;

    private static final int GET_ORIGINAL_IMAGE_ASYNC_ID = 101;

    private static final int GET_FORWARDING_IMAGE_ASYNC_ID = 102;

    private static final int GET_FSCS_NUM_ASYNC_ID = 103;

    private ImageView portraitView;

    private TextView nickNameView;

    private TextView originalTxtView;

    private TextView forwardingTxtView;

    private View forwardingPartView;

    private ImageView originalImgView;

    private ImageView forwardingImgView;

    private View originalImgOuterView;

    private View forwardingImgOuterView;

    private TextView srcDateView;

    private View leftButton;

    private View rightButton;

    private TextView commentNumView;

    private TextView forwardNumView;

    private Weibo weibo;

    /**
     * Tracks whether the status is favorited. It is seeded from the status in onViewCreated and
     * then only inverted locally after each toggle request, never re-read from the server.
     */
    private boolean isFavoritesStatus = false;

    private Status status;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with the application context rather than the passed inflater; attachToRoot is
        // false because the fragment framework attaches the returned view.
        View v = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.fragment_weibo_detail,
                container, false);
        return v;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The application object is cast to Weibo, which this fragment uses for image loading,
        // network requests and toasts.
        weibo = (Weibo) getActivity().getApplicationContext();
        // A missing "status" argument fails here, so every later method can rely on status being
        // non-null.
        status = (Status) getArguments().getSerializable("status");
        if (status == null) {
            throw new NullPointerException();
        }
        LOG.i(status + "");
        portraitView = (ImageView) view.findViewById(R.id.portrait);
        nickNameView = (TextView) view.findViewById(R.id.nick_name);
        originalTxtView = (TextView) view.findViewById(R.id.original_part_txt);
        originalImgView = (ImageView) view.findViewById(R.id.original_part_img);
        forwardingPartView = view.findViewById(R.id.forwarding_part);
        forwardingTxtView = (TextView) view.findViewById(R.id.forwarding_part_txt);
        forwardingImgView = (ImageView) view.findViewById(R.id.forwarding_part_img);
        originalImgOuterView = view.findViewById(R.id.original_part_img_outer);

        forwardingImgOuterView = view.findViewById(R.id.forwarding_part_img_outer);
        srcDateView = (TextView) view.findViewById(R.id.src_date);
        leftButton = view.findViewById(R.id.left_button);
        rightButton = view.findViewById(R.id.right_button);
        commentNumView = (TextView) view.findViewById(R.id.cmt_num);
        forwardNumView = (TextView) view.findViewById(R.id.forward_num);

        // One listener serves all five clickable views and dispatches on the view id.
        ButtonOnClickListener buttonOnClickListener = new ButtonOnClickListener();
        leftButton.setOnClickListener(buttonOnClickListener);
        rightButton.setOnClickListener(buttonOnClickListener);
        view.findViewById(R.id.detail_top).setOnClickListener(buttonOnClickListener);
        originalImgOuterView.setOnClickListener(buttonOnClickListener);
        forwardingImgOuterView.setOnClickListener(buttonOnClickListener);

        isFavoritesStatus = status.isFavorited();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to the fragment reloads the text, images and counts.
        loadText();
        loadImage();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Labels for the four colour keys; the second follows the current favorite flag.
        validateSystembar(this, "刷新", isFavoritesStatus ? "取消收藏" : "收藏", "评论", "转发");
    }

    private void loadImage() {
        // A bitmap returned directly by getImage is shown at once; the same ids are also handled
        // in onSuccess when a result arrives later.
        Bitmap bmp = null;
        // A request is made only when adjustNetConnect reports a connection; otherwise the view
        // keeps what it already shows.
        if (WeiboUtils.adjustNetConnect(getActivity())) {
            bmp = weibo.getImage(GET_PORTRAIT_ASYNC_ID, status.getUser().getProfile_image_url(), ImageType.PORTRAIT_PIC,
                    this);
        }
        if (bmp != null) {
            portraitView.setImageBitmap(bmp);
        }

        // Only one picture is shown. A reposted status's picture wins, and the status's own
        // picture is checked only when the repost has none. The check is on the middle-size
        // picture, but the original-size URL is requested.
        if (status.hasRetweetedBmiddlePic()) {
            forwardingImgOuterView.setVisibility(View.VISIBLE);
            if (WeiboUtils.adjustNetConnect(getActivity())) {
                bmp = weibo.getImage(GET_FORWARDING_IMAGE_ASYNC_ID, status.getRetweeted_status().getOriginal_pic(),
                        ImageType.DEFAULT_PIC, this);
            }
            if (bmp != null) {
                forwardingImgView.setImageBitmap(bmp);
            }
        } else if (status.hasBmiddlePic()) {
            originalImgOuterView.setVisibility(View.VISIBLE);
            if (WeiboUtils.adjustNetConnect(getActivity())) {
                bmp = weibo.getImage(GET_ORIGINAL_IMAGE_ASYNC_ID, status.getOriginal_pic(), ImageType.DEFAULT_PIC,
                        this);
            }
            if (bmp != null) {
                originalImgView.setImageBitmap(bmp);
            }
        }
    }

    /**
     * Fills the name, text, repost block and date line, then requests the comment and repost
     * counts, which arrive later in onSuccess.
     */
    private void loadText() {
        nickNameView.setText(status.getUser().getName());

        // The movement method is set before setText, so the TextView stores the text as Spannable;
        // this makes the cast below hold and lets the spans added by highlightAndClickContent
        // respond to clicks.
        originalTxtView.setMovementMethod(MyMovementMethod.getInstance());
        originalTxtView.setText(status.getText());
        WeiboUtils.highlightAndClickContent(this, (Spannable) originalTxtView.getText());

        // A repost is shown as "@name: text" in its own block. Otherwise the block is hidden
        // explicitly, which matters when a refresh reruns this method.
        if (status.hasRetweetedStatus()) {
            forwardingPartView.setVisibility(View.VISIBLE);
            Status forwardingStatus = status.getRetweeted_status();
            String name = forwardingStatus.getUser().getName();
            String text = forwardingStatus.getText();
            forwardingTxtView.setMovementMethod(MyMovementMethod.getInstance());
            forwardingTxtView.setText("@" + name + ": " + text);
            WeiboUtils.highlightAndClickContent(this, (Spannable) forwardingTxtView.getText());
        } else {
            forwardingPartView.setVisibility(View.GONE);
        }

        // Builds "<formatted date> " followed by the from_x string with the source. If the date
        // cannot be parsed, it is logged and the line holds only the space and the source.
        StringBuilder dateSrc = new StringBuilder();
        try {
            dateSrc.append(WeiboUtils.formatDate(getActivity().getApplicationContext(), status.getCreated_at()));
        } catch (ParseException e) {
            LOG.w("", e);
        }

        dateSrc.append(" ");
        dateSrc.append(getString(R.string.from_x, status.getFormatSourceDesc()));
        srcDateView.setText(dateSrc);
        // Counts are requested for this single status id; the array of results is handled under
        // GET_FSCS_NUM_ASYNC_ID.
        weibo.getFsCsCountsOfStatuses(GET_FSCS_NUM_ASYNC_ID, new String[] { status.getId() }, this);
    }

    @Override
    public void onSuccess(int id, Object result) {
        if (id == GET_PORTRAIT_ASYNC_ID) {
            portraitView.setImageBitmap((Bitmap) result);
        } else if (id == GET_ORIGINAL_IMAGE_ASYNC_ID) {
            originalImgView.setImageBitmap((Bitmap) result);
        } else if (id == GET_FORWARDING_IMAGE_ASYNC_ID) {
            forwardingImgView.setImageBitmap((Bitmap) result);
        } else if (id == GET_FSCS_NUM_ASYNC_ID) {
            CountsResults results[] = (CountsResults[]) result;
            // A null or empty result leaves the count views unchanged. Only the first entry is
            // read, since a single id was requested.
            if (results == null || results.length == 0) {
                return;
            }
            // For example, 12 comments and 3 reposts show as "12条" and "3条".
            int cmt = results[0].getComments();
            int rt = results[0].getRt();
            commentNumView.setText(cmt + "条");
            forwardNumView.setText(rt + "条");
        }
    }

    @Override
    public void onException(int id, Throwable throwable) {
        if (throwable instanceof WeiboOpenAPIException) {
            weibo.showToast(throwable.getMessage());
        } else if (!WeiboUtils.showNetConnectError(throwable, getActivity())) {
            weibo.showToast(R.string.error_unknown);
        }
        if (id == GET_PORTRAIT_ASYNC_ID) {
            LOG.w("头像加载失败");
        } else if (id == GET_ORIGINAL_IMAGE_ASYNC_ID) {
            LOG.w("原创微博图片下载失败");
        } else if (id == GET_FORWARDING_IMAGE_ASYNC_ID) {
            LOG.w("转发微博图片下载失败");
        } else if (id == GET_FSCS_NUM_ASYNC_ID) {
            LOG.w("评论装发数获取失败");
        }
    }

    @Override
    public void onClick(int keyCode) {
        if (keyCode == AbstractSystembarActivity.KEY_RED) {
            /** 与快捷键刷新 */
            loadText();
            // Refresh repeats the same two steps as onStart.
            loadImage();
        } else if (keyCode == AbstractSystembarActivity.KEY_GREEN) {
            if (status != null) {
                // The flag is passed before it is inverted, so the helper receives the state to
                // change from.
                WeiboUtils.executeChangeFavoritesStatus(status, getActivity(), isFavoritesStatus);
                isFavoritesStatus = !isFavoritesStatus;

                if (isFavoritesStatus) {
                    validateSystembar(this, "刷新", "取消收藏", "评论", "转发");
                } else {
                    // On unfavorite, the status is attached to the activity's result under
                    // "cancel_favorites_status".
                    Intent intent = new Intent();
                    intent.putExtra("cancel_favorites_status", status);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    validateSystembar(this, "刷新", "收藏", "评论", "转发");
                }

            }
        } else if (keyCode == AbstractSystembarActivity.KEY_YELLOW) {
            if (status != null) {
                WeiboUtils.executeCommentStatus(this, status, null);
            } else {
                LOG.w("微博为 null");
            }
        } else if (keyCode == AbstractSystembarActivity.KEY_BLUE) {
            if (status != null) {
                WeiboUtils.executeRepostingStatus(this, status);
            } else {
                LOG.w("微博为 null");
            }
        } else if (keyCode == AbstractSystembarActivity.KEY_MENU) {
            // The order of entries must match the positions handled in onActivityResult. Index 4
            // is the favorite toggle, and its label follows the flag.
            String[] menuOption = isFavoritesStatus ? new String[] { "刷新", "发微博", "评论", "转发",
                    "取消收藏", "注销用户", "退出" } : new String[] { "刷新", "发微博", "评论", "转发",
                    "收藏", "注销用户", "退出" };
            WeiboUtils.showOption(this, getActivity(), menuOption);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only choices from the options list that come back with RESULT_OK are handled; the chosen
        // index arrives in the "position" extra.
        if ((requestCode == WeiboUtils.OPTION_REQUEST_CODE) & (resultCode == Activity.RESULT_OK)) {
            // A missing position yields -1, which falls to the default branch and throws.
            switch (data.getIntExtra("position", -1)) {
            case 0:
                loadText();
                loadImage();
                break;
            case 1:
                /* 发微博 */
                WeiboUtils.executeSendingStatus(this);
                break;
            case 2:
                if (status != null) {
                    WeiboUtils.executeCommentStatus(this, status, null);
                } else {
                    LOG.w("微博为 null");
                }
                break;
            case 3:
                if (status != null) {
                    WeiboUtils.executeRepostingStatus(this, status);
                } else {
                    LOG.w("微博为 null");
                }
                break;
            // Same toggle as the green key, except that the system bar is updated before the
            // result intent is set.
            case 4:
                if (status != null) {
                    WeiboUtils.executeChangeFavoritesStatus(status, getActivity(), isFavoritesStatus);
                    isFavoritesStatus = !isFavoritesStatus;
                    validateSystembar(this, "刷新", isFavoritesStatus ? "取消收藏" : "收藏", "评论",
                            "转发");
                    if (!isFavoritesStatus) {
                        Intent intent = new Intent();
                        intent.putExtra("cancel_favorites_status", status);
                        getActivity().setResult(Activity.RESULT_OK, intent);
                    }
                } else {
                    LOG.w("微博为 null");
                }
                break;
            case 5:
                /** 注销 */
                WeiboUtils.logout(this);
                break;
            case 6:
                WeiboUtils.exitApplication(getActivity());
                break;
            default:
                throw new RuntimeException("Option位置错误!!");
            }
        }
    }

    /**
     * Routes taps on the five views bound in onViewCreated: the comment list, the repost editor,
     * the author's page and the two full-size pictures. Any other id throws IllegalStateException.
     */
    private class ButtonOnClickListener implements android.view.View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.left_button:
                // Opens the comment list through ActivityAddAnimation. It passes the fragment
                // class name, a layer one deeper than this one, and the status under "data", with
                // its key named in "data_name".
                Intent intent = new Intent(weibo, ActivityAddAnimation.class);
                intent.putExtra("fragment_classname", FragmentStatusCommentList.class.getCanonicalName());
                intent.putExtra("layer", getLayer() + 1);
                intent.putExtra("data_name", "status");
                intent.putExtra("data", status);
                startActivity(intent);
                break;

            case R.id.right_button:
                WeiboUtils.executeRepostingStatus(FragmentWeiboDetail.this, status);
                break;

            case R.id.detail_top:
                WeiboUtils.openUserShowPage(FragmentWeiboDetail.this, status.getUser());
                break;

            case R.id.original_part_img_outer:
                // The full-size picture opens only when there is a connection; a null URL is only
                // logged.
                if (status.getOriginal_pic() != null) {
                    if (WeiboUtils.adjustNetConnect(getActivity())) {
                        WeiboUtils.lookBigImageView(getActivity(), status.getOriginal_pic());
                    } else {
                        weibo.showToast(R.string.not_connect_internet);
                    }
                } else {
                    LOG.e("FragmentWeiboDetail getOriginal_pic is null!!");
                }
                break;

            case R.id.forwarding_part_img_outer:
                // getRetweeted_status() is used without a check; this view becomes visible only
                // when loadImage found a reposted picture.
                if (status.getRetweeted_status().getOriginal_pic() != null) {
                    if (WeiboUtils.adjustNetConnect(getActivity())) {
                        WeiboUtils.lookBigImageView(getActivity(), status.getRetweeted_status().getOriginal_pic());
                    } else {
                        weibo.showToast(R.string.not_connect_internet);
                    }
                } else {
                    LOG.e("FragmentWeiboDetail getRetweeted_status.getOriginal_pic is null!!");
                }
                break;

            default:
                throw new IllegalStateException();
            }

        }
    }
}
