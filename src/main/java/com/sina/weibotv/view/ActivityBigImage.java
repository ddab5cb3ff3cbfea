/*
 * Full-screen image viewer. onCreate reads a required url extra and asks the application object
 * for the bitmap, then shows it at once if one comes back or waits for onSuccess with the same
 * request id. To show an image it is first enlarged to at least 620x465, then one of four prebuilt
 * containers is picked by comparing the result with 1920x1080. That container is made visible and
 * plays a short zoom and fade-in. Tapping the blank area closes the screen, and failures are
 * reported through toasts and the log.
 */
package com.sina.weibotv.view;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.clark.log.Log;
import com.sina.openapi.WeiboOpenAPIException;
import com.sina.weibotv.ImageType;
import com.sina.weibotv.NetworkCallback;
import com.sina.weibotv.R;
import com.sina.weibotv.Weibo;
import com.sina.weibotv.WeiboUtils;

public class ActivityBigImage extends AbstractLeTVActivity implements NetworkCallback{

	private static final Log LOG=Log.getLog(ActivityBigImage.class.getSimpleName());
	/**
	 * Request id passed to getImage and matched in onSuccess and onException to recognise this
	 * screen's image load.
	 */
	private static final int GET_IMAGE_ASYNC_ID=100;
	
	/**
	 * Container picked for the current image by judgeCurrentImageView.
	 */
	private ImageView imageView;
	private ImageView imageV;
	private ImageView imageH;
	private ImageView imageVH;
	private ImageView imageNotall;
	private View partV;
	private View partH;
	private View partVH;
	private View partNotall;
	
	private Weibo weibo;


