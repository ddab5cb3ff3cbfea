/*
 * List picker that shows the strings passed in the "data" extra and returns the chosen one. A tap
 * sends back its text as "content" and its index as "position" with RESULT_OK, then closes the
 * screen. Arrow images above and below the list change visibility depending on whether the
 * selection is at the first or last item. The blank area around the list fades in each time the
 * screen resumes, and each row is a ListOption view filled with its string.
 */
package com.sina.weibotv.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sina.weibotv.R;

/**
 * 用来显示当前可以选择的option 的页面
 */
public class ActivityOption extends AbstractLeTVActivity{
	/**
	 * Up arrow, hidden when the selected position is 0; down is hidden at the last index.
	 */
	private ImageView up;
	private ImageView down;
	private View blank;
	private String[] data;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_option);
		initViews();
	}

	private void initViews(){
		up = (ImageView) findViewById(R.id.up);
		down = (ImageView) findViewById(R.id.down);
		blank = findViewById(R.id.blank);
		final ListView listView = (ListView) findViewById(R.id.list);
		//获取请求页面的所有数据 data 并且若与预期不符，则throw 运行时异常
		data = (String[])getIntent().getCharSequenceArrayExtra("data");
		if (null == data || 0 == data.length){
			throw new RuntimeException("ActivityOption's data is null or 0!!");
		}
		listView.setAdapter(new optionAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				// The caller gets both the text and its index, so it can match the choice without
				// comparing strings.
				intent.putExtra("content", data[position]);
				intent.putExtra("position",position);
				setResult(RESULT_OK,intent);
				ActivityOption.this.finish();
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener(){

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Checked on every scroll callback from the selected position: index 0 hides up,
				// the last index hides down, and anything between shows both. For example, with
				// three items, selecting index 1 shows both arrows.
				if(listView.getSelectedItemPosition() == 0){
					up.setVisibility(View.INVISIBLE);
				}
				else if(listView.getSelectedItemPosition() == data.length - 1){
					down.setVisibility(View.INVISIBLE);
				}
				else{
					up.setVisibility(View.VISIBLE);
					down.setVisibility(View.VISIBLE);
				}
				
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Animation blankAnimation = new AlphaAnimation(0.0f,1.0f);
		// Half-second fade from transparent to opaque, restarted on every resume, including a
		// return from another screen.
		blankAnimation.setDuration(500);
		blank.startAnimation(blankAnimation);
	}
	
	@Override
	protected void onPause(){
		super.onPause();
	}
	
	private class optionAdapter extends BaseAdapter{
		
		@Override
		public int getCount() {
			return data.length;
		}
		@Override
		public Object getItem(int position) {
			return null;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			synchronized(data){
				// A recycled view is reused only when it is a ListOption; anything else is
				// replaced with a new row.
				if (!(convertView instanceof ListOption)){
					convertView = new ListOption(ActivityOption.this);
				}
				ListOption listOption = (ListOption) convertView;
				listOption.initData(data[position]);
				return convertView;
			}
		}
		
	}
	
	/**
	 * Row view whose constructors all inflate layout_option_item into this LinearLayout and keep
	 * its text view, so initData only has to set the text.
	 */
	private class ListOption extends LinearLayout{
		TextView optionText;
		
		ListOption(Context context, AttributeSet attrs, int defStyle){
			super(context,attrs,defStyle);
			init();
		}
		
		ListOption(Context context,AttributeSet attrs){
			super(context,attrs);
			init();
		}
		
		ListOption(Context context){
			super(context);
			init();
		}
		
		private void init(){
			LayoutInflater.from(getContext()).inflate(R.layout.layout_option_item, this);
			optionText = (TextView) findViewById(R.id.optionText);
		}
		
		private void initData(String data){
			optionText.setText(data);
		}
	}
}
