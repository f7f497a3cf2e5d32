/*
 * Limits an EditText to a maximum length and, after each edit, shows how many characters remain
 * and passes the text on to an optional callback.
 */
package com.ct.ipaipai.listener;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

public class TextWatcherListener implements TextWatcher {
	
	private EditText mEditContent;
	private Context mContext;
	private TextView mLengthPrompt;
	private int mMaxLength;
	
	private TextChangedListener mTextChangedListener;
	
	public TextWatcherListener(Context context, EditText edit, TextView lenPrompt, int maxLength, TextChangedListener listener) {
		mContext = context;
		mMaxLength = maxLength;
		mEditContent = edit;
		mLengthPrompt = lenPrompt;
		mTextChangedListener = listener; 
		// setFilters replaces any filters already on the EditText. The constructor doesn't
		// register the watcher itself, so the caller must add it with addTextChangedListener.
		mEditContent.setFilters(new InputFilter[] {
			new InputFilter.LengthFilter(mMaxLength)
		});
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
	// 输入信息主要在这里处理	
	@Override
	public void afterTextChanged(Editable s) {		
		int len = s.length();
		// With mMaxLength 140 and 25 characters entered, the prompt shows "115".
		int left = mMaxLength - len;
		if (mLengthPrompt != null) {			
			mLengthPrompt.setText(String.valueOf(left));
		}
		
		if (mTextChangedListener != null) {
			mTextChangedListener.afterTextChanged(s);
		}

	}
	
	public interface TextChangedListener {
		public void afterTextChanged(Editable s);
	}
}
