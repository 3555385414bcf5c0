/*
 * Batches the link sequence numbers of received QoS messages of one level and acknowledges them in
 * a single packet. ack() records each matching message; the batch is sent at once when a message
 * ends its group, and a repeating task also sends whatever has built up every configured interval.
 * The pending list is shared between callers and the executor thread and is guarded by its own
 * lock, while the start of the repeating task is guarded by this object.
 */
package com.wellara.luban.comm.conn.conn.channel.msg.interceptor.qosmsg.ack;

import com.wellara.luban.comm.conn.ConfigurationManager;
import com.wellara.luban.comm.conn.ConnectionConfiguration;
import com.wellara.luban.comm.conn.channel.msg.callback.InKeChannelSendCallback;
import com.wellara.luban.comm.conn.conn.channel.InKeConnChannel;
import com.wellara.luban.comm.conn.conn.channel.msg.interceptor.qosmsg.protocol.QosMsgProtocol;
import com.wellara.luban.comm.conn.core.constant.Cmd;
import com.wellara.luban.comm.conn.core.util.ConnLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QosMsgAck {

    private static final String TAG = "QosMsgAck";

    private final long mQosLevel;
    private final InKeConnChannel mChannel;
    /**
     * Sequence numbers received but not yet acknowledged; every access holds this list's lock.
     */
    private final List<Long> mSeqRecords = new ArrayList<>();
    /**
     * Once true it stays true for the life of this object, so at most one repeating task chain is
     * started.
     */
    private volatile boolean isScheduling = false;
    /**
     * Always points to the most recently scheduled run, so stop() cancels the one still pending.
     */
    private volatile Future<?> mCurrentFuture;

    public QosMsgAck(InKeConnChannel channel, long qosLevel) {
        this.mChannel = channel;
        this.mQosLevel = qosLevel;
    }

    /**
     * Returns false and records nothing when the message's level differs from this instance's
     * level. The sequence number is recorded before the group-end check, so the last message is
     * part of its own batch: seqs 5, 6 and 7 with 7 ending the group give an ack with seq [5, 6,
     * 7].
     */
    public boolean ack(QosMsgProtocol protocol) {
        if (protocol.getQosLevel() != mQosLevel) {
            return false;
        }
        final long seq = protocol.getLinkSeq();
        final boolean isGroupEnd = protocol.isGroupEnd();
        recordPendingSeq(seq);
        if (isGroupEnd) {
            reallyAck();
        }
        scheduleAckTaskIfNeed();
        return true;
    }

    public void clear() {
        synchronized (mSeqRecords) {
            mSeqRecords.clear();
        }
    }

    /**
     * Cancels with interruption, then drops any sequence numbers not yet sent.
     */
    public void stop() {
        final Future<?> currentFuture = mCurrentFuture;
        if (currentFuture != null) {
            currentFuture.cancel(true);
        }
        clear();
    }

    /**
     * With nothing pending, no packet is sent. The sent packet has body {"seq": [...]} and headers
     * with the qos level and uid. The numbers are removed before sending and are not put back if
     * the send fails.
     */
    private void reallyAck() {
        final Long[] seqs = getAndClearPendingAck();
        if (seqs == null || seqs.length <= 0) {
            return;
        }
        final long uid = mChannel.getRawUid();
        final JSONObject body = new JSONObject();
        final JSONObject headers = new JSONObject();
        try {
            headers.put("qos-level", mQosLevel);
            headers.put("long-uid", uid);

            body.put("seq", new JSONArray(seqs));
            mChannel.send(Cmd.QOS_UA_CMD_ACK, body, headers, new InKeChannelSendCallback() {
                @Override
                public void onSendSuccess() {
                    ConnLog.d(TAG, String.format("[%s] qos %s msg ack success: seq array = %s",
                        mChannel.getId(),
                        mQosLevel,
                        Arrays.toString(seqs)));
                }

                @Override
                public void onFailed(int code, String cause) {
                    ConnLog.d(TAG, String.format("[%s] qos %s msg ack failed: cause=%s",
                        mChannel.getId(),
                        mQosLevel, cause));
                }
            });
        } catch (JSONException e) {
            ConnLog.e(TAG, String.format("[%s] ack qos %s push failed (impossible)",
                mChannel.getId(),
                mQosLevel), e);
        }
    }

    private void recordPendingSeq(long seq) {
        synchronized (mSeqRecords) {
            mSeqRecords.add(seq);
        }
    }

    /**
     * Copying and clearing under one lock means a number added during a send goes into the next
     * batch and is never sent twice or lost.
     */
    private Long[] getAndClearPendingAck() {
        synchronized (mSeqRecords) {
            if (mSeqRecords.isEmpty()) {
                return null;
            }
            final Long[] seqs = mSeqRecords.toArray(new Long[0]);
            mSeqRecords.clear();
            if (seqs.length <= 0) {
                return null;
            } else {
                return seqs;
            }
        }
    }

    /**
     * Called for every accepted message; the unlocked read skips the lock once the task is
     * running, and the second check inside the lock stops two threads from both starting it.
     */
    private void scheduleAckTaskIfNeed() {
        // fast check
        if (isScheduling) {
            return;
        }
        // ensure just scheduleAckTask once
        synchronized (this) {
            if (isScheduling) {
                return;
            }
            isScheduling = true;
            scheduleAckTask();
        }
    }

    /**
     * Each run sends the pending batch and then schedules the next run with the interval read
     * again from the current configuration.
     */
    private void scheduleAckTask() {
        final ConnectionConfiguration config = ConfigurationManager.getConfig();
        final long interval = config.qosMsgAckIntervalInSecond;
        mCurrentFuture = config.executorService().schedule(() -> {
            // must first ack, than schedule anther ack task
            reallyAck();
            scheduleAckTask();
        }, interval, TimeUnit.SECONDS);
    }


}
