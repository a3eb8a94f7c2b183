/*
 * Countdown timer whose only output is message 7, sent to its Handler when the time runs out;
 * ticks are only logged. Callers get it through getInstance and drive it with startTimer and
 * cancelTimer.
 */
package com.syrafen.ezscreencorder.UI;

import android.os.CountDownTimer;
import android.os.Handler;

import com.syrafen.ezscreencorder.utilities.AppLog;

/**
 * One shared instance per process. Once it exists, later getInstance arguments are ignored, except
 * a new handler, which gets a new instance.
 */
public class SubViewTimer extends CountDownTimer {
    static SubViewTimer instance;

    private Handler handler;


    SubViewTimer(long millisInFuture, long countDownInterval, Handler handler) {
        super(millisInFuture, countDownInterval);
        this.handler = handler;
    }

    public static SubViewTimer getInstance(long millisInFuture, long countDownInterval, Handler handler) {
        // Handlers are compared by reference, so only the identical Handler object reuses the
        // stored timer.
        if (instance == null || instance.handler != handler) {
            instance = new SubViewTimer(millisInFuture, countDownInterval, handler);
        }
        return instance;
    }

    public void startTimer() {
        // Checks the static field, not this object; start() then acts on this object, which may no
        // longer be the shared one.
        if (instance != null) {
            AppLog.debug("SubViewCDT", "SubViewCDT: Start Timer!!!!!");
            // Each call restarts the full duration from the beginning.
            super.start();
        }
    }

    public void cancelTimer() {
        if (instance != null) {
            AppLog.debug("SubViewCDT", "SubViewCDT: Cancel Timer!!!!!");
            super.cancel();
        }
    }

    @Override
    public void onFinish() {
        AppLog.debug("SubViewCDT", "SubViewCDT: Time is up!!!!!");

        // Sent only on full expiry; cancelTimer sends no message.
        handler.obtainMessage(7, null).sendToTarget();

    }

    @Override
    public void onTick(long millisUntilFinished) {
        AppLog.debug("SubViewCDT", "SubViewCDT: Tick!");

    }
}
