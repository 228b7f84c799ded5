/*
 * Holds one game-center account as AccountInfo: profile fields read from a JSON user object, an
 * OAuth token key and secret, and login flags such as remember-password, login count and
 * last-login user. An instance comes either from the JSON constructor or from the empty
 * constructor followed by setters. It crosses Android components as a Parcelable, where CREATOR
 * reads fields back in the order writeToParcel wrote them. It can also be Java-serialized. Its
 * token fields feed the oauth_token query strings built near the end of the class.
 */
package com.nearme.gamecenter.open.core.framework;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.nearme.gamecenter.open.core.util.Util;
import com.nearme.oauth.model.AccessToken;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountManager {
    public static class AccountInfo implements Parcelable,Serializable {

        /**
         * Changing this value makes previously serialized instances fail to deserialize.
         */
        private static final long serialVersionUID = -7711570343996750806L;

        private String username;
        private String nickname;
        private String uid;
        private String gcUid;

        private String tokenKey;
        private String tokenSecret;

        private String showAccountName;
        /**
         * Stored in the parcel as the int 1 or 0; only 1 reads back as true.
         */
        private boolean needRemPwd;  // 是否需要记住密码
        private int loginTimes = 0;
        private boolean isMale;
        private String profilePicture;
        private Date lastLoginDate;
        /**
         * A boxed Double, so it can be null when the instance was not built from JSON.
         */
        private Double gameBalance;

        private String email;
        private String mobile;
        private boolean isLastLoginUser = false;
        /**
         * Starts empty, and isVisitor and hasNoPassword both treat empty as true, so a fresh
         * instance counts as a visitor with no password.
         */
        private String status = "";
        /** The user info this account was read from, saved with it; AccountManager takes its game role from it. */
        private String userInfo;

        @Override
        public int describeContents() {
            // No file descriptors are written into the parcel.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(username);
            dest.writeString(nickname);
            dest.writeString(uid);
            dest.writeString(gcUid);
            dest.writeString(tokenKey);
            dest.writeString(tokenSecret);
            dest.writeString(showAccountName);
            dest.writeInt(needRemPwd ? 1 : 0);
            dest.writeInt(loginTimes);
            dest.writeInt(isMale ? 1 : 0);
            dest.writeString(profilePicture);
            // writeValue carries a null date or balance, as the no-argument constructor leaves them.
            dest.writeValue(lastLoginDate);
            dest.writeValue(gameBalance);
            dest.writeString(email);
            dest.writeString(mobile);
            dest.writeInt(isLastLoginUser ? 1 : 0);
            dest.writeString(status);
        }

        public static final Parcelable.Creator<AccountInfo> CREATOR = new Parcelable.Creator<AccountInfo>() {

            @Override
            public AccountInfo createFromParcel(Parcel source) {
                // Reads back each field writeToParcel wrote, in the same order.
                AccountInfo result = new AccountInfo();
                result.username = source.readString();
                result.nickname = source.readString();
                result.uid = source.readString();
                result.gcUid = source.readString();
                result.tokenKey = source.readString();
                result.tokenSecret = source.readString();
                result.showAccountName = source.readString();
                result.needRemPwd = source.readInt() == 1 ? true : false;
                result.loginTimes = source.readInt();
                result.isMale = source.readInt() == 1 ? true: false;
                result.profilePicture = source.readString();
                result.lastLoginDate = (Date) source.readValue(null);
                // readValue with a null loader uses the default class loader, which is enough for
                // the platform types Date and Double.
                result.gameBalance = (Double) source.readValue(null);
                result.email = source.readString();
                result.mobile = source.readString();
                result.isLastLoginUser = source.readInt() == 1 ? true : false;
                result.status = source.readString();
                return result;
            }

            @Override
            public AccountInfo[] newArray(int size) {
                return new AccountInfo[size];
            }
        };

        public String getShowAccountName() {
            // A null or empty display name falls back to username. For example, showAccountName ""
            // with username "bob" gives "bob".
            if (!TextUtils.isEmpty(showAccountName))
                return showAccountName;
            return username;
        }


        /**
         * Returns the raw field with no fallback, so the result may be null or empty.
         */
        public String getShowAccountNameString() {
            return showAccountName;
        }


        public void setShowAccountName(String showAccountName) {
            this.showAccountName = showAccountName;
        }


        public int getLoginTimes() {
            return loginTimes;
        }


        public void setLoginTimes(int loginTimes) {
            this.loginTimes = loginTimes;
        }

        public void addLoginTimes(){
            loginTimes++;
        }
        /**
         * Replaces the count with the argument rather than adding to it: a count of 5 called with
         * 2 becomes 2.
         */
        public void addLoginTimes(int loginTime){
            loginTimes = loginTime;
        }

        public boolean isNeedRemPwd() {
            return needRemPwd;
        }


        public void setNeedRemPwd(boolean needRemPwd) {
            this.needRemPwd = needRemPwd;
        }

        public String getStatus() {
            return status;
        }


        public void setStatus(String status) {
            this.status = status;
        }


        public boolean isLastLoginUser() {
            return isLastLoginUser;
        }

        public boolean isVisitor() {
            // Matches VISITOR anywhere in the status, in any case. "visitor_guest" gives true
            // here, while hasNoPassword gives false for it because it needs an exact
            // case-insensitive match.
            if (TextUtils.isEmpty(status)) return true;
            return (status.equalsIgnoreCase("VISITOR")||status.toUpperCase().contains("VISITOR"));
        }

        public boolean hasNoPassword() {
            if (TextUtils.isEmpty(status)) return true;
            return status.equalsIgnoreCase("VISITOR");
        }

        public void setLastLoginUser(boolean isLastLoginUser) {
            this.isLastLoginUser = isLastLoginUser;
        }


        public AccountInfo(String jsonUser) throws Exception {
            // The JSON must hold a "BriefUser" object. Otherwise getJSONObject throws and no
            // instance is made.
            JSONObject orgJSON = new JSONObject(jsonUser);
            JSONObject json = orgJSON.getJSONObject("BriefUser");
            this.uid = getJS(json, "id");
            this.isMale = getJB(json, "sex");
            this.profilePicture = getJS(json, "profilePictureUrl");
            this.nickname = getJS(json, "name");
            this.username = getJS(json, "userName");
            // An absent or empty gameBalance makes getJS return "". Double.valueOf then throws
            // NumberFormatException and the constructor fails.
            this.gameBalance = Double.valueOf(getJS(json, "gameBalance"));
            this.mobile = getJS(json, "mobile");
            this.email = getJS(json, "email");
            this.status = getJS(json, "status");
            // The token pair, display name, login count and last-login date are not in the JSON
            // and stay at their defaults.
            this.gcUid = getJS(json, "gcUid");
            this.userInfo = jsonUser;

        }

        /**
         * Returns "" both when the field is absent and when getString cannot read it, so callers
         * cannot tell the two cases apart.
         */
        private String getJS(JSONObject json, String field) {
            if (json.has(field)) {
                try {
                    return json.getString(field);
                } catch (JSONException e) {
                    return "";
                }
            }
            return "";
        }

        /**
         * Falls back to false in the same way, so a missing sex field reads as not male.
         */
        private boolean getJB(JSONObject json, String field) {
            if (json.has(field)) {
                try {
                    return json.getBoolean(field);
                } catch (JSONException e) {
                    return false;
                }
            }
            return false;
        }

        public AccountInfo() {
        }

        /**
         * Builds a new AccessToken on each call from the current key and secret, so later setter
         * changes show up in the next token.
         */
        public AccessToken getAccessToken() {
            return new AccessToken(getTokenKey(), getTokenSecret());
        }


        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getNickname() {
            return nickname;
        }


        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public String getTokenKey() {
            return tokenKey;
        }

        public void setTokenKey(String tokenKey) {
            this.tokenKey = tokenKey;
        }

        public String getTokenSecret() {
            return tokenSecret;
        }

        public void setTokenSecret(String tokenSecret) {
            this.tokenSecret = tokenSecret;
        }

        public boolean isMale() {
            return isMale;
        }


        public void setMale(boolean isMale) {
            this.isMale = isMale;
        }


        public String getProfilePicture() {
            return profilePicture;
        }


        public void setProfilePicture(String profilePicture) {
            this.profilePicture = profilePicture;
        }


        public Date getLastLoginDate() {
            return lastLoginDate;
        }


        public void setLastLoginDate(Date lastLoginDate) {
            this.lastLoginDate = lastLoginDate;
        }


        public String getEmail() {
            return email;
        }


        public void setEmail(String email) {
            this.email = email;
        }


        public String getMobile() {
            return mobile;
        }


        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public String getRequestTokenString() {
            // String concatenation turns a null key or secret into the text "null". With key "k"
            // and secret "s", the result is "oauth_token=k&oauth_token_secret=s".
            return "oauth_token=" + tokenKey + "&oauth_token_secret=" + tokenSecret;
        }

        public String getReqTokenStrWithGameIdEncode(String gameId) {
            // Joins the key and game id with an underscore, then passes the joined text through
            // Util.encode. The secret is appended unencoded.
            String key = tokenKey + "_" + gameId;
            if (key != null) {
                key = Util.encode(key);
            }
            return "oauth_token=" + key + "&oauth_token_secret=" + tokenSecret;
        }

        public String getReqTokenStrWithGameId(String gameId) {
            // Joins the key and game id with a comma and does not encode them. Key "k", game "7"
            // and secret "s" give "oauth_token=k,7&oauth_token_secret=s".
            return "oauth_token=" + tokenKey + "," + gameId + "&oauth_token_secret=" + tokenSecret;
        }

        @Override
        public boolean equals(Object o) {
            AccountInfo anInfo = (AccountInfo) o;
            // Two accounts are equal when their uid strings match; every other field is ignored.
            return anInfo.getUid().equals(this.getUid());
        }

        public Double getGameBalance() {
            return gameBalance;
        }

        public void setGameBalance(Double gameBalance) {
            this.gameBalance = gameBalance;
        }

        public String getGcUid() {
            return gcUid;
        }

        /**
         * Sets the same gcUid field that the JSON constructor fills from "gcUid".
         */
        public void setGcUId(String gcUId) {
            this.gcUid = gcUId;
        }

        public String getUserInfo() {
            return userInfo;
        }
    }
}
