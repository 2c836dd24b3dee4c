/*
 * Wraps a RestAsyncTask in a non-cancelable indeterminate progress dialog that appears before
 * doInBackground runs and shows the latest published progress string. Completion reaches
 * onCancelled through RestAsyncTask.onPostExecute, so one dismiss path covers both finishing and
 * cancelling. Dismissing the dialog requests cancel(true) unless the task is already cancelled.
 */
package cn.ixtelix.niuniu.content.net;

import android.content.Context;
import android.content.DialogInterface;

import com.afollestad.materialdialogs.MaterialDialog;

public abstract class ProgressAsyncTask extends RestAsyncTask {

    private Context mContext;
    private MaterialDialog mProgressDialog;
    private String mProgressContent;

    public ProgressAsyncTask(Context context) {
        this(context, "载入中...");
    }

    public ProgressAsyncTask(Context context, String progressContent) {
        this.mContext = context;
        this.mProgressContent = progressContent;
    }

    @Override
    protected void onPreExecute() {
        mProgressDialog = new MaterialDialog.Builder(mContext)
                .progress(true, 0)
                .content(mProgressContent)
                .cancelable(false)
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (!isCancelled())
                            cancel(true);
                    }
                })
                .show();
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        // Calling publishProgress() with no arguments leaves the dialog text unchanged.
        if (values.length > 0)
            this.mProgressDialog.setContent(values[0]);
    }

    @Override
    protected void onPostExecute(Integer status) {
        super.onPostExecute(status);
    }

    @Override
    protected void onCancelled() {
        // mProgressDialog is only assigned in onPreExecute, so this relies on the task having been
        // executed before it finishes or is cancelled.
        if (mProgressDialog.isShowing())
            mProgressDialog.dismiss();
    }

    public Context getContext() {
        return this.mContext;
    }
}
