package com.bbpos.emvswipe;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

final class AudioPlayer$1 implements Runnable {
    private AudioPlayer player;
    private final byte[] data;

    AudioPlayer$1(AudioPlayer player, byte[] data) {
        this.player = player;
        this.data = data;
    }

    @Override
    public final void run() {
        int sleepSeconds;
        synchronized (player.lock) {
            if (!player.released) {
                if (player.track != null) {
                    try {
                        player.track.stop();
                        player.track.release();
                        player.track = null;
                    } catch (Exception e) {
                    }
                }

                int bufferSize = AudioTrack
                        .getMinBufferSize(
                                44100,
                                AudioFormat.CHANNEL_OUT_STEREO,
                                AudioFormat.ENCODING_PCM_8BIT);

                player.track = new AudioTrack(
                        AudioManager.STREAM_MUSIC,
                        44100,
                        AudioFormat.CHANNEL_OUT_STEREO,
                        AudioFormat.ENCODING_PCM_8BIT,
                        Math.max(bufferSize, data.length),
                        AudioTrack.MODE_STATIC);

                player.track.setStereoVolume(1.0f, 1.0f);
                player.track.write(data, 0, data.length);
                player.track.play();
            } else {
                try {
                    player.track.write(data, 0, data.length);
                } catch (Exception e) {
                }
            }
            try {
                sleepSeconds = (int) Math.ceil(1000.0
                        * data.length / (44100.0 * 2.0));
                Thread.sleep(sleepSeconds);
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }


        if (player.response != null && player.response instanceof SwipeResponse) {
            AudioPlayer.handleResponse(player, player.response);
        }
    }
}
