package cn.ixtelix.niuniu.utils;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import cn.ixtelix.niuniu.content.AccountManager;
import cn.ixtelix.niuniu.content.model.DownloadModel;
import cn.ixtelix.niuniu.content.model.FileRequestModel;
import cn.ixtelix.niuniu.content.model.STSAuthorizationModel;
import cn.ixtelix.niuniu.content.net.ProgressAsyncTask;
import cn.ixtelix.niuniu.content.net.RestAsyncTask;
import cn.ixtelix.niuniu.content.net.RestClient;
import cn.ixtelix.niuniu.ui.activity.ActivityHelper;
import cn.ixtelix.niuniu.utils.oss.OSSHelper;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.avos.avoscloud.okhttp.OkHttpClient;
import com.avos.avoscloud.okhttp.Request;
import com.avos.avoscloud.okhttp.Response;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import retrofit.RetrofitError;

/**
 * One operation at a time per instance: downLoadBp and uploadBP store state in fields that later
 * tasks read. A second call on the same instance overwrites that state.
 */
public class PdfUtils {

    private Context context;

    private String fromPath;
    private String toPath;

    UploadListener uploadListener;

    DownLoadListener listener;

    private STSAuthorizationModel stsModel;
    private FileRequestModel requestBody;

    /**
     * Chain: fetch the file info, then reuse a local copy or download it. Set the download
     * listener first, because the download path calls it without a null check.
     */
    public void downLoadBp(Context context, String pdfId) {
        this.context = context;
        new GetFileUrlTask(pdfId).execute();
    }

    /**
     * Chain: request STS credentials, then upload to OSS with them.
     */
    public void uploadBP(Context context, String fromPath, String toPath, FileRequestModel requestBody) {
        this.fromPath = fromPath;
        this.toPath = toPath;
        this.context = context;
        this.requestBody = requestBody;
        new GetStsAuthTask().execute();
    }

    public void setUploadListener(UploadListener uploadListener) {
        this.uploadListener = uploadListener;
    }

    /**
     * Canonical paths resolve ".." and links, so a name from the server cannot point outside
     * Downloads. The added separator rejects sibling folders whose names start with the base. An
     * IOException counts as outside.
     */
    private static boolean isInDownloadDirectory(File file) {
        try {
            String base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getCanonicalPath();
            return file.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public void setDownLoadListener(DownLoadListener listener) {
        this.listener = listener;
    }

    public interface UploadListener {
        void uploadCallBack();
    }

    public interface DownLoadListener {
        void downloadCallBack(String filePath);

        void downloadError();
    }


    private class GetStsAuthTask extends RestAsyncTask {

        @Override
        protected Integer doInBackground(Void... voids) {
            Integer status;
            try {
                // Stored on the outer instance for UploadBpTask to use.
                stsModel = RestClient.createFileService().requestUpload(AccountManager.getToken(context), AccountManager.getUserId(context));
                status = 200;
            } catch (RetrofitError e) {
                Logger.e(e, e.getMessage());
                // No HTTP response, as on a network failure, maps to 500. Otherwise the server
                // status is kept.
                status = e.getResponse() == null ? 500 : e.getResponse().getStatus();
            }
            return status;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            // Apart from 401, failures end silently with no toast or callback.
            switch (integer) {
                case 200:
                    new UploadBpTask(fromPath, toPath).execute();
                    break;
                case 401:
                    ActivityHelper.signout(context, true);
                    break;
                default:
                    break;
            }
        }
    }

    private class UploadBpTask extends ProgressAsyncTask {

        String fromPath;
        String toPath;

        public UploadBpTask(String fromPath, String toPath) {
            super(context, "上传中");
            this.fromPath = fromPath;
            this.toPath = toPath;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            Integer status;
            try {
                // OSS service and client errors map to 403 and a missing local file to 406. Every
                // status other than 200 and 401 shows the failure toast.
                OSSHelper.uploadPdfFile(fromPath, toPath, requestBody, OSSHelper.createStsClient(context, stsModel));
                status = 200;
            } catch (RetrofitError e) {
                Logger.e(e, e.getMessage());
                status = e.getResponse() == null ? 500 : e.getResponse().getStatus();
            } catch (ServiceException e) {
                e.printStackTrace();
                status = 403;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                status = 406;
            } catch (ClientException e) {
                e.printStackTrace();
                status = 403;
            }
            return status;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            switch (integer) {
                case 200:
                    if (uploadListener != null)
                        uploadListener.uploadCallBack();
                    ActivityHelper.showToast(context, "上传成功");
                    break;
                case 401:
                    ActivityHelper.signout(context, true);
                    break;
                default:
                    ActivityHelper.showToast(context, "上传失败");
                    break;
            }
        }
    }


    private class GetFileUrlTask extends RestAsyncTask {

        private String pdfId;
        private DownloadModel fileModel;

        public GetFileUrlTask(String pdfId) {
            this.pdfId = pdfId;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            Integer status;
            try {
                fileModel = RestClient.createFileService().getFile(AccountManager.getToken(context), pdfId);
                status = 200;
            } catch (RetrofitError e) {
                Logger.e(e, e.getMessage());
                status = e.getResponse() == null ? 500 : e.getResponse().getStatus();
            }
            return status;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            switch (integer) {
                case 200:
                    // pdfId prefixes the server name so equal names under different ids don't
                    // collide. An existing file is reused without downloading again.
                    String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + pdfId + fileModel.getName();
                    File file = new File(filePath);
                    if (!isInDownloadDirectory(file)) {
                        listener.downloadError();
                    } else if (file.exists()) {
                        listener.downloadCallBack(filePath);
                    } else {
                        new DownloadBPTask(fileModel, pdfId).execute();
                    }

                    break;
                case 401:
                    ActivityHelper.signout(context, true);
                    break;
                default:
                    listener.downloadError();
                    break;
            }
        }
    }

    /**
     * The request is enqueued on OkHttp's own thread, so doInBackground returns 0 at once, before
     * the file arrives. Results reach the listener only through the Handler.
     */
    private class DownloadBPTask extends ProgressAsyncTask {

        private static final int ERROR = 1;
        private static final int OK = 2;

        private DownloadModel downloadModel;
        private OkHttpClient okHttpClient;
        private String savedFilePath;
        private String pdfId;

        private DownloadBPTask(DownloadModel downloadModel, String pdfId) {
            super(context, "加载中");
            this.downloadModel = downloadModel;
            this.pdfId = pdfId;
        }

        /**
         * A Handler built without a looper binds to the constructing thread's looper. The task is
         * built in onPostExecute, so these callbacks run on the main thread.
         */
        private Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case OK:
                        listener.downloadCallBack(savedFilePath);
                        break;
                    case ERROR:
                        // On error, a partial file at the same path is removed, after the same
                        // Downloads check.
                        String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + pdfId + downloadModel.getName();
                        File file = new File(filePath);
                        if (isInDownloadDirectory(file) && file.exists()) {
                            file.delete();
                        }
                        listener.downloadError();
                        break;
                }
            }
        };

