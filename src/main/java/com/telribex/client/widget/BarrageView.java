/*
 * Scrolls barrage items, each with an avatar, a name and a text, from right to left across a
 * FrameLayout. enqueue hands each JSON message to a static serial executor, whose background task
 * posts it to the view's handler. The handler then inflates an item on its own thread, places it
 * at a random height and animates it off the left edge, removing it when the animation ends.
 * onLayout records the view size that placement and the start position depend on.
 * removeAllBarrages clears the items and drops the handler, after which queued messages are
 * discarded.
 */
package com.telribex.client.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.telribex.client.utils.PlayerUtils;
import com.cylara.acsdk.android.R;
import com.cylara.utils.Log;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public class BarrageView extends FrameLayout {
    private String tag = BarrageView.class.getSimpleName();

    private int viewWidth;
    private int viewHeight;
    private int laneCount = 4;
    /**
     * Static, so all BarrageView instances share one queue and their messages run strictly one
     * after another.
     */
    public static final Executor executor = new SerialExecutor();
    private boolean started = false;
    private long scrollDurationMs = 10 * 1000;
    private long displayDurationMs = 3 * 1000;
    private boolean enabled = true;

    public BarrageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs on the executor's background thread and only forwards the payload; all view work
     * happens when the handler receives it. The handler is read once into a local, so a concurrent
     * removeAllBarrages nulling the field cannot affect the check and the send.
     */
    private class MessageTask implements Runnable{
        private JSONObject payload;

        public MessageTask(JSONObject object) {
            this.payload = object;
        }

        @Override
        public void run() {
            Handler target = handler;
            if (target == null) {
                return;
            }
            Message msg = target.obtainMessage();
            msg.obj = payload;
            msg.sendToTarget();
        }
    }

    private boolean active;
    private ViewGroup.LayoutParams itemLayoutParams;

    /**
     * The item starts at X = viewWidth, just past the right edge, at a Y from getItemRandomY. Both
     * values come from onLayout's posted task; before it runs they are 0, and the item starts at
     * the top-left corner.
     */
    private void addBarrageItem(JSONObject object){
        View view = LayoutInflater.from(getContext()).inflate(R.layout.barrage_item_layout, null);

        if (itemLayoutParams == null)  {
            itemLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT ,ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        view.setLayoutParams(itemLayoutParams);

        view.setY(getItemRandomY());
        view.setX(viewWidth);

        TextView tv_barrage_item = view.findViewById(R.id.tv_barrage_item);
        ImageView iv_barrage_icon = view.findViewById(R.id.iv_barrage_icon);
        TextView iv_barrage_name = view.findViewById(R.id.iv_barrage_name);

        String userName = object.optString("name");
        String headerImage = object.optString("headerImage");
        String msg = object.optString("text");

        Context context = getContext();
        int defaultAvatarId = PlayerUtils.getDefaultAvatarId(context);
        // The default avatar is set first, so it stays when headerImage is empty or the literal
        // text "null".
        iv_barrage_icon.setImageResource(defaultAvatarId);

        if(!TextUtils.isEmpty(userName)){
            iv_barrage_name.setText(userName + "：");
        }

        if(!TextUtils.isEmpty(headerImage) && !"null".equals(headerImage)){
            PlayerUtils.showCircleAvatar(headerImage, iv_barrage_icon);
        }

        if (!TextUtils.isEmpty(msg)) {
            tv_barrage_item.setText(msg);
        }

        this.addView(view);
        String string = tv_barrage_item.getText().toString();
        ViewGroup.LayoutParams layoutParams = tv_barrage_item.getLayoutParams();
        float textWidth = tv_barrage_item.getPaint().measureText(string);
        // The text view is sized to the exact pixel width of its text, and that width is the last
        // fallback for the item width below.
        layoutParams.width = (int) (textWidth);
        tv_barrage_item.setLayoutParams(layoutParams);

        /**
         * 动画
         */
        if (interpolator == null) {
            interpolator = new LinearInterpolator();
        }

        // Before layout getWidth is 0, so the view is measured with unspecified specs to get its
        // natural width. If that is still 0, the text width is used.
        int width = view.getWidth();
        if (width == 0) {
            view.measure(0, 0);
            width = view.getMeasuredWidth();
        }

        if (width == 0) {
            width = layoutParams.width;
        }
        ViewGroup.LayoutParams itemParams = view.getLayoutParams();
        itemParams.width = width;
        view.setLayoutParams(itemParams);

        // 弹幕从右向左滑动
        ObjectAnimator valueAnim = ObjectAnimator.ofFloat(view, "translationX", -width);
        // With a single target value the animator starts from the current translationX, which setX
        // made viewWidth before layout. A 300 px item in a 1080 px view therefore moves from 1080
        // to -300 over scrollDurationMs, fully leaving the left edge.
        final ObjectAnimator animatorRef = valueAnim;
        animatorRef.setDuration(scrollDurationMs);
        valueAnim.setInterpolator(interpolator);
        valueAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animatorRef.cancel();
                view.clearAnimation();
                removeView(view);
            }
        });
        valueAnim.start();
    }

    private LinearInterpolator interpolator;

    private int lastLine;

    /**
     * 随机取弹幕的Y坐标，与上一条至少相隔16dp
     */
    private float getItemRandomY() {
        // Y is drawn from margin up to maxRangeY + margin - 1 and redrawn until it differs from
        // the previous item's Y by at least margin. Example: a 48 px margin, a 180 px item height
        // and a 1920 px view give maxRangeY 1740, so Y lies in 48..1787. Starting thisLine equal
        // to lastLine forces at least one draw.
        int margin = PlayerUtils.dpToPx(getContext(), 16);
        int itemHeight = PlayerUtils.dpToPx(getContext(), 60);
        int maxRangeY = viewHeight - itemHeight;
        if (maxRangeY <= 2 * margin) {
            // Not enough room to keep the spacing; the item goes to the top.
            lastLine = 0;
            return lastLine;
        }
        int thisLine = lastLine;
        while (Math.abs(thisLine - lastLine) < margin) {
            try {
                thisLine = SecureRandom.getInstanceStrong().nextInt(maxRangeY) + margin;
            } catch (NoSuchAlgorithmException e) {
                Log.info(tag, e.toString());
            }
        }

        lastLine = thisLine;
        Log.info(tag, "lastLine == " + lastLine);
        return lastLine;
    }

    /**
     * Created without a Looper, so it is bound to the thread that constructs the view, and
     * addBarrageItem runs there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            JSONObject obj = (JSONObject) msg.obj;
            if(obj != null){
                addBarrageItem(obj);
            }
        }
    };


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Posted so the size is read after this layout pass completes; a zero size falls back to
        // fixed defaults.
        this.post(new Runnable() {
            @Override
            public void run() {
                viewWidth = getWidth();
                viewHeight = getHeight();

                if (viewWidth == 0) {
                    viewWidth = 1080;
                }
                if (viewHeight == 0) {
                    viewHeight = 1920;
                }
            }
        });
    }

    public void enqueue(JSONObject object){
        executor.execute(new MessageTask(object));
    }

    public void removeAllBarrages() {
        // The handler is removed and nulled, so pending and later messages are dropped; this class
        // never creates a new one.
        active = false;
        this.removeAllViews();
        if (null != handler) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    public void stop() {
        removeAllBarrages();
    }

    /**
     * Runs tasks one at a time on AsyncTask's shared pool. Each task is wrapped so that
     * scheduleNext runs in finally, even if the task throws. execute starts the chain only when
     * nothing is active.
     */
    private static class SerialExecutor implements Executor {
        final ArrayDeque<Runnable> pending = new ArrayDeque<Runnable>();
        Runnable active;
        public synchronized void execute(final Runnable command) {
            pending.offer(new Runnable() {
                @Override
                public void run() {
                    try{
                        command.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            if (active == null) {
                scheduleNext();
            }
        }

        protected synchronized void scheduleNext(){
            if ((active = pending.poll()) != null){
                AsyncTask.THREAD_POOL_EXECUTOR.execute(active);
            }
        }
    }

}
