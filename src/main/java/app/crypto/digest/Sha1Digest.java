/*
 * Computes SHA-1 digests from 32-bit words. update gathers bytes into the 4-byte buffer and hands
 * each full group to appendBigEndianWord. That method packs the group big-endian into schedule and
 * runs processBlock on every sixteenth word, folding the block into hash0 to hash4. There is no
 * finishing step here, so a caller pads the message, writes the bit length into schedule[14] and
 * schedule[15], runs the last block and reads the hash fields. buffer and schedule must be
 * assigned, and reset called, before the first byte.
 */
package app.crypto.digest;

import common.HashCombiner;

public final class Sha1Digest {
    /**
     * Has to be 4 bytes long: update flushes it only once it is full, and appendBigEndianWord
     * reads exactly four bytes from it.
     */
    public byte[] buffer;
    public int bufferPos;
    public int hash0;
    public int hash1;
    public int hash2;
    public int hash3;
    public int hash4;
    /**
     * Needs at least 80 entries: 0 to 15 hold the current block and 16 to 79 the expanded words.
     */
    public int[] schedule;
    /**
     * Bytes of message so far; appendBigEndianWord does not count, so callers that feed whole
     * words add 4 themselves.
     */
    public long totalBytes;
    public int wordCount;

    public final void processBlock() {
        int[] sched = this.schedule;
        for (int i = 16; i < 80; i++) {
            int val = sched[i - 3] ^ sched[i - 8] ^ sched[i - 14] ^ sched[i - 16];
            sched[i] = (val << 1) | (val >>> 31);
        }
        int a = this.hash0;
        int b = this.hash1;
        int c = this.hash2;
        int d = this.hash3;
        int e = this.hash4;
        int idx = 0;
        // Each group runs 20 steps as four passes of five unrolled steps, moving idx by 20 per
        // group. New values go to t1, t2, t3, b and a, and the older ones, rotated left by 30,
        // land in e, d and c, so a to e are back in their usual roles after each pass.
        for (int i = 0; i < 4; i++) {
            // Choice function: where a bit of b is set the bit comes from c, otherwise from d.
            int t1 = HashCombiner.combine(((b & c) | (~b & d)) + ((a << 5) | (a >>> 27)), sched[idx], 1518500249, e);
            int b30 = (b >>> 2) | (b << 30);
            int t2 = HashCombiner.combine(((a & b30) | (~a & c)) + ((t1 << 5) | (t1 >>> 27)), sched[idx + 1], 1518500249, d);
            int a30 = (a >>> 2) | (a << 30);
            int t3 = HashCombiner.combine(((t1 & a30) | (~t1 & b30)) + ((t2 << 5) | (t2 >>> 27)), sched[idx + 2], 1518500249, c);
            e = (t1 >>> 2) | (t1 << 30);
            int next = idx + 4;
            b = HashCombiner.combine(((t2 & e) | (~t2 & a30)) + ((t3 << 5) | (t3 >>> 27)), sched[idx + 3], 1518500249, b30);
            d = (t2 >>> 2) | (t2 << 30);
            idx += 5;
            a = HashCombiner.combine(((t3 & d) | (~t3 & e)) + ((b << 5) | (b >>> 27)), sched[next], 1518500249, a30);
            c = (t3 >>> 2) | (t3 << 30);
        }
        for (int i = 0; i < 4; i++) {
            int t1 = HashCombiner.combine(((a << 5) | (a >>> 27)) + (b ^ c ^ d), sched[idx], 1859775393, e);
            int b30 = (b >>> 2) | (b << 30);
            int t2 = HashCombiner.combine(((t1 << 5) | (t1 >>> 27)) + (a ^ b30 ^ c), sched[idx + 1], 1859775393, d);
            int a30 = (a >>> 2) | (a << 30);
            int t3 = HashCombiner.combine(((t2 << 5) | (t2 >>> 27)) + (t1 ^ a30 ^ b30), sched[idx + 2], 1859775393, c);
            e = (t1 >>> 2) | (t1 << 30);
            int next = idx + 4;
            b = HashCombiner.combine(((t3 << 5) | (t3 >>> 27)) + (t2 ^ e ^ a30), sched[idx + 3], 1859775393, b30);
            d = (t2 >>> 2) | (t2 << 30);
            idx += 5;
            a = HashCombiner.combine(((b << 5) | (b >>> 27)) + (t3 ^ d ^ e), sched[next], 1859775393, a30);
            c = (t3 >>> 2) | (t3 << 30);
        }
        // Majority function: each bit takes the value held by at least two of b, c and d.
        for (int i = 0; i < 4; i++) {
            int t1 = HashCombiner.combine((((c | d) & b) | (c & d)) + ((a << 5) | (a >>> 27)), sched[idx], -1894007588, e);
            int b30 = (b >>> 2) | (b << 30);
            int t2 = HashCombiner.combine((((b30 | c) & a) | (b30 & c)) + ((t1 << 5) | (t1 >>> 27)), sched[idx + 1], -1894007588, d);
            int a30 = (a >>> 2) | (a << 30);
            int t3 = HashCombiner.combine((((a30 | b30) & t1) | (a30 & b30)) + ((t2 << 5) | (t2 >>> 27)), sched[idx + 2], -1894007588, c);
            e = (t1 >>> 2) | (t1 << 30);
            int next = idx + 4;
            b = HashCombiner.combine((((e | a30) & t2) | (e & a30)) + ((t3 << 5) | (t3 >>> 27)), sched[idx + 3], -1894007588, b30);
            d = (t2 >>> 2) | (t2 << 30);
            idx += 5;
            a = HashCombiner.combine((((d | e) & t3) | (d & e)) + ((b << 5) | (b >>> 27)), sched[next], -1894007588, a30);
            c = (t3 >>> 2) | (t3 << 30);
        }
        for (int i = 0; i <= 3; i++) {
            int t1 = HashCombiner.combine(((a << 5) | (a >>> 27)) + (b ^ c ^ d), sched[idx], -899497514, e);
            int b30 = (b >>> 2) | (b << 30);
            int t2 = HashCombiner.combine(((t1 << 5) | (t1 >>> 27)) + (a ^ b30 ^ c), sched[idx + 1], -899497514, d);
            int a30 = (a >>> 2) | (a << 30);
            int t3 = HashCombiner.combine(((t2 << 5) | (t2 >>> 27)) + (t1 ^ a30 ^ b30), sched[idx + 2], -899497514, c);
            e = (t1 >>> 2) | (t1 << 30);
            int next = idx + 4;
            b = HashCombiner.combine(((t3 << 5) | (t3 >>> 27)) + (t2 ^ e ^ a30), sched[idx + 3], -899497514, b30);
            d = (t2 >>> 2) | (t2 << 30);
            idx += 5;
            a = HashCombiner.combine(((b << 5) | (b >>> 27)) + (t3 ^ d ^ e), sched[next], -899497514, a30);
            c = (t3 >>> 2) | (t3 << 30);
        }
        this.hash0 += a;
        this.hash1 += b;
        this.hash2 += c;
        this.hash3 += d;
        this.hash4 += e;
        // Zeroing words 0 to 15 lets a caller leave the unused words of a final block at zero and
        // set only words 14 and 15 for the length.
        this.wordCount = 0;
        for (int i = 0; i < 16; i++) {
            sched[i] = 0;
        }
    }

