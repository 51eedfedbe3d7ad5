package cn.m4399.operate.support;

import android.content.Context;
import android.media.AudioManager;

/**
 * Whether a web page's media may resume: not while another app plays music.
 */
public final class MediaState {

    private MediaState() {
    }

    public static boolean canResume() {
        AudioManager manager = (AudioManager) AppConfig.appContext().getSystemService(Context.AUDIO_SERVICE);
        // Without an audio service, media may resume.
        return manager == null || !manager.isMusicActive();
    }
}
