/*
 * Encodes and decodes the connection's wire packet: a fixed 26-byte big-endian head, then a UTF-8
 * JSON header and a body whose lengths the head declares. encode and read mirror each other. Both
 * take an optional Rc4Manager that touches only the body, so the head and header always travel in
 * clear.
 */
package com.wellara.luban.comm.conn.core.codec.packet;

import com.wellara.luban.comm.conn.core.crypto.Rc4Manager;
import com.wellara.luban.comm.conn.core.uint.UInt16;
import com.wellara.luban.comm.conn.core.uint.UInt32;
import com.wellara.luban.comm.conn.core.uint.UInt64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * 长连接数据包，收发同一格式（大端）：
 * magic(2) cmd(2) rescode(2) uid(8) seq(4) headerLength(4) bodyLength(4) header(JSON, 可为空) body
 */
public class InKeConnPacket {

    public static final UInt16 MAGIC = UInt16.of(0x494B);
    /**
     * 2+2+2+8+4+4+4 bytes for magic, cmd, rescode, uid, seq and the two lengths.
     */
    private static final int HEAD_LENGTH = 26;
    /**
     * 16 << 20 is 16 MiB, the largest header or body that read accepts.
     */
    private static final long MAX_LENGTH = 16 << 20;

    public final UInt16 cmd;
    public final UInt16 rescode;
    public final UInt64 uid;
    public final UInt32 seq;
    public final JSONObject header;
    private final byte[] body;

    public InKeConnPacket(UInt16 cmd, UInt16 rescode, UInt64 uid, UInt32 seq, JSONObject header, byte[] body) {
        this.cmd = cmd;
        this.rescode = rescode;
        this.uid = uid;
        this.seq = seq;
        // A null header or body is replaced with an empty one, so encode never has to check.
        this.header = header == null ? new JSONObject() : header;
        this.body = body == null ? new byte[0] : body;
    }

    public byte[] getBody() {
        return body;
    }

    /**
     * 编码；rc4 不为空时按命令加密包体
     */
    public byte[] encode(Rc4Manager rc4) {
        // An empty header object is sent as zero bytes rather than "{}", and read turns zero bytes
        // back into an empty header.
        final byte[] h = header.length() == 0 ? new byte[0] : header.toString().getBytes(StandardCharsets.UTF_8);
        final byte[] b = rc4 == null ? body : rc4.encrypt(cmd, body);
        // Sized exactly, e.g. an empty header and a 10-byte body give 26+0+10 = 36 bytes, so
        // array() is the whole packet; ByteBuffer defaults to big-endian.
        final ByteBuffer buffer = ByteBuffer.allocate(HEAD_LENGTH + h.length + b.length);
        MAGIC.writeToByteBuffer(buffer);
        cmd.writeToByteBuffer(buffer);
        rescode.writeToByteBuffer(buffer);
        buffer.putLong(uid.rawValue);
        seq.writeToByteBuffer(buffer);
        UInt32.of(h.length).writeToByteBuffer(buffer);
        // This is the length of the body after encryption, which is the byte count that follows.
        UInt32.of(b.length).writeToByteBuffer(buffer);
        buffer.put(h).put(b);
        return buffer.array();
    }

    /**
     * 读取一个完整的包；rc4 不为空时按命令解密包体
     */
    public static InKeConnPacket read(DataInputStream in, Rc4Manager rc4) throws IOException {
        final byte[] head = new byte[HEAD_LENGTH];
        // readFully blocks until all 26 bytes arrive and throws EOFException if the stream ends
        // first.
        in.readFully(head);
        final ByteBuffer buffer = ByteBuffer.wrap(head);
        if (!MAGIC.equals(UInt16.readFromByteBuffer(buffer))) {
            throw new IOException("bad magic");
        }
        final UInt16 cmd = UInt16.readFromByteBuffer(buffer);
        final UInt16 rescode = UInt16.readFromByteBuffer(buffer);
        final UInt64 uid = UInt64.of(buffer.getLong());
        final UInt32 seq = UInt32.readFromByteBuffer(buffer);
        final long hl = UInt32.readFromByteBuffer(buffer).longValue();
        final long bl = UInt32.readFromByteBuffer(buffer).longValue();
        // Checked before allocating, so a corrupt length cannot demand a huge array; values within
        // the cap also fit the int casts below.
        if (hl > MAX_LENGTH || bl > MAX_LENGTH) {
            throw new IOException("packet too large");
        }
        final byte[] h = new byte[(int) hl];
        final byte[] b = new byte[(int) bl];
        in.readFully(h);
        in.readFully(b);
        try {
            // The body is decrypted only after the header has parsed; a bad header raises
            // IOException with the JSONException as cause.
            final JSONObject header = h.length == 0 ? null : new JSONObject(new String(h, StandardCharsets.UTF_8));
            return new InKeConnPacket(cmd, rescode, uid, seq, header, rc4 == null ? b : rc4.decrypt(cmd, b));
        } catch (JSONException e) {
            throw new IOException("bad header", e);
        }
    }

    @Override
    public String toString() {
        // Leaves out uid and body.
        return "InKeConnPacket{cmd=" + cmd + ", rescode=" + rescode + ", seq=" + seq.longValue() + ", header=" + header + '}';
    }
}
