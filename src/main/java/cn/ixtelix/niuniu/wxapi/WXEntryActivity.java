/*
 * Turns the result of a WeChat authorization into a sign-in for this app. onCreate hands the
 * launching intent to the WeChat API, which calls back onResp. On success a chain of calls
 * follows: getToken trades the auth code for an access token and openid, getWeixinInfo fetches the
 * WeChat profile, and register starts SignInTask, which signs up on the app server and stores the
 * account. Each failure path shown shows a toast, opens SigninActivity and finishes.
 */
package cn.ixtelix.niuniu.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.ixtelix.niuniu.content.AccountManager;
import cn.ixtelix.niuniu.content.event.EventManager;
import cn.ixtelix.niuniu.content.event.SignInEvent;
import cn.ixtelix.niuniu.content.model.UserModel;
import cn.ixtelix.niuniu.content.net.RestAsyncTask;
import cn.ixtelix.niuniu.content.net.RestClient;
import cn.ixtelix.niuniu.ui.activity.ActivityHelper;
import cn.ixtelix.niuniu.ui.activity.SigninActivity;
import cn.ixtelix.niuniu.utils.AsyncHttpURLConnection;

import com.orhanobut.logger.Logger;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    public IWXAPI api;

    private boolean isLogin = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        // handleIntent reads the WeChat result from the launching intent and calls onReq or onResp
        // on this activity.
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Logger.d("on Req");
    }

    @Override
    public void onResp(BaseResp baseResp) {

        Logger.d("on Resp");
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                // This branch expects an auth response, since the cast to SendAuth.Resp is needed
                // to reach the one-time code.
                String code = ((SendAuth.Resp) baseResp).code;
                Logger.d("get Code");
                getToken(code);
                break;
            // Cancel falls through to the denied and default branch, so cancel, denial and any
            // other error code are handled alike.
            case BaseResp.ErrCode.ERR_USER_CANCEL:

            case BaseResp.ErrCode.ERR_AUTH_DENIED:
            default:
                // If a user is already signed in, the activity just closes, with no toast and no
                // sign-in screen.
                if (!AccountManager.isSignin(this)) {
                    ActivityHelper.showToast(this, "授权失败");
                    startActivity(new Intent(this, SigninActivity.class));
                    finish();
                    Logger.d("OnResp  Error");
                } else {
                    finish();
                }

                break;
        }
    }

    private void getToken(String code) {
        // The host comes from the niuniu.server system property and falls back to the WeChat API
        // host. The code is appended to the query as it is.
        String url = System.getProperty("niuniu.server", "https://api.weixin.qq.com") + "/sns/oauth2/access_token?appid=YOUR_WECHAT_APP_ID&secret=YOUR_WECHAT_APP_SECRET&code="
            + code + "&grant_type=authorization_code";

        AsyncHttpURLConnection httpConnection =
            new AsyncHttpURLConnection("GET", url, "", new AsyncHttpURLConnection.AsyncHttpEvents() {
                @Override
                public void onHttpError(String s) {
                    Logger.d("getToken error" + s);
                    signinFailed();
                }

                @Override
                public void onHttpComplete(String s) {
                    Logger.d("getToken complete");
                    // The raw reply is passed on unparsed, so a malformed or error reply ends in
                    // signinFailed inside getWeixinInfo.
                    getWeixinInfo(s);
                }
            });
        httpConnection.send();
    }

    private void getWeixinInfo(String s) {

        try {
            JSONObject jsonObject = new JSONObject(s);
            // getString throws JSONException when a key is absent, for example an error object
            // without access_token, which sends control to the catch.
            String token = jsonObject.getString("access_token");
            String openid = jsonObject.getString("openid");


            // This uses the same property as getToken, so both requests go to the same host.
            String url = System.getProperty("niuniu.server", "https://api.weixin.qq.com") + "/sns/userinfo?access_token=" + token + "&openid=" + openid;
            AsyncHttpURLConnection httpConnection =
                new AsyncHttpURLConnection("GET", url, "", new AsyncHttpURLConnection.AsyncHttpEvents() {
                    @Override
                    public void onHttpError(String errStr) {
                        Logger.d("getweixin error" + errStr);
                        signinFailed();
                    }

                    @Override
                    public void onHttpComplete(String s) {
                        Logger.d("getWeinxin  " + s);
                        register(s);
                    }
                });
            httpConnection.send();
        } catch (JSONException e) {
            e.printStackTrace();
            signinFailed();
        }

    }

    private void register(String weixinJsonData) {
        try {
            JSONObject jsonObject = new JSONObject(weixinJsonData);
            String nickname = jsonObject.getString("nickname");
            String headimgurl = jsonObject.getString("headimgurl");
            // A profile without unionid fails the sign-in instead of signing up with partial data.
            String unionid = jsonObject.getString("unionid");


            new SignInTask(unionid, nickname, headimgurl).execute();

        } catch (JSONException e) {
            e.printStackTrace();
            signinFailed();
        }
    }

    /**
     * A failed token or profile request, or a reply without its fields: the same end as a failed
     * sign-in. The answers come on the main thread (AsyncHttpURLConnection).
     */
    private void signinFailed() {
        ActivityHelper.showToast(this, "授权失败");
        startActivity(new Intent(this, SigninActivity.class));
        finish();
    }

    /**
     * Holds the three profile values, calls signup in doInBackground and shows the result in
     * onPostExecute.
     */
    private class SignInTask extends RestAsyncTask {

        private String unionid;
        private String nickname;
        private String headimgurl;

        public SignInTask(String unionid, String nickname, String headimgurl) {

            this.unionid = unionid;
            this.nickname = nickname;
            this.headimgurl = headimgurl;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                UserModel userModel = RestClient.createAccountService().signup(unionid, nickname, headimgurl);

                // The stored credential is the server token with the "token " prefix.
                final String token = "token " + userModel.getToken();
                // Signing out first means the new account replaces any account stored before.
                AccountManager.signout(WXEntryActivity.this);
                AccountManager.signin(WXEntryActivity.this, token, userModel.getUid(),
                    userModel.getNickname(), userModel.getPhotoUrl());

                // 200 stands for success, so onPostExecute can switch on a single status value.
                return 200;
            } catch (RetrofitError e) {
                Logger.e(e, e.getMessage());
                // An HTTP error gives the server's status, for example 401, and an error without a
                // response gives 500. Both end in the default branch below.
                return e.getResponse() != null ? e.getResponse().getStatus() : 500;
            }
        }

        @Override
        protected void onPostExecute(Integer status) {

            switch (status) {
                case 200:
                    ActivityHelper.showToast(WXEntryActivity.this, "登陆成功");
                    // SignInEvent lets other parts of the app react to the new sign-in.
                    EventManager.post(new SignInEvent());
                    finish();
                    break;
                default:
                    ActivityHelper.showToast(WXEntryActivity.this, "授权失败");
                    startActivity(new Intent(WXEntryActivity.this, SigninActivity.class));
                    finish();
                break;
            }
        }
    }

}
