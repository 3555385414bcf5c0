/*
 * A symmetric stream cipher. initKey builds a 256-entry permutation from the key, and base walks
 * that permutation to produce keystream bytes that are XORed onto the data. Calling base again on
 * the output with the same key restores the input.
 */
package com.wellara.luban.tcpping.conn.utils.crypto;

public class Rc4 {

    public static byte[] base(byte[] data, String key) {

        int x = 0;
        int y = 0;
        // A fresh state on each call means every message starts the keystream from its beginning.
        byte[] key2 = initKey(key);
        int xorIndex;

        byte[] result = new byte[data.length];

        // For each byte, x advances, y mixes in state[x], the two entries swap, and their sum mod
        // 256 picks the keystream byte.
        for (int i = 0; i < data.length; i++) {
            x = (x + 1) & 0xff;
            y = ((key2[x] & 0xff) + y) & 0xff;

            byte tmp = key2[x];
            key2[x] = key2[y];
            key2[y] = tmp;

            xorIndex = ((key2[x]&0xff) + (key2[y]&0xff)) & 0xff;
            result[i] = (byte) (data[i] ^ key2[xorIndex]);
        }
        return result;
    }

    private static byte[] initKey(String aKey) {
        // getBytes uses the platform default charset, so both sides must agree on it for non-ASCII
        // keys.
        byte[] key = aKey.getBytes();
        byte[] state = new byte[256];

        for (int i = 0; i < 256; i++) {
            state[i] = (byte) i;
        }


        if (key.length == 0) {
            return null;
        }

        int keyIndex = 0;
        int stateIndex = 0;
        for (int i = 0; i < 256; i++) {
            // Key bytes repeat cyclically; e.g. a 5-byte key uses key[0] again at i = 5.
            stateIndex = ((key[keyIndex] & 0xff) + (state[i] & 0xff) + stateIndex) & 0xff;
            byte tmp = state[i];
            state[i] = state[stateIndex];
            state[stateIndex] = tmp;
            keyIndex = (keyIndex + 1) % key.length;

        }
        return state;
    }


}
