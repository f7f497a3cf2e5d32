/*
 * Shows a swipeable carousel of banner images, with a strip along the bottom that draws page dots
 * and the current item's caption. setBannerData resizes a pool of ImageViews inside a ViewFlipper
 * to match the data, starts lazy image loads, jumps to the first item and restarts a repeating
 * timer. The timer thread only posts messages, and a Handler advances the flipper on its own
 * thread. Touches on the flipper pass through onTouch into a GestureDetector: a fling changes the
 * page, and an up with no scroll or fling is reported as a click. When the in-from-right or
 * out-to-right animation ends, the shown view's tag becomes the current index, the strip redraws
 * and the listener is told.
 */
package com.ct.ipaipai.customcomposite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.ct.ipaipai.R;
import com.ct.ipaipai.global.Utily;
import com.ct.ipaipai.global.WDAnimation;
import com.ct.ipaipai.listener.BannerEventListener;
import com.ct.ipaipai.model.BannerModel;
import com.fentelin.imagecache.ImageCache;
import com.fentelin.imagecache.ImageCacheListener;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class Banner extends FrameLayout implements GestureDetector.OnGestureListener,
		View.OnTouchListener, Animation.AnimationListener
{

	/**
	 * Fling thresholds checked in onFling: horizontal travel must exceed 80 px and horizontal
	 * speed must exceed 100 px/s.
	 */
	private static final int FLING_MIN_DISTANCE = 80;
	private static final int FLING_MIN_VELOCITY = 100;

	public static final int BANNER_LAND = 0;
	public static final int BANNER_PORT = 1;

	/**
	 * Used as both the first delay and the repeat period of the auto-scroll timer, in
	 * milliseconds.
	 */
	private static final int BANNER_AUTO_SCROLL_TIMER = 5000;

	private Context mContext;

	private int itemCount;
	/**
	 * Position in mBanner of the item on screen. It is read back from the shown view's tag after
	 * each animation and used for the caption and the click callback.
	 */
	private int mCurrentBitmapIndex;

	private Vector<ImageView> mBitmapsView;

	private GestureDetector mGestureDetector;
	private ViewFlipper mViewFlipper;

	private Paint mPaint;
	private Timer mAutoScrollTimer;

	/**
	 * Set once the current gesture has scrolled or flung, so its ACTION_UP is not taken as a
	 * click. It is cleared on down and after up.
	 */
	private boolean mDidFliping;

	/**
	 * These static bitmaps and layout params are decoded or built once and then shared by every
	 * Banner instance.
	 */
	private static Bitmap mCurrentPageIndicator;
	private static Bitmap mNoCurrentPageIndicator;
	private static Bitmap mBitmapDescBG;

	private MyIndicatorView mIndicatorView;

	private static final int PAGE_INDICATOR_MARGIN_TOP = 3;
	private static final int PAGE_INDICATOR_SPACE = 6;
	private static final int BITMAP_DESC_TEXT_SIZE = 20;
	private static final int BITMAP_DESC_TEXT_MARGIN_TOP = 25;

	private Vector<BannerModel> mBanner;

	private BannerEventListener bannerEventListner;

	private static LinearLayout.LayoutParams mBannerLayoutParams;

	private Animation inFromRightAnimation;
	private Animation inFromLeftAnimation;
	private Animation outToLeftAnimation;
	private Animation outToRightAnimation;

	/**
	 * data must be non-null. When data is non-empty, bel must also be non-null, because
	 * OnBannerItemChanged(0) is called on it.
	 */
	synchronized public void setBannerData(Vector<BannerModel> data,BannerEventListener bel)
	{
		mBanner = data;
		this.bannerEventListner = bel;

		int count = data.size();
		itemCount = count;

		if (mBitmapsView == null)
		{
			mBitmapsView = new Vector<ImageView>();
		}

		BitmapDrawable bmp = null;

		// Existing views are reused; only the difference is added or removed. For example, 3 views
		// and 5 items adds views tagged 3 and 4, while 5 views and 2 items removes indices 4, 3
		// and 2.
		int nowSize = mBitmapsView.size();

		if (count > nowSize)
		{
			for (int i = nowSize; i < count; i++)
			{
				ImageView iv = new ImageView(mContext);
				iv.setLayoutParams(mBannerLayoutParams);
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
				iv.setImageDrawable(bmp);
				// The tag stores the item position, which onAnimationEnd reads to learn which item
				// is showing.
				iv.setTag(i);
				mBitmapsView.add(iv);
				mViewFlipper.addView(iv, mBannerLayoutParams);
			}
		} else if (count < nowSize)
		{
			// remove from the end so the remaining indices stay valid
			for (int i = nowSize - 1; i >= count; i--)
			{
				ImageView iv = mBitmapsView.elementAt(i);
				if (iv != null)
				{
					iv.setImageDrawable(null);
					mBitmapsView.remove(iv);
					mViewFlipper.removeView(iv);
				}
			}
		}

		// A bitmap returned immediately gets its top corners rounded with radius 10 and is set as
		// the image. imgLisr is passed in to receive loads that finish later.
		for (int i = 0; i < count; i++)
		{
			ImageCache image_Cache = new ImageCache();
			Bitmap bitmap = image_Cache.cacheImageLazy(mContext, imgLisr, mBitmapsView.elementAt(i),
					data.elementAt(i).imgUrl, 0, 0, null);
			if (bitmap != null)
			{
				mBitmapsView.elementAt(i).setImageBitmap(Utily.getTopRoundCornerImage(bitmap, 10));
			}
		}

		// An empty list leaves the flipper position unchanged and sends no change event.
		if (count > 0)
		{
			mViewFlipper.setDisplayedChild(0);
			mCurrentBitmapIndex = 0;
			bannerEventListner.OnBannerItemChanged(0);
		}

		// Restarting the timer means the first automatic advance comes a full period after new
		// data arrives.
		makeAutoScrollTimer();
	}

	public Banner(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		init(context);

	}

	public Banner(Context context)
	{
		super(context);

		init(context);
	}

	private void init(Context context)
	{
		// Only inFromRight and outToRight get this listener. Every transition uses exactly one of
		// them, so onAnimationEnd fires once per page change in either direction.
		inFromRightAnimation = WDAnimation.inFromRightAnimation();
		inFromLeftAnimation = WDAnimation.inFromLeftAnimation();
		outToLeftAnimation = WDAnimation.outToLeftAnimation();
		outToRightAnimation = WDAnimation.outToRightAnimation();

		inFromRightAnimation.setAnimationListener(this);
		outToRightAnimation.setAnimationListener(this);

		mContext = context;

		// The detector sends its callbacks back to this class's onDown, onFling and onScroll.
		mGestureDetector = new GestureDetector(this);

		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		if (mCurrentPageIndicator == null)
		{
			mCurrentPageIndicator = BitmapFactory.decodeResource(getResources(),
					R.drawable.banner_page_cur);
		}

		if (mNoCurrentPageIndicator == null)
		{
			mNoCurrentPageIndicator = BitmapFactory.decodeResource(getResources(),
					R.drawable.banner_page_normal);
		}

		if (mBitmapDescBG == null)
		{
			mBitmapDescBG = BitmapFactory.decodeResource(getResources(), R.drawable.banner_desc_bg);
		}

		if (mBannerLayoutParams == null)
		{
			mBannerLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT);
		}

		mViewFlipper = new ViewFlipper(context);
		LayoutParams viewParams = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		viewParams.gravity = Gravity.CENTER;

		addView(mViewFlipper, viewParams);

		mViewFlipper.setOnTouchListener(this);
		// onTouch returns false on down, so the event falls through to the flipper's own handling.
		// Being long-clickable makes that handling take the down, so the later moves and the up
		// still arrive.
		mViewFlipper.setLongClickable(true);

		// The strip is as tall as the description background bitmap, or 0 high if that bitmap
		// failed to decode.
		int StatusH = mBitmapDescBG == null ? 0 : mBitmapDescBG.getHeight();
		LayoutParams StatusParams = new LayoutParams(LayoutParams.FILL_PARENT, StatusH);
		StatusParams.gravity = Gravity.BOTTOM;
		mIndicatorView = new MyIndicatorView(context);
		// The strip also routes its touches to onTouch, which ignores them by checking the class.
		mIndicatorView.setOnTouchListener(this);
		mIndicatorView.setLongClickable(true);
		addView(mIndicatorView, StatusParams);

		setBackgroundColor(Color.TRANSPARENT);

	}

	/**
	 * Draws the strip background, the page dots aligned to the right, and the current item's
	 * caption on the left.
	 */
	private class MyIndicatorView extends ImageView
	{
		public MyIndicatorView(Context context)
		{
			super(context);
			init(context);
		}

		public MyIndicatorView(Context context, AttributeSet set)
		{
			super(context, set);
			init(context);
		}

		private void init(Context context)
		{
			Banner.this.mContext = context;
		}

		@Override
		public void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);

			int width = getMeasuredWidth();
			int height = getMeasuredHeight();
			Rect all = new Rect(0, 0, width, height);

			if (mBitmapsView != null && mBitmapsView.size() > 0 && mBitmapDescBG != null)
			{
				canvas.drawBitmap(mBitmapDescBG, null, all, mPaint);
			}

			int cur_w = mCurrentPageIndicator.getWidth();
			int cur_h = mCurrentPageIndicator.getHeight();
			int space = PAGE_INDICATOR_SPACE;
			int count = mBitmapsView != null ? mBitmapsView.size() : 0;
			// The dot group is right-aligned with a 10 px margin. With 3 dots 12 px wide and a 6
			// px gap, the group is 2*6 + 3*12 = 48 px wide, so x = width - 58.
			int x = width - ((count - 1) * space + count * cur_w) - 10;
			int y = (height - cur_h) / 2;

			int next_x = x;
			// Dots are drawn only when there is more than one item.
			if (itemCount > 1)
			{
				for (int i = 0; i < count; i++)
				{
					if (mCurrentBitmapIndex == i)
					{
						canvas.drawBitmap(mCurrentPageIndicator, next_x, y, mPaint);
					} else
					{
						canvas.drawBitmap(mNoCurrentPageIndicator, next_x, y, mPaint);
					}

					next_x += cur_w + space;
				}
			}

			// mCurrentBitmapIndex must be a valid index into mBanner here. The caption baseline
			// sits 18 px below the top of the vertically centred text box.
			if (mBanner != null && mBanner.size() > 0)
			{
				mPaint.setTextSize(18);
				mPaint.setColor(Banner.this.mContext.getResources().getColor(R.color.title_text_color));
				String desc = mBanner.elementAt(mCurrentBitmapIndex).contentName;
				if (desc != null)
				{
					int text_width = (int) mPaint.measureText(desc);
					Paint.FontMetrics fontMetrics = mPaint.getFontMetrics();
		            int text_height = (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent);
					x = 5;
					y = 18 + ((height - text_height) / 2);
					canvas.drawText(desc, x, y, mPaint);
				}
			}
		}
	}

	/**
	 * The Handler binds to the calling thread's looper, so showNext runs there rather than on the
	 * Timer thread. Any earlier timer is cancelled first, so only one keeps firing.
	 */
	private void makeAutoScrollTimer()
	{

		Handler handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if (msg.what == 1234)
				{
					if (mViewFlipper != null)
					{
						mViewFlipper.setInAnimation(inFromRightAnimation);
						mViewFlipper.setOutAnimation(outToLeftAnimation);
						// With a single item the animations are set but the page does not advance.
						if (itemCount > 1)
						{
							mViewFlipper.showNext();
						}
					}
				}
			}

		};

		if (mAutoScrollTimer != null)
		{
			mAutoScrollTimer.cancel();
		}
		mAutoScrollTimer = new Timer();
		mAutoScrollTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{

				Message msg = handler.obtainMessage();
				msg.what = 1234;
				handler.sendMessage(msg);

			}
		}, BANNER_AUTO_SCROLL_TIMER, BANNER_AUTO_SCROLL_TIMER);

	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// After reattaching, a timer is rebuilt only if data has been set; onDetachedFromWindow
		// cancels the timer and clears the field.
		if (mAutoScrollTimer == null && mBanner != null)
		{
			makeAutoScrollTimer();
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if (mAutoScrollTimer != null)
		{
			mAutoScrollTimer.cancel();
			mAutoScrollTimer = null;
		}
	}

	@Override
	public boolean onDown(MotionEvent arg0)
	{
		mDidFliping = false;
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		// A leftward swipe shows the next page and a rightward swipe the previous one. For
		// example, a down at x=300 and up at x=200 at 500 px/s is leftward, so showNext runs.
		if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY)
		{
			mViewFlipper.setInAnimation(inFromRightAnimation);
			mViewFlipper.setOutAnimation(outToLeftAnimation);
			mViewFlipper.showNext();

			mDidFliping = true;

		} else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE
				&& Math.abs(velocityX) > FLING_MIN_VELOCITY)
		{
			mViewFlipper.setInAnimation(inFromLeftAnimation);
			mViewFlipper.setOutAnimation(outToRightAnimation);
			mViewFlipper.showPrevious();

			mDidFliping = true;
		}

		return false;
	}

	@Override
	public void onLongPress(MotionEvent arg0)
	{
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{

		// Any scroll makes the coming ACTION_UP a non-click.
		mDidFliping = true;

		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0)
	{
	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0)
	{
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent e)
	{
		boolean res = false;

		// Touches on the indicator strip are ignored, and false is returned for them.
		if (v.getClass() != MyIndicatorView.class)
		{
			int action = e.getAction();
			switch (action)
			{
			case MotionEvent.ACTION_DOWN:

				break;
			// The click test runs before the detector sees this up, so it depends only on scrolls
			// or flings already flagged.
			case MotionEvent.ACTION_UP:
				if (bannerEventListner != null)
				{
					if (!mDidFliping)
					{
						bannerEventListner.OnBannerItemClick(mCurrentBitmapIndex);
					}
				}
				mDidFliping = false;
				break;

			case MotionEvent.ACTION_CANCEL:

				break;
			default:
				break;
			}
			res = mGestureDetector.onTouchEvent(e);
		}
		return res;
	}

	@Override
	public void onAnimationEnd(Animation arg0)
	{
		// The tag is the Integer position set in setBannerData.
		mCurrentBitmapIndex = (Integer) mViewFlipper.getCurrentView().getTag();
		mIndicatorView.invalidate();
		bannerEventListner.OnBannerItemChanged(mCurrentBitmapIndex);
	}

	@Override
	public void onAnimationRepeat(Animation arg0)
	{
	}

	@Override
	public void onAnimationStart(Animation arg0)
	{
	}

	ImageCacheListener imgLisr = new ImageCacheListener()
	{

		@Override
		public void getImageFinished(int status, Object view, Bitmap bitmap, ImageCache imgCache)
		{
			// A status of 1 with a bitmap sets the image as the background of the view passed to
			// the loader.
			if (status == 1 && bitmap != null)
			{
				((ImageView) view).setBackgroundDrawable(new BitmapDrawable(bitmap));
			}
		}

	};

}
