/*
 * Adapter for a two-page pager: position 0 is the clock page and every other position is the music
 * page. Clock binding loads the clock StyleInfo from settings into an AodContainerView and applies
 * the isShowMsg and isShowGuide flags. Music binding hooks the holder to the MusicController
 * singleton, wires the buttons and mirrors metadata, playback state and progress. It writes
 * isShowGuide, which the clock page reads at its next bind. The adapter is also an AlarmManager
 * listener: scheduleTimeTick arms an exact alarm at the next minute boundary, and onAlarm re-arms
 * it and refreshes the clock page's time. mScheduled keeps at most one alarm pending.
 */
package com.xiaomi.misubscreenui.light.aod.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlarmManager;
import android.content.Context;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.miplay.audio.data.MediaMetaData;
import com.xiaomi.misubscreenui.R;
import com.xiaomi.misubscreenui.light.aod.AODSettings;
import com.xiaomi.misubscreenui.light.aod.category.CategoryConstants;
import com.xiaomi.misubscreenui.light.aod.widget.StyleInfo;
import com.xiaomi.misubscreenui.light.widget.music.CircleProgressBar;
import com.xiaomi.misubscreenui.light.widget.music.MarqueeTextView;
import com.xiaomi.misubscreenui.light.widget.music.MusicController;
import com.xiaomi.misubscreenui.utils.LogUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class AodViewpagerAdapter extends RecyclerView.Adapter implements AlarmManager.OnAlarmListener {
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder.
     */
    final private int AOD = 100;
    final private int MUSIC = 101;

    private AlarmManager mAlarmManager;
    private Context mContext;
    /**
     * Holds the most recently created holder.
     */
    private RecyclerView.ViewHolder viewHolder;
    /** The clock page's holder, which onAlarm refreshes. */
    private ClockViewHolder clockViewHolder;

    /**
     * True while an alarm is pending; it guards scheduleTimeTick against double arming and lets
     * onAlarm drop callbacks after cancel.
     */
    private boolean mScheduled;

    /**
     * Written by the music page (true when the current title is non-empty) and read only when the
     * clock page binds.
     */
    private boolean isShowGuide;

    private boolean isShowMsg;
    /**
     * Takes effect at the clock page's next bind, not immediately.
     */
    public void setShowMsg(boolean isShowMsg) {
        this.isShowMsg = isShowMsg;
    }

    public AodViewpagerAdapter(Context context) {
        this.mContext = context;
        mAlarmManager = mContext.getSystemService(AlarmManager.class);
    }


    class ClockViewHolder extends RecyclerView.ViewHolder {
        private AodContainerView clockContainer;
        private ImageView musicGuideImageView;

        public ClockViewHolder(@NonNull View itemView) {
            super(itemView);
            clockContainer = itemView.findViewById(R.id.clock_container);
            musicGuideImageView = itemView.findViewById(R.id.music_guide);
        }

        private void init() {
            StyleInfo info = AODSettings.getClockStyleInfo(mContext);
            // update inflates a fresh clock, so the time format and notification state are applied
            // after it.
            clockContainer.update(info, CategoryConstants.SUB_SCREEN);
            clockContainer.handleUpdateTime(DateFormat.is24HourFormat(mContext));
            clockContainer.showNotificationIcon(isShowMsg);
            // GONE also removes the guide's space from the layout.
            musicGuideImageView.setVisibility(isShowGuide ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * Music page holder that receives changes from the shared MusicController as its listener.
     */
    class MusicViewHolder extends RecyclerView.ViewHolder implements MusicController.SubMediaChangeListener {

        private CircleImageView mSongImage;
        private MarqueeTextView mSongTitleText;
        private RelativeLayout mLastBtn,mNextBtn;
        private ImageView mButtonImage;
        private FrameLayout mSwitchBtnLayout;
        private CircleProgressBar mProgressBar;
        /**
         * Rotates the song image while playback is running.
         */
        private ObjectAnimator mObjectAnimator;

        private MusicController musicController;

        public MusicViewHolder(@NonNull View itemView) {
            super(itemView);
            mSongTitleText = itemView.findViewById(R.id.song_title_text);
            mSongImage = itemView.findViewById(R.id.song_image);
            mProgressBar = itemView.findViewById(R.id.circleProgress);
            mLastBtn = itemView.findViewById(R.id.rt_button_last);
            mNextBtn = itemView.findViewById(R.id.button_next);
            mButtonImage = itemView.findViewById(R.id.button_start);
            mSwitchBtnLayout = itemView.findViewById(R.id.switch_play_button);
            initAnimator();
        }

        /**
         * The listener is set on the shared controller at every bind. Next sends STATE_NEXT and
         * previous STATE_PREVIOUS. The play button sends STATE_PAUSED while playing and
         * STATE_PLAYING otherwise.
         */
        private void init(){
            musicController = MusicController.getInstance();
            musicController.setSubMediaChangeListener(this);
            musicController.refreshAudioSession();
            mNextBtn.setOnClickListener(view -> {
                musicController.change(MusicController.STATE_NEXT);
            });

            mLastBtn.setOnClickListener(view -> {
                musicController.change(MusicController.STATE_PREVIOUS);
            });
            mSwitchBtnLayout.setOnClickListener(view -> {
                if (musicController.mPlaybackState == PlaybackState.STATE_PLAYING) {
                    musicController.change(MusicController.STATE_PAUSED);
                } else {
                    musicController.change(MusicController.STATE_PLAYING);
                }
            });
        }


        private void initAnimator() {
            if (mObjectAnimator == null) {
                // One full turn every 10 seconds at constant speed, restarting without end.
                mObjectAnimator = ObjectAnimator.ofFloat(mSongImage, "rotation", 0f, 360f);
                mObjectAnimator.setDuration(10000L);
                mObjectAnimator.setRepeatMode(ValueAnimator.RESTART);
                mObjectAnimator.setInterpolator(new LinearInterpolator());
                mObjectAnimator.setRepeatCount(Animation.INFINITE);
            }
        }

        @Override
        public void onMediaMetaChange(MediaMetaData metaData) {
            // Uses the metadata's art if present, otherwise the controller's fallback art. A
            // non-empty title is shown and sets isShowGuide, and an empty one shows the
            // placeholder text. A duration above 0, for example 215000, becomes the bar's max with
            // progress reset to 0; onPlayPositionChange writes positions to the same bar in that
            // unit.
            if (metaData != null) {
                if (metaData.getArt() != null) {
                    mSongImage.setImageBitmap(metaData.getArt());
                } else {
                    mSongImage.setImageDrawable(musicController.getMediaDataManagerArt());
                }
                if (!TextUtils.isEmpty(metaData.getTitle())) {
                    mSongTitleText.setText(metaData.getTitle());
                    isShowGuide = true;
                } else {
                    mSongTitleText.setText(mContext.getString(R.string.music_null));
                    isShowGuide = false;
                }
                int duration = (int) metaData.getDuration();
                if (duration > 0) {
                    mProgressBar.setMax(duration);
                    mProgressBar.setProgress(0);
                }
            } else {
                mSongTitleText.setText(mContext.getString(R.string.music_null));
                isShowGuide = false;
            }

        }

        @Override
        public void onPlaybackStateChange(int state) {
            // Decides from the controller's mPlaybackState field, not the state argument. It
            // starts the animator if it never started and resumes it if paused. Pausing keeps the
            // current angle, so a later resume continues from there.
            if (musicController.mPlaybackState == PlaybackState.STATE_PLAYING) {
                mButtonImage.setImageDrawable(mContext.getDrawable(R.drawable.ic_button_pause));
                if (mObjectAnimator == null) return;
                if (!mObjectAnimator.isStarted()) {
                    mObjectAnimator.start();
                } else if (mObjectAnimator.isPaused()) {
                    mObjectAnimator.resume();
                }
            } else {
                mButtonImage.setImageDrawable(mContext.getDrawable(R.drawable.ic_button_start));
                if (mObjectAnimator.isRunning()) {
                    mObjectAnimator.pause();
                }
            }
        }

        @Override
        public void onPlayPositionChange(long position) {
            mProgressBar.setProgress((int) position);
        }

        @Override
        public void onDisContent() {
            // On disconnect, clears progress, art and title and pauses the spin.
            mProgressBar.setProgress(0);
            mSongImage.setImageBitmap(null);
            mSongTitleText.setText(mContext.getString(R.string.music_null));
            isShowGuide = false;
            if (mObjectAnimator == null) return;
            if (mObjectAnimator.isRunning()) {
                mObjectAnimator.pause();
            }
        }
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The created clock holder is also kept in clockViewHolder for onAlarm.
        switch (viewType) {
            case AOD:
                // viewHolder holds whichever holder was created last, and the clock holder is kept
                // separately for onAlarm.
                viewHolder = clockViewHolder = new ClockViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_aod, parent, false));
                break;
            case MUSIC:
                viewHolder = new MusicViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.music_content_main, parent, false));
                break;
            default:
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        LogUtil.i(AodViewpagerAdapter.class,position+"");
        // Each cast matches the holder type onCreateViewHolder built for the same view type.
        if (getItemViewType(position) == AOD) {
            ((ClockViewHolder)holder).init();
        }else if (getItemViewType(position) == MUSIC) {
            ((MusicViewHolder)holder).init();
        }
    }


    @Override
    public void onAlarm() {
        // An alarm that fires after cancel has cleared the flag is ignored.
        if (!mScheduled) {
            // Not scheduled, ignore
            return;
        }
        // The flag is cleared before re-arming; otherwise scheduleTimeTick would return early and
        // the minute ticks would stop.
        mScheduled = false;
        scheduleTimeTick();
        if (clockViewHolder != null){
            clockViewHolder.clockContainer.handleUpdateTime(DateFormat.is24HourFormat(mContext));
        }
    }

    public void scheduleTimeTick() {
        if (mScheduled) {
            // Already scheduled
            return;
        }
        // For example, at 10:15:42.300 the trigger is 10:16:00.000 and the delay is 17700 ms. The
        // delay is converted to elapsed realtime, so a wall-clock change after arming does not
        // move the alarm.
        long triggerTime = roundToNextMinute(System.currentTimeMillis());
        long delay = triggerTime - System.currentTimeMillis();
        // The WAKEUP type fires even when the device is asleep. new Handler() binds to the calling
        // thread's looper, so onAlarm runs on that thread.
        mAlarmManager.setExact(
                AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay,
                "AodViewpagerAdapter", this, new Handler());
        mScheduled = true;
    }

    public void cancel() {
        if (mScheduled) {
            // Removes the pending listener alarm and clears the flag so scheduleTimeTick can arm
            // again.
            mAlarmManager.cancel(this);
            mScheduled = false;
        }
    }

    /**
     * Truncates to the minute in the default time zone and adds one minute. A time already on the
     * minute still moves forward: 10:16:00.000 becomes 10:17:00.000.
     */
    public long roundToNextMinute(long timeInMillis) {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.add(Calendar.MINUTE, 1);
        return calendar.getTimeInMillis();
    }


    @Override
    public int getItemCount() {
        // Always two pages: clock, then music.
        return 2;
    }


    @Override
    public int getItemViewType(int position) {
        // Position 0 is the clock page; any other position maps to the music page.
        if (position == 0) {
            return AOD;
        } else {
            return MUSIC;
        }
    }

}
