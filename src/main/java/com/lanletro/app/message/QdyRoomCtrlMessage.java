package com.lanletro.app.message;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MentionedInfo;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 房间控制台消息
 * 不存储、不计数
 */
@MessageTag(flag = MessageTag.NONE, value = "QDY:RoomCtrlMsg")
public class QdyRoomCtrlMessage extends MessageContent {

    private static final String TAG = "QdyRoomCtrlMessage";
    /**
     * The whole payload travels as one opaque JSON string. This class only wraps it with optional
     * user and mention info.
     */
    private String jsonBody;

    public static final Parcelable.Creator<QdyRoomCtrlMessage> CREATOR =
            new Parcelable.Creator<QdyRoomCtrlMessage>() {
                @Override
                public QdyRoomCtrlMessage createFromParcel(Parcel source) {
                    return new QdyRoomCtrlMessage(source);
                }

                @Override
                public QdyRoomCtrlMessage[] newArray(int size) {
                    return new QdyRoomCtrlMessage[size];
                }
            };

    /**
     * 此处理方法是将对象转换为json字符串，再将String转为byte[]。
     * 消息在发送过程中或者保存至本地时都会调用此方法，将消息内容类中的信息通过此方法保存下来。
     *
     * @return 该消息类的json字符串。
     */
    @Override
    public byte[] encode() {
        JSONObject messageBody = new JSONObject();
        try {
            // org.json drops a key whose value is null. A null body is therefore omitted, and
            // decoding leaves jsonBody null.
            messageBody.put("body", jsonBody);
            if (getJSONUserInfo() != null) {
                messageBody.putOpt("user", this.getJSONUserInfo());
            }
            if (getJsonMentionInfo() != null) {
                messageBody.putOpt("mentionedInfo", this.getJsonMentionInfo());
            }
        } catch (JSONException e) {
            // The error is only logged. The bytes still hold whatever keys were put before the
            // failure.
            Log.e(TAG, "JSONException " + e.getMessage());
        }

        try {
            return messageBody.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Reached only if UTF-8 were unsupported, which Java rules out.
        return null;
    }

    public QdyRoomCtrlMessage() {
    }

    public static QdyRoomCtrlMessage obtain(String jsonBody) {
        QdyRoomCtrlMessage model = new QdyRoomCtrlMessage();
        model.setJsonBody(jsonBody);
        return model;
    }

    /**
     * Inverse of encode. Absent keys leave their fields unset, and malformed JSON is logged
     * instead of thrown.
     */
    public QdyRoomCtrlMessage(byte[] data) {
        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            if (jsonObj.has("body")) {
                setJsonBody(jsonObj.optString("body"));
            }
            if (jsonObj.has("user")) {
                setUserInfo(parseJsonToUserInfo(jsonObj.getJSONObject("user")));
            }
            if (jsonObj.has("mentionedInfo")) {
                setMentionedInfo(parseJsonToMentionInfo(jsonObj.getJSONObject("mentionedInfo")));
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSONException " + e.getMessage());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order body, user, mention must match the reads in the Parcel constructor.
        ParcelUtils.writeToParcel(dest, getJsonBody());
        ParcelUtils.writeToParcel(dest, getUserInfo());
        ParcelUtils.writeToParcel(dest, getMentionedInfo());
    }

    public QdyRoomCtrlMessage(Parcel in) {
        setJsonBody(ParcelUtils.readFromParcel(in));
        setUserInfo(ParcelUtils.readFromParcel(in, UserInfo.class));
        setMentionedInfo(ParcelUtils.readFromParcel(in, MentionedInfo.class));
    }

    public QdyRoomCtrlMessage(String json) {
        setJsonBody(json);
    }

    public String getJsonBody() {
        return jsonBody;
    }

    public void setJsonBody(String mJsonBody) {
        this.jsonBody = mJsonBody;
    }

    @Override
    public List<String> getSearchableWord() {
        List<String> list = new ArrayList<>();
        // The raw JSON body is the only searchable word; it is null when no body was set.
        list.add(jsonBody);
        return list;
    }

    @Override
    public String toString() {
        return "QdyRoomCtrlMessage{" +
                "jsonBody='" + jsonBody + '\'' +
                '}';
    }

}
