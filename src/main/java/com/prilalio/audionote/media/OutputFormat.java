/*
 * Six output format choices, with no behaviour attached to them.
 */
package com.prilalio.audionote.media;

public enum OutputFormat {
    MP4_AAC,
    MP4_AMR,
    MP4_AAC_HE,
    THREEGP_AAC,
    THREEGP_AMR,
    WAV_ADPCM
}
