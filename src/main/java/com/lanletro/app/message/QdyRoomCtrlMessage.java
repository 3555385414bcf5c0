/*
 * A message type that differs from its parent only in the tag, so it is neither stored nor
 * counted. Every constructor forwards to the parent, while CREATOR and obtain create this class,
 * so objects made by either keep this tag.
 */
package com.lanletro.app.message;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.imlib.MessageTag;

/**
 * 房间控制台消息
 * 不存储、不计数
 * JSON 与 parcel 格式同 QdyPrivateCtrlMessage，只有标记不同
 */
@MessageTag(flag = MessageTag.NONE, value = "QDY:RoomCtrlMsg")
public class QdyRoomCtrlMessage extends QdyPrivateCtrlMessage {

    /**
     * Declared on this class so that unparcelling yields this type rather than the parent's.
     */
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

    public QdyRoomCtrlMessage() {
    }

    /**
     * Only stores the given string through setJsonBody; no parsing or checking happens here.
     */
    public static QdyRoomCtrlMessage obtain(String jsonBody) {
        QdyRoomCtrlMessage model = new QdyRoomCtrlMessage();
        model.setJsonBody(jsonBody);
        return model;
    }

    /**
     * Used when decoding received bytes; the parent constructor does the parsing.
     */
    public QdyRoomCtrlMessage(byte[] data) {
        super(data);
    }

    public QdyRoomCtrlMessage(Parcel in) {
        super(in);
    }

    public QdyRoomCtrlMessage(String json) {
        super(json);
    }

    @Override
    public String toString() {
        return "QdyRoomCtrlMessage{" +
                "jsonBody='" + getJsonBody() + '\'' +
                '}';
    }
}
