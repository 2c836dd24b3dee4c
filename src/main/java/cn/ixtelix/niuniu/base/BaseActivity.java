package cn.ixtelix.niuniu.base;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of every screen of the app. An AppCompatActivity, so the screens run on the AppCompat theme
 * that the v7 dialogs and the drawer need.
 */
public class BaseActivity extends AppCompatActivity {
}
