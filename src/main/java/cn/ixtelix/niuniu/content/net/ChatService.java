/*
 * Declares the conversation endpoints as a Retrofit interface, all authorized by a token header.
 * Two list calls coexist: the /api/v1 route returns NewConversationModel items while the
 * unversioned route returns ConversationModel items. createGroup also answers with
 * NewConversationModel, whereas getConversationId and modifyConversation answer with
 * ConversationModel.
 */
package cn.ixtelix.niuniu.content.net;

import cn.ixtelix.niuniu.content.model.ConversationModel;
import cn.ixtelix.niuniu.content.model.GroupMembersModel;
import cn.ixtelix.niuniu.content.model.MembersModel;
import cn.ixtelix.niuniu.content.model.MsgModel;
import cn.ixtelix.niuniu.content.model.NewConversationModel;
import cn.ixtelix.niuniu.content.model.ProfileModel;
import cn.ixtelix.niuniu.content.model.UserModel;

import java.util.List;

import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;

public interface ChatService {

    @GET("/api/v1/conversation")
    List<NewConversationModel> getNewConversationList(@Header("Authorization") String accessToken);

    @GET("/api/conversation")
    List<ConversationModel> getConversationList(@Header("Authorization") String accessToken);

    /**
     * This is a POST, not a GET: it sends the member list as the body and returns a
     * ConversationModel for those members, from which the caller reads the id.
     */
    @POST("/api/conversation")
    ConversationModel getConversationId(@Header("Authorization") String accessToken, @Body MembersModel members);

    @POST("/api/conversation/group/chat")
    NewConversationModel createGroup(@Header("Authorization") String accessToken, @Body GroupMembersModel groupModel);

    /**
     * Sends the profile as the request body and the id in the path; Retrofit binds parameters by
     * their annotations, so their order in the signature does not matter.
     */
    @PUT("/api/conversation/{conversationId}")
    ConversationModel modifyConversation(@Header("Authorization") String accessToken, @Body ProfileModel profile, @Path("conversationId") String conversationId);

    @GET("/api/conversation/{conversationId}")
    UserModel getProfile(@Header("Authorization") String access_token, @Path("conversationId") String conversationId);

    @DELETE("/api/conversation/{conversationId}")
    MsgModel deleteConversation(@Header("Authorization") String access_token, @Path("conversationId") String conversationId);

}
