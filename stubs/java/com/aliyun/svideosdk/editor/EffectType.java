// Stand-in for the short-video SDK (a video engine behind a licence, not served here): an enum.
package com.aliyun.svideosdk.editor;

public enum EffectType {
    EFFECT_TYPE_TIME, EFFECT_TYPE_MIX, EFFECT_TYPE_MV, EFFECT_TYPE_PITCH, EFFECT_TYPE_MV_AUDIO
}
