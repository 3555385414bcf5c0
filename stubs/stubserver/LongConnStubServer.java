/*
 * Stand-in for the app's long-connection message server (a remote service, not part of this
 * project): a small working server on loopback, port chosen at start, speaking the same frame
 * format as InKeConnPacket (big-endian: magic 0x494B, cmd, rescode, uid, seq, headerLength,
 * bodyLength, JSON header, body). It holds an RSA key pair whose public half the caller hands to the
 * client's configuration, answers handshake (RC4 session key encrypted with the client's random
 * key), login, ping (0x4000, echoed unencrypted) and any other request (same cmd and seq, empty
 * body: so subscribe / unsubscribe are answered) and pushes on request (QoS groups too). It can
 * drop connections, answer a command with an error rescode, stay silent, or expire its RSA key, so
 * every client branch can be driven. Every request (QoS acks too) is recorded, decrypted.
 */
package stubserver;

import com.wellara.luban.comm.conn.core.constant.Cmd;
import com.wellara.luban.comm.conn.core.constant.ResCode;
import com.wellara.luban.comm.conn.core.crypto.RsaKey;
import com.wellara.luban.comm.conn.core.uint.UInt16;
import com.wellara.luban.tcpping.conn.utils.crypto.Rc4;

import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;

public class LongConnStubServer implements Closeable {

    /** tcpping Cmd.PING: answered with a pong (same cmd and seq, body echoed, no encryption) */
    public static final int PING = 0x4000;
    /** answer(cmd, SILENT): never answer that command */
    public static final int SILENT = -1;
    private static final int HANDSHAKE = Cmd.HAND_SHAKE_USER_CONNECTION.intValue();
    private static final int LOGIN = Cmd.LOGIN.intValue();

    /** One frame as received (body decrypted, raw as on the wire) or sent. */
    public static class Frame {
        public int cmd;
        public int rescode;
        public long uid;
        public int seq;
        public String header;
        public byte[] raw;
        public byte[] body;

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** One accepted client: its socket, session key (after handshake) and logged-in uid. */
    public class Client {
        final Socket socket;
        final DataOutputStream out;
        public volatile String sessionKey;
        public volatile long loginUid;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }
    }

    public final List<Frame> received = new CopyOnWriteArrayList<>();
    public final List<Client> clients = new CopyOnWriteArrayList<>();
    private final Map<Integer, Integer> mAnswers = new ConcurrentHashMap<>();
    private final ServerSocket mServer;
    private volatile KeyPair mKeyPair;
    private volatile int mPublicId = 1;
    private volatile Boolean mExpireRsa;

