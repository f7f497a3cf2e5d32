package com.ct.ipaipai.customcomposite;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs under Robolectric so the parser can build a real TextView, Spanned text and drawables.
 */
@RunWith(RobolectricTestRunner.class)
public class SmileyParserTest
{
	@Test
	public void codeBecomesImageSpanOtherTextStays()
	{
		Context context = RuntimeEnvironment.getApplication();
		TextView textView = new TextView(context);

		CharSequence text = new SmileyParser(context).replace1(textView, "好[003]看[999]");

		assertEquals("好[003]看[999]", text.toString());
		Spanned spanned = (Spanned) text;
		ImageSpan[] spans = spanned.getSpans(0, text.length(), ImageSpan.class);
		assertEquals(1, spans.length);
		// "好" takes index 0, so "[003]" spans indices 1 to 6. "[999]" stays plain text with no
		// span.
		assertEquals(1, spanned.getSpanStart(spans[0]));
		assertEquals(6, spanned.getSpanEnd(spans[0]));
		// The smiley is drawn as wide as the view's text size, cut to an int.
		assertEquals((int) textView.getTextSize(), spans[0].getDrawable().getBounds().width());
	}
}
