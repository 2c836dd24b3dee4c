package cn.ixtelix.niuniu.content.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A member of a conversation or call: uid, name and photo. Read from the server's JSON (keys are
 * the field names) and passed between screens in Parcelable lists.
 */
public class AccountModel implements Parcelable {
    private String uid;
    private String nickname;
    private String photoUrl;

    public AccountModel(String uid, String nickname, String photoUrl) {
        this.uid = uid;
        this.nickname = nickname;
        this.photoUrl = photoUrl;
    }

    protected AccountModel(Parcel in) {
        uid = in.readString();
        nickname = in.readString();
        photoUrl = in.readString();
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
        dest.writeString(uid);
        dest.writeString(nickname);
        dest.writeString(photoUrl);
    }

    public static final Creator<AccountModel> CREATOR = new Creator<AccountModel>() {
        @Override
        public AccountModel createFromParcel(Parcel in) {
            return new AccountModel(in);
        }

        @Override
        public AccountModel[] newArray(int size) {
            return new AccountModel[size];
        }
    };
}
