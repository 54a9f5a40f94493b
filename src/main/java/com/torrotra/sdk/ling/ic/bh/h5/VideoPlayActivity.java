/*
 * Plays a full-screen video ad taken from the shared AdSessionHolder session, and reports playback
 * milestones and user actions to that session's report object and listener. onCreate reads the ad
 * result and builds the views. When the surface exists, the MediaPlayer is created; its prepared
 * callback starts playback, exposure and a one-second main-thread tick that refreshes the
 * countdown, skip label, reward and quarter-progress reports. The flags mIsPrepare, isPause,
 * mIsExpose, mIsComplete, mIsReward and mIsError are shared across these callbacks. They decide
 * which start or resume path runs and whether onDestroy reports a close to the listener. Playback
 * is paused by onPause and by the close dialog, and resumed when the surface is recreated or the
 * dialog is cancelled.
 */
package com.torrotra.sdk.ling.ic.bh.h5;

import app.ads.AdSessionHolder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import cj.ly.icon.R;

import com.torrotra.sdk.ling.ic.bh.custom_ad.http.CustomAdPosResult;
import com.torrotra.sdk.ling.ic.bh.exception.BHAdError;
import com.torrotra.sdk.ling.ic.bh.image.ImageLoaderImp;
import com.torrotra.sdk.ling.ic.bh.util.ALog;
import com.torrotra.sdk.ling.ic.bh.util.DialogUtils;

public class VideoPlayActivity extends Activity {
    private static final String TAG = "VideoPlayActivity11111111";

    /**
     * Changes only through muteVideo and unmuteVideo, which change it only while a player exists;
     * it starts false, so the volume-open icon shows first.
     */
    private boolean mIsMute;

    /**
     * Written when pausing and used only in log lines; resuming relies on the player's own paused
     * position, with no seek.
     */
    private int currentPosition = 0;

    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private ImageView mCoverView;
    private ImageView mVoiceView;
    private LinearLayout mLayoutJump;
    private FrameLayout mLayoutClick;
    private TextView mTvSkip;
    private TextView mTvCloseTime;
    private ImageView mLogoView;
    private MediaPlayer mMediaPlayer;
    private CustomAdPosResult mAdObject;

    private boolean mIsError;
    private boolean mIsComplete;
    private boolean mIsPrepare;
    private boolean mIsReward;
    private boolean mIsExpose;


