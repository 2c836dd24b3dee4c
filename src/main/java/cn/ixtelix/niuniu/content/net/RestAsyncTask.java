/*
 * Base class for network tasks whose doInBackground returns a status code; completion is routed to
 * onCancelled so that subclasses clean up in one place.
 */
package cn.ixtelix.niuniu.content.net;

import android.os.AsyncTask;

import com.orhanobut.logger.Logger;

import retrofit.RetrofitError;

public abstract class RestAsyncTask extends AsyncTask<Void, String, Integer> {

    @Override
    protected abstract Integer doInBackground(Void... params);

    @Override
    protected void onPostExecute(Integer status) {
        onCancelled();
    }

    /**
     * A 404 response yields 404, while a failure that has no response, as on a network error,
     * yields 500.
     */
    protected Integer handleRetrofitError(RetrofitError e) {
        Logger.e(e.getMessage(), e);
        int status = 500;

        if (e.getResponse() != null)
            status = e.getResponse().getStatus();

        return status;
    }
}
