/*
 * Encodes one block of interleaved 16-bit samples into 4-bit codes, one channel at a time. encode
 * zeroes the area after the header and calls searchBestPredictor for each channel.
 * searchBestPredictor scores every row of coefficientSets with trialEncode, both with the current
 * step and with an adjusted start step. It then encodes once more with output enabled, which
 * writes the header fields and the codes. Each channel's slot in stepTable is left holding the
 * step reached at the end of the block, and the next call starts from it.
 */
package com.prilalio.audionote.media;

public class AdpcmEncoder {	

    /**
     * Each row holds two predictor weights in 1/256 units. They apply to the most recent and the
     * previous decoded sample, and the row index is stored as the channel's predictor byte.
     */
    static final int[][] coefficientSets = {
    	    {   256, 0  },
    	    {   512, -256  },
    	    {   0, 0  },
    	    {   192,  64  },
    	    {   240, 0  },
    	    {   460, -208  },
    	    {   392, -232  }
    };

    /**
     * Indexed by the code's low nibble, so codes -8..-1 use entries 8..15. An entry of 230 shrinks
     * the step to about 0.9 times its value, and 768 triples it.
     */
    static private final int[] STEP_TABLE = {
        230, 230, 230, 230, 307, 409, 512, 614,
        768, 614, 512, 409, 307, 230, 230, 230
    };

    // Encodes one channel with the given predictor and returns the RMS error;
    // with an output block it also writes the block header and the nibbles.
    private int trialEncode(int init, int stride,
            int[] encoderState, int[] coefficients, int[] input,
            int length, int[] stepTable, int index,
            byte[] output) {
    	
    	// The first two samples of the channel go whole into the header, so coding starts at the
    	// third frame and stops before frame length.
    	int position = init + 2 * stride;
    	int limit = length * stride;

    	int histCoeffs_0 = encoderState[0];
    	int histCoeffs_1 = encoderState[1];
    	
        int actualSample = input[init + stride] - histCoeffs_0;
        int evalScale = input[init] - histCoeffs_1;
        double errorSquared = (double) (actualSample * actualSample) + evalScale * evalScale;

        int currentStep = stepTable[index];

    	// writePos0 is the first byte after the 7-bytes-per-channel header. writePos1 counts bits,
    	// 4 per code, so with stride 2 channel 0 fills high nibbles and channel 1 fills low
    	// nibbles of the same bytes.
    	int writePos0 = 7 * stride;
    	int writePos1 = init * 4;
        if (output != null) {
	    	// Header fields are little-endian and interleaved by channel. For mono the step goes
	    	// at bytes 1-2 and the history samples at 3-4 and 5-6; in stereo, channel 1 uses 4-5,
	    	// 8-9 and 12-13.
	    	int tmpPos = stride + init * 2;
	        output[tmpPos] = (byte)currentStep;
	        output[tmpPos + 1] = (byte)(currentStep >> 8);
	        tmpPos += stride * 2;
	        output[tmpPos] = (byte)histCoeffs_0;
	        output[tmpPos + 1] = (byte)(histCoeffs_0 >> 8);
	        tmpPos += stride * 2;
	        output[tmpPos] = (byte)histCoeffs_1;
	        output[tmpPos + 1] = (byte)(histCoeffs_1 >> 8);
        }
        while (position < limit) {
            int estSample = (histCoeffs_0 * coefficients[0] + histCoeffs_1 * coefficients[1]) >> 8;
            int error = input[position] - estSample;
            // Rounds error/step to the nearest code, offset by 8 so that the clamp to 0..15
            // becomes -8..7. For example, step 16 and error 40 give (40+128+8)/16 = 11, which is
            // code 3 and decodes to est+48.
            int encodedSample = (error + (currentStep << 3) + (currentStep >> 1)) / currentStep;
            if (encodedSample < 0) encodedSample = 0; else if (encodedSample > 15) encodedSample = 15;
            encodedSample -= 8;

            int decodedSample = estSample + encodedSample * currentStep;
            if (decodedSample < -32768) decodedSample = -32768;
            else if (decodedSample > 32767) decodedSample = 32767;
            actualSample = input[position] - decodedSample;
            errorSquared += actualSample * actualSample;
            if (output != null) {
	            int nibblePos = writePos0 + (writePos1 >> 3);
	            // OR-ing relies on encode having zeroed these bytes.
	            output[nibblePos] |= (writePos1 & 0x4) != 0 ? (byte)(encodedSample & 0x0F) : (byte)(encodedSample << 4); 
	            writePos1 += 4 * stride;
            }
            // For example, code 3 at step 16 gives 230*16>>8 = 14, which the floor raises to 16.
            currentStep = (STEP_TABLE[encodedSample & 0x0F] * currentStep) >> 8;
            if (currentStep < 0x10) currentStep = 0x10;
            position += stride;
            histCoeffs_1 = histCoeffs_0;
            histCoeffs_0 = decodedSample;
        }
        stepTable[index] = currentStep;
        return (int) Math.sqrt(errorSquared / length);
    }

