package com.prilalio.audionote.media;

import com.prilalio.util.LogLevel;
import com.prilalio.util.Logger;
import java.io.IOException;
import java.io.InputStream;

public abstract class Pcm16InputStream extends InputStream
{
   Logger log = new Logger("Pcm16InputStream", LogLevel.WARN);
   
   // contains decoded PCM16 data
   private short[] decodedSamples = new short[0];
   // current sample we've read up to for the block
   private int sampleIndex = Integer.MAX_VALUE;
   
   protected byte[] blockBuffer; 
   protected int samplesPerBlock;
   protected int blockAlign;
   protected InputStream source;
   protected PcmDecoder decoder;
   
   int samplesRead = 0;
   
   public int getSamplesPerBlock()
   {
      return samplesPerBlock; 
   }
   
   @Override
   public synchronized int available() throws IOException
   {
      // get how many blocks, each length(blockBuffer) will produce in pcm16
      int blocks = source.available() / blockAlign;
      
      // each one of these is 2 bytes so multiply them out to per sample
      int bytesRemainingInBuffer = Math.max(0, decodedSamples.length - sampleIndex);
      // Counts two bytes per sample, for whole blocks still in the source plus samples left in the
      // current block.
      return 2 * (samplesPerBlock * blocks + bytesRemainingInBuffer);
   }
    
   @Override
   public synchronized void close() throws IOException
   {
      super.close();
   }

   @Override
   public int read() throws IOException
   {
      throw new IOException("Not implemented");
   }
   
   @Override
   public int read(byte[] b) throws IOException
   {
      return read(b, 0, b.length);
   }

   @Override
   public synchronized int read(byte[] b, int off, int len) throws IOException
   {
      if (len <= 0)
      {
         return 0;
      }
      
      // decode the next block once the current one is used up
      if (sampleIndex >= decodedSamples.length)
      {
         if (blockAlign <= 0)
         {
            throw new IOException("Invalid block align: " + blockAlign);
         }
         
         int bytesRead = source.read(blockBuffer);
         
         if (bytesRead == -1)
         {
            return -1;
         }
         else if (bytesRead % blockAlign != 0)
         {
            throw new IOException("Read partial block of MSADPCM data");
         }
         
         try
         {
            decodedSamples = decoder.decodeBlocks(blockBuffer, blockAlign, bytesRead);
         }
         catch (IllegalArgumentException e)
         {
            throw new IOException(e.getMessage());
         }
         sampleIndex = 0;
      }
   
      // Counts samples, not bytes; len / 2 drops an odd final byte.
      int bytesToWrite = Math.min(decodedSamples.length - sampleIndex, len / 2);
      int bytesWritten = 0;
      // A null buffer only advances the position, which skip() uses.
      if (b != null)
      {
         for (int i = 0; i < bytesToWrite; ++i)
         {
            try
            {
               b[off + i * 2] = (byte)(decodedSamples[sampleIndex] & 0xff);
            }
            catch (ArrayIndexOutOfBoundsException e)
            {
               log.error("Buffer error reading input PCM data");
            }
            
            b[off + i * 2 + 1] = (byte)((decodedSamples[sampleIndex++] >> 8));
            ++samplesRead;
            bytesWritten += 2;
         }
      }
      else
      {
         bytesWritten += bytesToWrite * 2;
         sampleIndex += bytesToWrite;
      }
      
      int from = off + bytesWritten;
      int remaining = len - bytesWritten;
      int more = 0;
      if (remaining > 1)
      {
         // Recurses into further blocks until len is filled, bar an odd last byte, or the
         // source ends.
         more = read(b, from, remaining);
         // end of stream: report only what was read here
         if (more < 0)
         {
            more = 0;
         }
      }
      
      return more + bytesWritten;
   }

   @Override
   public synchronized void reset() throws IOException
   {
      source.reset();
      sampleIndex = Integer.MAX_VALUE;
   }

   @Override
   public synchronized long skip(long n) throws IOException
   {
      // decode one block first so the decoded block length is known
      if (decodedSamples.length == 0)
      {
         read(null, 0, 2);
         reset();
      }
      
      long skippingNow = Math.max(0, decodedSamples.length - sampleIndex) * 2;
      long left = Math.max(0, n - skippingNow);
      
      if (left > 0)
      {
         sampleIndex = Integer.MAX_VALUE;
         // skip whole blocks in the source
         int skipped = (int)left / (decodedSamples.length * 2);
         source.skip(skipped * blockBuffer.length);
         
         // read the remaining amount from here to trigger buffering/datastream advance
         int blocks = (int)(left / (2 * decodedSamples.length)); 
         int remainder = (int)(left % (2 * decodedSamples.length));
         
         left -= blocks * 2 * decodedSamples.length;
         
         // now subtract the remainder bytes that were decoded after the blocks
         left -= read(null, 0, remainder);
      }
      else
      {
         // skip within the decoded samples
         sampleIndex += n / 2;
      }
      
      // Returns bytes actually skipped; less than n when the source ends early.
      return n - left;
   }
}
