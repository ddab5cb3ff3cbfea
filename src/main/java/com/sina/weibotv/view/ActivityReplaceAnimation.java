/*
 * An ActivityAnimation that puts each content fragment into R.id.right by replacing what is there,
 * and that reruns fragmentFlow when a new intent reaches a running instance.
 */
package com.sina.weibotv.view;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;

import com.sina.weibotv.R;

public class ActivityReplaceAnimation extends ActivityAnimation {

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        fragmentFlow(intent);
    }

    @Override
    public void fragmentTransaction(Fragment contentFragment, String classname) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // replace removes every fragment in the container first, so only one is kept there.
        fragmentTransaction.replace(R.id.right, contentFragment);
        fragmentTransaction.commit();
    }
}
