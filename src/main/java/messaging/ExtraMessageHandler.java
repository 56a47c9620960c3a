/*
 * Connects the Android clipboard and a JSON channel in both directions. A primary-clip listener
 * calls sendLocalClip, which wraps the first item's text and passes it to the callback, while
 * dispatch writes incoming text to the clipboard. lastFromCloud, guarded by the instance lock,
 * links the two paths so the clip change caused by dispatch's own setPrimaryClip is not sent back.
 * start and release add and remove one shared listener instance and are safe to repeat.
 */
package messaging;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.cylara.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clipboard sync over extra messages: while started, local clipboard text goes to the callback
 * as {"clipboard": text}; dispatch puts the text of such data from the cloud on the local
 * clipboard. Text that just came from the cloud is not sent back.
 */
public class ExtraMessageHandler {

    private static final String TAG = "ExtraMessageHandler";

    private static final String KEY_CLIPBOARD = "clipboard";

    public interface ActionCallback {
        void process(JSONObject data);
    }

    private final ClipboardManager clipboard;

    private final ActionCallback callback;

    private boolean started = false;

    /**
     * Holds the last text dispatch wrote and is cleared on the first matching clip change, so a
     * later local copy of the same text is sent. While not started, it stays set until such a
     * change.
     */
    private String lastFromCloud;

    private final ClipboardManager.OnPrimaryClipChangedListener listener =
            new ClipboardManager.OnPrimaryClipChangedListener() {
                @Override
                public void onPrimaryClipChanged() {
                    sendLocalClip();
                }
            };

    public ExtraMessageHandler(Context context, ActionCallback callback) {
        this.clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        this.callback = callback;
    }

    public synchronized void start() {
        if (started || clipboard == null) {
            return;
        }
        clipboard.addPrimaryClipChangedListener(listener);
        started = true;
    }

    public synchronized void release() {
        if (!started) {
            return;
        }
        clipboard.removePrimaryClipChangedListener(listener);
        started = false;
    }

    public void dispatch(JSONObject data) {
        if (data == null || clipboard == null || !data.has(KEY_CLIPBOARD)) {
            return;
        }
        String text = data.optString(KEY_CLIPBOARD);
        synchronized (this) {
            // Recorded before setPrimaryClip, because the listener can run as soon as the clip
            // changes.
            lastFromCloud = text;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText(KEY_CLIPBOARD, text));
    }

    private void sendLocalClip() {
        ClipData clip = clipboard.getPrimaryClip();
        // Only the first item's text is used; a clip with no items or no text sends nothing.
        if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) {
            return;
        }
        String text = clip.getItemAt(0).getText().toString();
        synchronized (this) {
            if (text.equals(lastFromCloud)) {
                lastFromCloud = null;
                return;
            }
        }
        try {
            JSONObject data = new JSONObject();
            data.put(KEY_CLIPBOARD, text);
            callback.process(data);
        } catch (JSONException e) {
            Log.error(TAG, e.toString());
        }
    }
}
