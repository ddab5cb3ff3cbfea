/*
 * Callback for a system bar click, passed the related key code.
 */
package com.sina.weibotv.view;

interface SystembarClickListener {

	public void onClick(int keyCode);
}
