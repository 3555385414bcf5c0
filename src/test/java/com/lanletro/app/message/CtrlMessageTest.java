/*
 * Runs six control message types through the same checks by reflection, each needing a String
 * constructor, a byte[] constructor and a public static CREATOR. A message encodes to a JSON
 * object whose body holds the raw string, with user and mentionedInfo added once they are set.
 * Decoding those bytes and passing the result through a Parcel restores the class, body, user name
 * and mention. Bytes that are not JSON leave the body and user null and log a line starting with
 * JSONException.
 */
package com.lanletro.app.message;

import static org.junit.Assert.*;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.imlib.model.MentionedInfo;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CtrlMessageTest {
    @Test
    public void allSixEncodeDecodeAndParcel() throws Exception {
        for (Class<? extends MessageContent> c : Arrays.asList(QdyRoomCtrlMessage.class, QdyPrivateCtrlMessage.class,
                QdyPrivateCtrlMessagePersisted.class, QdyPrivateCtrlMessagePersistedCounted.class,
                QdySystemCtrlMessage.class, QdyGlobalFloatCtrlMessage.class)) {
            // The body differs per class, for example {"cmd":"QdyRoomCtrlMessage"}, so a mix-up
            // between types would show.
            String body = "{\"cmd\":\"" + c.getSimpleName() + "\"}";
            MessageContent m = c.getConstructor(String.class).newInstance(body);
            // Before a user or mention is set, encode yields only the body key, with the body
            // string JSON-quoted.
            assertEquals("{\"body\":" + JSONObject.quote(body) + "}", new String(m.encode(), "UTF-8"));
            m.setUserInfo(new UserInfo("u1", "Ann", null));
            m.setMentionedInfo(new MentionedInfo(MentionedInfo.MentionedType.PART, Collections.singletonList("u2"), "@u2"));
            JSONObject json = new JSONObject(new String(m.encode(), "UTF-8"));
            assertEquals("u1", json.getJSONObject("user").getString("id"));
            assertEquals("u2", json.getJSONObject("mentionedInfo").getJSONArray("userIdList").getString(0));

            // Decodes from the encoded bytes, then writes to a Parcel and reads back through the
            // class's CREATOR, checking both paths together.
            MessageContent back = c.getConstructor(byte[].class).newInstance((Object) m.encode());
            Parcel p = Parcel.obtain();
            back.writeToParcel(p, 0);
            // Rewinds before reading, since writing leaves the position at the end.
            p.setDataPosition(0);
            MessageContent round = (MessageContent) ((Parcelable.Creator<?>) c.getField("CREATOR").get(null)).createFromParcel(p);
            p.recycle();
            assertSame(c, round.getClass());
            // The searchable word is the raw body string.
            assertEquals(Collections.singletonList(body), round.getSearchableWord());
            assertEquals("Ann", round.getUserInfo().getName());
            assertEquals(MentionedInfo.MentionedType.PART, round.getMentionedInfo().getType());
            assertEquals("@u2", round.getMentionedInfo().getMentionedContent());

            // The log is cleared so that its first entry comes from decoding the bad bytes.
            ShadowLog.clear();
            MessageContent bad = c.getConstructor(byte[].class).newInstance((Object) "{not json".getBytes("UTF-8"));
            // A failed parse leaves the body null, so the searchable list holds a single null.
            assertNull(bad.getSearchableWord().get(0));
            assertNull(bad.getUserInfo());
            assertTrue(ShadowLog.getLogs().get(0).msg.startsWith("JSONException"));
        }
    }
}
