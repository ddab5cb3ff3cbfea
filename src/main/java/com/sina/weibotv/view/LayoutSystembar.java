/*
 * Builds a bar of labeled icon buttons from one inflated layout and offers show and hide calls for
 * each part. Every constructor runs init, which inflates the layout into this view and caches the
 * suggestion text plus icon and label pairs for voice, back, menu and four lettered slots a to d.
 * The voice, back and menu pairs are toggled together, so an icon is never shown or hidden without
 * its label. The four lettered slots are set only through setSystemBarButtonTexts, where an empty
 * or null label hides its slot.
 */
package com.sina.weibotv.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sina.weibotv.R;

public class LayoutSystembar extends LinearLayout {
	private TextView suggestion, voiceTxt, backTxt, menuTxt, aTxt, bTxt, cTxt, dTxt;
	private ImageView voiceImg, backImg, menuImg, aImg, bImg, cImg, dImg;

	public LayoutSystembar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public LayoutSystembar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LayoutSystembar(Context context) {
		super(context);
		init();
	}

	private void init() {
		// Passing true attaches the inflated children directly under this LinearLayout, so the
		// findViewById calls below can find them.
		LayoutInflater.from(getContext()).inflate(R.layout.layout_sysbar, this, true);
		suggestion = (TextView) findViewById(R.id.suggestion);
		aImg = (ImageView) findViewById(R.id.img_a);
		bImg = (ImageView) findViewById(R.id.img_b);
		cImg = (ImageView) findViewById(R.id.img_c);
		dImg = (ImageView) findViewById(R.id.img_d);
		aTxt = (TextView) findViewById(R.id.txt_a);
		bTxt = (TextView) findViewById(R.id.txt_b);
		cTxt = (TextView) findViewById(R.id.txt_c);
		dTxt = (TextView) findViewById(R.id.txt_d);
		voiceImg = (ImageView) findViewById(R.id.img_voice);
		backImg = (ImageView) findViewById(R.id.img_back);
		menuImg = (ImageView) findViewById(R.id.img_menu);
		voiceTxt = (TextView) findViewById(R.id.txt_voice);
		backTxt = (TextView) findViewById(R.id.txt_back);
		menuTxt = (TextView) findViewById(R.id.txt_menu);
	}

	//显示文字 隐藏文字
	public void showSuggestion() {
		suggestion.setVisibility(View.VISIBLE);
	}

	public void hideSuggestion() {
		// GONE rather than INVISIBLE frees the space the text took, so the rest of the bar can
		// close the gap.
		suggestion.setVisibility(View.GONE);
	}

	//显示Icon 隐藏Icon
	public void showVoiceIcon() {
		voiceImg.setVisibility(View.VISIBLE);
		voiceTxt.setVisibility(View.VISIBLE);
	}

	public void hideVoiceIcon() {
		voiceImg.setVisibility(View.GONE);
		voiceTxt.setVisibility(View.GONE);
	}

	public void showBackIcon() {
		backImg.setVisibility(View.VISIBLE);
		backTxt.setVisibility(View.VISIBLE);
	}

	public void hideBackIcon() {
		backImg.setVisibility(View.GONE);
		backTxt.setVisibility(View.GONE);
	}

	public void showMenuIcon() {
		menuImg.setVisibility(View.VISIBLE);
		menuTxt.setVisibility(View.VISIBLE);
	}

	public void hideMenuIcon() {
		menuImg.setVisibility(View.GONE);
		menuTxt.setVisibility(View.GONE);
	}

	public void setSystemBarButtonTexts(String... txt) {
		// A null array or any count other than exactly four is ignored and leaves all four slots
		// as they were; for example, passing three labels updates nothing.
		if (null != txt && txt.length == 4) {
			setGroupA(txt[0]);
			setGroupB(txt[1]);
			setGroupC(txt[2]);
			setGroupD(txt[3]);
		}
	}

	private void setGroupA(CharSequence txt) {
		// A null or empty label hides both the icon and the text; for example, "" hides slot A,
		// while "OK" shows it with that label.
		if (txt != null && txt.length() != 0) {
			aImg.setVisibility(View.VISIBLE);
			aTxt.setVisibility(View.VISIBLE);
			aTxt.setText(txt);
		} else {
			aImg.setVisibility(View.GONE);
			aTxt.setVisibility(View.GONE);
		}
	}

	private void setGroupB(CharSequence txt) {
		if (txt != null && txt.length() != 0) {
			bImg.setVisibility(View.VISIBLE);
			bTxt.setVisibility(View.VISIBLE);
			bTxt.setText(txt);
		} else {
			bImg.setVisibility(View.GONE);
			bTxt.setVisibility(View.GONE);
		}
	}

	private void setGroupC(CharSequence txt) {
		if (txt != null && txt.length() != 0) {
			cImg.setVisibility(View.VISIBLE);
			cTxt.setVisibility(View.VISIBLE);
			cTxt.setText(txt);
		} else {
			cImg.setVisibility(View.GONE);
			cTxt.setVisibility(View.GONE);
		}
	}

	private void setGroupD(CharSequence txt) {
		if (txt != null && txt.length() != 0) {
			dImg.setVisibility(View.VISIBLE);
			dTxt.setVisibility(View.VISIBLE);
			dTxt.setText(txt);
		} else {
			dImg.setVisibility(View.GONE);
			dTxt.setVisibility(View.GONE);
		}
	}

}
