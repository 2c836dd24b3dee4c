/*
 * Declares call-signaling endpoints on two resources, with each call authorized by the token
 * header: /api/agora/{uid} for one-to-one calls and /api/group_agora for group calls. Starting and
 * ending a one-to-one call use GET and DELETE on the same path.
 */
package cn.ixtelix.niuniu.content.net;

import cn.ixtelix.niuniu.content.model.CallModel;
import cn.ixtelix.niuniu.content.model.GroupCallModel;
import cn.ixtelix.niuniu.content.model.GroupMembersModel;
import cn.ixtelix.niuniu.content.model.MsgModel;

import java.util.List;

import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Path;

public interface AgoraService {

	@GET("/api/agora")
	List<CallModel> getCall(@Header("Authorization")String access_token);

	@POST("/api/group_agora")
	List<GroupCallModel> groupCall(@Header("Authorization")String access_token, @Body GroupMembersModel members);

	/**
	 * Carries no group identifier, so the token is the only thing that tells the server which call
	 * to end.
	 */
	@DELETE("/api/group_agora")
	MsgModel groupEndCall(@Header("Authorization")String access_token);

	@GET("/api/agora/{uid}")
	MsgModel startCall(@Header("Authorization")String access_token,@Path("uid") String uid);

	@DELETE("/api/agora/{uid}")
	MsgModel endCall(@Header("Authorization")String access_token,@Path("uid") String uid);


}
