/*
 * Registers a message listener on the LuBanComm singleton, logs in through a stub connection and
 * checks that a server push with a JSON body reaches the listener within five seconds; a timeout
 * makes poll return null and the test fail.
 */
package com.wellara.luban.comm.api;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.*;

import stubserver.StubConn;

@RunWith(RobolectricTestRunner.class)
public class LuBanCommTest {

    @Test
    public void serverPushReachesMsgObservers() throws Exception {
        BlockingQueue<JSONObject> msgs = new LinkedBlockingQueue<>();
        LuBanComm.getInstance().addMsgListener(msgs::add);
        try (StubConn s = new StubConn(LuBanComm.getInstance())) {
            s.login();
            s.stub.push(null, "{\"text\":\"hi\"}");
            assertEquals("hi", msgs.poll(5, TimeUnit.SECONDS).getString("text"));
        }
    }
}
