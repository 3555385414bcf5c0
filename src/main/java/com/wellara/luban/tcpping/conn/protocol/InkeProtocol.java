/*
 * Encodes and decodes one frame of the binary protocol on a Netty ByteBuf: a fixed 26-byte head,
 * then the header and body whose lengths the head carries. encode writes the fields in head order
 * and takes the lengths from the arrays. decode reads them back in the same order and returns null
 * until a whole frame is buffered.
 */
package com.wellara.luban.tcpping.conn.protocol;

import com.wellara.luban.tcpping.conn.codec.uint.UInt16;
import com.wellara.luban.tcpping.conn.codec.uint.UInt32;
import com.wellara.luban.tcpping.conn.codec.uint.UInt64;

import io.netty.buffer.ByteBuf;

/**
 * 协议包，与长连接同一帧格式（大端）：
 * magic(UInt16) cmd(UInt16) rescode(UInt16) uid(UInt64) seq(UInt32) headerLength(UInt32) bodyLength(UInt32) header body
 */
public class InkeProtocol {
    public static final UInt16 MAGIC = UInt16.of(0x494B);
    /**
     * 2 + 2 + 2 + 8 + 4 + 4 + 4 bytes, covering magic, cmd, rescode, uid, seq and the two length
     * fields.
     */
    public static final int FIXED_LENGTH = 26;

    public UInt16 cmd;
    /**
     * rescode starts at 0 and the header starts empty, so a frame built with the public
     * constructor always has header length 0.
     */
    public UInt16 rescode = UInt16.of(0);
    public UInt64 uid = UInt64.of(0);
    public UInt32 seq = UInt32.of(0);
    public byte[] header = new byte[0];
    public byte[] body = new byte[0];

    public InkeProtocol(UInt16 cmd, UInt64 uid, UInt32 seq, byte[] body) {
        this.cmd = cmd;
        this.uid = uid;
        this.seq = seq;
        this.body = body;
    }

    /**
     * Used only by decode, which sets every field itself.
     */
    private InkeProtocol() {
    }

    public void encode(ByteBuf out) {
        MAGIC.writeToByteBuf(out);
        cmd.writeToByteBuf(out);
        rescode.writeToByteBuf(out);
        uid.writeToByteBuf(out);
        seq.writeToByteBuf(out);
        // Worked frame: an empty header and a 3-byte body give lengths 0 and 3, for 26 + 3 = 29
        // bytes in total.
        UInt32.of(header.length).writeToByteBuf(out);
        UInt32.of(body.length).writeToByteBuf(out);
        out.writeBytes(header);
        out.writeBytes(body);
    }

    /**
     * 读出一个完整的包；数据不足时不移动读位置并返回 null
     */
    public static InkeProtocol decode(ByteBuf in) {
        if (in.readableBytes() < FIXED_LENGTH) {
            return null;
        }
        in.markReaderIndex();
        if (!MAGIC.equals(UInt16.readFromByteBuf(in))) {
            // A wrong magic throws instead of returning null.
            throw new IllegalStateException("bad magic");
        }
        InkeProtocol p = new InkeProtocol();
        p.cmd = UInt16.readFromByteBuf(in);
        p.rescode = UInt16.readFromByteBuf(in);
        p.uid = UInt64.readFromByteBuf(in);
        p.seq = UInt32.readFromByteBuf(in);
        long headerLength = UInt32.readFromByteBuf(in).longValue();
        long bodyLength = UInt32.readFromByteBuf(in).longValue();
        // Continuing the worked frame: 28 readable bytes of that 29-byte frame pass the 26-byte
        // check but fail here. The reader index rewinds, so all 28 bytes wait for the next call.
        if (in.readableBytes() < headerLength + bodyLength) {
            in.resetReaderIndex();
            return null;
        }
        p.header = new byte[(int) headerLength];
        in.readBytes(p.header);
        p.body = new byte[(int) bodyLength];
        in.readBytes(p.body);
        return p;
    }
}
