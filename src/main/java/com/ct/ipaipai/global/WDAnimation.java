package com.ct.ipaipai.global;

import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

/**
 * 左右切换的动画，每次调用都新建一个（调用者会给它设置监听）
 */
public class WDAnimation
{
	/**
	 * In milliseconds.
	 */
	private static final int DURATION = 500;

	public static Animation inFromRightAnimation()
	{
		return translate(1.0f, 0.0f);
	}

	public static Animation inFromLeftAnimation()
	{
		return translate(-1.0f, 0.0f);
	}

	public static Animation outToLeftAnimation()
	{
		return translate(0.0f, -1.0f);
	}

	public static Animation outToRightAnimation()
	{
		return translate(0.0f, 1.0f);
	}

	/**
	 * X values are fractions of the parent's width: 1.0 is one full width to the right, -1.0 one
	 * to the left. Y stays at 0. Each call returns a new instance, so a listener set on one
	 * animation affects no other.
	 */
	private static Animation translate(float fromX, float toX)
	{
		TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX,
				Animation.RELATIVE_TO_PARENT, toX, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		animation.setDuration(DURATION);
		animation.setInterpolator(new DecelerateInterpolator());
		return animation;
	}
}
