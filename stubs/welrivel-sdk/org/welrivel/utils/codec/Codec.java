// Replacement for the missing SIP phone SDK (own code written from MyCallFragment's calls only).
package org.welrivel.utils.codec;

/** The codecs whose priorities MyCallFragment sets; AbtoPhone offers the audio ones in its SDP. */
public enum Codec {
    PCMU, PCMA, speex_16000, speex_8000, speex_32000, GSM, ISAC_16000, ISAC_32000, ILBC, G729, H264, H263_1998
}
