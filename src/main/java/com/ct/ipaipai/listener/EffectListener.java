/*
 * Receives the bitmap from an effect run; PhotoEffect passes null when processing fails.
 */
package com.ct.ipaipai.listener;

import android.graphics.Bitmap;

public interface EffectListener {
	public void onEffectDone(Bitmap bitmap);
}
