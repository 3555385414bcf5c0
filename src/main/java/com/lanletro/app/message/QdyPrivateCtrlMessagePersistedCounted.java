/*
 * A message type that changes only the tag, adding unread counting to the persisted parent. The
 * constructors pass straight to the parent, while CREATOR and obtain build this class, so objects
 * made by either carry this class's tag.
 */
package com.lanletro.app.message;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.imlib.MessageTag;

/**
 * 私聊控制台消息
 * 将存盘，成为会话历史记录，并计入未读数
 * JSON 与 parcel 格式同 QdyPrivateCtrlMessagePersisted，只有标记不同
 */
@MessageTag(flag = MessageTag.ISPERSISTED | MessageTag.ISCOUNTED, value = "QDY:PrivateCtrlMsgPC")
public class QdyPrivateCtrlMessagePersistedCounted extends QdyPrivateCtrlMessagePersisted {

    /**
     * Declared on this class so that unparcelling yields this type rather than whatever the
     * parent's creator builds.
     */
    public static final Parcelable.Creator<QdyPrivateCtrlMessagePersistedCounted> CREATOR =
            new Parcelable.Creator<QdyPrivateCtrlMessagePersistedCounted>() {
                @Override
                public QdyPrivateCtrlMessagePersistedCounted createFromParcel(Parcel source) {
                    return new QdyPrivateCtrlMessagePersistedCounted(source);
                }

                @Override
                public QdyPrivateCtrlMessagePersistedCounted[] newArray(int size) {
                    return new QdyPrivateCtrlMessagePersistedCounted[size];
                }
            };

    /**
     * No-arg constructor used by obtain; jsonBody stays unset until setJsonBody is called.
     */
    public QdyPrivateCtrlMessagePersistedCounted() {
    }

    /**
     * Only stores the given string through setJsonBody; nothing is parsed or checked here.
     */
    public static QdyPrivateCtrlMessagePersistedCounted obtain(String jsonBody) {
        QdyPrivateCtrlMessagePersistedCounted model = new QdyPrivateCtrlMessagePersistedCounted();
        model.setJsonBody(jsonBody);
        return model;
    }

    /**
     * Used when decoding received bytes; all parsing is done by the parent constructor.
     */
    public QdyPrivateCtrlMessagePersistedCounted(byte[] data) {
        super(data);
    }

    public QdyPrivateCtrlMessagePersistedCounted(Parcel in) {
        super(in);
    }

    public QdyPrivateCtrlMessagePersistedCounted(String json) {
        super(json);
    }

    @Override
    public String toString() {
        return "QdyPrivateCtrlMessagePersistedCounted{" +
                "jsonBody='" + getJsonBody() + '\'' +
                '}';
    }
}
