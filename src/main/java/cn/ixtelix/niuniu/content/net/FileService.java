/*
 * Declares the file endpoints: listing files, fetching download details for one file id, deleting
 * a file, and asking for upload authorization.
 */
package cn.ixtelix.niuniu.content.net;

import cn.ixtelix.niuniu.content.model.DownloadModel;
import cn.ixtelix.niuniu.content.model.FileModel;
import cn.ixtelix.niuniu.content.model.MsgModel;
import cn.ixtelix.niuniu.content.model.STSAuthorizationModel;

import java.util.List;

import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Path;
import retrofit.http.Query;

public interface FileService {

    /**
     * Returns an STS authorization model for the given uid rather than uploading anything, since
     * no method in this interface carries file bytes.
     */
    @GET("/api/mobile/requestUploadFile")
    STSAuthorizationModel requestUpload(@Header("Authorization") String access_token, @Query("uid") String uid);

    @GET("/api/file/{fileId}")
    DownloadModel getFile(@Header("Authorization") String access_token, @Path("fileId") String fileId);

    @GET("/api/file")
    List<FileModel> getFileList(@Header("Authorization") String access_token);

    @DELETE("/api/file/{fileId}")
    MsgModel deleteFile(@Header("Authorization") String access_token, @Path("fileId") String fileId);

}
