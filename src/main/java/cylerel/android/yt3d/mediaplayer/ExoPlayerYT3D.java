/*
 * Wraps the shader video view in a layout with a play button, a time label and a seek bar, which a
 * tap shows or hides. The controls stay inert until the player reports ready with a duration; that
 * sets the seek bar's range and starts playback. While playing, a Timer fires once a second and
 * posts to the main thread to copy the player position into the seek bar and label. Pausing
 * cancels the timer, and a seek is applied only when the finger leaves the bar.
 */
package cylerel.android.yt3d.mediaplayer;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import cylerel.android.yt3d.R;

public class ExoPlayerYT3D extends RelativeLayout
{
    private ExoPlayerShaderView shaderview;
    private ImageButton button_play;
    private TextView text_time;
    private SeekBar seekbar_time;

    private boolean ui_visible = false;
    private View.OnTouchListener ontouch = new OnTouchListener()
    {
        @Override
        public boolean onTouch(View view, MotionEvent event)
        {
            // Returning true for down and move claims the gesture so its up event arrives here;
            // the up toggles the controls and returns false.
            if(event.getAction() == MotionEvent.ACTION_UP)
            {
                ui_visible = !ui_visible;
                setUiVisibility();
            }
            else
            {
                return true;
            }
            return false;
        }
    };
    private OnClickListener button_play_onclick = new OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // These are this layout's own onPause and onResume, which also update the button and
            // timer and do nothing before ready.
            if (shaderview.getPlayerManager().isPlaying())
                onPause();
            else
                onResume();
        }
    };

    private Handler uiHandler;
    private Timer seekbar_timer;
    private SeekBar.OnSeekBarChangeListener seekbar_time_onchanged = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            // Progress shares the unit of the duration and player position, and is sent only once
            // the drag ends, not on each progress change.
            shaderview.getPlayerManager().setTime(seekBar.getProgress());
        }
    };

    private boolean ready;
    private ExoPlayerManager.OnReadyListener onReadyListener = new ExoPlayerManager.OnReadyListener()
    {
        @Override
        public void onReady(long duration)
        {
            // Only a changed duration counts as ready, so repeated reports do not restart
            // playback. playVideo resets max to 0, so a reported duration of 0 leaves ready false.
            if(seekbar_time.getMax() != duration)
            {
                seekbar_time.setMax((int) duration);
                ready = true;
                onResume();
            }
        }
    };

    SimpleDateFormat sdf;

    public ExoPlayerYT3D(Context context)
    {
        super(context);
        init(context, null, 0);
    }

    public ExoPlayerYT3D(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ExoPlayerYT3D(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle)
    {
        setOnTouchListener(ontouch);
        View view = LayoutInflater.from(context).inflate(R.layout.layout_exoplayer_yt3d, this, true);
        shaderview = view.findViewById(R.id.layout_exoplayer_yt3d_shaderview);
        shaderview.getPlayerManager().addReadyListener(onReadyListener);
        button_play = view.findViewById(R.id.layout_exoplayer_yt3d_button_play);
        button_play.setOnClickListener(button_play_onclick);
        text_time = view.findViewById(R.id.layout_exoplayer_yt3d_text_time);
        seekbar_time = view.findViewById(R.id.layout_exoplayer_yt3d_seekbar_time);
        seekbar_time.setOnSeekBarChangeListener(seekbar_time_onchanged);
        sdf = new SimpleDateFormat("HH:mm:ss");
        // GMT stops the local offset from shifting the time, so a position of 65000 ms prints as
        // 00:01:05.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        ready = false;
        // Timer tasks run on a background thread, and this handler moves their view updates onto
        // the main thread.
        uiHandler = new Handler(getContext().getMainLooper());
    }

    private void setUiVisibility()
    {
        button_play.setVisibility(ui_visible ? VISIBLE : INVISIBLE);
        text_time.setVisibility(ui_visible ? VISIBLE : INVISIBLE);
        seekbar_time.setVisibility(ui_visible ? VISIBLE : INVISIBLE);
    }

    private void startUpdating()
    {
        // Returns early if init has not yet created the handler.
        if(uiHandler == null)
            return;
        // Cancels any running timer so that repeated resumes do not stack timers. A cancelled
        // Timer cannot be reused, hence a new one.
        stopUpdating();
        seekbar_timer = new Timer();
        seekbar_timer.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                uiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        seekbar_time.setProgress((int) shaderview.getPlayerManager().getPlayer().getCurrentPosition());
                        text_time.setText(getCurrentTimeString());
                    }
                });
            }
        }, 0, 1000);
    }

    private String getCurrentTimeString()
    {
        // The max is passed as a number of milliseconds, which DateFormat accepts; a max of
        // 3723000 prints as 01:02:03.
        return sdf.format(new Date(seekbar_time.getProgress())) + " / " + sdf.format(seekbar_time.getMax());
    }

    private void stopUpdating()
    {
        if(seekbar_timer != null)
            seekbar_timer.cancel();
    }

    public void playVideo(String url)
    {
        // Clears ready and max so the controls stay inert until onReady reports the new video's
        // duration.
        ready = false;
        seekbar_time.setMax(0);
        shaderview.playVideo(url);
    }

    public void onPause()
    {
        // Before ready, the player, button and timer are left untouched.
        if(!ready)
            return;
        button_play.setActivated(false);
        shaderview.onPause();
        stopUpdating();
    }

    public void onResume()
    {
        if(!ready)
            return;
        button_play.setActivated(true);
        shaderview.onResume();
        startUpdating();
    }
}
