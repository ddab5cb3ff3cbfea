/*
 * Grid picker for emoticons. initData copies the entries of WeiboUtils.emotionMap into a list, and
 * the adapter draws each entry's integer key as an image resource. A tap returns that entry's
 * string value to the caller as the "data" extra with RESULT_OK, and Back returns RESULT_CANCELED
 * with no data.
 */
package com.sina.weibotv.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.sina.weibotv.R;
import com.sina.weibotv.WeiboUtils;

import java.util.ArrayList;
import java.util.Map;

public class ActivityEmotion extends AbstractLeTVActivity{
	private GridView gridView;
	/**
	 * Copy of the emotionMap entries, where the list index is the grid position, so the key drawn
	 * and the value returned belong to the same entry.
	 */
	private ArrayList<Map.Entry<Integer, String>> data;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_emotion);
		// initData must run before initViews, because the adapter reads data as soon as it is set
		// on the grid.
		initData();
		initViews();
	}
	private void initViews(){
		gridView = (GridView) findViewById(R.id.emotions);
		gridView.setAdapter(new EmotionAdapter());
		gridView.setOnItemClickListener(new EmotionItemListener());
		gridView.requestFocus();
	}
	private void initData(){
		data = new ArrayList<Map.Entry<Integer,String>>(WeiboUtils.emotionMap.entrySet());
	}
	private class EmotionAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position).getKey();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null){
				convertView = new ImageView(ActivityEmotion.this);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView;
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Every cell is fixed at 70x70 pixels, and the drawable is centred without scaling.
			AbsListView.LayoutParams params =new AbsListView.LayoutParams(70,70); 
			holder.image.setLayoutParams(params);
			// getItem gives the map key, which is used directly as a drawable resource id.
			Integer id = (Integer) getItem(position);
			holder.image.setScaleType(ImageView.ScaleType.CENTER);
			holder.image.setImageResource(id);
			return convertView;
		}
	}
	private class EmotionItemListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The returned text is the value paired with the tapped key, so the caller gets text
			// rather than the resource id.
			String content = data.get(position).getValue();
			Intent intent = new Intent();
			intent.putExtra("data", content);
			ActivityEmotion.this.setResult(RESULT_OK, intent);
			ActivityEmotion.this.finish();
		}
	}
	@Override
	public void onBackPressed(){
		this.setResult(RESULT_CANCELED);
		this.finish();
	}
	static class ViewHolder{
		ImageView image;
	}
}
