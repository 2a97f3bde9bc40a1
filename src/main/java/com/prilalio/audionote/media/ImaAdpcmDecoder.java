/*
 * Decodes IMA ADPCM packets of 34 bytes per channel into 16-bit samples, then passes each decoded
 * buffer through a VolumeLimiter. Each packet starts with a 2-byte header holding a predictor and
 * a step index, followed by 32 bytes of 4-bit codes. The per-channel predictor and step index
 * persist between calls, so consecutive buffers continue one decoding run. Only the last channel
 * of each packet is decoded, so the output holds 64 mono samples per packet.
 */
package com.prilalio.audionote.media;

public class ImaAdpcmDecoder extends PcmDecoder {
    final PcmFeeder owner; 
    /**
     * Standard IMA ADPCM step sizes, 89 entries indexed 0 to 88.
     */
    final int steps[] = {
        7,     8,     9,     10,    11,    12,    13,    14,
        16,    17,    19,    21,    23,    25,    28,    31,
        34,    37,    41,    45,    50,    55,    60,    66,
        73,    80,    88,    97,    107,   118,   130,   143,
        157,   173,   190,   209,   230,   253,   279,   307,
        337,   371,   408,   449,   494,   544,   598,   658,
        724,   796,   876,   963,   1060,  1166,  1282,  1411,
        1552,  1707,  1878,  2066,  2272,  2499,  2749,  3024,
        3327,  3660,  4026,  4428,  4871,  5358,  5894,  6484,
        7132,  7845,  8630,  9493,  10442, 11487, 12635, 13899,
        15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794,
        32767
    };
    /**
     * Indexed by the whole 4-bit code. Magnitudes 0 to 3 step the index down by 1, and 4 to 7
     * raise it by 2, 4, 6 or 8. The sign bit has no effect, so both halves match.
     */
    final int[] indexAdjust =
        { -1, -1, -1, -1, 2, 4, 6, 8,
                -1, -1, -1, -1, 2, 4, 6, 8 };
    private VolumeLimiter limiter;
    
    private int channelCount;
    /**
     * Running state per channel, carried from one decodeBlocks call to the next.
     */
    private int predictors[];
    private int[] stepIndices;
    
    public ImaAdpcmDecoder(PcmFeeder owner, double sampleRate, int channelCount) {
        this.owner = owner;
        // The window is the sample rate, so the limiter's ramps last a fixed fraction of a second.
        this.limiter = new VolumeLimiter((int) sampleRate);
        this.channelCount = channelCount;
        predictors = new int[channelCount];
        stepIndices = new int[channelCount];
    }
    
    @Override
    public short[] decodeBlocks(byte[] blocks, int blockAlign, int length) {
        // A length of -1, as passed by decode, means the whole array.
        int len = (length == -1) ? blocks.length : length;
        // A trailing partial block is ignored.
        int blockCount = len / blockAlign;
        short[] samples = new short[64 * blockCount];
        int j = 0;
        //Decode each block
        for (int i = 0; i < blockCount; i++) {
            for (int channel = 0; channel < channelCount; channel++) {
                // Only the last channel is decoded; clamp its step index into range
                if (channel >= (channelCount-1)) {
                    if (stepIndices[channel] < 0) {
                        stepIndices[channel] = 0;
                    } else if (stepIndices[channel] > 88) {
                        stepIndices[channel] = 88;
                    }

                    // Get the step size from memory
                    int step = steps[stepIndices[channel]];

                    // Read the first two bytes
                    int data = (((int)(blocks[blockAlign*i+channel*34]&0xff))<<8)
                    |((int)(blocks[blockAlign*i+1+channel*34]&0xff));
                    
                    // Parse the segment header
                    int stepIndex = data & 0x007F; // low seven bits
                    // The predictor keeps its place in the high bits, so it is already on the
                    // 16-bit scale. Example: data 0x8105 gives step index 5 and predictor 0x8100,
                    // whose sign bit makes it 0x8100 - 0x10000 = -32512.
                    int predictor = data & 0xFF80; // high nine bits
                    
                    // If the sign bit is set, make the value negative
                    if ((0x8000 & predictor) > 0) {
                        predictor -= 0x010000;
                    }
                    
                    // If the stepIndex hasn't changed and the predictor
                    // is close to the current one, the header is ignored.
                    if (stepIndices[channel] == stepIndex) {
                        int diff = predictor - predictors[channel];
                        if (diff < 0) diff = -diff;
                        if (diff > 127) {
                            stepIndices[channel] = stepIndex;
                            predictors[channel] = predictor;
                        }
                    } else {
                        predictors[channel] = predictor;
                        stepIndices[channel] = stepIndex;
                    }
                    
                    // Values 2-33 represent 32 total bytes or 64 samples
                    for (int k=2; k < 34; k++) {
                        // Read each byte, separating into two samples
                        for (int l = 0; l < 2; l++) {
                            // Read the byte holding both nibbles
                            int sample = blocks[blockAlign*i+k+channel*34];
                            // The low nibble is taken first, then the high one. The mask keeps 4
                            // bits even though the byte is sign-extended.
                            int nibble = sample >> l*4 & 0x0f;
                            
                            // The previous code's adjustment can push the index outside 0..88, so
                            // it is clamped before the lookup.
                            stepIndices[channel] = Math.max(0, Math.min(88, stepIndices[channel]));
                            step = steps[stepIndices[channel]];
                            
                            stepIndices[channel] += indexAdjust[nibble];
                            int diff = (step >> 3);
                            // diff is step/8 plus step, step/2 and step/4 for bits 2, 1 and 0.
                            // Example: step 16 with code 0x5 gives 2 + 16 + 4 = 22, which is
                            // added; code 0xD subtracts the same 22.
                            if ((nibble & 0x04) > 0) diff += step;
                            if ((nibble & 0x02) > 0) diff += step >> 1;
                            if ((nibble & 0x01) > 0) diff += step >> 2;
                            if ((nibble & 0x08) > 0) predictors[channel] -= diff;
                            else predictors[channel] += diff;
                            // Held to the short range so the cast below cannot wrap.
                            predictors[channel] = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, predictors[channel]));
                            samples[j++] = (short) predictors[channel];
                        }
                    }
                }
            }
        }
        
        // One gain decision covers the whole buffer decoded in this call.
        limiter.limit(samples);
        
        return samples;
    }
}
