/*
 * Full-screen viewer for a random photo. onCreate asks DataCache for one record from
 * SHAKE_RANDOM_IMG, and getDataFinished parses "retdata" into mShakeImgModel and calls
 * resetBitmap. resetBitmap requests the image through ImageCache, and getImageFinished attaches
 * the zoom touch listener once the image arrives. Three image buttons close the screen, open
 * PhotoDetailActivity for the record's id, or send a praise request whose reply message is
 * toasted.
 */
package com.ct.ipaipai.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ct.ipaipai.R;
import com.ct.ipaipai.activitymanager.ActivityManager;
import com.ct.ipaipai.customcomposite.ImageViewMulitPointTouchListener;
import com.ct.ipaipai.customcomposite.WaittingDialog;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.global.HttpRequestID;
import com.ct.ipaipai.global.Utily;
import com.ct.ipaipai.model.ShakeImgModel;
import com.fentelin.businessrequest.BusinessRequest;
import com.fentelin.businessrequest.BusinessRequestListener;
import com.fentelin.datacache.DataCache;
import com.fentelin.datacache.DataCacheListener;
import com.fentelin.imagecache.ImageCache;
import com.fentelin.imagecache.ImageCacheListener;
import com.fentelin.json.Json;

import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewPhotoForShakeActivity extends Activity implements View.OnClickListener, ImageCacheListener,
        DataCacheListener
{

    private ImageView mZoomView;
    private ProgressBar mLoadingProgressBar;

    private ImageView mPriseImageView;
    private ImageView mLookDetailImageView;
    private ImageView mBackImageView;

    private Bitmap mBitmap;

    private ImageViewMulitPointTouchListener mImageViewMultiPointTouchListener;

    /**
     * Starts as a fresh instance rather than null, so the null checks in resetBitmap and onClick
     * pass before any data has arrived. They fail only if parsing later stores null here.
     */
    private ShakeImgModel mShakeImgModel = new ShakeImgModel();

    private DataCache mDataCache = new DataCache();

    private ImageCache mImageCache = new ImageCache();

    private WaittingDialog mWaittingDialog = new WaittingDialog();

    // ---------------------------------------------------------------------------
    // life function
    // ---------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // 去掉Activity上面的状态栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.photo_view_for_shake);

        mZoomView = (ImageView) findViewById(R.id.zoomView);
        mLoadingProgressBar = (ProgressBar) findViewById(R.id.loading_progress);

        mPriseImageView = (ImageView) findViewById(R.id.shake_prise);
        mLookDetailImageView = (ImageView) findViewById(R.id.shake_detail);
        mBackImageView = (ImageView) findViewById(R.id.shake_back);

        mPriseImageView.setOnClickListener(this);
        mLookDetailImageView.setOnClickListener(this);
        mBackImageView.setOnClickListener(this);

        beginRequestData();
    }

    /**
     * A null model just stops the spinner. Otherwise the image URL gets the same one-time client
     * suffix as in ViewPhotoActivity, for example "...?x=1" with id 7 becoming
     * "...?x=1&from=CLIENT&imageId=7". The guard keeps a second call from appending it twice.
     */
    private void resetBitmap()
    {
        if (mShakeImgModel == null)
        {
            mLoadingProgressBar.setVisibility(View.GONE);
        }
        else
        {
            // 2.再设置显示到imageview的方式
            mZoomView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // 3.请求图片
            if (Utily.isStringEmpty(mShakeImgModel.url) == false && !mShakeImgModel.url.contains("&from=CLIENT"))
            {
                mShakeImgModel.url = mShakeImgModel.url + "&from=CLIENT" + "&imageId=" + mShakeImgModel.id;
            }
            mZoomView.setTag(mShakeImgModel.url);
            mBitmap = mImageCache.cacheImageLazy(this, this, mZoomView, // 空表示我们调用者已自己处理好界面的显示了。
                    mShakeImgModel.url, 800, 600, null);
            if (mBitmap != null)
            {
                mLoadingProgressBar.setVisibility(View.GONE);
                mZoomView.setImageBitmap(mBitmap);

                // Null is passed where ViewPhotoActivity passes itself as the tap callback, so
                // taps here trigger no header toggle.
                mImageViewMultiPointTouchListener = new ImageViewMulitPointTouchListener(mZoomView, mBitmap, null);
                mZoomView.setOnTouchListener(mImageViewMultiPointTouchListener);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Rebuilds the view and touch listener from the already-loaded model, without fetching a
        // new random photo.
        resetBitmap();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        mZoomView.setImageBitmap(null);
    }

    // ---------------------------------------------------------------------------
    // Interface function
    // ---------------------------------------------------------------------------
    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
        case R.id.shake_back:
            ViewPhotoForShakeActivity.this.finish();
            break;
        // Opens the detail page only when the model carries a non-empty id. This screen finishes
        // first, and the detail activity is started through ActivityManager so it is tracked on
        // its stack.
        case R.id.shake_detail:
            if (mShakeImgModel != null && !Utily.isStringEmpty(mShakeImgModel.id))
            {
                ViewPhotoForShakeActivity.this.finish();
                Intent intent = new Intent(ViewPhotoForShakeActivity.this, PhotoDetailActivity.class);
                intent.putExtra("id", mShakeImgModel.id);
                ActivityManager.startActivity(intent, PhotoDetailActivity.class.toString());
            }
            break;
        case R.id.shake_prise:
            if (mShakeImgModel != null)
            {
                // The waiting dialog blocks further taps until businessRequestDidFinish dismisses
                // it.
                mWaittingDialog.show(ViewPhotoForShakeActivity.this, null);

                List<NameValuePair> params = new Vector<NameValuePair>();
                params.add(new BasicNameValuePair("imageId", mShakeImgModel.id));

                BusinessRequest request = new BusinessRequest(ViewPhotoForShakeActivity.this);
                request.request(new BusinessRequestListener()
                {
                    // 请求结束时回调该方法
                    @Override
                    public void businessRequestDidFinish(int result, int userData, String response)
                    {
                        mWaittingDialog.dismiss();
                        // A null response becomes "", which makes the JSONObject constructor
                        // throw. That exception is caught silently after the dialog has already
                        // been dismissed, so the user gets no toast. Both retcode branches toast
                        // retmsg.
                        response = response == null ? "" : response;
                        try
                        {
                            JSONObject jsonObject = new JSONObject(response);
                            int retcode = jsonObject.getInt("retcode");
                            String retmsg = jsonObject.getString("retmsg");
                            if (retcode == 0)
                            {
                                Utily.showToast(ViewPhotoForShakeActivity.this, retmsg);
                            }
                            else
                            {
                                Utily.showToast(ViewPhotoForShakeActivity.this, retmsg);
                            }
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }, HttpRequestID.PRAISE.ordinal(), Utily.getWholeUrl(Global.PRAISE_URL), params);

            }
            break;
        }
    }

    /**
     * The spinner is hidden and mBitmap replaced even when the bitmap is null; the touch listener
     * is rebuilt only for a real bitmap.
     */
    public void getImageFinished(int code, Object tag, Bitmap bitmap, ImageCache provider)
    {
        mLoadingProgressBar.setVisibility(View.GONE);
        mBitmap = bitmap;

        if (bitmap != null)
        {
            mImageViewMultiPointTouchListener = new ImageViewMulitPointTouchListener(mZoomView, mBitmap, null);
            mZoomView.setOnTouchListener(mImageViewMultiPointTouchListener);
        }
    }

    /**
     * Any pending request is cancelled before a new one is issued, so only the latest reply
     * reaches getDataFinished. Listener id 0 is not checked on return.
     */
    private void beginRequestData()
    {
        mLoadingProgressBar.setVisibility(View.VISIBLE);
        mDataCache.cancel();
        mDataCache.request(this, this, 0, Utily.getWholeUrl(Global.SHAKE_RANDOM_IMG), null);

    }

    @Override
    public void getDataFinished(int errorCode, int listenerId, String data, DataCache cache)
    {
        // An errorCode of 1 with non-null data is the only case parsed. On success, resetBitmap
        // owns the spinner, so the early return skips the final hide and leaves the spinner up
        // until the image arrives. Every other path, including a bad retcode or a JSON error,
        // falls through and hides it.
        if (errorCode == 1 && data != null)
        {
            try
            {
                JSONObject jsonObject = new JSONObject(data);
                int retcode = jsonObject.getInt("retcode");
                if (retcode == 0)
                {
                    mShakeImgModel = (ShakeImgModel) Json.getObject(jsonObject, "retdata", ShakeImgModel.class);
                    resetBitmap();
                    return;
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        mLoadingProgressBar.setVisibility(View.GONE);
    }
}
