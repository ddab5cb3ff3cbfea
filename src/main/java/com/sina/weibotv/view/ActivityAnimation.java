/*
 * Base screen that hosts one content fragment chosen by the launching intent. onCreate hands the
 * intent to fragmentFlow, which reads the fragment class name and a layer depth, widens the left
 * pane to match that depth, and then builds the fragment with a bundle taken from the intent's
 * extras. Subclasses decide how the fragment is placed by implementing fragmentTransaction.
 */
package com.sina.weibotv.view;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.sina.weibotv.R;

import java.io.Serializable;

public abstract class ActivityAnimation extends AbstractSystembarActivity {
	private Fragment contentFragment;
	/**
	 * Nesting depth from the "layer" extra, defaulting to 1; it is also passed to the fragment
	 * under the same key.
	 */
	private int layer;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_animation);
		fragmentFlow(getIntent());
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	protected void fragmentFlow(Intent intent){
		if (null != intent){
			String contentFragmentClassName = intent.getExtras().getString("fragment_classname");
			layer = intent.getExtras().getInt("layer",1);
			changeShadow(layer);
			changeFragment(intent,contentFragmentClassName);
		}
	}
	abstract void fragmentTransaction(Fragment contentFragment,String contentFragmentClassName);
	private void changeFragment(Intent intent,String contentFragmentClassName){
		Bundle bundle = new Bundle();
		bundle.putInt("layer", layer);
		String dataName = intent.getStringExtra("data_name");
		Serializable data = intent.getSerializableExtra("data");
		if (null != dataName){
			bundle.putSerializable(dataName, data);
		}
		// The fragment gets the layer and, only when a "data_name" extra is present, the "data"
		// extra stored under that name; without "data_name" the data is not passed on.
		contentFragment = Fragment.instantiate(getApplicationContext(),contentFragmentClassName,bundle);
		fragmentTransaction(contentFragment,contentFragmentClassName);
	}
	
	private void changeShadow(int layer){
		View leftView = findViewById(R.id.left);
		View layerView = findViewById(R.id.layer);
		if (layer < 1){
			throw new RuntimeException("layer is Null");
		}
		// Depth 1 gives a 340-pixel left pane, 2 gives 360 and any deeper layer 380; values below
		// 1 were rejected above.
		switch(layer){
		case 1:{
			leftView.getLayoutParams().width = 340;
			break;
		}
		case 2:{
			leftView.getLayoutParams().width = 360;
			break;
		}
		default :{
			leftView.getLayoutParams().width = 380;
		}
		}
		layerView.setVisibility(View.VISIBLE);
	}
}
