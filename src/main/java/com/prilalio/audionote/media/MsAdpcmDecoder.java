/*
 * Decodes MS ADPCM blocks into 16-bit PCM samples. Each block starts with a 7-byte header
 * (predictor index, initial step and two seed samples), followed by packed 4-bit codes.
 * decodeBlocks walks whole blocks, predicts each sample from the previous two with the predictor's
 * coefficient pair, adds the scaled code, then adapts the step from that code. decode runs the
 * same pass over the whole array.
 */
package com.prilalio.audionote.media;

import java.io.File;

/**
 * AudioDecoder to deal with Microsoft ADPCM data.
 * There can be variable block sizes, each block contains its own headers.
 * Decoding uses MS standard coefficients. This might only work for mono due
 * to how the data is interleaved.
 */
public class MsAdpcmDecoder extends PcmDecoder
{
   /**
    * Step multipliers indexed by the unsigned 4-bit code, in units of 1/256: code 4 gives 307/256,
    * about 1.2 times the current step.
    */
   private int[] adaptationTable =
   {
      230,  230,  230,  230,  307,  409,  512,  614, 
      768,  614,  512,  409,  307,  230,  230,  230
   };

   int samples = 0;
   
   /**
    * Predictor coefficient pairs scaled by 256 and picked together by the block's predictor byte;
    * coeff1 weights the previous sample and coeff2 the one before it.
    */
   private int[] coeff1 =
   {
      256, 512, 0, 192, 240, 460, 392
   };

   private int[] coeff2 =
   {
      0, -256, 0, 64, 0, -208, -232, 
   };

   public MsAdpcmDecoder(AudioStreamReader owner)
   {
      this.owner = owner;
      
      samples = 0;
      
      try
      {
         new File("/mnt/sdcard/AudioNote/shit.csv").delete();
      }
      catch (Exception e)
      {
      }
   }
   
   final AudioStreamReader owner;
   
   @Override
   public short[] decode(byte[] src, int blockAlign) 
   {
      return decodeBlocks(src, blockAlign, -1);
   }
 
   /**
    * Decode blockAlign data to PCM16 in a single pass.
    */
   @Override
   public short[] decodeBlocks(byte[] src, int blockAlign, int length) 
   {
      if (blockAlign < 7)
      {
         throw new IllegalArgumentException("Invalid MS ADPCM block align: " + blockAlign);
      }
      
      // A length of -1 means the whole array; any other length is clamped to 0..src.length.
      final int datalen = (length == -1) ? src.length : Math.max(0, Math.min(length, src.length));
      final int blocks = datalen / blockAlign;
      int i = 0;     
      // Each block yields its two header samples plus two per data byte: with blockAlign 256 that
      // is 249 * 2 + 2 = 500 samples. Bytes after the last whole block are ignored.
      final short[] dest = new short[blocks * ((blockAlign - 7) * 2 + 2)];
      
      for (int block = 0; block < blocks; ++block)
      {
         final int blockOffset = block * blockAlign;
         final int predictor = src[blockOffset] & 0xff;
         if (predictor >= coeff1.length || predictor >= coeff2.length)
         {
            throw new IllegalArgumentException("Invalid MS ADPCM predictor: " + predictor);
         }
         
         short idelta = (short) ((src[blockOffset + 1] & 0xff) | ((src[blockOffset + 2] & 0xff) << 8));
         short isamp1 = (short) ((src[blockOffset + 3] & 0xff) | ((src[blockOffset + 4] & 0xff) << 8));
         short isamp2 = (short) ((src[blockOffset + 5] & 0xff) | ((src[blockOffset + 6] & 0xff) << 8));
         
         // The older seed sample is output first, then the newer one, so the output runs in time
         // order.
         dest[i++] = isamp2;
         dest[i++] = isamp1;
         
         // no interleaving blocks for mono
         int icoeff1 = coeff1[predictor];
         int icoeff2 = coeff2[predictor];
         
         for (int j = (blockOffset + 7); j < blockOffset + blockAlign; ++j)
         {
            for (int n = 0; n < 2; ++n)
            {
               // The high nybble of each byte is decoded before the low one; masking with 0xf
               // drops any sign bits the shift carries in.
               int inybble = ((src[j]) >> ((1 - n) * 4)) & 0xf;
               
               int signedNybble = inybble;
               if (signedNybble >= 8) 
               {
                  signedNybble -= 16;
               }
               
               int isamp = (isamp1 * icoeff1) + (isamp2 * icoeff2);
               // Example: coefficients 256 and 0, isamp1 1000, code 3 and step 20 give 256000 /
               // 256 + 3 * 20 = 1060.
               isamp = (isamp / 256) + (signedNybble * idelta);
    
               // clip to the 16-bit range; the clipped value also feeds the next prediction
               isamp = Math.max(isamp, Short.MIN_VALUE);
               isamp = Math.min(isamp, Short.MAX_VALUE);
               dest[i] = (short) isamp;
               
               ++samples;
               
               // The next step scales the current one by the table entry, using the unsigned code,
               // and never drops below 16: step 20 with code 0 gives 230 * 20 / 256 = 17.
               int delta = (short) (adaptationTable[inybble] * idelta / 256);
   
               if (delta < 16)
               {
                  delta = 16;
               }
    
               idelta = (short) delta;
    
               isamp2 = isamp1;
               isamp1 = (short) isamp;
               ++i;
            }
         }
      }
   
      return dest;
   }
}
