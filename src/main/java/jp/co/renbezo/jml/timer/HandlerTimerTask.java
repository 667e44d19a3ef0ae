package jp.co.renbezo.jml.timer;

import android.os.Handler;

import java.util.TimerTask;

public abstract class HandlerTimerTask extends TimerTask
{

    /**
     * Binds to the creating thread's Looper, so doWork runs there, not on the Timer thread.
     */
    private final Handler handler = new Handler();

    @Override
	public void run()
    {
        handler.post(new Runnable()
        {

            @Override
			public void run()
            {
                doWork();
            }

        });
    }

    public abstract void doWork();

}
