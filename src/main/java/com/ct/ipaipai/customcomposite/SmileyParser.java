package com.ct.ipaipai.customcomposite;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.ct.ipaipai.R;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 把文字中的表情代码（"[000]"…"[104]"）换成表情图片 h000…h104
 */
public class SmileyParser
{
	private Context mContext;
	private HashMap<String, Integer> mSmileyToIndex = new HashMap<String, Integer>();
	private Pattern mPattern;

	public SmileyParser(Context context)
	{
		mContext = context;
		String[] smileyTexts = context.getResources().getStringArray(R.array.default_smiley_texts);
		StringBuilder patternString = new StringBuilder();
		for (int i = 0; i < smileyTexts.length; i++)
		{
			mSmileyToIndex.put(smileyTexts[i], i);
			// Quoted because codes such as "[000]" contain regex brackets. The codes are joined as
			// alternatives.
			patternString.append(i == 0 ? "" : "|").append(Pattern.quote(smileyTexts[i]));
		}
		mPattern = Pattern.compile(patternString.toString());
	}

	/**
	 * 第 index 个表情的图片
	 */
	static int getSmileyResId(Context context, int index)
	{
		// For example, index 5 gives "h005". The result is 0 when no such drawable exists.
		return context.getResources().getIdentifier(String.format("h%03d", index), "drawable",
				context.getPackageName());
	}

	/**
	 * 返回把表情代码换成图片后的文字，图片的大小与 textView 的文字一样
	 */
	public CharSequence replace1(TextView textView, String text)
	{
		if (text == null)
		{
			return "";
		}
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		// The image is a square whose side in pixels equals the text size.
		int size = (int) textView.getTextSize();
		Matcher matcher = mPattern.matcher(text);
		while (matcher.find())
		{
			// The pattern is built from the map's keys, so every match has an index.
			int resId = getSmileyResId(mContext, mSmileyToIndex.get(matcher.group()));
			Drawable drawable = mContext.getResources().getDrawable(resId);
			drawable.setBounds(0, 0, size, size);
			builder.setSpan(new ImageSpan(drawable), matcher.start(), matcher.end(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return builder;
	}
}
