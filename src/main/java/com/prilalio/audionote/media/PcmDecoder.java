/*
 * Base for block decoders; decode passes -1 so the whole array is decoded.
 */
package com.prilalio.audionote.media;

public abstract class PcmDecoder {
    public short[] decode(byte[] blocks, int blockAlign) {
        return decodeBlocks(blocks, blockAlign, -1);
    }
    public abstract short[] decodeBlocks(byte[] blocks, int blockAlign, int length);
}
