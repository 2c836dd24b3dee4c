/*
 * Checks that the content models read from Gson JSON and come back unchanged through an Android
 * Parcel, and that both conversation models sort newest first. throughParcel runs a Bundle through
 * writeToParcel and readBundle, so each model's Parcelable write and read code runs in turn on the
 * same fields.
 */
package cn.ixtelix.niuniu.content.model;

import android.os.Bundle;
import android.os.Parcel;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ModelJsonTest {

    /**
     * The order matters: writing leaves the position at the end, so it is reset to 0 before
     * reading, and readBundle gets the test's class loader so it can create the model classes.
     */
    private static Bundle throughParcel(Bundle bundle) {
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle result = parcel.readBundle(ModelJsonTest.class.getClassLoader());
        parcel.recycle();
        return result;
    }

    @Test
    public void conversationsSortNewestFirstEvenMonthsApart() {
        // 30 × 24 × 3600 × 1000 = 2,592,000,000 ms, which is above Integer.MAX_VALUE; cast to int
        // the difference becomes −1,702,967,296, so "new" sorts first only if compareTo keeps the
        // times as longs.
        long month = 30L * 24 * 3600 * 1000;
        List<ConversationModel> chats = new ArrayList<>(Arrays.asList(
                new ConversationModel("old", null, null, 0, "", 0), new ConversationModel("new", null, null, 0, "", month)));
        List<NewConversationModel> groups = new ArrayList<>(Arrays.asList(
                new NewConversationModel("old", null, null, 0, "", 0), new NewConversationModel("new", null, null, 0, "", month)));
        Collections.sort(chats);
        Collections.sort(groups);

        assertEquals("new", chats.get(0).getConversationId());
        assertEquals("new", groups.get(0).getConversationId());
    }

    @Test
    public void userFromSignupJsonSurvivesBundle() {
        // AccountService.signup's answer, read as Retrofit's default converter reads it
        UserModel user = new Gson().fromJson(
                "{\"token\":\"t0k\",\"uid\":\"12\",\"nickname\":\"Ann\",\"photoUrl\":\"http://p/1.png\"}", UserModel.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("user", user);

        UserModel read = throughParcel(bundle).getParcelable("user");

        // The JSON keys are the field names token, uid, nickname and photoUrl, and each value must
        // come back the same after the parcel trip.
        assertEquals("t0k", read.getToken());
        assertEquals("12", read.getUid());
        assertEquals("Ann", read.getNickname());
        assertEquals("http://p/1.png", read.getPhotoUrl());
    }

    @Test
    public void callUserFromAgoraJsonSurvivesParcelableList() {
        List<CallModel> calls = new Gson().fromJson(
                "[{\"user\":{\"uid\":\"7\",\"nickname\":\"Bo\"},\"conversationId\":\"c1\",\"callTime\":5}]",
                new TypeToken<List<CallModel>>() { }.getType());
        ArrayList<AccountModel> members = new ArrayList<>();
        // getUser gives an AccountModel, so the user nested in the call JSON is the object that
        // goes into the parcelable list.
        members.add(calls.get(0).getUser());
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("members", members);

        ArrayList<AccountModel> read = throughParcel(bundle).getParcelableArrayList("members");

        assertEquals("c1", calls.get(0).getConversationId());
        assertEquals("7", read.get(0).getUid());
        assertEquals("Bo", read.get(0).getNickname());
        // The JSON has no photoUrl, so the field is null, and it must still read back as null
        // after parceling.
        assertNull(read.get(0).getPhotoUrl());
    }
}
