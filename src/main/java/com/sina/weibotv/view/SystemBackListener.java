/*
 * Callback raised when the system back button is pressed.
 */
package com.sina.weibotv.view;

public interface SystemBackListener {

	public void onBackbuttonPressed();
}