        /**
         * Copies in 2048-byte chunks. Streams are closed in finally and close errors are ignored.
         */
        private void saveFile(Response response) throws IOException {
            InputStream is = null;
            byte[] buf = new byte[2048];
            int len = 0;
            FileOutputStream fos = null;
            try {
                is = response.body().byteStream();
                if (!response.isSuccessful()) {
                    // An error page (a missing object, an expired link) is no PDF: nothing is saved.
                    throw new IOException("Download failed: " + response.code());
                }
                String savePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/";
                File file = new File(savePath);
                if (!file.exists()) {
                    file.mkdirs();
                }
                File outFile = new File(file, pdfId + downloadModel.getName());
                if (!isInDownloadDirectory(outFile)) {
                    // Becomes an ERROR message through the caller's catch.
                    throw new IOException("Invalid file name");
                }
                // Set before writing so the OK message passes the absolute path.
                savedFilePath = outFile.getAbsolutePath();
                if (outFile.exists()) {
                    // Deleted first so the new download starts from an empty file.
                    outFile.delete();
                }
                fos = new FileOutputStream(outFile);
                while ((len = is.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                }
                fos.flush();

            } finally {
                try {
                    if (is != null) is.close();
                } catch (IOException e) {
                }
                try {
                    if (fos != null) fos.close();
                } catch (IOException e) {
                }
            }
        }


        @Override
        protected Integer doInBackground(Void... objects) {
            Request request = new Request.Builder().url(downloadModel.getFile_url()).tag(this).build();
            okHttpClient = new OkHttpClient();
            okHttpClient.newCall(request).enqueue(new com.avos.avoscloud.okhttp.Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    handler.obtainMessage(ERROR).sendToTarget();
                }

                @Override
                public void onResponse(Response response) {
                    try {
                        saveFile(response);
                        handler.obtainMessage(OK).sendToTarget();
                    } catch (IOException e) {
                        handler.obtainMessage(ERROR).sendToTarget();
                        e.printStackTrace();
                    }

                }
            });

            return 0;
        }
    }


}
