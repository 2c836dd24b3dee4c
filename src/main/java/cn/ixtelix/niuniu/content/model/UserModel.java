package cn.ixtelix.niuniu.content.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user as the server sends it (JSON keys are the field names) and as the app passes it between
 * screens. token is null for every user but the signed-in one.
 */
public class UserModel implements Parcelable {
    private String token;
    private String uid;
    private String nickname;
    private String photoUrl;

    public UserModel(String token, String uid, String nickname, String photoUrl) {
        this.token = token;
        this.uid = uid;
        this.nickname = nickname;
        this.photoUrl = photoUrl;
    }

    protected UserModel(Parcel in) {
        token = in.readString();
        uid = in.readString();
        nickname = in.readString();
        photoUrl = in.readString();
    }

    public String getToken() {
        return token;
    }

    public String getUid() {
        return uid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(token);
        dest.writeString(uid);
        dest.writeString(nickname);
        dest.writeString(photoUrl);
    }

    public static final Creator<UserModel> CREATOR = new Creator<UserModel>() {
        @Override
        public UserModel createFromParcel(Parcel in) {
            return new UserModel(in);
        }

        @Override
        public UserModel[] newArray(int size) {
            return new UserModel[size];
        }
    };
}
