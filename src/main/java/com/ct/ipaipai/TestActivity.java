/*
 * Runs a native image filter on the launcher icon and shows the result. Tapping start posts
 * message 0, then a background thread decodes the icon, makes a mutable ARGB_8888 copy, pulls its
 * pixels into an int array and hands them to ImageFilter.nativeEffectRixi. On a zero return the
 * array is written back and the bitmap is posted as message 2; any other return posts message 1.
 * The handler, running on the main thread, turns these into toasts and sets the second image view.
 */
package com.ct.ipaipai;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.talrezo.mobile.android.sdk.MobileProbe;
import com.fentelin.imagefilter.ImageFilter;

public class TestActivity extends Activity {
	private Context mContext;
	private ImageView img1;
	private ImageView img2;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test);
		
		mContext = this;

		img1 = (ImageView) findViewById(R.id.test_imageView1);
		img1.setImageResource(R.drawable.ic_launcher);

		img2 = (ImageView) findViewById(R.id.test_imageView2);
        // Cleared so the second view only ever shows the filtered result.
        img2.setImageBitmap(null);

        Button btn = (Button) findViewById(R.id.btn_start);
        btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 0: start, 1: fail, 2: end
				handler.sendEmptyMessage(0);
				
				new Thread(){
					public void run() {
						Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
						// decoded resources are immutable; setPixels needs a mutable copy
						bmp = bmp.copy(Bitmap.Config.ARGB_8888, true);
						int w = bmp.getWidth();
						int h = bmp.getHeight();
						
						// One int per pixel in row order with stride w; a 48×48 image gives 2304
						// entries.
						int[] bitmapPixels = new int[w*h];
						bmp.getPixels(bitmapPixels, 0, w, 0, 0, w, h);
						
						// The pixels are copied back from this same array afterwards, so the
						// displayed output is whatever the filter left in it.
						int rect = ImageFilter.nativeEffectRixi(bitmapPixels, w, h);
						
						if(rect == 0){//成功
							Message msg = Message.obtain();
							msg.what = 2;
							msg.obj = bmp;
							// Written back before sending, and msg.obj is this same bitmap, so it
							// already holds the filtered pixels when the main thread shows it.
							bmp.setPixels(bitmapPixels, 0, w, 0, 0, w, h);
							handler.sendMessage(msg);
						}else{
							handler.sendEmptyMessage(1);
						}
					}
				}.start();
			}
		});
	}
	
	
	/**
	 * Created during field initialisation on the main thread, so handleMessage runs there and may
	 * touch img2 safely from the worker's messages.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			int what = msg.what;
			if(what == 0){
				Toast.makeText(getApplicationContext(), "start....", Toast.LENGTH_LONG).show();
			}else if(what == 1){
				Toast.makeText(getApplicationContext(), "fail....", Toast.LENGTH_LONG).show();
			}else if(what == 2){
				img2.setImageBitmap((Bitmap) msg.obj);
				Toast.makeText(getApplicationContext(), "end....", Toast.LENGTH_LONG).show();
			}
		};
	};

    @Override
    protected void onPause() {
        super.onPause();
        // Pause and resume are forwarded to MobileProbe to pair with each other.
        MobileProbe.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobileProbe.onResume(this);
    }
}
