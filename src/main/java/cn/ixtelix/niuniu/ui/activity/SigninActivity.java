package cn.ixtelix.niuniu.ui.activity;

import android.os.Bundle;
import android.view.View;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.base.BaseActivity;
import cn.ixtelix.niuniu.content.Constant;
import cn.ixtelix.niuniu.content.event.EventManager;
import cn.ixtelix.niuniu.content.event.SignInEvent;

import com.squareup.otto.Subscribe;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * Sign-in through WeChat. WeChat answers to wxapi.WXEntryActivity, which signs the user in and
 * posts SignInEvent; this screen stays registered on the bus meanwhile and then finishes with
 * RESULT_OK for MainActivity.
 */
public class SigninActivity extends BaseActivity {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);
        EventManager.register(this);
        api = WXAPIFactory.createWXAPI(this, Constant.WEINXIN_APPID, true);
        api.registerApp(Constant.WEINXIN_APPID);
        findViewById(R.id.btn_signin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // userinfo scope: WXEntryActivity reads the user's name and photo with the token.
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "niuniu_signin";
                api.sendReq(req);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventManager.unregister(this);
    }

    @Subscribe
    public void onSignIn(SignInEvent event) {
        setResult(RESULT_OK);
        finish();
    }
}
