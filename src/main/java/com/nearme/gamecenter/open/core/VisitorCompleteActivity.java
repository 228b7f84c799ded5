/*
 * Shows the visitor account-completion layout; apart from setting that view it attaches no
 * listeners or behaviour.
 */
package com.nearme.gamecenter.open.core;

import android.os.Bundle;

import com.nearme.gamecenter.open.R;

/**
 * 游客完善账号页面
 */
public class VisitorCompleteActivity extends BaseActivity {
    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.nmgc_profile_setting_complete_reg);
        setUpViews();

    }

    private void setUpViews() {
    }
}
