package cn.ixtelix.niuniu.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Each screen's Builder fills the Intent with the extras that screen reads, in create(). start()
 * adds no flags, so a Builder that may start from a non-activity context adds NEW_TASK itself.
 */
public abstract class ActivityBuilder {

    private Context mContext;

    public ActivityBuilder(Context context) {
        mContext = context;
    }

    protected Context getContext() {
        return mContext;
    }

    public abstract Intent create();

    public void start() {
        mContext.startActivity(create());
    }

    public void startForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(create(), requestCode);
    }
}
