/*
 * Base fragment that shows one user's profile: counts, link, gender, location, profile link and
 * self-introduction, plus an avatar. A subclass triggers loading; results return through the
 * NetworkCallback methods, keyed by GET_IMAGE_ASYNC_ID for the avatar and
 * REFRESH_MYINFORMATION_ASYNC_ID for the user record. initData fills the views that onViewCreated
 * binds, so it must only run once the view exists. customerConfigureView lets the subclass adjust
 * the layout after binding.
 */
package com.sina.weibotv.view;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public abstract class AbstractUserInfoFragment extends AbstractBaseFragment implements View.OnClickListener, NetworkCallback {

    private static final Log LOG = Log.getLog(AbstractUserInfoFragment.class.getSimpleName());

    protected static final int GET_IMAGE_ASYNC_ID = 100, REFRESH_MYINFORMATION_ASYNC_ID = 101;

    private View part1, part2, part3, divider;
    private ImageView userImage;
    private TextView user_name, blog_count, fav_count, follow_count, fans_count, blog_text, gender_text, location_text, weibo_text, selfintro_text;
    protected Weibo weibo;
    protected UserShow newDatas;
    private Bitmap bitmap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LOG.i("AbstractUserInfoFragment.onCreate");
        super.onCreate(savedInstanceState);
        // The application object is expected to be the Weibo class, which serves images and toasts
        // for this fragment.
        weibo = (Weibo) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOG.i("AbstractUserInfoFragment.onCreateView");
        return LayoutInflater.from(getActivity()).inflate(R.layout.fragment_userinformation, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        View blogBlock = view.findViewById(R.id.blog);
        // The four count blocks share this fragment as their click listener; onClick below does
        // nothing, so subclasses give them behaviour.
        blogBlock.setOnClickListener(this);
        view.findViewById(R.id.fav).setOnClickListener(this);
        view.findViewById(R.id.follow).setOnClickListener(this);
        view.findViewById(R.id.fans).setOnClickListener(this);
        blogBlock.requestFocus();

        part1 = view.findViewById(R.id.part1);
        part2 = view.findViewById(R.id.part2);
        part3 = view.findViewById(R.id.part3);
        userImage = (ImageView) view.findViewById(R.id.userImage);
        user_name = (TextView) view.findViewById(R.id.userName);
        blog_count = (TextView) view.findViewById(R.id.blog_count);
        fav_count = (TextView) view.findViewById(R.id.fav_count);
        follow_count = (TextView) view.findViewById(R.id.follow_count);
        fans_count = (TextView) view.findViewById(R.id.fans_count);
        blog_text = (TextView) view.findViewById(R.id.blog_text);
        gender_text = (TextView) view.findViewById(R.id.gender_text);
        location_text = (TextView) view.findViewById(R.id.location_text);
        weibo_text = (TextView) view.findViewById(R.id.weibo_text);
        divider = view.findViewById(R.id.part1line1);
        selfintro_text = (TextView) view.findViewById(R.id.selfintro_text);
        // Runs after all fields are bound, so subclasses can use or hide any of them.
        customerConfigureView();
    }

    @Override
    public void onSuccess(int id, Object result) {
        LOG.i("AbstractUserInfoFragment.onSuccess()");
        // Results that arrive after the view is gone are dropped, since the views they would fill
        // no longer exist.
        if (getView() != null) {
            switch (id) {
                case GET_IMAGE_ASYNC_ID: {
                    updateUserImage((Bitmap) result);
                    break;
                }
                case REFRESH_MYINFORMATION_ASYNC_ID: {
                    newDatas = (UserShow) result;
                    initData(newDatas);
                    break;
                }
                default: {
                    // Only the two ids issued by this class are expected; any other id fails
                    // loudly.
                    throw new RuntimeException("FragmentMyInFormation Error");
                }
            }
        }
    }

    protected void updateUserImage(Bitmap bitmap) {
        if (bitmap != null) {
            userImage.setImageBitmap(bitmap);
        }
    }

    protected void initData(UserShow usershow) {
        if (WeiboUtils.adjustNetConnect(getActivity())) {
            // getImage may return a bitmap at once; otherwise the avatar is expected to come back
            // later through onSuccess under GET_IMAGE_ASYNC_ID, which goes to updateUserImage.
            bitmap = weibo.getImage(GET_IMAGE_ASYNC_ID, usershow.getProfile_image_url(), ImageType.PORTRAIT_PIC, this);
        }
        if (bitmap != null) {
            userImage.setImageBitmap(bitmap);
        }
        user_name.setText(usershow.getScreen_name());
        blog_count.setText(WeiboUtils.formatBigNumber(usershow.getStatuses_count()));
        fav_count.setText(WeiboUtils.formatBigNumber(usershow.getFavourites_count()));
        follow_count.setText(WeiboUtils.formatBigNumber(usershow.getFriends_count()));
        fans_count.setText(WeiboUtils.formatBigNumber(usershow.getFollowers_count()));
        // A null or empty URL hides the whole first part; a present one shows it and hides the
        // divider instead.
        if (usershow.getUrl() == null || usershow.getUrl().length() == 0) {
            part1.setVisibility(View.GONE);
        } else {
            divider.setVisibility(View.GONE);
            part1.setVisibility(View.VISIBLE);
            blog_text.setText(usershow.getUrl());
        }
        // Parts two and three are only ever made visible here, never hidden, so a refresh without
        // the data leaves them as they were.
        if (usershow.getGender() != null) {
            part2.setVisibility(View.VISIBLE);
        }
        // Any gender other than "m", null included, shows the women string.
        gender_text.setText("m".equals(usershow.getGender()) ? getResources().getString(R.string.men) : getResources().getString(R.string.women));
        location_text.setText(usershow.getLocation());
        weibo_text.setText("http://weibo.com/u/" + usershow.getId());
        if (usershow.getDescription() != null) {
            part3.setVisibility(View.VISIBLE);
        }
        selfintro_text.setText(usershow.getDescription());
    }

    @Override
    public void onException(int id, Throwable throwable) {
        if (throwable instanceof WeiboOpenAPIException) {
            weibo.showToast(throwable.getMessage());
        } else if (!WeiboUtils.showNetConnectError(throwable, getActivity())) {
            weibo.showToast(R.string.error_unknown);
        }
        // Both ids are logged separately, so a failed profile load can be told apart from a failed
        // avatar load.
        if (id == REFRESH_MYINFORMATION_ASYNC_ID) {
            LOG.e("读取个人信息失败");
        }
        if (id == GET_IMAGE_ASYNC_ID) {
            LOG.e("读取个人信息中头像失败");
        }
        LOG.e("" + throwable);
    }

    /**
     * Hook for subclasses, called at the end of onViewCreated.
     */
    abstract void customerConfigureView();

    @Override
    public void onClick(View v) {
    }

}
