package com.ct.ipaipai.customcomposite;

import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

/**
 * 文字中可点击的一段（如转发来源的作者名），点击时把 href 交给监听者
 */
public class TextViewWithHref extends ClickableSpan
{
	public interface TextViewWithHrefClickListener
	{
		public void onHrefClicked(String href);
	}

	private String mHref;
	private TextViewWithHrefClickListener mListener;

	public TextViewWithHref(TextView textView, String href, TextViewWithHrefClickListener listener)
	{
		mHref = href;
		mListener = listener;
		// 没有 MovementMethod 时 TextView 不会把点击交给 ClickableSpan
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public void onClick(View widget)
	{
		// The listener must not be null.
		mListener.onHrefClicked(mHref);
	}
}
