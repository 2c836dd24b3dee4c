package cn.ixtelix.niuniu.content.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cn.ixtelix.niuniu.TestSupport;
import cn.ixtelix.niuniu.content.model.UserModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit.RetrofitError;

/**
 * The app's REST services against the replacement server: users made by the WeChat sign-up find each
 * other, and a call without a token is refused with 401.
 */
@RunWith(RobolectricTestRunner.class)
public class RestServicesTest {

    @Test
    public void signedUpUsersFindEachOtherAndNoTokenIsRefused() {
        UserModel me = TestSupport.signup("甲");
        UserModel other = TestSupport.signup("乙");
        UserModel found = RestClient.createAccountService().searchUser(TestSupport.token(me), other.getUid());
        assertEquals(other.getUid(), found.getUid());
        assertEquals("乙", found.getNickname());
        try {
            RestClient.createChatService().getNewConversationList(null);
            fail("a call without a token went through");
        } catch (RetrofitError e) {
            assertEquals(401, e.getResponse().getStatus());
        }
    }
}