    /**
     * Loads both the cover image and the logo icon for this activity.
     */
    private ImageLoaderImp imageLoaderImp = new ImageLoaderImp(this, TAG);
    /**
     * Each message refreshes the UI and then reposts itself after 1000 ms, so the tick keeps
     * running until its messages are removed on pause, completion or destroy.
     */
    private Handler mTimeHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            updataTime();
            mTimeHandler.sendEmptyMessageDelayed(1, 1000);
        }
    };

    private boolean isPause = false;


    /**
     * 切换静音状态
     */
    private void changeMute() {
        try {
            // Only the switch to mute is reported; unmuting sends no report.
            if (mIsMute) {
                unmuteVideo();
            } else {
                AdSessionHolder.getInstance().getReport().playMuteReport();
                muteVideo();
            }
        } catch (Throwable throwable) {
            // Ignore
        }
    }

    /**
     * 点击关闭按钮
     */
    private void clickCloseView() {
        // While the video is unfinished, a tap on the close area is ignored until the skip label
        // is shown; after completion, closing is always offered.
        if (mTvSkip.getVisibility() == View.GONE && !mIsComplete) {
            return;
        }
        // Playback is paused while the confirmation dialog is open, and cancel resumes it, so the
        // ad does not advance while the user decides.
        if (!mIsComplete)
            pauseVideo();
        DialogUtils.show(this, "是否关闭广告", new AdSdkH5Helper.DialogCallback() {
            @Override
            public void cancel() {
                if (!mIsComplete)
                    videoResume();
            }

            @Override
            public void sure() {
                try {
                    // A skip is reported only when closing mid-play with the skip label visible;
                    // closing after completion sends none. Either way finish leads to onDestroy,
                    // which reports the close.
                    if (!mIsComplete && mTvSkip.getVisibility() == View.VISIBLE) {
                        AdSessionHolder.getInstance().getReport().playSkipReport();
                    }
                    finish();
                } catch (Throwable throwable) {
                    // Ignore
                }
            }
        });
    }

    /**
     * 获取状态栏高度
     */
    private int getStatusBarHeightWithWindowInsets() {
        // Looks up the platform status-bar dimension by name; an identifier of 0 means it was not
        // found, and the height falls back to 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return (resourceId > 0) ? getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * 初始化MediaPlayer
     */
    private void initMediaPlayer() {
        try {
            // The null check lets surfaceCreated call this again, for example after the activity
            // returns to the foreground, without building a second player; only the display is
            // reattached.
            if (mMediaPlayer == null) {
                ALog.innerD(TAG, "initMediaPlayer.....");
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setDataSource(mAdObject.video.url);
                mMediaPlayer.prepareAsync();
                mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        ALog.innerD(TAG, "onPrepared..........".concat(String.valueOf(currentPosition)));
                        // Reaching prepared hides the cover and records readiness. If a pause came
                        // in during preparation, the first start is left to videoResume.
                        mCoverView.setVisibility(View.GONE);
                        mIsPrepare = true;
                        if (!isPause) {
                            videoPrepared();
                            mMediaPlayer.start();
                        }
                    }
                });

                mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mediaPlayer) {
                        // Restarts playback after any seek that leaves the player stopped; nothing
                        // in this class calls seekTo.
                        if (!mMediaPlayer.isPlaying())
                            mMediaPlayer.start();
                    }
                });

                mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {

                        ALog.d(TAG, "视频播放失败".concat(String.valueOf(i)).concat("===").concat(String.valueOf(i1)));
                        // The error path sets mIsError, so onDestroy skips onAdClose and the
                        // listener gets onAdError instead of a close. Returning true keeps
                        // MediaPlayer from calling the completion listener (no reward, no end report).
                        onAdError(new BHAdError(-1, "video player fail"));
                        mIsError = true;
                        finish();
                        return true;
                    }
                });
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        ALog.innerD(TAG, "onCompletion..........");
                        // Completion stops the tick, hides the mute and skip controls and shows
                        // the cover again.
                        mIsComplete = true;
                        mCoverView.setVisibility(View.VISIBLE);
                        mVoiceView.setVisibility(View.GONE);
                        mTimeHandler.removeCallbacksAndMessages(null);
                        mTvSkip.setVisibility(View.GONE);
                        mTvCloseTime.setText("关闭");
                        // With a min_time of 0 the reward is given only here. A positive min_time
                        // is rewarded by the tick instead: with a min_time of 5, the reward comes
                        // on the first tick at 5 seconds or more.
                        if (mAdObject.video.min_time == 0) {
                            onAdReward();
                        }
                        AdSessionHolder.getInstance().getReport().playEndReport();
                    }
                });
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Player creation waits for the surface, because the player needs a display holder before it
     * can show video.
     */
    private void initVideoView() {

        mSurfaceHolder = mSurfaceView.getHolder();

        mSurfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                try {
                    // After completion a recreated surface gets no new player and no restart, so
                    // the finished state and cover stay.
                    if (!mIsComplete) {
                        initMediaPlayer();
                        // If initMediaPlayer failed, it has already caught its error and left the
                        // player null; the resulting exception here is caught below.
                        mMediaPlayer.setDisplay(surfaceHolder);
                        videoResume();
                    }
                } catch (Throwable throwable) {
                    // Ignore
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

            }
        });
    }

    private void initView() {
        mSurfaceView = findViewById(R.id.videoView);
        mCoverView = findViewById(R.id.ivCover);
        mVoiceView = findViewById(R.id.iv_voice);
        mLogoView = findViewById(R.id.ivLogo);
        mTvCloseTime = findViewById(R.id.tv_close_time);
        mTvSkip = findViewById(R.id.tvSkip);
        mLayoutJump = findViewById(R.id.layoutJump);
        mLayoutClick = findViewById(R.id.layoutClick);

        mSurfaceView.setVisibility(View.VISIBLE);
        mVoiceView.setVisibility(View.VISIBLE);

        mLayoutJump.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickCloseView();
            }
        });
        // Runs after onCreate has set mAdObject, which the cover loader reads.
        setCoverView();
        initVideoView();
        initVoiceView();
        mLayoutClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAdClick();
            }
        });
    }

    private void initVoiceView() {
        setMuteIcon();
        mVoiceView.setOnClickListener(view -> {
            changeMute();
            setMuteIcon();
        });
    }


    /**
     * Each listener wrapper reads the current listener from the session, skips the call when none
     * is set, and swallows anything the listener throws.
     */
    private void onAdClick() {
        try {
            if (AdSessionHolder.getInstance().getListener() != null) {
                AdSessionHolder.getInstance().getListener().onAdClick();
            }
        } catch (Throwable throwable) {
            // Ignore Throwable
        }
    }

    private void onAdClose() {
        try {
            if (AdSessionHolder.getInstance().getListener() != null) {
                AdSessionHolder.getInstance().getListener().onAdClose();
            }
        } catch (Throwable throwable) {
            // Ignore Throwable
        }
    }

    private void onAdError(BHAdError error) {
        try {
            if (AdSessionHolder.getInstance().getListener() != null) {
                AdSessionHolder.getInstance().getListener().onAdError(error);
            }
        } catch (Throwable throwable) {
            // Ignore Throwable
        }
    }

    private void onAdExpose() {
        try {
            // Exposure also sends the start-of-play report, before the listener is told.
            AdSessionHolder.getInstance().getReport().startPlayReport();
            if (AdSessionHolder.getInstance().getListener() != null) {
                AdSessionHolder.getInstance().getListener().onAdExpose();
            }
        } catch (Throwable throwable) {
            // Ignore Throwable
        }
    }

    private void onAdReward() {
        try {
            // The guard gives at most one reward per activity, even though both the tick and the
            // completion callback can call this.
            if (!mIsReward) {
                mIsReward = true;
                AdSessionHolder.getInstance().getReport().rewardReport();
                if (AdSessionHolder.getInstance().getListener() != null) {
                    AdSessionHolder.getInstance().getListener().onAdReward();
                }
            }
        } catch (Throwable throwable) {
            // Ignore Throwable
        }
    }

    /**
     * isPause is set only when a playing player is actually paused, or while the player is still
     * preparing.
     */
    private void pauseVideo() {
        try {
            // This does nothing unless the player is prepared, unfinished and actually playing, or
            // still preparing. isPause is set only here, and onPrepared and videoResume depend on it.
            if (mIsPrepare && !mIsComplete) {
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    mTimeHandler.removeCallbacksAndMessages(null);
                    mMediaPlayer.pause();
                    currentPosition = mMediaPlayer.getCurrentPosition();
                    ALog.innerD(TAG, "pause position:    ".concat(String.valueOf(currentPosition)));
                    AdSessionHolder.getInstance().getReport().playPauseReport();
                    isPause = true;
                }
            } else if (!mIsPrepare) {
                isPause = true;
            }
        } catch (Throwable e) {
            ALog.innerE(TAG, e.getMessage());
        }
    }

    /**
     * Stops the player only if it is playing, then releases it and clears the field, so later null
     * checks see no player.
     */
    private void releaseMediaPlayer() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }


    private void setCoverView() {
        try {
            imageLoaderImp.loadImage(mAdObject.video.cover, mCoverView);
        } catch (Throwable throwable) {
            // Ignore Throwable
        }
    }

    private void setMuteIcon() {
        if (mIsMute) {
            mVoiceView.setImageDrawable(AppCompatResources.getDrawable(this, R.mipmap.ad_sdk_volume_close));
        } else {
            mVoiceView.setImageDrawable(AppCompatResources.getDrawable(this, R.mipmap.ad_sdk_volume_open));
        }
    }

    /**
     * 是否可以关闭
     */
    private void setSkipView() {
        try {
            CustomAdPosResult.VideoBean video = mAdObject.video;
            // Whole seconds, by integer division: 4999 ms gives 4.
            int seconds = mMediaPlayer.getCurrentPosition() / 1000;
            if (video.min_time > 0 && seconds >= video.min_time) {
                onAdReward();
            }
            if (video.isCanSkip()) {
                // The skip label appears only strictly after min_time. With a min_time of 5 it
                // shows from the tick at 6 seconds; with 0 it shows once a full second has played.
                if (seconds > video.min_time) {
                    mTvSkip.setVisibility(View.VISIBLE);
                } else {
                    mTvSkip.setVisibility(View.GONE);
                }
            } else {
                mTvSkip.setVisibility(View.GONE);
            }
        } catch (Throwable throwable) {
            // Ignore Throwable
        }
    }

    /**
     * 更新播放时间
     */
    @SuppressLint("DefaultLocale")
    private void updataTime() {
        try {
            if (mMediaPlayer != null) {
                setSkipView();
                int duration = mMediaPlayer.getDuration();
                int currentPosition = mMediaPlayer.getCurrentPosition();
                // Remaining time is clamped at 0 and shown in whole seconds, rounded down: 14500
                // ms remaining shows as 14.
                int time = duration - currentPosition;
                if (time < 0) {
                    time = 0;
                }
                mTvCloseTime.setText(String.format("%d 秒", time / 1000));
                setSkipView();
                // Only the highest reached quarter is reported on each tick, and it is reported
                // again on every later tick. For example, a duration of 30000 and a position of
                // 16000 give 53.3 percent, so the 50 percent report is sent. A duration of 0 makes
                // the percentage NaN, which matches no branch.
                float percent = ((float) currentPosition / (float) duration) * 100;
                if (percent >= 75f) {
                    AdSessionHolder.getInstance().getReport().play75Report();
                } else if (percent >= 50f) {
                    AdSessionHolder.getInstance().getReport().play50Report();
                } else if (percent >= 25f) {
                    AdSessionHolder.getInstance().getReport().play25Report();
                }
            }
        } catch (Throwable throwable) {
            // Ignore Throwable
        }
    }

    private void updateLogo() {
        try {
            imageLoaderImp.loadIcon(mAdObject.getIconUrl(), mLogoView);
        } catch (Throwable throwable) {
            // Ignore Throwable
        }
    }

    private void videoResume() {
        try {
            if (isPause && !mIsExpose) {
                // Paused while preparing: back before the player is ready, onPrepared makes the
                // first start; once it is ready, the first start and exposure happen here.
                isPause = false;
                if (mIsPrepare) {
                    videoPrepared();
                    mMediaPlayer.start();
                }
                return;
            }
            if (mIsPrepare && !mIsComplete && mMediaPlayer != null) {
                // Only playback stopped by pauseVideo is resumed here; the first start happens in
                // onPrepared or above. The tick restarts together with the player.
                if (isPause) {
                    ALog.innerD(TAG, "resume position:    ".concat(String.valueOf(currentPosition)));
                    // The tick restarts at once instead of after a second, so the countdown
                    // updates as soon as playback resumes.
                    mTimeHandler.sendEmptyMessage(1);
                    mMediaPlayer.start();
                    isPause = false;
                    AdSessionHolder.getInstance().getReport().playResumeReport();
                }
            }
        } catch (Throwable throwable) {
            // Ignore Throwable
        }
    }

    /**
     * Silences both channels; without a player this does nothing and the mute flag stays
     * unchanged.
     */
    public void muteVideo() {
        if (mMediaPlayer != null) {
            mIsMute = true;
            mMediaPlayer.setVolume(0f, 0f);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bh_activity_ad_rc_videoplay);
        // The ad data comes from the shared session, not from the intent, so the session must be
        // filled before this activity starts.
        mAdObject = AdSessionHolder.getInstance().getAdPosResult();
        RelativeLayout layoutTop = findViewById(R.id.layoutTop);
        // On this API level and above, the top bar is padded down by the status-bar height; older
        // levels get no padding.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            int statusBarHeight = getStatusBarHeightWithWindowInsets();
            layoutTop.setPadding(0, statusBarHeight, 0, 0);
        }
        initView();
        updateLogo();
    }

    @Override
    public void onDestroy() {
        try {
            // The close play report is sent on every destroy, including after an error; the
            // listener's close callback is skipped when an error was reported.
            AdSessionHolder.getInstance().getReport().playCloseReport();
            mTimeHandler.removeCallbacksAndMessages(null);
            if (!mIsError) {
                onAdClose();
            }
            releaseMediaPlayer();
            // Cleared after its messages are removed; any later use throws, and that is caught in
            // the callers' try blocks.
            mTimeHandler = null;
            super.onDestroy();
        } catch (Throwable e) {
            // Ignore
        }
    }

    @Override
    public void onBackPressed() {
        // 禁用返回键 什么都不做
    }

    @Override
    public void onPause() {
        super.onPause();
        // There is no onResume override; resuming happens when the surface is recreated, which
        // calls videoResume.
        pauseVideo();
    }

    public void unmuteVideo() {
        if (mMediaPlayer != null) {
            mIsMute = false;
            mMediaPlayer.setVolume(1f, 1f);
        }
    }

    /**
     * Starts the tick and marks exposure, which stops videoResume from taking its first-start path
     * again, then tells the session and hides the cover.
     */
    public void videoPrepared() {
        try {
            mTimeHandler.sendEmptyMessage(1);
            mIsExpose = true;
            onAdExpose();
            mCoverView.setVisibility(View.GONE);
        } catch (Throwable throwable) {
            // Ignore Throwable
        }
    }
}
