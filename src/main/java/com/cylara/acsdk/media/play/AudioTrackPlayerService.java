/*
 * Plays decoded audio frames as a bound Android service that can also hold a media-playback
 * foreground notification. process() copies each incoming sample into a pooled frame and queues
 * it. setup() starts a player thread whose run() calls startPlayer, drains the queue through
 * processNextFrame until quitting is set, then calls stopPlayer. When IPlayer.getFeature() is 2,
 * startPlayer hands audio to HmtpPlayerWrapper instead of building a local AudioTrack, and mute
 * and pause are forwarded to that wrapper. quit, release and onDestroy all set quitting and join
 * the thread, so stopPlayer finishes before they return.
 */
package com.cylara.acsdk.media.play;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import app.player.FrameDropFilter;

import com.telribex.client.api.TelriBexClient;
import com.telribex.client.player.AcsPlayerService;
import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.android.R;
import com.cylara.acsdk.core.Clock;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.stats.HmtpPlayerWrapper;
import com.cylara.acsdk.media.ActionHandler;
import com.cylara.acsdk.media.MediaProcessor;
import com.cylara.acsdk.media.MemoryPool;
import com.cylara.utils.AppContext;
import com.cylara.utils.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class AudioTrackPlayerService extends Service
        implements MediaProcessor, Runnable {

    /**
     * Also used as the player thread's name.
     */
    public final String tag = AudioTrackPlayerService.class.getSimpleName();
    protected final int playerId;
    protected final String logPrefix;
    protected final Map<String, ActionHandler> callbacks = new HashMap<>();

    /**
     * Compared against the lower-cased Build.MODEL; a match selects buffer size -1 in startPlayer.
     */
    private static final String[] lowLatencyDevices = new String[]{"hjc-an90", "xt2153-1"};
    private Thread playerThread;
    /**
     * These volatile flags are written by callers and read on the player thread.
     */
    protected volatile boolean paused = false;
    protected volatile boolean quitting = false;
    /**
     * Copied in setup before the thread starts, so startPlayer on that thread reads the new
     * values.
     */
    protected Bundle setupParams = null;
    private volatile boolean flushing = false;
    private int bytesPerFrame;
    private AudioTrack audioTrack = null;
    private byte[] writeBuffer = null;
    private volatile boolean muted = false;
    private PowerManager powerManager = null;
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Count of audio frames still to skip; processNextFrame discards frames while it stays above
     * zero.
     */
    private int pendingSkip = 0;
    /**
     * An unbounded LinkedBlockingQueue, so offer in process() returns true here.
     */
    private final BlockingQueue<FrameSample> frameQueue = new LinkedBlockingQueue<>();
    private final FrameDropFilter frameDropper = new FrameDropFilter();
    private final HeadsetDetector headsetDetector;

    /**************************************************************************
     * Internal Functions
     **************************************************************************/

    public AudioTrackPlayerService() {
        // Passed to MemoryPool and AcsConfigEx to identify this player.
        playerId = 1;
        // The listener runs on the main looper. A connect event in feature-2 mode asks the wrapper
        // to reinitialise audio; a disconnect is only logged.
        headsetDetector = new HeadsetDetector(AppContext.getContext(), connected -> {
            if (connected) {
                Log.info(tag, "Detected headset on");
                if (IPlayer.getFeature() == 2) {
                    ((HmtpPlayerWrapper) IPlayer.player()).audioReinit();
                }
            } else {
                Log.info(tag, "Detected headset off");
            }
        });
        logPrefix = "[a]";
        // Registered in the constructor so update("setMute", …) works before setup.
        registerCallbacks();
    }

    /**
     * The thread is joined first so its stopPlayer runs before this method releases any remaining
     * track.
     */
    private void releaseResources() {
        Log.info(tag, "--releaseResources--");
        // Stop and release the thread first
        if (playerThread != null) {
            releaseThreadResources();
        }

        // Release AudioTrack
        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }
    }

    private void releaseThreadResources() {
        Log.info(tag, "--releaseThreadResources--");
        // The loop in run checks this after each poll, and a poll waits at most 100 ms, so the
        // join below returns once the current frame and stopPlayer complete.
        quitting = true;

        final Thread t = playerThread;
        if (t != null) {
            try {
                if (t.isAlive()) {
                    t.join();
                }
            } catch (InterruptedException e) {
                Log.error(tag, e.toString());
            }
        }
        playerThread = null;
    }

    /**
     * The data reference is nulled so the pooled frame does not keep a buffer that has already
     * gone back to the pool.
     */
    private void discardFrame(FrameSample frame) {
        MemoryPool.recycleBuffer(frame.data);
        frame.data = null;
        MemoryPool.recycleFrame(frame);
    }

    /**
     * A paused or muted frame is not written but is still recycled. mark/reset restore the
     * buffer's position after the write has consumed it.
     */
    private void writeFrame(FrameSample frame) {
        int size = frame.data.remaining();

        frame.data.mark();
        if (!paused && !muted) {
            // The ByteBuffer write overload needs API 21. Older devices copy through writeBuffer,
            // capped at its length (maxBufferSize), so extra bytes are dropped.
            if (Build.VERSION.SDK_INT >= 21) {
                audioTrack.write(frame.data, size, AudioTrack.WRITE_BLOCKING);
            } else {
                if (size > writeBuffer.length) {
                    size = writeBuffer.length;
                }
                frame.data.get(writeBuffer, 0, size);
                audioTrack.write(writeBuffer, 0, size);
            }
        }
        frame.data.reset();
        MemoryPool.recycleBuffer(frame.data);
        frame.data = null;
        MemoryPool.recycleFrame(frame);
    }

    private void registerCallbacks() {
        // A non-Boolean value is ignored.
        callbacks.put("setMute", new ActionHandler() {
            @Override
            public void handle(Object value) {
                if (value instanceof Boolean) {
                    muted = (boolean) value;
                    updateMute();
                }
            }
        });
    }

    /**
     * Only feature-2 mode forwards mute here. The wrapper is muted when paused or muted, and
     * unmuted only when both are false. The local AudioTrack path applies the same flags in
     * processNextFrame and writeFrame instead.
     */
    private void updateMute() {
        if (IPlayer.getFeature() == 2) {
            Log.info(tag, "setAudioMuteOrNot mPaused = %b, mMuted = %b", paused, muted);
            if (paused || muted) {
                ((HmtpPlayerWrapper) IPlayer.player()).setAudioMuteOrNot(true);
            }
            if (!paused && !muted) {
                ((HmtpPlayerWrapper) IPlayer.player()).setAudioMuteOrNot(false);
            }
        }
    }

    NotificationManager notificationManager;
    Notification notification;
    /**
     * Notification channel id and name, used on API 26 and higher.
     */
    String channelId = "Phone580";
    String channelName = "AudioTrackPlayerService";

    /**
     * Shows the notification only if AcsPlayerService reports playback.
     */
    public void startNotification() {
        boolean isPlaying =  AcsPlayerService.getInstance().isPlaying();
        Log.info(tag ,"startNotification playing " + isPlaying);
        if (isPlaying) {
            updateNotification();
        }
    }

    public void stopNotification() {
        if (notificationManager != null) {
            // 5553 is the same id passed to notify and startForeground.
            notificationManager.cancel(5553);
        }

        stopForeground(true);
        Log.info(tag, "stopNotification ");
    }

    /**
     * Only logs after super.onCreate().
     */
    @Override public void onCreate() {
        super.onCreate();
        Log.info(tag, " AudioTrackPlayerService -> onCreate ");
    }
    /**
     * The notification is taken down first, then the player thread and the track are released.
     */
    @Override public void onDestroy() {
        super.onDestroy();
        Log.info(tag, "--onDestroy--");
        stopNotification();
        releaseResources();
    }

    @Override public IBinder onBind(Intent intent) {
        return binder;
    }
    /**
     * Bound clients reach this instance through getService.
     */
    private final IBinder binder = new LocalBinder();
    public class LocalBinder extends Binder {
        final AudioTrackPlayerService service;

        public LocalBinder() {
            service = AudioTrackPlayerService.this;
        }
        public AudioTrackPlayerService getService() {
            return service;
        }
    }

    /**
     * Creates a low-importance channel on API 26+, posts the notification and enters the
     * foreground. On API 29+ it declares the media-playback service type.
     */
    private void updateNotification() {
        boolean isPlaying =  AcsPlayerService.getInstance().isPlaying();
        if (isPlaying) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            String text = getString(R.string.notification_audio_bg_text);
            buildNotification(text);
            Log.info(tag ,"createNotification -> startForeground has Audio");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(5553, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(5553, notification);
            }
        } else {
            stopForeground(true);
            if (notificationManager != null) {
                notificationManager.cancel(5553);
            }
            Log.info(tag, "createNotification -> stopForeground");
        }
    }

    private void buildNotification(final String text) {
        // The icon stays 0 if the package lookup fails.
        int icon = 0;
        try {
            icon = getPackageManager()
                    .getApplicationInfo(getPackageName(), 0).icon;
        } catch (PackageManager.NameNotFoundException e) {
            Log.error(tag, "GetAppName Exception == " + e.toString());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new Notification.Builder(this)
                    .setChannelId(channelId)
                    .setContentText(text)
                    .setContentIntent(createContentIntent(PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                    .setSmallIcon(icon).build();
        } else {
            notification = new NotificationCompat.Builder(this)
                    .setContentText(text)
                    .setSmallIcon(icon)
                    .setContentIntent(createContentIntent(PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                    .setOngoing(true)
                    .build();
        }
        // Relies on updateNotification having assigned notificationManager first.
        notificationManager.notify(5553, notification);
    }
    private PendingIntent createContentIntent(int flag) {
        // Wraps an empty Intent with request code 1; callers pass immutable update-current flags.
        return PendingIntent.getActivity(this,1, new Intent(), flag );
    }


    /**************************************************************************
     * Player Interface Functions
     **************************************************************************/
    @Override public void run() {
        // startPlayer and stopPlayer run on this thread. An exception in one frame is logged and
        // the loop continues.
        Log.info(tag, logPrefix + "[Thread] enter.");
        startPlayer();
        while (!quitting && !Thread.currentThread().isInterrupted()) {
            try {
                processNextFrame();
            } catch (Exception e) {
                Log.error(tag, e.toString());
            }
        }
        stopPlayer();
        Log.info(tag, logPrefix + "[Thread] leave.");
    }

    /**
     * Re-arms the flags and copies the params. A second setup while the thread is alive only
     * replaces setupParams, which the running thread has already read.
     */
    @Override public void setup(final Bundle params) {
        paused = false;
        quitting = false;
        setupParams = new Bundle(params);
        if (playerThread == null) {
            playerThread = new Thread(this, tag);
            playerThread.start(); // invoke run()
        }
        // Records the AudioTrack class name as this player's render type.
        AcsConfigEx.nativeSetRenderType(playerId, AudioTrack.class.getSimpleName());
    }

    @Override public void start() {
    }

    /**
     * Waits for run, including stopPlayer, to finish before clearing the thread reference.
     */
    @Override public void quit() {
        quitting = true;
        Log.info(tag ," quit = " + quitting);
        final Thread t = playerThread;
        if (t != null) {
            Log.info(tag, logPrefix + "[Thread] interrupt.");
            if (playerThread != null) {
                try {
                    if (playerThread.isAlive()) {
                        playerThread.join();
                    }
                } catch (InterruptedException e) {
                    Log.error(tag, e.toString());
                }
            }
            this.playerThread = null;
        }
    }

    /**
     * In feature-2 mode this mutes or unmutes the wrapper. On the local track, paused frames are
     * discarded.
     */
    @Override public void pause(final boolean pause) {
        paused = pause;
        Log.info(tag, "  mPaused = " + paused + ", paused = " + pause);
        updateMute();
    }

    /**
     * Same shutdown as quit, plus a log of the join time; the finally block clears the thread
     * reference even if the join throws.
     */
    @Override public void release() {
        final Thread t = playerThread;
        if (t != null) {
            try {
                quitting = true;
                long st = Clock.uptimeMillis();
                Log.info(tag, logPrefix + "[Thread] quit.");
                if (playerThread != null && playerThread.isAlive()) {
                    playerThread.join();
                }
                Log.info(tag, logPrefix + "[Thread] exit. t=" + (Clock.uptimeMillis() - st));
            } catch (Exception e) {
                Log.error(tag, e.toString());
            } finally {
                this.playerThread = null;
            }
        }
    }

    /**
     * Looks up the handler by action name; unknown actions do nothing, and handler exceptions are
     * logged.
     */
    @Override public void update(final String action, final Object value) {
        try {
            final ActionHandler h = callbacks.get(action);
            if (h != null) {
                h.handle(value);
            }
        } catch (Exception e) {
            Log.error(tag, e.toString());
        }
    }

    /**
     * Returns false once quitting is set. Otherwise it copies the payload into a pooled buffer so
     * the caller's buffer can be reused. For a StreamSample, put consumes src.data up to its
     * limit. For a FrameSample, the buffer fs holds after copyFrom has its position restored by
     * mark/reset.
     */
    @Override public boolean process(final Object obj) {
        if (quitting) return false;
        final FrameSample fs;
        if (obj instanceof StreamSample) {
            final StreamSample src = (StreamSample) obj;
            fs = MemoryPool.obtainFrameSample(playerId);
            fs.copyFromStream(src);
            final ByteBuffer data = MemoryPool.obtainBuffer(src.data.remaining());
            data.put(src.data).flip();
            fs.data = data;
        } else {
            FrameSample src = (FrameSample) obj;
            fs = MemoryPool.obtainFrameSample(playerId);
            fs.copyFrom(src);

            final ByteBuffer data = MemoryPool.obtainBuffer(fs.data.remaining());
            fs.data.mark();
            data.put(fs.data).flip();
            fs.data.reset();
            fs.data = data;
        }
        return frameQueue.offer(fs);
    }

    /**
     * There are three paths: a local AudioTrack when the feature is not 2, the wrapper with an
     * explicit buffer size when the player type is AudioPlayer, and otherwise the wrapper with
     * false.
     */
    public void startPlayer() {
        AudioPlayerConfig cfg = new AudioPlayerConfig();
        // Defaults: 48000 Hz and 2 channels.
        int sampleRate = setupParams.getInt("sampleRate", 48000);       // 48KHz
        int channelCount = setupParams.getInt("channels", 2);           // 2 Channels
        int maxBufferSize = IPlayer.getMaxAudioBufferSize();
        cfg.setSampleRate(sampleRate);
        cfg.setChannelCount(channelCount);
        cfg.setMaxBufferSize(maxBufferSize);
        cfg.setLevel(IPlayer.getAudioConfigLevel());
        if (IPlayer.getFeature() != 2) {
            // The default player hands decoded PCM to process(); it is played on this AudioTrack.
            int channelConfig = channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
            // The track buffer is the larger of the platform minimum and maxBufferSize.
            int minSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, maxBufferSize), AudioTrack.MODE_STREAM);
            // 16-bit PCM takes 2 bytes per channel: 4 bytes per frame for stereo, 2 for mono.
            // pendingSkip uses this when a frame has no sample count.
            bytesPerFrame = channelCount * 2;
            writeBuffer = new byte[maxBufferSize];
            audioTrack.play();
            // Published for getAudioTrackInst and cleared in stopPlayer.
            defaultPlayerTrack = audioTrack;
        } else if(IPlayer.getAudioPlayer() == TelriBexClient.AudioPlayerTyper.AudioPlayer) {
            String deviceModel = Build.MODEL.toLowerCase(Locale.ROOT);
            Log.info(tag,"Device model: " + deviceModel);
            int bufferSize = 0;
            // The buffer size starts at 0, a listed model sets -1, and a configured value of -1 or
            // 0 overrides both. Example: a listed model with a configured value of 0 ends with 0.
            if (Arrays.asList(lowLatencyDevices).contains(deviceModel)) {
                bufferSize = -1;
            }
            int audioBufferSize = IPlayer.getAudioBufferSize();
            if (audioBufferSize == -1 || audioBufferSize == 0)
                bufferSize = audioBufferSize;

            cfg.setBufferSize(bufferSize);
            Log.info(tag, "bufferSize is " + bufferSize + ", player type " + IPlayer.getAudioPlayer());
            ((HmtpPlayerWrapper) IPlayer.player()).audioStart(cfg, true );
            // Only this path monitors headsets; the matching branch in stopPlayer stops it.
            headsetDetector.startMonitoring();
        } else {
            ((HmtpPlayerWrapper)IPlayer.player()).audioStart(cfg, false );
        }
    }

    /** The default player's track (TelriBexClient.setAudioTrackVolume); null while none plays. */
    private static volatile AudioTrack defaultPlayerTrack;

    public static AudioTrack getAudioTrackInst() {
        return defaultPlayerTrack;
    }

    public void stopPlayer() {
        if (IPlayer.getFeature() != 2) {
            if (audioTrack != null) {
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
                defaultPlayerTrack = null;
            }
        } else if (IPlayer.getAudioPlayer() == TelriBexClient.AudioPlayerTyper.AudioPlayer) {
            headsetDetector.stopMonitoring();
            ((HmtpPlayerWrapper)IPlayer.player()).audioStop(true);
            // -2 is neither -1 nor 0, so the next startPlayer uses the size chosen from the device
            // model.
            IPlayer.setAudioBufferSize(-2);
            Log.info(tag, "reset bufferSize to default value");
        } else {
            ((HmtpPlayerWrapper)IPlayer.player()).audioStop(false);
        }

        // Frames left in the queue are cleared and detached here, then MemoryPool.clearAll empties
        // the pool.
        if (!frameQueue.isEmpty()) {
            int total = 0;
            FrameSample q;
            while ((q = frameQueue.poll()) != null) {
                ++total;
                if (q.data != null) {
                    q.data.clear();
                    q.data = null;
                }
            }
            Log.info(tag, "there are %d entries in queue that not presented.", total);
        }

        MemoryPool.clearAll();
        Log.info(tag, "--onThreadLeave end--");
        writeBuffer = null;
    }

    /**
     * While flushing is set, every polled frame is discarded.
     */
    public void startFlushing() {
        flushing = true;
    }

    public void stopFlushing() {
        flushing = false;
    }

    protected void processNextFrame() throws InterruptedException {
        // The timeout lets the run loop re-check quitting at least every 100 ms.
        final FrameSample fs = frameQueue.poll(100, TimeUnit.MILLISECONDS);
        // audioTrack is non-null only on the local AudioTrack path of startPlayer; on the wrapper
        // paths every poll returns here.
        if (fs == null || audioTrack == null) {
            return;
        }

        // A frame is written only if it is not paused, not muted, the filter call returns true, no
        // skip remains and flushing is off.
        boolean keep = !paused && !muted && frameDropper.shouldDropFrame(fs, frameQueue.size());
        // Example: with pendingSkip 1000, a 960-sample frame leaves 40 and is discarded; the next
        // frame drives it to -920 and may be written.
        if (pendingSkip > 0) {
            if (fs.samples > 0) {
                pendingSkip -= fs.samples;
            } else {
                pendingSkip -= (fs.data.remaining() / bytesPerFrame);
            }
            if (pendingSkip > 0) {
                keep = false;
            }
        }
        if (keep && !flushing) {
            writeFrame(fs);
        } else {
            discardFrame(fs);
        }
    }
}
