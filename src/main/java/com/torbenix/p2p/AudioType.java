/*
 * Package-private integer codes for audio formats, named by codec, with no behaviour of their own.
 */
package com.torbenix.p2p;


class AudioType {
    static final int WAVE_FORMAT_AMR_CBR = 0x7A21;
    static final int WAVE_FORMAT_AMR_VBR = 0x7A22;
    static final int WAVE_FORMAT_ADPCM = 0x0008;
    static final int WAVE_FORMAT_G711 = 0x7A19;
    static final int WAVE_FORMAT_G726 = 0x7A20;
    static final int WAVE_FORMAT_VOICEAGE_AMR_WB = 0xA104;
    static final int WAVE_FORMAT_SPEEX_NB_MODE = 0x7A23;
    static final int WAVE_FORMAT_SPEEX_WB_MODE = 0x7A24;
}
