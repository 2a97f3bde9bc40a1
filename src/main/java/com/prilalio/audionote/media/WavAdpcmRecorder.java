/*
 * Captures microphone audio with AudioRecord on a background thread and encodes it through
 * MsAdpcmWriter into a WAV file. Setters must run before prepare, which builds the AudioRecord,
 * the file header and the writer; start then launches readLoop and waits briefly to confirm
 * capture; stop joins the thread; flush releases the AudioRecord. The volatile recording,
 * bufferCount and repeatDetected fields are shared between the caller's thread and the read
 * thread. Each readLoop finishes and drops the writer, so every recording needs a fresh prepare.
 */
package com.prilalio.audionote.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

public class WavAdpcmRecorder extends AudioCodec {
    private int audioSource = MediaRecorder.AudioSource.MIC;
    private volatile int bufferCount = 0;
    private int bufferSize;
    private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private String outputPath;
    private AudioRecord recorder;
    private Thread readThread;
    private volatile boolean recording = false;
    private volatile boolean repeatDetected = false;
    private AudioFormatInfo wavFile;
    private MsAdpcmWriter writer;
    private int sampleRate = 16000;
    
    /**
     * Runs on the read thread until recording goes false; bufferSize is in bytes, so halving it
     * gives the count of 16-bit samples, e.g. 1280 bytes become 640 shorts.
     */
    final void readLoop() {
        short lastBuffer[] = null;
        short buffer[] = new short[bufferSize / 2];
        
        try {
        	while (recording) {
        		int size = recorder.read(buffer, 0, buffer.length);
        		
        		// check if the buffer is repeating ad nauseum?
        		if (bufferCount < 3) {
        			// Only the first three buffers that returned data are checked, and the whole
        			// array is compared, not just size samples; a buffer equal to the previous one
        			// stops recording and sets repeatDetected, which start turns into an
        			// exception.
        			boolean equals = true;
        			
        			if (lastBuffer != null) {
        				for (int i = 0; i < buffer.length; i++) {
        					if (buffer[i] != lastBuffer[i]) {
        						equals = false;
        						break;
        					}
        				}
        				
        				if (equals) {
        					repeatDetected = true;
        					recording = false;
        					break;
        				}
        			}
        			
        			// The clone is needed because read refills the same array; without it
        			// lastBuffer would alias buffer and every comparison would match.
        			lastBuffer = buffer.clone();
        		}
        
        		// A size of zero or below means no samples or an error code, so nothing is written
        		// and the loop sleeps 100 ms before reading again.
        		if (size > 0) {
        			bufferCount++;
        			writer.write(buffer, 0, size);
        		} else {
        			Thread.sleep(100);
        		}
        	}
        	
        	// The inner finally closes the file even when finish throws; either IOException is
        	// reported through onError with code 1.
        	try {
        		try {
        			writer.finish();
        		} finally {
        			wavFile.close();
        		}
        	} catch (IOException e) {
        		super.onError(this, 1, 0, e);
        	}
		} catch (Exception e) {
    		// Any other failure, including an interrupted sleep, is reported with code 0, then
    		// finishing and closing are tried once more.
    		super.onError(this, 0, 0, e);
    		try {
    			writer.finish();
    			wavFile.close();
    		} catch (IOException e1) {
    			e1.printStackTrace();
    		}
		}
        
        // Cleared so a later prepare must build a fresh writer.
        writer = null;
        wavFile = null;
    }
    
    @Override
    public String getName() {
        return ".wav";
    }
    
    @Override
    public void setAudioSource(int audioSource) {
        this.audioSource = audioSource;
    }
    
    @Override
    public void setSource(String source) {
        outputPath = source;
    }
    
    @Override
    public void prepare() throws IOException {
        // The capture buffer is twice the platform minimum, so the negative error constants are
        // doubled in the check below.
        bufferSize = 2 * AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        
        if (bufferSize == 2 * AudioRecord.ERROR_BAD_VALUE || bufferSize == 2 * AudioRecord.ERROR) {
            throw new IOException("Error getting minBufferSize: " + bufferSize);
        }

        // Uses whatever source, rate, channels and encoding the setters left, so they take effect
        // only here.
        recorder = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSize);

        if (recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
        	// Releasing before throwing keeps a failed AudioRecord from being held.
        	flush();
        	throw new IOException("Error initializing WavAdpcmRecorder");
        }
        
        File output = new File(outputPath);
        // The output file must already exist; prepare does not create it.
        if (!output.exists()) {
        	flush();
        	throw new IOException("Prepare failed, output audio file does not exist");
        }
        
        try {
			// The header takes the channel count the recorder actually opened with, together with
			// sampleRate.
			wavFile = AudioFormatInfo.create(output, recorder.getChannelCount(), 0, 4, sampleRate, true);
	        writer = new MsAdpcmWriter(wavFile);
		} catch (WavFormatException e) {
			flush();
			// Wrapped unchecked because prepare declares only IOException.
			throw new RuntimeException(e);
		}
    }
    
    /**
     * The argument is a channel count, 1 or 2.
     */
    @Override
    public void setChannels(int channels) {
    	// Changes only channelConfig, so a new value needs another prepare.
    	switch (channels) {
    	case 1:
    		channelConfig = AudioFormat.CHANNEL_IN_MONO;
    		break;

    	case 2:
    		channelConfig = AudioFormat.CHANNEL_IN_STEREO;
    		break;
    		
    	default:
    		throw new IllegalArgumentException("Unsupported number of channels");
    	}
    }
    
    @Override
    public void start() {
    	recorder.startRecording();
    	
    	readThread = new Thread(new ReadLoopRunnable(this));
    	
    	// Flags are reset before the thread starts so readLoop sees recording true from its first
    	// check.
    	recording = true;
    	bufferCount = 0;
    	repeatDetected = false;
    	
    	readThread.setName("WavAdpcmRecorder readLoop");
    	readThread.start();

    	// allow up to 500 ms for a successful recording start verification
    	for (int i = 0; i < 10; i++) {
    		// Polls up to ten times at 50 ms; if neither three buffers nor a repeat appear within
    		// that time, start still returns normally, and interrupts are swallowed.
    		if ((bufferCount >= 3) || repeatDetected) {
    			break;
    		}
    		
    		try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
    	}
    	
    	if (repeatDetected) {
    		// stop joins the thread, which has already left its loop, before the exception is
    		// thrown.
    		stop();
        	throw new RuntimeException("AudioRecord repeating buffers");
    	}
    }
    
    @Override
    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }
    
    @Override
    public void stop() {
    	// After the join, readLoop has finished the writer and closed the file; the AudioRecord
    	// stays allocated until flush.
    	recorder.stop();
    	recording = false;
    	try {
    		readThread.join();
    	} catch ( Exception e) {
    		e.printStackTrace();
    	}
    	readThread = null;
    }

    @Override
    public void flush() {
    	// The null check makes repeat calls do nothing.
    	if (recorder != null) {
    		recorder.release();
    		recorder = null;
    	}
    }

    @Override
    protected void finalize() throws Throwable {
    	// Ends the loop, waits for the thread, then releases the recorder.
    	recording = false;
    	if (readThread != null) {
	    	try {
	    		readThread.join();
	    	} catch ( Exception e) {
	    		e.printStackTrace();
	    	}
	    	readThread = null;
    	}
    	flush();
    	super.finalize();
    }
}