	/**
	 * 大图页面
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LOG.i("ActivityBigImage.onClick");
		setContentView(R.layout.layout_image);
		weibo = (Weibo) getApplicationContext();
		View blank = findViewById(R.id.blank);
		imageV = (ImageView) findViewById(R.id.imageV);
		imageH = (ImageView) findViewById(R.id.imageH);
		imageVH = (ImageView) findViewById(R.id.imageVH);
		imageNotall = (ImageView) findViewById(R.id.imageNotall);
		partV = findViewById(R.id.partV);
		partH = findViewById(R.id.partH);
		partVH = findViewById(R.id.partVH);
		partNotall = findViewById(R.id.partNotall);
		String url =getIntent().getStringExtra("url");
		// A missing or empty url cannot be loaded, so the screen refuses to start.
		if (null == url || 0 == url.length() ){
			throw new RuntimeException("ActivitBigImage's url is null");
		}
		Bitmap urlImage = null;
		// The image is requested only when WeiboUtils.adjustNetConnect accepts the current
		// connection; otherwise the screen stays empty apart from the blank area.
		if (WeiboUtils.adjustNetConnect(this)){
			urlImage = weibo.getImage(GET_IMAGE_ASYNC_ID, url, ImageType.DEFAULT_PIC, this);
		}
		// A bitmap returned here is shown right away; otherwise only a later onSuccess for
		// GET_IMAGE_ASYNC_ID can show one.
		if (null != urlImage){
			imageAnimation(urlImage);
		}
		blank.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	public void onSuccess(final int id, final Object data) {
		// Other ids are ignored, and for this id the data is cast straight to Bitmap.
		if (GET_IMAGE_ASYNC_ID == id){
			final Bitmap image = (Bitmap)data;
			imageAnimation(image);
		}
	}
	/**
	 * Picks the container by size against 1920x1080: both at least that gives VH, only the width
	 * gives H, only the height gives V, both smaller gives Notall.
	 */
	private ImageView judgeCurrentImageView(Bitmap currentImage){
		ImageView currentImageView;
		if (currentImage.getWidth() >= 1920 && 
				currentImage.getHeight() >= 1080){
			partVH.setVisibility(View.VISIBLE);
			currentImageView = imageVH;
		}
		else if (currentImage.getWidth() >= 1920 && 
				currentImage.getHeight() < 1080){
			partH.setVisibility(View.VISIBLE);
			currentImageView = imageH;
		}
		else if (currentImage.getWidth() < 1920 && 
				currentImage.getHeight() >= 1080){
			partV.setVisibility(View.VISIBLE);
			currentImageView = imageV;
		}
		else if (currentImage.getWidth() < 1920 && 
				currentImage.getHeight() < 1080){
			partNotall.setVisibility(View.VISIBLE);
			currentImageView = imageNotall;
		}
		else {
			// The four branches above cover every size, so this is not reached.
			throw new RuntimeException("ActivityBigImage ImageView Error"+currentImage.getWidth()+" :"+currentImage.getHeight());
		}
		return currentImageView;
	}
	private void imageAnimation(Bitmap image){
		// Scaling runs first so the container choice below sees the enlarged size; for example, a
		// 300x200 image becomes 697x465 and goes in the Notall container.
		Bitmap bitmap = changeCurrentImageWidthHeight(image);
		imageView = judgeCurrentImageView(bitmap);
		imageView.setImageBitmap(bitmap);
		// Grows from half size to full size around the view's centre while fading in from
		// transparent, with both parts running together for 50 ms.
		Animation scaleAnimation = new ScaleAnimation(0.5f,1.0f,0.5f,1.0f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
		scaleAnimation.setDuration(50);
		Animation alphaAnimation = new AlphaAnimation(0f,1.0f);
		alphaAnimation.setDuration(50);
		AnimationSet animationSet = new AnimationSet(false);
		animationSet.addAnimation(scaleAnimation);
		animationSet.addAnimation(alphaAnimation);
		imageView.startAnimation(animationSet);
	}
	// Scales the image up proportionally until it is at least 620x465
	private Bitmap changeCurrentImageWidthHeight(Bitmap currentImage){
		double picHeight = currentImage.getHeight();
		double picWidth = currentImage.getWidth();
		LOG.d("##########height###########"+picHeight);
		LOG.d("##########width###########"+picWidth);
		// Each pass raises one short side to its minimum and scales the other side by the same
		// factor, so the aspect ratio is kept. For example, 800x300 needs 465/300 = 1.55, giving
		// 1240x465, which ends the loop. Images already at least 620x465 keep their size.
		while (picHeight < 465.0 || picWidth < 620.0){
			if (picHeight < 465.0){
				double per = 465.0/picHeight;
				picHeight = 465.0;
				picWidth = picWidth * per;
				continue;
			}
			if (picWidth < 620.0){
				double per = 620.0/picWidth;
				picWidth = 620.0;
				picHeight = picHeight * per;
				continue;
			}
	
		}
		// The cast drops the fraction, so a width of 697.5 becomes 697.
		Bitmap bitmap = Bitmap.createScaledBitmap(currentImage,(int)picWidth,(int)picHeight,false);
		LOG.d("##########OKOKOK###########");
		LOG.d("$$$$$$$$$$$$$$height$$$$$$$$$$$$$"+bitmap.getHeight());
		LOG.d("$$$$$$$$$$$$$$width$$$$$$$$$$$$$"+bitmap.getWidth());
		return bitmap;
	}
	@Override
	public void onException(final int id, final Throwable e) {
		// API errors show their own message; any other error shows the generic toast only when
		// showNetConnectError returns false.
		if (e instanceof WeiboOpenAPIException) {
			weibo.showToast(e.getMessage());
		}
		else if(!WeiboUtils.showNetConnectError(e,this)){
			weibo.showToast(R.string.error_unknown);
		}
		// Logging is split by request id, so a failed image load is told apart from any other
		// error.
		if (GET_IMAGE_ASYNC_ID == id){
			LOG.w("微博信息流加载图片失败", e);
		}else {
			LOG.w("未知错误", e);
		}
	}
}
