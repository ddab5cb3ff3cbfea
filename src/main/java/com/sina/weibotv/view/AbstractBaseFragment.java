/*
 * Base ListFragment that only attaches to an AbstractSystembarActivity and forwards systembar,
 * icon, suggestion and back-key calls to that host. On attach it reads an optional non-negative
 * layer from the arguments and fetches the input method service. The host reference exists only
 * between onAttach and onDetach, so forwarding methods work only while attached. Each pause clears
 * the systembar, so a subclass must set it up again when it becomes active.
 */
package com.sina.weibotv.view;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;

public abstract class AbstractBaseFragment extends ListFragment implements SystembarClickListener {

    // 碎片所属的层码
    private int layer = -1;

    // 顶层Activity
    private AbstractSystembarActivity systembarActivity;

    // 输入法管理类
    protected InputMethodManager inputMethodManager;

    /**
     * final so that subclasses cannot bypass the host-type check or the layer and input-method
     * setup.
     */
    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof AbstractSystembarActivity)) {
            throw new IllegalStateException("AbstractBaseFragment can only attach the AbstractSystembarActivity!");
        }
        this.systembarActivity = (AbstractSystembarActivity) activity;
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing key or a stored -1 leaves layer at -1. Any other negative value reaches
            // setLayer and throws: layer 2 is stored, while layer -3 raises IllegalStateException.
            int layer = bundle.getInt("layer", -1);
            if (layer != -1)
                setLayer(layer);
        }
        // Kept in a protected field so subclasses can use the input method service without
        // fetching it again.
        inputMethodManager = (InputMethodManager) this.systembarActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public final void onDetach() {
        // After this, every forwarding method below dereferences null, so they must not be called
        // on a detached fragment.
        this.systembarActivity = null;
        super.onDetach();
    }

    /**
     * -1 means no layer was ever set.
     */
    public final int getLayer() {
        return layer;
    }

    protected final void setLayer(int layer) {
        // Negative values are rejected, so the only negative layer ever held is the initial -1.
        if (layer < 0)
            throw new IllegalStateException("layer 值无效: " + layer);
        this.layer = layer;
    }

    /**
     * The varargs array of texts goes to the host as is, together with the listener.
     */
    protected void validateSystembar(SystembarClickListener listener, String... textViews ) {
        this.systembarActivity.validateSystembar(listener, textViews);
    }

    protected void clearSystenbar() {
        this.systembarActivity.clearSystenbar();
    }

    protected void showSuggestion() {
        this.systembarActivity.showSuggestion();
    }

    protected void showVoiceIcon() {
        this.systembarActivity.showVoiceIcon();
    }

    protected void showBackIcon() {
        this.systembarActivity.showBackIcon();
    }

    protected void showMenuIcon() {
        this.systembarActivity.showMenuIcon();
    }

    protected void hideSuggestion() {
        this.systembarActivity.hideSuggestion();
    }

    protected void hideVoiceIcon() {
        this.systembarActivity.hideVoiceIcon();
    }

    protected void hideBackIcon() {
        this.systembarActivity.hideBackIcon();
    }

    protected void hideMenuIcon() {
        this.systembarActivity.hideMenuIcon();
    }

    /**
     * While held, the host gives back-key handling to the listener until releaseBackAction is
     * called.
     */
    public void holdBackAction(SystemBackListener listener) {
        this.systembarActivity.holdBackAction(listener);
    }

    public void releaseBackAction() {
        this.systembarActivity.releaseBackAction();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs after super.onPause and wipes whatever this fragment showed on the systembar.
        clearSystenbar();
    }
}
