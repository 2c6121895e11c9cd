/*
 * Sets LaunchMarketActivity's time TextView from the layout when constructed and nulls it on
 * unbind; the target reference is dropped first, so a repeated unbind is caught.
 */
package com.calsavex.android.guoxue;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

/**
 * Butter Knife binding for LaunchMarketActivity, written by hand in the generated style.
 */
public class LaunchMarketActivity_ViewBinding implements Unbinder {
    private LaunchMarketActivity target;

    @UiThread
    public LaunchMarketActivity_ViewBinding(LaunchMarketActivity target) {
        // Uses the decor view, so setContentView must have run before binding.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public LaunchMarketActivity_ViewBinding(LaunchMarketActivity target, View source) {
        this.target = target;

        // Throws if the layout has no tv_time view, naming the field in the message.
        target.tvTime = Utils.findRequiredViewAsType(source, R.id.tv_time, "field 'tvTime'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        LaunchMarketActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvTime = null;
    }
}
