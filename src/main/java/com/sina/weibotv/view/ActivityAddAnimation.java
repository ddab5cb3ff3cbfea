/*
 * ActivityAnimation variant that puts a fragment into the right-hand container with add rather
 * than replace and commits at once.
 */
package com.sina.weibotv.view;

import android.app.Fragment;
import android.app.FragmentTransaction;

import com.sina.weibotv.R;

public class ActivityAddAnimation extends ActivityAnimation {

    @Override
    public void fragmentTransaction(Fragment contentFragment, String classname) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.right, contentFragment);
        fragmentTransaction.commit();
    }
}
