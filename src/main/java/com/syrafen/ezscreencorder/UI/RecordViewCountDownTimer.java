/*
 * Shows a centered countdown number in a floating system overlay and reports its progress to a
 * Handler. The constructor adds the overlay, and startCountdown starts the underlying
 * CountDownTimer. Each tick updates the number and sends message 103, and finishing removes the
 * overlay and sends 104. cancelCountdown removes the overlay, sends 105 and stops the timer.
 */
package com.syrafen.ezscreencorder.UI;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrafen.ezscreencorder.utilities.AppLog;
import com.tealite.ezscreencorder.R;

public class RecordViewCountDownTimer extends CountDownTimer {
    WindowManager windowManager;
    private Handler handler;
    /**
     * millisInFuture cast to int and used only for whole seconds, so 3500 shows 3.
     */
    int totalMillis;
    /**
     * Counts onTick calls and is never reset, so restarting the same instance keeps counting down
     * from where it stopped.
     */
    int elapsedTicks;
    FrameLayout container;
    TextView countdownText;

    public RecordViewCountDownTimer(
            long millisInFuture
            , long countDownInterval
            , Handler handler
            , Context context
            , WindowManager windowManager) {
        // The overlay is added here in the constructor, so it is visible before startCountdown() is
        // called.
        super(millisInFuture, countDownInterval);
        this.windowManager  = windowManager;
        this.handler = handler;
        this.totalMillis = (int) millisInFuture;
        this.elapsedTicks = 0;

        int size = ViewGroup.LayoutParams.WRAP_CONTENT;
        // TYPE_PHONE places the view above other apps, which requires the draw-over-apps
        // permission for addView to succeed. FLAG_NOT_FOCUSABLE keeps the overlay from taking key
        // focus.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                size
                ,size
                ,WindowManager.LayoutParams.TYPE_PHONE
                ,WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                ,PixelFormat.TRANSLUCENT
        );
        params.gravity = Gravity.CENTER;

        container = new FrameLayout(context);
        ImageView bkg = new ImageView(context);
        bkg.setImageDrawable(
                ResourcesCompat.getDrawable(
                        context.getResources()
                        ,R.drawable.shape_textview_bkg
                        ,null
                )
        );
        bkg.setAlpha(0.7f);

        container.addView(bkg);

        countdownText = new TextView(context);
        countdownText.setGravity(Gravity.CENTER);
        // Shows the full seconds before the first tick arrives, so 5000 ms shows 5.
        countdownText.setText(String.valueOf(totalMillis / 1000));
        countdownText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 64);

        container.addView(countdownText);

        this.windowManager.addView(container, params);

    }

    public void startCountdown() {
        AppLog.debug("RecordViewCDT", "RecordViewCDT: Start Timer!!!!!");
        super.start();
    }

    public void cancelCountdown() {
        AppLog.info("RecordViewCDT", "RecordViewCDT: Cancel Timer!!!!!");

        countdownText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
        countdownText.setText("Cancel");

        // Skipped once the container is detached, as after onFinish or an earlier cancel, so the
        // view is never removed twice.
        if (container != null && container.isAttachedToWindow()) {
            container.removeAllViews();
            windowManager.removeViewImmediate(container);
        }

        // 105 is sent before super.cancel(), whether or not the timer was running.
        handler.obtainMessage(105, null).sendToTarget();

        super.cancel();
    }

    @Override
    public void onFinish() {
        AppLog.debug("RecordViewCDT", "RecordViewCDT: Time is up!!!!!");

        countdownText.setText("1");
        // Same guard as in cancelCountdown, so finishing after the overlay was removed does not
        // fail.
        if (container != null && container.isAttachedToWindow()) {
            container.removeAllViews();
            windowManager.removeViewImmediate(container);
        }

        // Sent only when the full time runs out; a cancelled timer sends 105 instead and never
        // reaches here.
        handler.obtainMessage(104, null).sendToTarget();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        AppLog.debug("RecordViewCDT", "RecordViewCDT: Tick!");
        // The label counts ticks, not millisUntilFinished. With 5000 ms and a 1000 ms interval,
        // the first tick, which comes at once, shows 5.
        countdownText.setText(String.valueOf((totalMillis / 1000) - elapsedTicks++));

        // 103 is sent once per tick, the first time as soon as the timer starts.
        handler.obtainMessage(103, null).sendToTarget();
    }
}