    private void searchBestPredictor(int offset, int stride, int[] inputBuffer, int size,
            int[] stepTable, int stepIndex, byte[] outputBlock) {
        int size2 = size / 2;
        if (size2 > 32) size2 = 32;

        if (stepTable[stepIndex] < 16) 	stepTable[stepIndex] = 16;
    	int[] decodeWindow = new int[2];		
    	int[] tmpStepTable = new int[1];
    	int[] trialStepTable = new int[1];

        decodeWindow[1] = inputBuffer[offset];
        decodeWindow[0] = inputBuffer[offset + stride];

        int bestError = 0;
        byte bestIndex = 0;
        int bestStepIndex = 0;
        for (int i = 0; i < coefficientSets.length; i++) {
            tmpStepTable[0] = stepTable[stepIndex];
            int startStepIndex = tmpStepTable[0];
            int error = trialEncode(offset, stride,
	                    decodeWindow, coefficientSets[i],
	                    inputBuffer, size, tmpStepTable, 0, null);
            trialStepTable[0] = startStepIndex;
            trialEncode(offset, stride,
	                    decodeWindow, coefficientSets[i],
	                    inputBuffer, size2, trialStepTable, 0, null);
            // Blends the step adapted over the short run into the start step at 3:1, so start 100
            // and adapted 300 give 150. It is copied because the third trial overwrites
            // tmpStepTable.
            tmpStepTable[0] = (3 * startStepIndex + trialStepTable[0]) / 4;
            trialStepTable[0] = tmpStepTable[0];
            int error2 = trialEncode(offset, stride,
	                    decodeWindow, coefficientSets[i],
	                    inputBuffer, size, tmpStepTable, 0, null);
            // Keeps the start step with the lower RMS for this row, preferring the unadjusted one
            // on a tie.
            if (i == 0 || error < bestError || error2 < bestError) {
                if (error <= error2) {
                    bestError = error;
                    bestIndex = (byte) i;
                    bestStepIndex = startStepIndex;
                } else {
                    bestError = error2;
                    bestIndex = (byte) i;
                    bestStepIndex = trialStepTable[0];
                }
            }
        }
        stepTable[stepIndex] = bestStepIndex;
        trialEncode(offset, stride,
                decodeWindow, coefficientSets[bestIndex],
                inputBuffer, size, stepTable, stepIndex, outputBlock);
        // Predictor bytes come first, one per channel, at the byte offset equal to the channel
        // number.
        outputBlock[offset] = bestIndex;
    }

    public void encode(int channelCount, int[] inputBuffer, int size, int[] stepTable,
            byte[] outputBlock, int blockAlign) {

    	// clear everything after the 7-byte-per-channel block header
    	for (int i = 7 * channelCount; i < blockAlign; i++)
    		outputBlock[i] = 0;
    	
        for (int i = 0; i < channelCount; i++)
            searchBestPredictor(i, channelCount,
                    inputBuffer, size,
                    stepTable, i, outputBlock);
    }

}
