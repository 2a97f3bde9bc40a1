package com.prilalio.audionote.media;

public class VolumeLimiter {
    private float gain;
    private int windowSize;
    
    public VolumeLimiter(int windowSize) {
        gain = 1.0f;
        this.windowSize = windowSize;
    }
    
    public void limit(short[] samples) {
        limitRange(samples, 0, samples.length);
    }
    
    /**
     * Raises quiet audio toward 40% of full scale based on the positive peak, with gain between 1
     * and 8. An all-zero range gives gain 8, an empty one gain 1. Example: peak 4096 gives about
     * 3.2.
     */
    public void limitRange(short[] samples, int offset, int length) {
        short max = Short.MIN_VALUE;
        for (int i = offset; i < offset + length; i++) {
            max = (short) Math.max(samples[i], max);
        }
        
        //Calculate amount of gain necessary
        float targetGain = 0.4f * 32767 / max;
        
        //Cap the gain at 8x
        targetGain = Math.min(targetGain, 8);
        
        //Never reduce the volume
        targetGain = Math.max(1, targetGain);
        
        //Smooth gain
        if (targetGain > 1) {
            // The ramp spans 5% of windowSize when gain is falling and 10% when rising; gain
            // carries over between calls.
            int gWindow = (int) (windowSize * ((targetGain < gain ? 0.05 : 0.1)));
            
            //Add in ramp
            float soFar = 0;
            for (int i = offset; i < offset + length; i++) {
                short sample = samples[i];
                soFar += (1.0f / gWindow);
                if (soFar > 1) soFar = 1;
                
                double currentGain = targetGain * soFar + gain * (1.0 - soFar);
                // Held at the short range instead of wrapping round, as when the ramp starts from
                // a quiet block's high gain.
                samples[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample * currentGain));
            }
        }
        
        gain = targetGain;
    }
}
