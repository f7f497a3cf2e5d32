package com.ct.ipaipai.customcomposite;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 不需要焦点也一直滚动（ellipsize="marquee"）的文字
 */
public class AlwaysMarqueeTextView extends TextView
{
	public AlwaysMarqueeTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean isFocused()
	{
		// A marquee scrolls only while focused. Reporting focus keeps it running without real
		// focus.
		return true;
	}
}
