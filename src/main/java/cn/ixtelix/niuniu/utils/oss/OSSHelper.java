package cn.ixtelix.niuniu.utils.oss;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import cn.ixtelix.niuniu.content.model.FileRequestModel;
import cn.ixtelix.niuniu.content.model.STSAuthorizationModel;
import cn.ixtelix.niuniu.content.net.RestClient;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Object storage: uploads with the temporary credentials the server hands out, and the URLs of
 * stored images, scaled by the storage's image processing.
 */
public class OSSHelper {

    private static final String BUCKET = "niuniu";

    /**
     * A client for the endpoint and STS credentials from requestUploadFile.
     */
    public static OSS createStsClient(Context context, STSAuthorizationModel model) {
        OSSStsTokenCredentialProvider provider = new OSSStsTokenCredentialProvider(
                model.getAccessKeyId(), model.getAccessKeySecret(), model.getSecurityToken());
        ClientConfiguration conf = new ClientConfiguration();
        // For an IP endpoint the SDK leaves the bucket out of the URL and sends this Host header,
        // which names it as a bucket's own host does.
        conf.setIpWithHeader(BUCKET + "." + Uri.parse(model.getEndpoint()).getAuthority());
        return new OSSClient(context, model.getEndpoint(), provider, conf);
    }

    /**
     * Uploads the PDF at fromPath as object toPath, blocking. The uploader's id, the file's own
     * name (URL-encoded, as headers carry ASCII only) and its size travel as object metadata, from
     * which the server adds the file to the uploader's list.
     */
    public static PutObjectResult uploadPdfFile(String fromPath, String toPath, FileRequestModel requestBody, OSS client)
            throws ClientException, ServiceException, FileNotFoundException {
        if (!new File(fromPath).isFile()) {
            throw new FileNotFoundException(fromPath);
        }
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentType("application/pdf");
        metadata.addUserMetadata("x-oss-meta-uid", requestBody.getUid());
        metadata.addUserMetadata("x-oss-meta-name", Uri.encode(requestBody.getName()));
        metadata.addUserMetadata("x-oss-meta-size", requestBody.getSize());
        return client.putObject(new PutObjectRequest(BUCKET, toPath, fromPath, metadata));
    }

    /**
     * The image at path, cut to a size x size square. An empty path is returned as it is.
     */
    public static String getImgUrlCropped(String path, int size) {
        return getImgUrl(path, "image/resize,m_fill,w_" + size + ",h_" + size);
    }

    /**
     * The image at path, scaled down to fit in width x height. An empty path is returned as it is.
     */
    public static String getImgUrlReduced(String path, int width, int height) {
        return getImgUrl(path, "image/resize,m_lfit,w_" + width + ",h_" + height);
    }

    private static String getImgUrl(String path, String process) {
        if (TextUtils.isEmpty(path)) {
            return path;
        }
        return RestClient.getEndpoint() + "/" + BUCKET + "/" + path + "?x-oss-process=" + process;
    }
}
