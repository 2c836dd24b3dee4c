/*
 * Declares the account endpoints as a Retrofit interface that RestClient turns into a client; each
 * method blocks until the server replies and the body is converted to the return type, so calls
 * belong on a background thread such as a RestAsyncTask's doInBackground. Every call except signup
 * sends the caller's token as the Authorization header.
 */
package cn.ixtelix.niuniu.content.net;

import cn.ixtelix.niuniu.content.model.FeedbackModel;
import cn.ixtelix.niuniu.content.model.UpdateModel;
import cn.ixtelix.niuniu.content.model.UserModel;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface AccountService {

    @FormUrlEncoded
    @POST("/api/account/login/wechat")
    UserModel signup(@Field("unionid")String unionid,@Field("nickname") String nickname,@Field("photoUrl") String photoUrl);

    @GET("/api/search/user/")
    UserModel searchUser(@Header("Authorization") String access_token,@Query("uid")String uid);

    /**
     * The Void return type discards any response body, so only success or a thrown RetrofitError
     * tells the caller the outcome.
     */
    @GET("/api/leancloud/mobile/{installation_object_id}")
    Void updateMyInstallation(@Header("Authorization") String access_token, @Path("installation_object_id") String installation_object_id);

    @FormUrlEncoded
    @POST("/api/feedback")
    FeedbackModel feedback(@Header("Authorization") String access_token, @Field("message") String message);

    @GET("/api/app_version/")
    UpdateModel needUpdate(@Header("Authorization") String access_token, @Query("version") String version);

}
