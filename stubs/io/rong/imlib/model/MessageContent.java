/*
 * Stand-in for RongCloud IM's MessageContent (AAR + native libraries, no jar that runs on the JVM):
 * base of every message type, with the JSON form of the sender's user info and the mention info.
 */
package io.rong.imlib.model;

import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries only user info and mention info, unlike RongCloud's MessageContent, which also carries
 * fields such as the destruct flag and destruct time.
 */
public abstract class MessageContent implements Parcelable {
    private UserInfo mUserInfo;
    private MentionedInfo mMentionedInfo;

    public abstract byte[] encode();

    public List<String> getSearchableWord() {
        return null;
    }

    public UserInfo getUserInfo() {
        return mUserInfo;
    }

    public void setUserInfo(UserInfo info) {
        mUserInfo = info;
    }

    public MentionedInfo getMentionedInfo() {
        return mMentionedInfo;
    }

    public void setMentionedInfo(MentionedInfo info) {
        mMentionedInfo = info;
    }

    /** {"id","name","portrait"}, or null when no user info is set. */
    public JSONObject getJSONUserInfo() {
        if (mUserInfo == null || mUserInfo.getUserId() == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("id", mUserInfo.getUserId());
            json.putOpt("name", mUserInfo.getName());
            json.putOpt("portrait", mUserInfo.getPortraitUri());
        } catch (JSONException e) {
            return null;
        }
        return json;
    }

    /** {"type","userIdList","mentionedContent"}, or null when no mention is set. */
    public JSONObject getJsonMentionInfo() {
        if (mMentionedInfo == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("type", mMentionedInfo.getType().ordinal());
            json.put("userIdList", new JSONArray(mMentionedInfo.getMentionedUserIdList()));
            json.putOpt("mentionedContent", mMentionedInfo.getMentionedContent());
        } catch (JSONException e) {
            return null;
        }
        return json;
    }

    public UserInfo parseJsonToUserInfo(JSONObject json) {
        String id = json == null ? null : json.optString("id", null);
        return id == null ? null : new UserInfo(id, json.optString("name", null), json.optString("portrait", null));
    }

    public MentionedInfo parseJsonToMentionInfo(JSONObject json) {
        if (json == null) {
            return null;
        }
        int type = json.optInt("type", 0);
        MentionedInfo.MentionedType[] types = MentionedInfo.MentionedType.values();
        List<String> ids = new ArrayList<>();
        JSONArray array = json.optJSONArray("userIdList");
        for (int i = 0; array != null && i < array.length(); i++) {
            ids.add(array.optString(i));
        }
        return new MentionedInfo(type >= 0 && type < types.length ? types[type] : null, ids,
                json.optString("mentionedContent", null));
    }
}
