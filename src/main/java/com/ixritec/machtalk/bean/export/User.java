/*
 * The account the SDK logs in with and the profile the cloud returns. password holds the
 * 32-character md5 hex that keys the AES frames of the login and long connections. Parcelable, since
 * it crosses the binder between the app and the ":CloudService" process.
 */
package com.ixritec.machtalk.bean.export;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.ixritec.machtalk.util.export.Constant;

/**
 * Parcelable so it can travel as a value through ICloudService's loginUser and getUser; fields are
 * written and read in one fixed order.
 */
public class User implements Parcelable {
    private String loginName;
    private String password;
    /**
     * NORMAL unless set; writeToParcel calls type.getType(), so the type must not be null when the
     * User is parcelled.
     */
    private Constant.USER_LOGIN_TYPE type = Constant.USER_LOGIN_TYPE.NORMAL;
    private String openId;
    private String APIkey;
    private String uid;
    private String email;
    private String telephone;
    private String nickname;
    private String birthday;
    private String extPropVal;
    private String sex;

    public User() {
    }

    /**
     * 有登录名和密码时才能登录
     */
    public boolean canLogin() {
        // TextUtils.isEmpty counts both null and "" as empty, so each of the two fields must hold
        // at least one character.
        return !TextUtils.isEmpty(loginName) && !TextUtils.isEmpty(password);
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Constant.USER_LOGIN_TYPE getType() {
        return type;
    }

    public void setType(Constant.USER_LOGIN_TYPE type) {
        this.type = type;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getAPIkey() {
        return APIkey;
    }

    public void setAPIkey(String APIkey) {
        this.APIkey = APIkey;
    }

    /**
     * There is no setter for uid; within this class only createFromParcel assigns it.
     */
    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getExtPropVal() {
        return extPropVal;
    }

    public void setExtPropVal(String extPropVal) {
        this.extPropVal = extPropVal;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    /**
     * 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must mirror createFromParcel field for field: a Parcel carries no names, so swapping two
        // writes would put each value into the other's field on the reading side.
        dest.writeString(loginName);
        dest.writeString(password);
        // The login type crosses as its getType() int and comes back through valueOf(int), so the
        // two must map each constant to the same int.
        dest.writeInt(type.getType());
        dest.writeString(openId);
        dest.writeString(APIkey);
        dest.writeString(uid);
        dest.writeString(email);
        dest.writeString(telephone);
        dest.writeString(nickname);
        dest.writeString(birthday);
        dest.writeString(extPropVal);
        dest.writeString(sex);
    }

    /**
     * Parcel.readValue uses this to rebuild a User, for example in the loginUser and getUser
     * transactions of ICloudService.
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            // Fields are assigned directly, which also fills uid, as it has no setter.
            User user = new User();
            user.loginName = in.readString();
            user.password = in.readString();
            user.type = Constant.USER_LOGIN_TYPE.valueOf(in.readInt());
            user.openId = in.readString();
            user.APIkey = in.readString();
            user.uid = in.readString();
            user.email = in.readString();
            user.telephone = in.readString();
            user.nickname = in.readString();
            user.birthday = in.readString();
            user.extPropVal = in.readString();
            user.sex = in.readString();
            return user;
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
