/*
 * Applies one of several native pixel filters and an optional asset frame to the image saved in
 * the app's private file "effect.tmp", then hands the result to an EffectListener. setFilter and
 * setFrame each store one setting and start a new EffectHandleTask. The task runs effectFun on a
 * worker thread, and effectFun reads both fields, so the other setting keeps its last value.
 * Filter masks and frames are loaded from assets by getBitmap. An OutOfMemoryError or exception in
 * effectFun results in null being passed to the listener.
 */
package com.ct.ipaipai.global;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.ct.ipaipai.listener.EffectListener;
import com.fentelin.imagefilter.ImageFilter;
import com.fentelin.imagefilter.ImageUtily;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PhotoEffect {

	/**
	 * May be null; onPostExecute checks it before calling.
	 */
	private EffectListener listener;
	private Context mContext;	
	/**
	 * 0, or any value outside 1 to 12, leaves the pixels unchanged, because the default label
	 * falls through to case 0.
	 */
	private int filterType;
	/**
	 * Any value of 0 or more selects the asset "frame<N>.png", for example 3 gives "frame3.png".
	 * The field starts at 0, so "frame0.png" is tried until a negative type is set.
	 */
	private int frameType;
	private boolean bCanceled;
	
	public PhotoEffect(EffectListener listener, Context context) {
		this.listener = listener;
		mContext = context;
	}
	
	/**
	 * Each call starts a fresh task that re-reads "effect.tmp", so the filter and the frame are
	 * applied to the saved image, not stacked on an earlier result.
	 */
	public void setFrame(int type) {
		frameType = type;
		bCanceled = false;
		new EffectHandleTask().execute();
	}
	
	/**
	 * Combines the new filter with whatever frameType was last set.
	 */
	public void setFilter(int type) {
		filterType = type;
		bCanceled = false;
		new EffectHandleTask().execute();
	}
	
	public void cancel() {
		bCanceled = true;
	}
	
	private Bitmap effectFun() throws OutOfMemoryError, IOException {
		System.gc();
		
		Bitmap bitmap = null;
		Bitmap mask = null;
		boolean bmpNeedToRecycle = false;
		boolean maskNeedToRecycle = false;
		
		// A missing file raises FileNotFoundException, which doInBackground catches, so the
		// listener then receives null.
		FileInputStream is = mContext.openFileInput("effect.tmp");
		bitmap = BitmapFactory.decodeStream(is);
		is.close();
		// Decoded bitmaps are immutable and setPixels needs a mutable one, so a mutable copy is
		// made and the decoded original is recycled to free its memory.
		Bitmap bmpEffect = bitmap.copy(bitmap.getConfig(), true);
		bitmap.recycle();
		bmpNeedToRecycle = false;
		bitmap = null;
		
		// Each pixel array holds width*height ints, so a 640x480 image needs 307200 ints, about
		// 1.2 MB, per array.
		int width = bmpEffect.getWidth();
		int height = bmpEffect.getHeight();
		if(bmpEffect != null) 	{
			// Every case follows the same steps: copy the ARGB pixels into an int array with
			// stride width, let the native routine edit it in place, and write it back only when
			// the routine returns 0. Any other return value leaves bmpEffect unfiltered.
			switch(filterType) {
			default:				
			case 0:
				// do nothing
				break;
			case 1:
                {
                    int[] pixels = new int[width * height];
                    bmpEffect.getPixels(pixels, 0, width, 0, 0, width, height);
 
                    // The mask asset is scaled to exactly width x height, so maskPixels lines up
                    // one-to-one with pixels. The unscaled mask is recycled straight away.
                    mask = getBitmap("filter_lzp.jpg");
                    Bitmap map = ImageUtily.resizeBitmap(mask, width, height);
                    mask.recycle();
                    mask = null;
                    int[] maskPixels = new int[width * height];
                    map.getPixels(maskPixels, 0, width, 0, 0, width, height);
 
                    int resultValue = ImageFilter.nativeEffectOld(pixels, maskPixels, width, height);
                    if(resultValue == 0) {
                            bmpEffect.setPixels(pixels, 0, width, 0, 0, width, height);
                    }
                    pixels = null;
                    maskPixels = null;
                }
                break;
				
			case 2:
			{
				int[] pixels = new int[width * height];
				bmpEffect.getPixels(pixels, 0, width, 0, 0, width, height);

				int resultValue = ImageFilter.nativeEffectGrayscale(pixels, width, height);
				if(resultValue == 0) {
						bmpEffect.setPixels(pixels, 0, width, 0, 0, width, height);
				}
			}
			break;
				
			case 3:
				// sketch filter
			{
				int[] pixels = new int[width * height];
				bmpEffect.getPixels(pixels, 0, width, 0, 0, width, height);

				int resultValue = ImageFilter.nativeEffectSketch(pixels, width, height);
				if(resultValue == 0) {
					bmpEffect.setPixels(pixels, 0, width, 0, 0, width, height);
				}
			}
			break;
				
			case 4:
				{
					int[] pixels = new int[width * height];
					bmpEffect.getPixels(pixels, 0, width, 0, 0, width, height);

					mask = getBitmap("filter_fisheye.jpg");
					Bitmap map = ImageUtily.resizeBitmap(mask, width, height);
					mask.recycle();
					mask = null;
					int[] maskPixels = new int[width * height];
					map.getPixels(maskPixels, 0, width, 0, 0, width, height);

					int resultValue = ImageFilter.nativeEffectFishEye(pixels, maskPixels,width, height);
					if(resultValue == 0) {
							bmpEffect.setPixels(pixels, 0, width, 0, 0, width, height);
					}
					pixels = null;
					maskPixels = null;
				}
				break; 
			case 5:
				{
					int[] pixels = new int[width * height];
					bmpEffect.getPixels(pixels, 0, width, 0, 0, width, height);

					mask = getBitmap("filter_lomo1.jpg");
					Bitmap map = ImageUtily.resizeBitmap(mask, width, height);
					mask.recycle();
					mask = null;
					int[] maskPixels = new int[width * height];
					map.getPixels(maskPixels, 0, width, 0, 0, width, height);

					int resultValue = ImageFilter.nativeEffectLomo1(pixels, maskPixels, width, height);
					if(resultValue == 0) {
							bmpEffect.setPixels(pixels, 0, width, 0, 0, width, height);
					}
					pixels = null;
					maskPixels = null;
				}
				break;
			case 6: // lomo2
				{
					int[] pixels = new int[width * height];
					bmpEffect.getPixels(pixels, 0, width, 0, 0, width, height);

					int resultValue = ImageFilter.nativeEffectLomo2(pixels, width, height);
					if(resultValue == 0) {
							bmpEffect.setPixels(pixels, 0, width, 0, 0, width, height);
					}
				}
				break;
			case 7: // lomo3
				{
					int[] pixels = new int[width * height];
					bmpEffect.getPixels(pixels, 0, width, 0, 0, width, height);

					int resultValue = ImageFilter.nativeEffectLomo3(pixels, width, height);
					if(resultValue == 0) {
							bmpEffect.setPixels(pixels, 0, width, 0, 0, width, height);
					}
				}
				break;
			case 8: // abaose
				{
					int[] pixels = new int[width * height];
					bmpEffect.getPixels(pixels, 0, width, 0, 0, width, height);

					int resultValue = ImageFilter.nativeEffectAbaose(pixels,  width, height);
					if(resultValue == 0) {
							bmpEffect.setPixels(pixels, 0, width, 0, 0, width, height);
					}
				}
				break;
			case 9: // invert
				{
					int[] pixels = new int[width * height];
					bmpEffect.getPixels(pixels, 0, width, 0, 0, width, height);

					int resultValue = ImageFilter.nativeEffectInvert(pixels, width, height);
					if(resultValue == 0) {
							bmpEffect.setPixels(pixels, 0, width, 0, 0, width, height);
					}
				}
				break;
			case 10: // rixi
				{
					int[] pixels = new int[width * height];
					bmpEffect.getPixels(pixels, 0, width, 0, 0, width, height);

					int resultValue = ImageFilter.nativeEffectRixi(pixels, width, height);
					if(resultValue == 0) {
							bmpEffect.setPixels(pixels, 0, width, 0, 0, width, height);
					}
				}
				break;
			case 11: // feixue
				{
					int[] pixels = new int[width * height];
					bmpEffect.getPixels(pixels, 0, width, 0, 0, width, height);

					mask = getBitmap("filter_feixue.png");
					Bitmap map = ImageUtily.resizeBitmap(mask, width, height);
					mask.recycle();
					mask = null;
					int[] maskPixels = new int[width * height];
					map.getPixels(maskPixels, 0, width, 0, 0, width, height);

					int resultValue = ImageFilter.nativeEffectFeixue(pixels, maskPixels, width, height);
					if(resultValue == 0) {
							bmpEffect.setPixels(pixels, 0, width, 0, 0, width, height);
					}
					pixels = null;
					maskPixels = null;
				}
				break;
			case 12: //meibai
				{
					int[] pixels = new int[width * height];
					bmpEffect.getPixels(pixels, 0, width, 0, 0, width, height);

					int resultValue = ImageFilter.nativeEffectMeibai(pixels, width, height);
					if(resultValue == 0) {
							bmpEffect.setPixels(pixels, 0, width, 0, 0, width, height);
					}
				
				}
				break;
			}
		}
		
		// The frame is only applied after filtering, so a frame is never passed through the
		// filter.
		Bitmap frame = null;
		Bitmap result = bmpEffect;

		// A negative frameType skips framing. If the asset can't be loaded, getBitmap returns null
		// and the filtered bitmap is returned unframed.
		if (frameType >= 0) {
			frame = getBitmap("frame" + frameType + ".png");
		
			if (frame != null) {
				// addFrame produces the bitmap that is returned. The filtered bitmap is then
				// recycled, because only the framed result is handed on.
				result = ImageUtily.addFrame(bmpEffect, frame);
				
				if (!bmpEffect.isRecycled()) {
					bmpEffect.recycle();
				}
			}
		}
		
		if (maskNeedToRecycle && !mask.isRecycled()) {
			mask.recycle();
		}
		
		// The frame asset is no longer needed once addFrame has returned.
		if (frame != null && !frame.isRecycled()) {
			frame.recycle();
		}
		
		if (bmpNeedToRecycle && bitmap != result && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
		
		System.gc();
		return result;
	}
	
	/**
	 * Opens an asset bundled with the app and decodes it. On IOException it prints the stack trace
	 * and returns null, and BitmapFactory also returns null for data it can't decode.
	 */
	private Bitmap getBitmap(String picname) {
    	Bitmap image = null;
	    AssetManager am = mContext.getResources().getAssets();
	    try {
	        InputStream is = am.open(picname);
	        image = BitmapFactory.decodeStream(is);
	        is.close();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
    	return image;
    }
	
	/**
	 * doInBackground runs on a worker thread and onPostExecute runs on the UI thread, so the
	 * listener is called on the UI thread.
	 */
	private class EffectHandleTask extends AsyncTask<Void, Integer, Bitmap> {
		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bmp = null;
			// OutOfMemoryError is an Error, not an Exception, so it needs its own catch. Either
			// failure leaves bmp null.
			try {
				bmp = effectFun();
			} catch(OutOfMemoryError oome) {
				
			} catch(Exception e) {
				
			}
			return bmp;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// The listener gets the processed bitmap, or null if effectFun failed.
			if(listener != null) {
				listener.onEffectDone(result);
			}
		}
	}
	
}
