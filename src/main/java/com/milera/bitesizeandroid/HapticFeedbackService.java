/*
 * Plays a haptic pulse on the activity's content view, either once or repeated on a timer.
 * giveFeedback picks the feedback constant, then either fires at once or fires immediately and
 * schedules a FeedbackTask. Each tick calls fireFeedbackDelayed, which counts ticks and stops the
 * timer. giveFeedback and the task share the service object's lock, so a new call and a pending
 * tick never interleave.
 */
package com.milera.bitesizeandroid;

import android.app.Activity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;

import java.util.Timer;
import java.util.TimerTask;

public class HapticFeedbackService {
    private static final String LOG_TAG = "HapticFeedbackService";

    private Timer _timer;
    private Activity _activity;
    // Haptic feedback constant passed to performHapticFeedback
    private int _style = HapticFeedbackConstants.CLOCK_TICK;
    private int _counter = 0;
    private int _endCounter = 0;

    public HapticFeedbackService(Activity a) { _activity = a; }

    public synchronized void giveFeedback(int inType, int inStyle, int inLoops, float inDuration)
    {
        switch(inStyle)
        {
        case 0:
            _style = HapticFeedbackConstants.VIRTUAL_KEY;
            break;
        case 1:
            _style = HapticFeedbackConstants.KEYBOARD_TAP;
            break;
        case 2:
            _style = HapticFeedbackConstants.CONTEXT_CLICK;
            break;
        default:
            _style = HapticFeedbackConstants.CLOCK_TICK;
            break;
        }

        // If we only want to call this once
        if (inLoops == 0 || Math.abs(inDuration) < 0.0001)
        {
            fireFeedback();
        }
        else
        {
            // A second call cancels the earlier series, so only one timer drives _counter at a
            // time.
            if (_timer != null)
            {
                _timer.cancel();
                _timer = null;
            }

            fireFeedback();

            _counter = 0;
            _endCounter = inLoops;

            _timer = new Timer();
            FeedbackTask task = new FeedbackTask(this);
            // Both delay and period are inDuration seconds in milliseconds: with inLoops 3 and
            // 0.25, pulses fire at 0, 250, 500 and 750 ms, then _counter reaches 3 and the timer
            // stops, giving inLoops + 1 pulses in all.
            _timer.scheduleAtFixedRate(task,(long)( 1000.0f * inDuration ),(long)( 1000.0f * inDuration ));
        }
    }

    public void fireFeedbackDelayed()
    {
        _counter += 1;
        fireFeedback();

        if (_counter >= _endCounter)
        {
            _timer.cancel();
            _timer = null;
        }
    }

    public void fireFeedback()
    {
        View root = ((ViewGroup) _activity.findViewById(android.R.id.content)).getChildAt(0);
        root.performHapticFeedback(_style);
    }

    private class FeedbackTask extends TimerTask
    {
        private HapticFeedbackService _service;
        // The timer that runs this task; a newer call may have replaced it.
        private Timer _owner = _timer;

        public FeedbackTask(HapticFeedbackService inService)
        {
            _service = inService;
        }

        @Override
        public void run() {
            synchronized (_service)
            {
                // A task from a cancelled series still holds its old timer, so it finds a mismatch
                // and does nothing.
                if (_service._timer == _owner)
                    _service.fireFeedbackDelayed();
            }
        }
    }
}
