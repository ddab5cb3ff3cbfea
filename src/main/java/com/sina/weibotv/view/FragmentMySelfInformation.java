/*
 * Shows a profile fetched with weibo.myInformation as layer 0, on top of AbstractUserInfoFragment.
 * The profile is requested once the view exists and again on the red key, and the inherited
 * callbacks handle the result. Clicking the favourites, statuses, following or fans areas opens
 * ActivityAddAnimation with the loaded profile and the class name of the fragment to show one
 * layer deeper. customerConfigureView reveals the favourites entry in the shared layout.
 */
package com.sina.weibotv.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.clark.log.Log;
import com.sina.weibotv.NetworkCallback;
import com.sina.weibotv.R;

public class FragmentMySelfInformation extends AbstractUserInfoFragment implements View.OnClickListener, NetworkCallback {
	private static final Log LOG = Log.getLog(FragmentMySelfInformation.class
			.getSimpleName());

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayer(0);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The request needs the view to exist, so it is sent here instead of in onCreate.
		weibo.myInformation(REFRESH_MYINFORMATION_ASYNC_ID, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		validateSystembar(this, "刷新", "", "", "");
		hideMenuIcon();
	}

	@Override
	public void onClick(View v) {
		// newDatas stays null until the profile has loaded; clicks before then only show a toast.
		if (newDatas == null) {
			weibo.showToast(R.string.no_userdata);
		} else {
			Bundle bundle = new Bundle();
			// The opened screen sits one layer deeper, here layer 1.
			bundle.putInt("layer", getLayer()+1 );
			bundle.putString("data_name", "usershow");
			bundle.putSerializable("data", newDatas);
			switch (v.getId()) {
			case R.id.fav:
				bundle.putString("fragment_classname",
						FragmentFavouriteStatues.class.getCanonicalName());
				break;
			case R.id.blog:
				bundle.putString("fragment_classname",
						FragmentOtherStatues.class.getCanonicalName());
				break;
			case R.id.follow:
				bundle.putString("fragment_classname",
						FragmentFollowersGrid.class.getCanonicalName());
				break;
			case R.id.fans:
				bundle.putString("fragment_classname",
						FragmentFansGrid.class.getCanonicalName());
				break;
			// Any other view id routed to this listener throws.
			default:
				throw new RuntimeException("FragmentMyInformationTimeLine.onClick Error!!");
			}

			startActivity(new Intent()
					.putExtras(bundle)
					.setClassName(getActivity(),
							ActivityAddAnimation.class.getCanonicalName()));
		}
	}

	@Override
	void customerConfigureView() {
		LOG.e("FragmentMySelfInformation customerConfigureView");
		View view = getView();
		view.findViewById(R.id.fav_font).setVisibility(View.VISIBLE);
		view.findViewById(R.id.fav_count).setVisibility(View.VISIBLE);
		View favView = view.findViewById(R.id.fav);
		favView.setFocusable(true);
		favView.setClickable(true);
	}

	@Override
	public void onClick(int keyCode) {
		// Only the red key is handled; it requests the profile again.
		if (keyCode == AbstractSystembarActivity.KEY_RED) {
			weibo.showToast("刷新");
			weibo.myInformation(REFRESH_MYINFORMATION_ASYNC_ID, this);
		}
	}
}
