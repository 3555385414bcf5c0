/*
 * Runs the connection handshake for one channel. handshake() builds an encrypted request with a
 * fresh random key, arms a timeout and sends the request. watchResponse() takes incoming packets
 * and routes handshake replies to the success or failure path, and other result codes to an RSA
 * key refresh or a retry. On success the reply is decrypted with the saved random key, and the RC4
 * session key it carries is installed on the channel. Retries are scheduled through one Backoff on
 * the configured executor, and detach() resets the state and drops the channel.
 */
package com.wellara.luban.comm.conn.conn.channel.action.handshake;

import com.wellara.luban.comm.conn.ConfigurationManager;
import com.wellara.luban.comm.conn.channel.msg.callback.InKeChannelSendCallback;
import com.wellara.luban.comm.conn.conn.channel.InKeConnChannel;
import com.wellara.luban.comm.conn.conn.channel.action.handshake.event.HandshakeErrorEvent;
import com.wellara.luban.comm.conn.conn.channel.action.handshake.event.HandshakeResultEvent;
import com.wellara.luban.comm.conn.conn.channel.action.handshake.event.HandshakeTimeoutEvent;
import com.wellara.luban.comm.conn.core.addr.ConnSocketAddress;
import com.wellara.luban.comm.conn.core.codec.packet.InKeConnPacket;
import com.wellara.luban.comm.conn.core.constant.Cmd;
import com.wellara.luban.comm.conn.core.constant.ResCode;
import com.wellara.luban.tcpping.conn.utils.crypto.Rc4;
import com.wellara.luban.comm.conn.core.crypto.Rc4Manager;
import com.wellara.luban.comm.conn.core.crypto.RsaKey;
import com.wellara.luban.comm.conn.core.uint.UInt16;
import com.wellara.luban.comm.conn.core.uint.UInt64;
import com.wellara.luban.comm.conn.core.util.ConnLog;
import com.wellara.luban.comm.conn.core.util.ConnUtils;
import com.wellara.luban.comm.conn.core.util.time.Backoff;
import com.wellara.luban.comm.conn.core.util.time.Timeout;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class Handshake {

    private static final String TAG = "Handshake";

    private static final UInt16 CMD = Cmd.HAND_SHAKE_USER_CONNECTION;
    /**
     * Set when the object is built and reset at each attempt, so the reported cost is measured
     * from the latest request only.
     */
    private volatile long mHandshakeStartTime = ConnUtils.nowInMills();

    private volatile boolean isHandshaking = false;
    private volatile boolean isSuccess = false;

    private final Backoff mRetry;
    private final Timeout mTimeout;
    /**
     * Holds the random key of the most recent request; replies and RSA key updates are decrypted
     * with it, so a new attempt replaces the key used for any reply still in flight.
     */
    private volatile String mDecryptionKey = "";

    /**
     * Not final because detach() sets it to null; every method copies it to a local before the
     * null check, so a concurrent detach cannot null it between the check and its use.
     */
    private InKeConnChannel mChannel;

    /**
     * The timeout uses the shared executor and the configured handshake timeout, read once here.
     */
    public Handshake(InKeConnChannel channel) {
        mChannel = channel;
        mRetry = new Backoff(400, 1.5f, 2000);
        mTimeout = new Timeout(ConfigurationManager.getConfig().executorService(),
            ConfigurationManager.getConfig().getHandshakeTimeoutInMills(),
            TimeUnit.MILLISECONDS);
    }

    public static Handshake attach(InKeConnChannel channel) {
        return new Handshake(channel);
    }

    public boolean isHandshaking() {
        return isHandshaking;
    }

    public boolean isHandshakeSuccess() {
        return this.isSuccess;
    }

    public void handshake() {
        final InKeConnChannel channel = mChannel;
        if (channel == null) {
            return;
        }

        // Read before the flags change so the same uid goes into both the request and the start
        // event.
        final UInt64 uid = channel.getUid();

        // Flags are set before sending, so a reply or a timeout that comes quickly sees an attempt
        // in progress.
        isHandshaking = true;
        isSuccess = false;

        ConnLog.i(TAG, getLogContent("start handshake"));
        mHandshakeStartTime = ConnUtils.nowInMills();

        // building handshake request
        final HandshakeRequest request = new HandshakeRequest(uid, ConfigurationManager.getConfig());
        // Kept in a field rather than a local because the reply is handled later in another
        // method.
        mDecryptionKey = request.getRawRandomKey();
        final byte[] body = request.getEncryptedBodyBytes();
        final JSONObject headers = request.getHeaders();

        // open handshake timeout (before sending: the answer may arrive before send returns)
        mTimeout.startCheck(() -> channel.dispatchUserEvent(
            new HandshakeTimeoutEvent(mTimeout.getTimeoutInMills(), channel.getType(), channel.getAddress())
        ));

        // handshake request
        channel.dispatchHandshakeStart(uid.rawValue, channel.getAddress());
        channel.send(CMD, body, headers, new InKeChannelSendCallback() {
            @Override
            public void onSendSuccess() {
                ConnLog.i(TAG, getLogContent("send handshake request success"));
            }

            @Override
            public void onFailed(int code, String cause) {
                ConnLog.e(TAG, getLogContent(String.format("send handshake request failed, code=%s  cause=%s", code, cause)));
                // The send error code is wrapped as a UInt16 result code so a local send failure
                // is reported through the same failed event as a server refusal.
                onHandshakeFail(UInt16.of(code), String.format("outbound send failed: code=%s", code));
                reHandshake(String.format("[%s] send handshake failed, retry ...", channel.getId()));
            }
        });
    }

    /**
     * Each call schedules one more handshake() through the backoff; once the channel is detached,
     * that call returns at once.
     */
    private void reHandshake(String reason) {
        ConnLog.i(TAG, getLogContent(String.format("reHandshake for reason: %s", reason)));
        final ScheduledExecutorService executorService = ConfigurationManager.getConfig().executorService();
        mRetry.retry(executorService, this::handshake);
    }

    /**
     * Checks run in order: any packet with the handshake command is treated as a reply whatever
     * its code, and only other packets are checked for key-expiry or re-handshake codes. Packets
     * that match none are ignored.
     */
    public void watchResponse(InKeConnPacket pkt) {
        if (pkt.cmd.equals(CMD)) {
            onHandshakeResult(pkt);
            return;
        }

        if (pkt.rescode.equals(ResCode.RSA_KEY_EXPIRED)) {
            onRsaKeyExpired(pkt);
            return;
        }

        if (pkt.rescode.equals(ResCode.RE_HANDSHAKE)) {
            reHandshake("server reboot");
            return;
        }

        // An expired RC4 key needs no extra step, because a new handshake brings a new session
        // key.
        if (pkt.rescode.equals(ResCode.RC4_KEY_EXPIRED)) {
            reHandshake("rc4 expired");
        }
    }

    /**
     * Any reply, good or bad, ends the attempt, so the backoff restarts from its first delay and
     * the pending timeout must not fire.
     */
    private void onHandshakeResult(InKeConnPacket pkt) {
        mRetry.reset();
        mTimeout.cancel();

        if (ConnUtils.isSuccess(pkt)) {
            onHandshakeSuccess(pkt);
        } else {
            onHandshakeFail(pkt.rescode, "server code = " + pkt.rescode);
        }
    }

    /**
     * The flags change before the channel check, so a detached instance still reports success.
     */
    private void onHandshakeSuccess(InKeConnPacket pkt) {
        isSuccess = true;
        isHandshaking = false;

        InKeConnChannel channel = mChannel;
        if (channel == null) {
            return;
        }
        final long costTimeInMills = ConnUtils.nowInMills() - mHandshakeStartTime;
        final byte[] body = pkt.getBody();
        // The body is RC4-decrypted with the random key of the request, turned into a string and
        // parsed as JSON; the key it holds becomes the channel's session key.
        final HandshakeResponse response = HandshakeResponse.fromJson(ConnUtils.bytes2Str(Rc4.base(body, mDecryptionKey)));
        channel.setRc4Manager(new Rc4Manager(response.key));

        ConnLog.i(TAG, getLogContent("handshake success"));
        final ConnSocketAddress address = channel.getAddress();
        channel.onHandshakeSuccess(
            new HandshakeResultEvent(
                true,
                pkt.rescode,
                costTimeInMills,
                channel.getType(),
                channel.getRawUid(),
                "success",
                address
            )
        );
    }

    /**
     * isHandshaking stays true here, since a new attempt is always scheduled at the end.
     */
    private void onHandshakeFail(UInt16 resCode, String cause) {
        InKeConnChannel channel = mChannel;
        if (channel == null) {
            return;
        }
        final long costTimeInMills = ConnUtils.nowInMills() - mHandshakeStartTime;

        ConnLog.w(TAG, getLogContent("on handshake failed, now retry: " + cause));
        final ConnSocketAddress address = channel.getAddress();
        channel.dispatchHandshakeFailed(
            new HandshakeResultEvent(
                false,
                resCode,
                costTimeInMills,
                channel.getType(),
                channel.getRawUid(),
                cause,
                address
            )
        );

        reHandshake("handshake failed");
    }

    /**
     * The body holds the new RSA public key, encrypted with this attempt's random key. The key is
     * stored in the shared configuration before the retry, so the next request is built after the
     * update. Any exception here is only reported as an error event, and no retry is scheduled.
     */
    private void onRsaKeyExpired(InKeConnPacket pkt) {
        try {
            final byte[] body = pkt.getBody();
            final String newKeyJson = ConnUtils.bytes2Str(Rc4.base(body, mDecryptionKey));
            ConnLog.w(TAG, getLogContent("rsa key 过期, new key: " + newKeyJson));
            RsaKey rsaKey = RsaKey.fromJson(newKeyJson);
            ConfigurationManager.getConfig().getRsaManager().setPublicKey(rsaKey);
            reHandshake("rsa key expired");
        } catch (Exception e) {
            InKeConnChannel channel = mChannel;
            if (channel != null) {
                channel.dispatchUserEvent(new HandshakeErrorEvent(channel.getType(), e));
            }
        }
    }

    /**
     * After this call, handshake() and the failure path return early because the channel is null;
     * the timeout is cancelled and the backoff reset.
     */
    public void detach() {
        isHandshaking = false;
        isSuccess = false;
        mTimeout.cancel();
        mRetry.reset();
        mChannel = null;
    }

    /**
     * Prefixes log lines with the channel id, or "null" once detached.
     */
    private String getLogContent(String logContent) {
        final InKeConnChannel channel = mChannel;
        return String.format("[%s] %s", channel == null ? "null" : channel.getId(), logContent);
    }

}
