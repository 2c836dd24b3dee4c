/*
 * An activity that only calls the base onCreate and sets no layout or views of its own.
 */
package cn.ixtelix.niuniu.ui.activity;

import android.os.Bundle;

import cn.ixtelix.niuniu.base.BaseActivity;

public class ProfileActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
