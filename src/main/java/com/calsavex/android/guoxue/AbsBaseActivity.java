/*
 * Gives each screen a fixed setup order in onCreate: inflate the layout from getLayoutId, bind
 * annotated views, then call bindView, setupData and addEventListener, and unbind in onDestroy.
 * The menu key opens RadioActivity from HomeActivity or MusicPlayActivity.
 */
package com.calsavex.android.guoxue;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.obtazo.library.abs.AbsActivity;

public abstract class AbsBaseActivity extends AbsActivity {

    private Unbinder mUnbinder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayoutId());

        // Binding runs after setContentView so the views exist, and before the hooks, which read
        // the bound fields.
        this.mUnbinder = ButterKnife.bind(this);

        bindView();

        setupData();

        addEventListener();
    }

    @Override protected void onDestroy() {
        this.mUnbinder.unbind();
        super.onDestroy();
    }




    protected abstract int getLayoutId();

    protected abstract void bindView();

    protected void setupData() {}

    protected abstract void addEventListener();




    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                // Other screens fall through to the default key handling.
                if (this instanceof HomeActivity || this instanceof MusicPlayActivity) {
                    Intent intent = new Intent(this, RadioActivity.class);
                    startActivity(intent);
                    return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
}
