/*
 * Full-screen viewer for one photo, loaded from an "http" URL through an ImageCache or scaled from
 * a local file path. onCreate reads the intent extras, calls resetBitmap and starts a 3-second
 * timer. When the timer fires, timerUp slides the header bar away; after that, single taps toggle
 * it, and onAnimationEnd flips ifBtnsShowed and the bar's visibility once each slide ends. A
 * network image that arrives later reaches getImageFinished, which stores it and attaches the
 * multi-touch listener. The select button either writes the bitmap to a private temp file and
 * opens EffectActivity, or unwinds the managed activity stack to EditInfoActivity and hands it the
 * cached image path.
 */
package com.ct.ipaipai.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ct.ipaipai.R;
import com.ct.ipaipai.activitymanager.ActivityManager;
import com.ct.ipaipai.activitymanager.BaseActivity;
import com.ct.ipaipai.customcomposite.ImageViewMulitPointTouchListener;
import com.ct.ipaipai.customcomposite.MessageDialog;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.global.Utily;
import com.ct.ipaipai.listener.MessageDialogListener;
import com.fentelin.imagecache.ImageCache;
import com.fentelin.imagecache.ImageCacheListener;
import com.fentelin.imagefilter.ImageUtily;
import com.fentelin.timer.BestTimer;

import java.io.File;
import java.io.FileOutputStream;

