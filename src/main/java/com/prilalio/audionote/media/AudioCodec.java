/*
 * Defines the common shape of an audio recorder. Subclasses supply configuration, prepare, start,
 * stop and flush, while this class passes error reports on to one optional ErrorHandler. The
 * static factory turns an OutputFormat into either a MediaRecorderWrapper, built with a container
 * and encoder pair, or a WavAdpcmRecorder.
 */
package com.prilalio.audionote.media;

import android.media.MediaRecorder;
import java.io.IOException;

public abstract class AudioCodec implements ErrorHandler
{
   /**
    * Null until setListener is called; while it is null, onError reports every error as unhandled.
    */
   protected ErrorHandler listener = null;
   
   public abstract String getName();
   
   public abstract void flush();
   public abstract void prepare() throws IOException;
   
   public abstract void setAudioSource(int audioSource);
   public abstract void setSampleRate(int sampleRate);
   public abstract void setChannels(int channels);
   
   public abstract void setSource(String path);
   
   public void setListener(ErrorHandler listener)
   {
      this.listener = listener;
   }

   public abstract void start();
   public abstract void stop();

   /**
    * Empty by default, so events are dropped unless a subclass overrides this.
    */
   public void onEvent(AudioCodec codec, int what, int extra)
   {
   }

   @Override
   public boolean onError(AudioCodec codec, int what, int extra, Throwable t)
   {
      // Returns the listener's own answer, so the caller learns whether the error was handled;
      // false means nobody took it.
      if (listener != null)
      {
         return listener.onError(codec, what, extra, t);
      }
      
      return false;
   }
   
   static public AudioCodec create(OutputFormat format)
   {
      AudioCodec codec = null;
      
      switch (format)
      {
         case MP4_AAC:
         {
            codec = new MediaRecorderWrapper(MediaRecorder.OutputFormat.MPEG_4,
                  MediaRecorder.AudioEncoder.AAC);
            break;
         }
         case MP4_AAC_HE:
         {
            codec = new MediaRecorderWrapper(MediaRecorder.OutputFormat.MPEG_4,
                  MediaRecorder.AudioEncoder.HE_AAC);
            break;
         }
         case MP4_AMR:
         {
            codec = new MediaRecorderWrapper(MediaRecorder.OutputFormat.MPEG_4,
                  MediaRecorder.AudioEncoder.AMR_NB);
            break;
         }
         case THREEGP_AAC:
         {
            codec = new MediaRecorderWrapper(MediaRecorder.OutputFormat.THREE_GPP,
                  MediaRecorder.AudioEncoder.AAC);
            break;
         }
         case WAV_ADPCM:
         {
            codec = new WavAdpcmRecorder();
            break;
         }
         // Sharing the case with THREEGP_AMR makes any format without its own case record as 3GP
         // with AMR-NB, so create never returns null.
         default:
         case THREEGP_AMR:
         {
            codec = new MediaRecorderWrapper(MediaRecorder.OutputFormat.THREE_GPP,
                  MediaRecorder.AudioEncoder.AMR_NB);
            break;
         }
      }
      
      return codec;
   }
}