    public final void appendBigEndianWord(int offset, byte[] data) {
        // The first byte needs no & 255 because shifting by 24 drops its sign-extended bits; bytes
        // 01 02 03 04 give 0x01020304.
        int word = (data[offset + 3] & 255) | ((data[offset] << 24) | ((data[offset + 1] & 255) << 16) | ((data[offset + 2] & 255) << 8));
        int[] sched = this.schedule;
        int i = this.wordCount;
        sched[i] = word;
        this.wordCount = i + 1;
        if (this.wordCount == 16) {
            processBlock();
        }
    }

    public final void reset() {
        this.totalBytes = 0L;
        this.bufferPos = 0;
        for (int i = 0; i < this.buffer.length; i++) {
            this.buffer[i] = 0;
        }
        this.hash0 = 1732584193;
        this.hash1 = -271733879;
        this.hash2 = -1732584194;
        this.hash3 = 271733878;
        this.hash4 = -1009589776;
        this.wordCount = 0;
        int i = 0;
        while (true) {
            int[] sched = this.schedule;
            if (i == sched.length) {
                return;
            }
            sched[i] = 0;
            i++;
        }
    }

    public final void update(byte value) {
        byte[] buf = this.buffer;
        int i = this.bufferPos;
        this.bufferPos = i + 1;
        buf[i] = value;
        if (this.bufferPos == buf.length) {
            appendBigEndianWord(0, buf);
            this.bufferPos = 0;
        }
        this.totalBytes++;
    }
}
