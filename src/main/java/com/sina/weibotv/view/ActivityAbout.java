/*
 * Screen that only inflates the about layout, without the system bar of AbstractSystembarActivity.
 */
package com.sina.weibotv.view;

import android.os.Bundle;

import com.sina.weibotv.R;

public class ActivityAbout extends AbstractLeTVActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
