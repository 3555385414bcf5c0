/*
 * Checks QoS push acknowledgement over a stub long connection, with the ack interval set to one
 * second. The first test shows that pushes are acknowledged separately for each qos level. The
 * second test builds a QosMsgAck directly and checks how it filters by level and what stop does.
 * The ack helper waits for the i-th frame that the stub received under command 0x4015 and renders
 * it as level:seq-list, so assertions compare strings such as 1:[11,12].
 */
package com.wellara.luban.comm.conn.conn.channel.msg.interceptor.qosmsg.ack;

import static org.junit.Assert.*;

import com.wellara.luban.comm.conn.ConfigurationManager;
import com.wellara.luban.comm.conn.conn.channel.InKeConnChannel;
import com.wellara.luban.comm.conn.conn.channel.msg.interceptor.qosmsg.protocol.QosMsgProtocol;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.LongConnStubServer.Frame;
import stubserver.StubConn;

@RunWith(RobolectricTestRunner.class)
public class QosMsgAckTest {

    private static String ack(StubConn s, int i) throws Exception {
        // StubConn.await polls the supplier until it returns non-null; returning null while fewer
        // than i+1 such frames exist keeps it waiting instead of indexing past the list.
        Frame f = StubConn.await(() -> s.received(0x4015).size() > i ? s.received(0x4015).get(i) : null);
        return new JSONObject(f.header).get("qos-level") + ":" + new JSONObject(f.bodyText()).get("seq");
    }

    @Test
    public void acksPushesByLevel() throws Exception {
        // The config comes from a static getter, so the value is set before login; one second
        // keeps the interval-driven ack of an unfinished group short enough to wait for.
        ConfigurationManager.getConfig().qosMsgAckIntervalInSecond = 1;
        try (StubConn s = new StubConn(null)) {
            s.login();
            // 一组结束时一次 ack 本组所有 seq；未结束的按间隔 ack；每个级别各自 ack
            s.stub.pushQos(1, true, 11, 12);
            s.stub.pushQos(1, false, 13);
            // The finished group 11,12 is acknowledged first, in one frame holding both seqs.
            assertEquals("1:[11,12]", ack(s, 0));
            // Seq 13 came in a push not marked finished, so its ack only arrives when the interval
            // fires, after the finished group's ack.
            assertEquals("1:[13]", ack(s, 1));
            s.stub.pushQos(2, false, 21, 22);
            // Level 2 gets its own frame: 21 and 22 share one ack and are never merged with the
            // level-1 seqs.
            assertEquals("2:[21,22]", ack(s, 2));
        }
    }

    @Test
    public void otherLevelAndStop() throws Exception {
        ConfigurationManager.getConfig().qosMsgAckIntervalInSecond = 1;
        try (StubConn s = new StubConn(null)) {
            InKeConnChannel ch = s.login();
            QosMsgAck ack = new QosMsgAck(ch, 3);
            // An acker built for level 3 returns false for a level-4 message, so that message is
            // not taken into its pending seqs.
            assertFalse(ack.ack(QosMsgProtocol.from(new JSONObject("{\"qos-level\":4,\"link-seq\":1}"))));
            // stop 取消定时任务并丢弃待 ack 的 seq
            assertTrue(ack.ack(QosMsgProtocol.from(new JSONObject("{\"qos-level\":3,\"link-seq\":31}"))));
            ack.stop();
            // 1300 ms is past the one-second interval, so an ack for seq 31 would have appeared if
            // stop had not cancelled it.
            Thread.sleep(1300);
            assertTrue(s.received(0x4015).isEmpty());
        }
    }
}
