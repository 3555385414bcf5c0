/*
 * Stand-in for RongCloud IM's MentionedInfo (AAR + native libraries, no jar that runs on the JVM):
 * who a message mentions (everyone or a list of user ids) and the mention text.
 */
package io.rong.imlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields are final, and there is no setter or no-argument constructor, unlike RongCloud's
 * MentionedInfo, which offers setters such as setType and setMentionedContent.
 */
public class MentionedInfo implements Parcelable {
    public enum MentionedType { NONE, ALL, PART }

    private final MentionedType mType;
    private final List<String> mUserIdList;
    private final String mMentionedContent;

    public MentionedInfo(MentionedType type, List<String> userIdList, String mentionedContent) {
        mType = type == null ? MentionedType.NONE : type;
        mUserIdList = userIdList == null ? new ArrayList<>() : userIdList;
        mMentionedContent = mentionedContent;
    }

    public MentionedType getType() {
        return mType;
    }

    public List<String> getMentionedUserIdList() {
        return mUserIdList;
    }

    public String getMentionedContent() {
        return mMentionedContent;
    }

    public static final Creator<MentionedInfo> CREATOR = new Creator<MentionedInfo>() {
        @Override
        public MentionedInfo createFromParcel(Parcel in) {
            MentionedType type = MentionedType.values()[in.readInt()];
            List<String> ids = new ArrayList<>();
            in.readStringList(ids);
            return new MentionedInfo(type, ids, in.readString());
        }

        @Override
        public MentionedInfo[] newArray(int size) {
            return new MentionedInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mType.ordinal());
        dest.writeStringList(mUserIdList);
        dest.writeString(mMentionedContent);
    }
}