    public LongConnStubServer() throws Exception {
        mKeyPair = newKeyPair();
        mServer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        final Thread acceptor = new Thread(this::acceptLoop, "long-conn-stub");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public String host() {
        return mServer.getInetAddress().getHostAddress();
    }

    public int port() {
        return mServer.getLocalPort();
    }

    /** The current public key, to hand to the client's configuration. */
    public RsaKey rsaKey() {
        return new RsaKey(mPublicId, Base64.getEncoder().encodeToString(mKeyPair.getPublic().getEncoded()));
    }

    /** From now on answer cmd with this rescode (0: normal answer, SILENT: no answer). */
    public void answer(int cmd, int rescode) {
        mAnswers.put(cmd, rescode);
    }

    /**
     * The next handshake is answered with an RSA_KEY_EXPIRED notice (cmd SERVER_CRYPTO) whose body,
     * encrypted with the client's random key, is a new public key (after which the server uses the
     * new pair), or an unreadable body when badBody.
     */
    public void expireRsaKey(boolean badBody) {
        mExpireRsa = badBody;
    }

    /** Closes every client connection. */
    public void dropConnections() {
        for (Client c : clients) {
            closeQuietly(c.socket);
        }
    }

    /** Frames received with this cmd. */
    public List<Frame> received(int cmd) {
        final List<Frame> frames = new ArrayList<>();
        for (Frame f : received) {
            if (f.cmd == cmd) {
                frames.add(f);
            }
        }
        return frames;
    }

    /** Sends a frame to a client; the body is encrypted with its session key unless Cmd says not. */
    public void send(Client c, int cmd, int rescode, long uid, int seq, String header, byte[] body) throws IOException {
        final String key = c.sessionKey;
        final byte[] b = key != null && body.length > 0 && !Cmd.UN_DECRYPT_CMD_S.contains(UInt16.of(cmd))
                ? Rc4.base(body, key) : body;
        final byte[] h = header == null ? new byte[0] : header.getBytes(StandardCharsets.UTF_8);
        synchronized (c.out) {
            c.out.writeShort(0x494B);
            c.out.writeShort(cmd);
            c.out.writeShort(rescode);
            c.out.writeLong(uid);
            c.out.writeInt(seq);
            c.out.writeInt(h.length);
            c.out.writeInt(b.length);
            c.out.write(h);
            c.out.write(b);
            c.out.flush();
        }
    }

    /** Pushes a frame (cmd PUSH, seq 0, so it answers no request) with this header and body to every client. */
    public void push(JSONObject header, String body) throws IOException {
        for (Client c : clients) {
            send(c, Cmd.PUSH.intValue(), 0, c.loginUid, 0, header == null ? null : header.toString(),
                    body.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Pushes one group of QoS messages of a level, one per link seq; the last one ends the group when groupEnd. */
    public void pushQos(int level, boolean groupEnd, long... linkSeqs) throws Exception {
        for (int i = 0; i < linkSeqs.length; i++) {
            push(new JSONObject().put("qos-level", level).put("link-seq", linkSeqs[i])
                    .put("group-end", groupEnd && i == linkSeqs.length - 1), new JSONObject().put("seq", linkSeqs[i]).toString());
        }
    }

    @Override
    public void close() {
        closeQuietly(mServer);
        dropConnections();
    }

    private void acceptLoop() {
        while (!mServer.isClosed()) {
            try {
                final Client c = new Client(mServer.accept());
                clients.add(c);
                final Thread reader = new Thread(() -> readLoop(c), "long-conn-stub-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void readLoop(Client c) {
        try {
            final DataInputStream in = new DataInputStream(new BufferedInputStream(c.socket.getInputStream()));
            while (true) {
                final Frame f = new Frame();
                if (in.readUnsignedShort() != 0x494B) {
                    throw new IOException("bad magic");
                }
                f.cmd = in.readUnsignedShort();
                f.rescode = in.readUnsignedShort();
                f.uid = in.readLong();
                f.seq = in.readInt();
                final byte[] h = new byte[in.readInt()];
                f.raw = new byte[in.readInt()];
                in.readFully(h);
                in.readFully(f.raw);
                f.header = new String(h, StandardCharsets.UTF_8);
                final String key = c.sessionKey;
                f.body = key != null && f.raw.length > 0 && !Cmd.UN_ENCRYPT_CMD_S.contains(UInt16.of(f.cmd))
                        ? Rc4.base(f.raw, key) : f.raw;
                received.add(f);
                handle(c, f);
            }
        } catch (Exception e) {
            closeQuietly(c.socket);
            clients.remove(c);
        }
    }

    private void handle(Client c, Frame f) throws Exception {
        final int rescode = mAnswers.getOrDefault(f.cmd, 0);
        if (rescode == SILENT) {
            return;
        }
        if (f.cmd == HANDSHAKE) {
            c.sessionKey = null;
            handshake(c, f, rescode);
            return;
        }
        if (f.cmd == Cmd.QOS_UA_CMD_ACK.intValue()) {
            return; // acks are only recorded
        }
        if (f.cmd == PING) {
            send(c, f.cmd, rescode, f.uid, f.seq, f.header, f.body);
            return;
        }
        byte[] body = new byte[0];
        if (f.cmd == LOGIN && rescode == 0) {
            c.loginUid = new JSONObject(f.bodyText()).getLong("uid");
            body = new JSONObject().put("uid", c.loginUid).toString().getBytes(StandardCharsets.UTF_8);
        }
        send(c, f.cmd, rescode, f.uid, f.seq, null, body);
    }

    private void handshake(Client c, Frame f, int rescode) throws Exception {
        final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, mKeyPair.getPrivate());
        final String randomKey;
        try {
            randomKey = new String(cipher.doFinal(f.raw), StandardCharsets.UTF_8);
        } catch (Exception e) {
            send(c, f.cmd, 500, f.uid, f.seq, null, new byte[0]);
            return;
        }
        final Boolean expire = mExpireRsa;
        if (expire != null) {
            mExpireRsa = null;
            String notice = "not a key";
            if (!expire) {
                mKeyPair = newKeyPair();
                mPublicId++;
                notice = new JSONObject().put("public_id", mPublicId).put("public_key", rsaKey().publicKey).toString();
            }
            send(c, Cmd.SERVER_CRYPTO.intValue(), ResCode.RSA_KEY_EXPIRED.intValue(), f.uid, f.seq, null,
                    Rc4.base(notice.getBytes(StandardCharsets.UTF_8), randomKey));
            return;
        }
        if (rescode != 0) {
            send(c, f.cmd, rescode, f.uid, f.seq, null, new byte[0]);
            return;
        }
        final String sessionKey = UUID.randomUUID().toString();
        final byte[] body = new JSONObject().put("key", sessionKey).toString().getBytes(StandardCharsets.UTF_8);
        send(c, f.cmd, 0, f.uid, f.seq, null, Rc4.base(body, randomKey));
        c.sessionKey = sessionKey;
    }

    private static KeyPair newKeyPair() throws Exception {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
