/*
 * Shows an elapsed recording counter as "REC:hh:mm:ss" in the given TextView. startShowTimer
 * schedules a task every 500 ms on one shared Timer, and each run hops to the UI thread to call
 * setTime. setTime adds one second whenever the wall-clock second differs from the last one seen.
 * cancelShowTimer stops the task and hides the view but keeps the count, and initTime resets it.
 */
package com.norretro.ralvator.util;

import android.app.Activity;
import android.text.format.Time;
import android.view.View;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class RecordTimer
{

    private Timer showTimer;

    private ShowTimerTask showTimerTask;

    private int second;

    private int recTime;

    private Activity mActivity;

    private TextView mTextView;

    public RecordTimer(Activity mActivity, TextView mTextView)
    {
        this.mActivity = mActivity;
        this.mTextView = mTextView;

        initTime();
        this.showTimer = new Timer();
    }

    private void setTime()
    {
        Time t = new Time();
        t.setToNow(); // 取得系统时间。
        int sec = t.second;

        // With polling twice a second, a new wall-clock second is seen on about every other tick.
        if (second != sec)
        {
            second = sec;

            recTime = recTime + 1;
            // Example: recTime 3725 gives h 1, m 2 and s 5, shown as REC:01:02:05.
            int h = recTime / 3600;
            int m = recTime % 3600 / 60;
            int s = recTime % 60;

            String text = "REC:" + String.format("%02d", h) + ":"
                    + String.format("%02d", m) + ":" + String.format("%02d", s);

            mTextView.setText(text);
        }
    }

    public void initTime()
    {
        recTime = 0;

        Time t = new Time();
        t.setToNow();
        second = t.second;
    }

    public void clearTime()
    {
        // Makes the next tick whose wall-clock second is not zero count as a new second.
        second = 0;
    }

    public void cancelShowTimer()
    {
        if (showTimer != null && showTimerTask != null)
        {
            showTimerTask.cancel();
        }
        mTextView.setVisibility(View.INVISIBLE);
    }

    public void startShowTimer()
    {
        if (showTimer != null && showTimerTask != null)
        {
            showTimerTask.cancel();
        }

        mTextView.setVisibility(View.VISIBLE);
        // A cancelled TimerTask cannot be scheduled again, so each start needs a new instance.
        showTimerTask = new ShowTimerTask();
        showTimer.schedule(showTimerTask, 500, 500);
    }

    private class ShowTimerTask extends TimerTask
    {

        @Override
        public void run()
        {
            mActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    setTime();
                }
            });

        }
    }
}
