/*
 * Buffers incoming PCM16 samples and writes them to the format's output stream as fixed-size MS
 * ADPCM blocks. write queues samples and encodes every complete block at once. finish pads the
 * remainder with silence so the last block is whole, then writes it. Each block's samples go
 * through a VolumeLimiter before encoding.
 */
package com.prilalio.audionote.media;

import com.prilalio.util.ShortPipe;
import java.io.IOException;
import java.io.OutputStream;

public class MsAdpcmWriter
{
   /**
    * Count of queued samples not yet encoded; it is below packetSamples whenever a write or finish
    * returns normally.
    */
   private int pendingSamples = 0;
   private OutputStream output;
   private AudioFormatInfo format;
   private ShortPipe sampleQueue;
   private int blockAlign;
   private int packetSamples;
   
   int blockCount = 0;
   AdpcmEncoder blockEncoder;
   VolumeLimiter processor;
   
   public MsAdpcmWriter(AudioFormatInfo fmt)
   {
      output = fmt.getOutputStream();
      format = fmt;
      blockAlign = fmt.getBlockAlign();
      // The same samples-per-block count the decoder produces, e.g. 500 for a 256-byte block.
      packetSamples = (blockAlign - 7) * 2 + 2;
      sampleQueue = new ShortPipe();
      blockEncoder = new AdpcmEncoder();
      processor = new VolumeLimiter((int)fmt.getSampleRate());
   }
   
   private void writeReadyBlocks() throws IOException
   {
      short[] samples = new short[packetSamples];
      int[] sampleInts = new int[packetSamples];
      byte[] block = new byte[format.getBlockAlign()];
      // A new two-entry array starting at 16 is made on each call, so anything the encoder keeps
      // in it carries over only between blocks written in the same call.
      int[] scratch = new int[] {16,16};
      
      final int channels = format.getChannels();
            
      while (pendingSamples >= packetSamples)
      {
         int got = sampleQueue.read(samples, 0, samples.length);
         if (got < packetSamples)
         {
            throw new IOException("MsAdpcmWriter failed reading packets: wanted = "
                  + packetSamples + ", got = " + got + "\n" + sampleQueue.getLog());
         }
         
         processor.limit(samples);
         
         // convert to int
         for (int i = 0; i < packetSamples; ++i) {
            sampleInts[i] = samples[i];
         }
         
         // The sample count is passed per channel, packetSamples / channels, e.g. 250 for stereo
         // with 500 samples per block.
         blockEncoder.encode(channels, sampleInts, packetSamples / channels, scratch, block, blockAlign);
         output.write(block);
         pendingSamples -= packetSamples;
      }
   }
   
   public void finish() throws IOException
   {
      // pad the very last block with silence, if necessary
      int pad = (packetSamples - pendingSamples) % packetSamples;
      if (pad > 0)
      {
         sampleQueue.write(new short[pad]);
         pendingSamples += pad;
      }
    
      writeReadyBlocks();
      sampleQueue.clear();
   }
   
   /**
    * Add pcm16 samples directly.
    */
   public void write(short[] data, int off, int len) throws IOException
   {
      sampleQueue.write(data, off, len);
      pendingSamples += len;
      writeReadyBlocks();
   }
}