public class ViewPhotoActivity extends Activity implements View.OnClickListener, ImageCacheListener,
        Animation.AnimationListener, BestTimer.BestTimerListener,
        ImageViewMulitPointTouchListener.MulitPointOnTouchListener
{
    private Button mLeftButton;
    private Button mRightButton;
    private TextView mTitleTextView;
    private ProgressBar mLoadingProgressBar;

    /**
     * Either an http URL or a local file path, and resetBitmap branches on this. An http URL gets
     * a client suffix appended in place, so later reads (the tag, the cache path in onClick) see
     * the extended form.
     */
    private String mImageUrl;

    private String mImageId;

    private View mHeadView;

    private ProgressBar mTitleLoadingProgressBar;

    private Bitmap mBitmap;

    private ImageViewMulitPointTouchListener mImageViewMultiPointTouchListener;

    private ImageCache mImageCache = new ImageCache();

    private ImageView mZoomView;

    /**
     * The three purpose flags come from the boolean extras "activity", "story" and "edit_info".
     * onClick tests them in that order, so if more than one is set, the first true one decides.
     */
    private boolean mForActivity;

    private boolean mForStory;

    private boolean mForEditInfo;

    /**
     * True while the header is meant to be visible. It is flipped only in onAnimationEnd, so
     * during a 500 ms slide it still holds the old state.
     */
    private boolean ifBtnsShowed = true;

    /**
     * Delay in milliseconds before the header auto-hides. It applies once after onCreate and again
     * each time showTitleView re-arms the timer.
     */
    private static final int HIDDEN_TIMER_INTERVAL = 3000;
    private BestTimer timer;

    // ---------------------------------------------------------------------------
    // life function
    // ---------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // 去掉Activity上面的状态栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.photo_view);
        mTitleTextView = (TextView) findViewById(R.id.title_center_txt);
        mTitleLoadingProgressBar = (ProgressBar) findViewById(R.id.title_loading);
        mTitleLoadingProgressBar.setVisibility(View.GONE);

        mLeftButton = (Button) findViewById(R.id.title_leftButton);
        mLeftButton.setVisibility(View.VISIBLE);
        mLeftButton.setOnClickListener(this);

        mRightButton = (Button) findViewById(R.id.title_rightButton);
        mRightButton.setOnClickListener(this);
        mRightButton.setText(getString(R.string.select));

        mZoomView = (ImageView) findViewById(R.id.zoomView);
        mLoadingProgressBar = (ProgressBar) findViewById(R.id.loading_progress);
        mHeadView = findViewById(R.id.head_bar);

        Intent intent = this.getIntent();
        mImageId = intent.getStringExtra("imageId");
        mImageUrl = intent.getStringExtra("url");
        mTitleTextView.setText(getString(R.string.view_photo));

        mForActivity = intent.getBooleanExtra("activity", false);
        mForStory = intent.getBooleanExtra("story", false);
        mForEditInfo = getIntent().getBooleanExtra("edit_info", false);

        // The select button is shown only when at least one purpose flag is set; a plain view has
        // nothing to select for.
        if ((mForActivity || mForStory || mForEditInfo) == false)
        {
            mRightButton.setVisibility(View.INVISIBLE);
        }
        else
        {
            mRightButton.setVisibility(View.VISIBLE);
        }

        resetBitmap();

        // 3秒钟后自动隐藏标题栏
        timer = new BestTimer();
        timer.setTimerListener(this);
        timer.startTimer(HIDDEN_TIMER_INTERVAL);
    }

    /**
     * Loads mImageUrl into mZoomView and requires it to be non-null, since startsWith is called on
     * it directly. A non-null bitmap is shown at once and gets a touch listener. If the cache
     * returns null here, the spinner stays visible until getImageFinished hides it.
     */
    private void resetBitmap()
    {
        mLoadingProgressBar.setVisibility(View.VISIBLE);

        // 1.先设置tag到imageview上
        mZoomView.setTag(mImageUrl);

        // 2.再设置显示到imageview的方式
        mZoomView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // 3.请求图片
        if (mImageUrl.startsWith("http"))
        {
            // The suffix is appended only once, because the contains check stops it from growing
            // when resetBitmap runs again after a configuration change. For example, a URL ending
            // in "?x=1" with image id 7 becomes "...?x=1&from=CLIENT&imageId=7".
            if (Utily.isStringEmpty(mImageUrl) == false && !mImageUrl.contains("&from=CLIENT"))
            {
                mImageUrl = mImageUrl + "&from=CLIENT" + "&imageId=" + mImageId;
            }
            // The tag is set again so that it matches the extended URL actually passed to the
            // cache, not the one set in step 1.
            mZoomView.setTag(mImageUrl);
            mBitmap = mImageCache.cacheImageLazy(this, this, mZoomView, // 空表示我们调用者已自己处理好界面的显示了。
                    mImageUrl, 800, 600, null);
        }
        else
        {
            mLoadingProgressBar.setVisibility(View.GONE);
            // Local files are decoded synchronously within the same 800 by 600 bounds, so the
            // spinner is hidden before decoding starts.
            mBitmap = ImageUtily.scaleBitmapFromFile(mImageUrl, 800, 600, 95);

        }
        if (mBitmap != null)
        {

            // Only a local photo's path is recorded for upload; network images never set this
            // global.
            if (!mImageUrl.startsWith("http"))
            {
                Global.pathOfLocalPhotoForUpload = mImageUrl;
            }

            mZoomView.setImageBitmap(mBitmap);
            mLoadingProgressBar.setVisibility(View.GONE);

            mImageViewMultiPointTouchListener = new ImageViewMulitPointTouchListener(mZoomView, mBitmap, this);
            mZoomView.setOnTouchListener(mImageViewMultiPointTouchListener);
        }
    }

    private void CheckBmpSize()
    {
        File bmpFile = new File(mImageUrl);
        if (bmpFile.length() > 3 * 1024 * 1024)
        {
            MessageDialog dialog = new MessageDialog();
            dialog.setCanTouchOutside(false);
            dialog.showDialogOK(this, getResources().getString(R.string.upload_size_warning),
                    new MessageDialogListener()
                    {
                        @Override
                        public void onMessageDialogClick(MessageDialog dialog, int buttonID)
                        {
                            if (buttonID == 0)
                            {
                                finish();
                            }
                        }
                    });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Rebuilds the bitmap and touch listener for the new configuration. Thanks to the suffix
        // guard, mImageUrl stays the same.
        resetBitmap();
    }

    public void onAnimationRepeat(Animation animation)
    {
    }

    public void onAnimationStart(Animation animation)
    {
    }

    /**
     * Runs at the end of both the hide and the show slide. fillAfter keeps the view moved during
     * the animation, and the visibility change afterwards makes the final state real.
     */
    public void onAnimationEnd(Animation animation)
    {
        if (ifBtnsShowed)
        {
            ifBtnsShowed = false;
            mHeadView.setVisibility(View.GONE);
        }
        else
        {
            mHeadView.setVisibility(View.VISIBLE);
            ifBtnsShowed = true;
        }
    }

    /**
     * Cancelling after the first hide makes the timer one-shot, until showTitleView starts it
     * again.
     */
    public void timerUp()
    {
        hideTitleView();
        timer.cancelTimer();
    }

    /**
     * Slides the header up 100 pixels over 500 ms. Because the listener is this activity,
     * onAnimationEnd hides the bar and clears ifBtnsShowed when the slide finishes.
     */
    private void hideTitleView()
    {
        AnimationSet animationSet = new AnimationSet(true);
        // 设置动画停留在结束位置
        animationSet.setFillAfter(true);
        // 移出动画
        TranslateAnimation move = new TranslateAnimation(0, 0, 0, -100);
        move.setDuration(500);
        move.setAnimationListener(this);
        animationSet.addAnimation(move);
        mHeadView.startAnimation(animationSet);
    }

    private void showTitleView()
    {
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setFillAfter(true);
        TranslateAnimation move = new TranslateAnimation(0, 0, -100, 0);
        move.setDuration(500);
        move.setAnimationListener(this);
        animationSet.addAnimation(move);
        mHeadView.startAnimation(animationSet);

        // Re-arming here means each reveal by tap is followed by another automatic hide 3 seconds
        // later.
        timer.startTimer(HIDDEN_TIMER_INTERVAL);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (timer != null)
        {
            timer.cancelTimer();
        }
        // Detaches the bitmap from the view as the activity is destroyed.
        mZoomView.setImageBitmap(null);
    }

    // ---------------------------------------------------------------------------
    // Interface function
    // ---------------------------------------------------------------------------
    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
        case R.id.title_leftButton:
            ViewPhotoActivity.this.finish();
            break;

        case R.id.title_rightButton:
            if (mForActivity)
            {
                try
                {
                    // Writes the bitmap as JPEG at quality 95 into the app-private file
                    // "effect.tmp". EffectActivity is started only after the file is written and
                    // closed. Any exception, including mBitmap still being null before the image
                    // loads, is swallowed and leaves the user on this screen.
                    FileOutputStream fos = this.openFileOutput("effect.tmp", Context.MODE_PRIVATE);
                    mBitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
                    fos.close();
                    Intent intent = new Intent(ViewPhotoActivity.this, EffectActivity.class);
                    startActivity(intent);
                    ViewPhotoActivity.this.finish();
                }
                catch (Exception e)
                {
                }
            }
            else if (mForStory)
            {
                try
                {
                    FileOutputStream fos = this.openFileOutput("effect.tmp", Context.MODE_PRIVATE);
                    mBitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
                    fos.close();
                    Intent intent = new Intent(ViewPhotoActivity.this, EffectActivity.class);
                    // Same as the activity path, except the "story" extra tells EffectActivity
                    // which flow it serves.
                    intent.putExtra("story", true);
                    startActivity(intent);
                    ViewPhotoActivity.this.finish();
                }
                catch (Exception e)
                {
                }
            }
            else if (mForEditInfo)
            {
                // The image path is the cache directory plus the hash of the final, suffixed URL.
                // It therefore depends on resetBitmap having extended mImageUrl first.
                finish();
                Bundle bundle = new Bundle();
                bundle.putString("image_path", ImageCache.sImageCachePath + ImageCache.hashString(mImageUrl));

                // Pops managed activities until EditInfoActivity is current, matching on its class
                // string. The loop only ends if that activity is on the ActivityManager stack.
                while (true)
                {
                    String currentActivityTag = ActivityManager.getCurrentActivityTag();
                    if (currentActivityTag.equals(EditInfoActivity.class.toString()))
                        break;
                    else
                    {
                        ActivityManager.back(null);
                    }
                }
                // Hands the bundle to EditInfoActivity through the BaseActivity callback rather
                // than an activity result.
                BaseActivity ba = ActivityManager.getCurrentActivity();
                ba.onActivityBack(bundle);
            }
            break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result, whatever the request code, moves straight on to EffectActivity and closes
        // this viewer.
        if (resultCode == RESULT_OK)
        {
            Intent intent = new Intent(this, EffectActivity.class);
            startActivity(intent);
            ViewPhotoActivity.this.finish();
        }

    }

    /**
     * A null bitmap only hides the spinner; mBitmap and the existing touch listener are left
     * unchanged.
     */
    public void getImageFinished(int code, Object tag, Bitmap bitmap, ImageCache provider)
    {
        if (bitmap != null)
        {
            mBitmap = bitmap;
            mImageViewMultiPointTouchListener = new ImageViewMulitPointTouchListener(mZoomView, mBitmap, this);
            mZoomView.setOnTouchListener(mImageViewMultiPointTouchListener);
        }

        mLoadingProgressBar.setVisibility(View.GONE);
    }

    /**
     * Toggles based on ifBtnsShowed. Because the flag flips only when a slide ends, a tap during a
     * running slide starts the same direction again.
     */
    public void onSingleTapUp()
    {

        if (ifBtnsShowed)
        {
            hideTitleView();
        }
        else
        {
            showTitleView();
        }
    }
}
