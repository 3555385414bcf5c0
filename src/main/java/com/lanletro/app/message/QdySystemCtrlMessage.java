/*
 * A message type with the same encoding as its parent and only a different tag, so it is neither
 * stored nor counted. The constructors all forward to the parent, and CREATOR and obtain build
 * this class so the objects they return carry this tag.
 */
package com.lanletro.app.message;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.imlib.MessageTag;

/**
 * 系统控制台消息
 * 不存储、不计数
 * JSON 与 parcel 格式同 QdyPrivateCtrlMessage，只有标记不同
 */
@MessageTag(flag = MessageTag.NONE, value = "QDY:SystemCtrlMsg")
public class QdySystemCtrlMessage extends QdyPrivateCtrlMessage {

    /**
     * Declared on this class so that unparcelling yields this type and not the parent type.
     */
    public static final Parcelable.Creator<QdySystemCtrlMessage> CREATOR =
            new Parcelable.Creator<QdySystemCtrlMessage>() {
                @Override
                public QdySystemCtrlMessage createFromParcel(Parcel source) {
                    return new QdySystemCtrlMessage(source);
                }

                @Override
                public QdySystemCtrlMessage[] newArray(int size) {
                    return new QdySystemCtrlMessage[size];
                }
            };

    public QdySystemCtrlMessage() {
    }

    /**
     * Stores the string through setJsonBody only; it is not parsed or checked at this point.
     */
    public static QdySystemCtrlMessage obtain(String jsonBody) {
        QdySystemCtrlMessage model = new QdySystemCtrlMessage();
        model.setJsonBody(jsonBody);
        return model;
    }

    /**
     * Used when decoding received bytes; parsing happens in the parent constructor.
     */
    public QdySystemCtrlMessage(byte[] data) {
        super(data);
    }

    public QdySystemCtrlMessage(Parcel in) {
        super(in);
    }

    public QdySystemCtrlMessage(String json) {
        super(json);
    }

    @Override
    public String toString() {
        return "QdySystemCtrlMessage{" +
                "jsonBody='" + getJsonBody() + '\'' +
                '}';
    }
}
