/*
 * Plays a short constant-byte buffer in a loop on its own thread, through a mono 16-bit 44.1 kHz
 * AudioTrack. run creates and starts the track, writes the buffer every 20 ms until a stop is
 * requested or the thread is interrupted, then stops and releases the track on that same thread.
 * start creates the thread at most once. stopThread sets the flag and joins the thread, so release
 * happens before the join returns.
 */
package view;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.cylara.acsdk.core.Clock;
import com.cylara.utils.Log;

public class AudioPlaybackThread implements Runnable {
    private final String tag = AudioPlaybackThread.class.getSimpleName();

    private AudioTrack audioTrack;
    private Thread thread;
    /**
     * Volatile so that the flag set by stopThread is seen by the loop on the playback thread.
     */
    protected volatile boolean stopRequested = false;

    private byte[] buffer = null;
    private int bufferSize;

    private void createAudioTrack() {
        int sampleRate = 44100;
        int channel = AudioFormat.CHANNEL_OUT_MONO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

        // The buffer has the minimum size the platform reports for this format, and every byte
        // holds the same value.
        bufferSize = AudioTrack.getMinBufferSize(sampleRate, channel, audioFormat);
        buffer = new byte[bufferSize];
        int i=0;
        while(i < bufferSize){
            buffer[i++] = (byte)0x10;
        }

        Log.info(tag, "createAudioTrack sampleRate:%d, audioFormat:%d, channels:%d", sampleRate,  audioFormat, channel);

        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                channel, audioFormat, bufferSize, AudioTrack.MODE_STREAM);
        // Volume
        audioTrack.setStereoVolume(0.5f, 0.5f);
    }

    public void play() {
        createAudioTrack();
        if (audioTrack != null) {
            audioTrack.play();
        }
    }

    public void stopTrack() {
        if (audioTrack != null) {
            Log.info(tag,"mAudioTrack.stop()");
            audioTrack.stop();
            Log.info(tag, "mAudioTrack.release()");

            audioTrack.release();
            audioTrack = null;
        }
    }

    protected void writeBuffer() {
        if (audioTrack != null && !stopRequested) {
            audioTrack.write(buffer, 0, bufferSize);
        }
    }

    @Override
    public void run() {
        Log.info(tag, "[Thread] enter.");
        play();

        while (!stopRequested && !Thread.currentThread().isInterrupted()) {
            // Exceptions from a write or a sleep are logged and the loop goes on. An
            // InterruptedException from sleep clears the interrupt flag, so after one only
            // stopRequested ends the loop.
            try {
                writeBuffer();
                Thread.sleep(20);
            } catch (Exception e) {
                Log.error(tag, e.toString());
            }

        }
        stopTrack();

        Log.info(tag, "[Thread] leave.");
    }

    public void start() {
        Log.info(tag, "[Thread] start");
        stopRequested = false;
        // A thread that already exists is not replaced; only the stop flag is reset.
        if (thread == null) {
            thread = new Thread(this, tag);
            thread.start();
        }
    }

    public void stopThread() {
        Log.info(tag, "[Thread] release");

        if (thread != null) {

            try {
                stopRequested = true;
                long waitTime = Clock.uptimeMillis();
                Thread t = thread;
                if (t != null && t.isAlive()) {
                    t.join();
                }
                waitTime = Clock.uptimeMillis() - waitTime;
                Log.info(tag, "[Thread] exit. t=" + waitTime);
            } catch (Exception e) {
                Log.error(tag, e.toString());
            } finally {
                // Cleared even when the join fails, so a later start creates a new thread.
                thread = null;
            }
        }
    }
}
