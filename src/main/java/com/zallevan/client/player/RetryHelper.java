/*
 * Process-wide singleton that tracks retries after player errors: the latest error code and
 * message, the code behind the last retry, a retry counter and a retrying flag. markErrorCode
 * records an error and keeps the first code seen after reset as the last retry code.
 * retryWithDelay picks a delay for that code and passes it to retry, which asks the player service
 * for a retry unless the flag says one is already in progress. The flag is set by retry and
 * cleared only through setRetryState or reset.
 */
package com.zallevan.client.player;

import com.zallevan.client.api.CloudAppConst;
import com.telribex.client.api.TelriBexConst;
import com.telribex.client.player.AcsPlayerService;
import com.cylara.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class RetryHelper {


    /**
     * Codes for which isRetryErrorCode answers true; it holds a single entry.
     */
    private static final List<Integer> RETRY_ERROR_CODES = new ArrayList<Integer>() {
        {
            add(CloudAppConst.CLOUD_APP_RET_CODE_STRM_SERVICE_BUSY);
        }
    };
    /**
     * Atomics let isRetrying and canRetry read without the lock that the synchronized mutators
     * hold.
     */
    private AtomicInteger retryCount = new AtomicInteger(0);
    private AtomicBoolean retrying = new AtomicBoolean(false);
    /**
     * -1 means no code has been kept since reset; it holds 0 until reset first runs, so
     * markErrorCode only captures a code after that.
     */
    private int lastRetryCode;
    private int errorCode;
    private String errorMessage;

    private RetryHelper() {
    }

    public static RetryHelper getInstance() {
        return SingletonHolder.instance;
    }


    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public synchronized void markErrorCode(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        // Only the first code other than -1 after reset is kept: reset, mark(7), mark(9) leaves 7,
        // while errorCode and errorMessage still take 9.
        if (-1 == lastRetryCode && -1 != errorCode) {
            Log.info("RetryHelper", "markErrorCode errCode is " + errorCode);
            lastRetryCode = errorCode;
        } else {
            Log.info("RetryHelper", "mLastRetryCode errCode is " + lastRetryCode + " current is " + errorCode + " no handle");
        }
    }

    /**
     * The counter and last code are updated before the service request, and the flag is set after
     * it.
     */
    public synchronized void retry(final int errCode, long delay) {
        if (this.isRetrying()) {
            Log.info("RetryHelper", String.format("retrying  last retry errCode is %s and current retry errCode is %s", lastRetryCode, errCode));
        } else {
            int retryCount = this.retryCount.get();
            retryCount = retryCount + 1;
            Log.info("RetryHelper", String.format("retrying  last retry errCode is %s and current retry errCode is %s count is %s", lastRetryCode, errCode, retryCount));
            this.retryCount.set(retryCount);
            lastRetryCode = errCode;
            AcsPlayerService.getInstance().requestRetry(errCode, delay);
            setRetryState(true);
        }

    }

    public synchronized void retryWithDelay() {
        final RetryHelper retryHelper = RetryHelper.getInstance();
        final int errCode = getLastRetryCode();
        // 3000 ms by default, cut to 500 ms for the three codes below.
        long delay = 3000;
        switch (errCode) {
            case TelriBexConst.CLOUD_PHONE_RET_INVALID_TOKEN:
            case CloudAppConst.CLOUD_APP_RET_CODE_INVALID_CONNECTION:
            case CloudAppConst.CLOUD_APP_RET_CODE_STRM_SERVICE_BUSY:
                delay = 500;
                break;
        }
        retryHelper.retry(errCode, delay);
    }

    public boolean isRetrying() {
        return retrying.get();
    }

    public void setRetryState(boolean state) {
        Log.info("RetryHelper", " ===setRetryState=== " + state);
        retrying.set(state);
    }


    int getRetryCount() {
        return retryCount.get();
    }

    /**
     * The counter starts at 0 and rises once per accepted retry, so this stays true through a
     * count of 5 and turns false at 6.
     */
    public boolean canRetry() {
        Log.info("RetryHelper", String.format("retry count is %s ", retryCount.get()));
        return getRetryCount() <= 5;
    }

    public synchronized void reset() {
        lastRetryCode = -1;
        retryCount.set(0);
        retrying.set(false);
    }

    /**
     * Holder idiom: the instance is created when this class is first initialised, which is the
     * first getInstance call, and class initialisation makes that happen once.
     */
    private static abstract class SingletonHolder {
        private static RetryHelper instance = new RetryHelper();
    }

    public synchronized boolean isRetryErrorCode(int errorCode) {
        return RETRY_ERROR_CODES.contains(errorCode);
    }


    public synchronized int getLastRetryCode() {
        return lastRetryCode;
    }
}
