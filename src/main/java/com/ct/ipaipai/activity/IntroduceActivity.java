/*
 * Shows a four-page introduction as images in a ViewFlipper, and closes itself when the user
 * swipes past the last page or taps skip. Touches on the flipper go to a GestureDetector. Its
 * fling callback picks a direction, sets matching slide animations from the nested Am factory and
 * moves the flipper. Each page carries its index as a view tag, which is how the code finds the
 * first and last page and keeps the MyIndicatorView in step.
 */
package com.ct.ipaipai.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.ct.ipaipai.R;
import com.ct.ipaipai.customcomposite.MyIndicatorView;

public class IntroduceActivity extends Activity implements
		GestureDetector.OnGestureListener, View.OnTouchListener,
		android.view.View.OnClickListener {
	private static ViewFlipper mFlipper;
	private GestureDetector mGestureDetector;
	private Button mSkipButton;
	private MyIndicatorView mIndicatorView;
	/**
	 * Number of pages added by initPage, which is 4 after it runs; the last page's tag is
	 * mPageCount - 1.
	 */
	private int mPageCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置引导页布局
		setContentView(R.layout.activity_what_new);
		mFlipper = (ViewFlipper) findViewById(R.id.viewflipper);
		mSkipButton = (Button) findViewById(R.id.what_new_skip);
		mSkipButton.setOnClickListener(this);
		mIndicatorView = (MyIndicatorView) findViewById(R.id.what_new_indicator);
		// 获得手势接口对象
		mGestureDetector = new GestureDetector(this);
		// 设置长按是否有效
		mGestureDetector.setIsLongpressEnabled(true);
		mFlipper.setOnTouchListener(this);
		// A long-clickable flipper accepts the down event in its own touch handling, so the rest
		// of the gesture keeps reaching onTouch even though onDown returns false.
		mFlipper.setLongClickable(true);
		// 初始化翻页层
		initPage();
	}

	/**
	 * Each ImageView is tagged with the current mPageCount before it is incremented, so tags run
	 * 0, 1, 2, 3 in the same order as the flipper's children; the indicator is then sized to that
	 * count.
	 */
	private void initPage() {
		mPageCount = 0;
		ImageView firstImage = new ImageView(this);
		firstImage.setImageResource(R.drawable.introduction1);
		firstImage.setTag(Integer.valueOf(mPageCount));
		mFlipper.addView(firstImage);
		mPageCount++;
		ImageView secondImage = new ImageView(this);
		secondImage.setTag(Integer.valueOf(mPageCount));
		secondImage.setImageResource(R.drawable.introduction2);
		mFlipper.addView(secondImage);
		mPageCount++;
		ImageView thirdImage = new ImageView(this);
		thirdImage.setTag(Integer.valueOf(mPageCount));
		thirdImage.setImageResource(R.drawable.introduction3);
		mFlipper.addView(thirdImage);
		mPageCount++;
		ImageView fourthImage = new ImageView(this);
		fourthImage.setTag(Integer.valueOf(mPageCount));
		fourthImage.setImageResource(R.drawable.introduction4);

		mFlipper.addView(fourthImage);
		mPageCount++;
		mFlipper.setDisplayedChild(0);
		mIndicatorView.setPageCount(mPageCount);
		mIndicatorView.setCurrentPageIndex(0);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// For example, a start at x 500 and an end at x 300 gives swipeLeft 200 and swipeRight
		// -200, so only the forward branch can pass its 100-pixel threshold.
		int swipeLeft = (int) (e1.getX() - e2.getX());
		int swipeRight = (int) (e2.getX() - e1.getX());
		// A rightward swipe of over 100 pixels with a horizontal speed over 100 goes back one
		// page, sliding it in from the left; on page 0 the animations are set but the page stays.
		if (swipeRight > 100 && Math.abs(velocityX) > 100) {
			mFlipper.setInAnimation(Am.InLeftAnimation());
			mFlipper.setOutAnimation(Am.OutRightAnimation());
			int nextPageIndex = (Integer) mFlipper.getCurrentView().getTag();
			if (nextPageIndex != 0) {
				mFlipper.showPrevious();
			}
		} else if (swipeLeft > 100 && Math.abs(velocityX) > 100) {
			mFlipper.setInAnimation(Am.InRightAnimation());
			mFlipper.setOutAnimation(Am.OutLeftAnimation());
			int nextPageIndex = (Integer) mFlipper.getCurrentView().getTag();
			if (nextPageIndex == (mPageCount - 1)) {
				finish();

			} else {
				mFlipper.showNext();
			}

		}
		// The index is read back from the tag of the view now shown, so the indicator is right
		// whether the page changed, stayed or the fling was too short.
		mIndicatorView.setCurrentPageIndex((Integer) mFlipper.getCurrentView()
				.getTag());
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Each factory returns a new animation that moves horizontally by one full own width
	 * (RELATIVE_TO_SELF -1, 0 or +1) over 500 ms with deceleration.
	 */
	static class Am {

		public static TranslateAnimation InLeftAnimation() {

			TranslateAnimation mInLeftAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, -1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);

			mInLeftAnimation.setDuration(500);
			mInLeftAnimation.setInterpolator(new DecelerateInterpolator());
			return mInLeftAnimation;
		}

		public static TranslateAnimation OutRightAnimation() {

			TranslateAnimation mOutRightAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, +1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			mOutRightAnimation.setDuration(500);
			mOutRightAnimation.setInterpolator(new DecelerateInterpolator());
			return mOutRightAnimation;
		}

		public static TranslateAnimation InRightAnimation() {
			TranslateAnimation mInRightAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			mInRightAnimation.setDuration(500);
			mInRightAnimation.setInterpolator(new DecelerateInterpolator());
			return mInRightAnimation;
		}

		public static TranslateAnimation OutLeftAnimation() {

			TranslateAnimation mOutLeftAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, -1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			mOutLeftAnimation.setDuration(500);
			mOutLeftAnimation.setInterpolator(new DecelerateInterpolator());
			return mOutLeftAnimation;
		}
	}

	@Override
	public void onClick(View v) {
		// Skip ends the introduction at once from any page.
		if (v == mSkipButton) {
			finish();
		}
	}
}
