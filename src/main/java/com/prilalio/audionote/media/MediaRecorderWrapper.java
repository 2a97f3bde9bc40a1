/*
 * Adapts an Android MediaRecorder to the AudioCodec interface. The setters store a value and
 * append a line to log, and prepare applies the stored values to the recorder. If starting fails,
 * start falls back through two further recorder setups. flush detaches the listeners and releases
 * the recorder. The static instanceCount goes up for each MediaRecorder created here and down for
 * each flush. Recorder callbacks are passed on to the AudioCodec event methods and logged.
 */
package com.prilalio.audionote.media;

import android.annotation.SuppressLint;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaRecorder;
import android.os.Build;
import android.text.TextUtils;

import java.io.FileDescriptor;
import java.io.IOException;

public class MediaRecorderWrapper extends AudioCodec implements MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener {

	private int outputFormat;	//android.media.MediaRecorder.OutputFormat
	private int encoder;		//android.media.MediaRecorder.AudioEncoder

	private int audioSource = MediaRecorder.AudioSource.MIC;
	/**
	 * Holds a String path or a FileDescriptor; when preparing, any value that is not a String is
	 * cast to FileDescriptor.
	 */
	private Object output;

	private int sampleRate = 8000;
	private int channels = 1;
	private int bitRate = 24000;

	private static int instanceCount = 0;

    private MediaRecorder recorder;

	StringBuilder log;

	public MediaRecorderWrapper(int format, int encoder) {
		outputFormat = format;
		this.encoder = encoder;
		recorder = new MediaRecorder();
		recorder.reset();
		recorder.setOnErrorListener(this);
		recorder.setOnInfoListener(this);
		++instanceCount;
		log = new StringBuilder();
		log.append("MediaRecorder(): count = " + instanceCount + "\n");
		logEncoders();
	}

	// On failure retries once without the channel, sample rate and bit rate settings.
	private void prepareRecorder(boolean ignoreFmt) throws IOException {
		log.append(String.format("prepare(%b)\n", ignoreFmt));
		try {
			// MediaRecorder needs the source and output format set before the encoder, so this
			// order must stay.
			recorder.setAudioSource(audioSource);
			recorder.setOutputFormat(outputFormat);				
			if (output instanceof String) {
				recorder.setOutputFile((String)output);
			}
			else {
				recorder.setOutputFile((FileDescriptor)output);
			}
			recorder.setAudioEncoder(encoder);
			// The fallback pass skips these settings and keeps the recorder's own defaults; they
			// are also skipped below API level 8.
			if (!ignoreFmt && android.os.Build.VERSION.SDK_INT >= 8) {
		        recorder.setAudioChannels(channels);
		        recorder.setAudioSamplingRate(sampleRate);
				recorder.setAudioEncodingBitRate(bitRate);
			}
			recorder.prepare();
		} catch(RuntimeException e) {
			if (ignoreFmt) throw e;
			// reset returns the recorder to idle so the setup can be replayed. An IOException from
			// prepare is never caught here and gets no retry.
			recorder.reset();
			prepareRecorder(true);
		}
	}
	
	/**
	 * Last-resort setup: it releases the current recorder and builds a new one with the default
	 * audio source and no channel, rate or bit-rate settings.
	 */
	private void prepareSamsung2() throws IOException {
		log.append("prepareSamsung()\n");
		flush();
		System.gc();

		recorder = new MediaRecorder();
		recorder.setOnErrorListener(this);
		recorder.setOnInfoListener(this);
		++instanceCount;

		recorder.setAudioSource(0); // MediaRecorder.AudioSource.DEFAULT
        recorder.setOutputFormat(outputFormat);				
        recorder.setAudioEncoder(encoder);
		if (output instanceof String) {
			recorder.setOutputFile((String)output);
		}
		else {
			recorder.setOutputFile((FileDescriptor)output);
		}
		recorder.prepare();
		try {
			// A pause after prepare; an interruption only ends the pause early.
			Thread.sleep(250);
		} catch (InterruptedException e) {
		}
	}
	
    @SuppressLint("NewApi")
	private void logEncoders() {
		try {
			if (Build.VERSION.SDK_INT >= 16) {
				for (int i = 0; i < MediaCodecList.getCodecCount(); ++i) {
			        MediaCodecInfo codec = MediaCodecList.getCodecInfoAt(i);
			        if (codec.isEncoder()) {
						log.append(String.format("ENC: %s : %s : %b\n", codec.getName(), TextUtils.join(", ", codec.getSupportedTypes()), codec.isEncoder()));
			        }
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}	        
	}
	
    @Override
    public String getName() {
    	String rv;
    	// Only MPEG_4 maps to .mp4; every other format yields .3gp.
    	switch (outputFormat) {
    	case MediaRecorder.OutputFormat.MPEG_4:
    		rv = ".mp4";
    		break;
    	case MediaRecorder.OutputFormat.THREE_GPP:
    	default:
    		rv = ".3gp";
    		break;
    	}
		return rv;
    }

    @Override
    public void setAudioSource(int audioSource) {
		log.append(String.format("setAudioSource(%d)\n", audioSource));
    	this.audioSource = audioSource;
    }
	
	@Override
    public void setSource(String audioSource) {
		log.append(String.format("setOutputFile('%s')\n", audioSource));
    	output = audioSource;
    }

    @Override
    public void prepare() throws IOException {
    	prepareRecorder(false);
    }

    @Override
    public void setChannels(int channels) {
		log.append(String.format("setAudioChannels(%d)\n", channels));
    	this.channels = channels;
    }

    @Override
	public void start() {
		log.append("start()\n");
		// Makes three attempts: first as prepared, then after reset and prepareRecorder(true),
		// then after prepareSamsung2. IOExceptions from re-preparing are wrapped in
		// IllegalStateException, and a failure of the third start propagates.
		try {
			recorder.start();
		} catch(RuntimeException e) {
			recorder.reset();
			try {
				prepareRecorder(true);
			} catch (IOException e2) {
				throw new IllegalStateException("start illegal state / prepare IO", e2);
			}
			try {
				recorder.start();
			} catch(RuntimeException e1) {
				try {
					prepareSamsung2();
				} catch (IOException e2) {
					throw new IllegalStateException("start illegal state / prepareSamsung IO", e2);
				}
				recorder.start();
			}
		}
	}

	@Override
	public void setSampleRate(int sampleRate) {
		log.append(String.format("setSampleRate(%d)\n", sampleRate));
    	this.sampleRate = sampleRate;
	}

	@Override
	public void stop() {
		recorder.stop();
	}

	@Override
	public void flush() {
		recorder.setOnErrorListener(null);
		recorder.setOnInfoListener(null);
	 	recorder.reset();
	 	recorder.release();
	 	// After this the field is null until prepareSamsung2, the only path in this class that
	 	// creates another recorder.
	 	recorder = null;
	 	--instanceCount;
	}
	
	public String getLog() {
		return log.toString();
	}

	@Override
	protected void finalize() throws Throwable {
		// Flushes a recorder that was never flushed, so instanceCount drops.
		if (recorder != null) flush();
		super.finalize();
	}

	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
        // Forwards with this wrapper as the source and null as the last argument.
        super.onError(this, what, extra, null);
		log.append(String.format("onError: %d, %d\n", what, extra));
	}

	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
        super.onEvent(this, what, extra);
		log.append(String.format("onInfo: %d, %d\n", what, extra));
	}
}
