package com.ct.ipaipai.customcomposite;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ct.ipaipai.R;
import com.ct.ipaipai.listener.WaitCancelListener;

/**
 * 等待对话框：样式 0 为转圈，1 为横向进度条（下载时用）；按返回键取消时通知 WaitCancelListener
 */
public class WaittingDialog
{
	private ProgressDialog mDialog;
	private int mStyle = ProgressDialog.STYLE_SPINNER;

	public void setShowStyle(int style)
	{
		mStyle = style;
	}

	/**
	 * Does nothing while a dialog is already showing, so the first call's listener stays in
	 * effect. A style set through setShowStyle takes effect only at the next show.
	 */
	public void show(Context context, final WaitCancelListener listener)
	{
		if (isShowing())
		{
			return;
		}
		mDialog = new ProgressDialog(context);
		mDialog.setProgressStyle(mStyle);
		// Only the horizontal style counts as a download and gets the downloading text. Any other
		// style gets the loading text.
		mDialog.setMessage(context.getString(mStyle == ProgressDialog.STYLE_HORIZONTAL ? R.string.downloading
				: R.string.loading_text));
		mDialog.setCanceledOnTouchOutside(false);
		// Only a cancel, such as the back key, reaches the listener. Calling dismiss() does not.
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				if (listener != null)
				{
					listener.onWaittingCancel();
				}
			}
		});
		mDialog.show();
	}

	public void dismiss()
	{
		if (isShowing())
		{
			mDialog.dismiss();
		}
	}

	public boolean isShowing()
	{
		return mDialog != null && mDialog.isShowing();
	}

	public void setKeyEvent(DialogInterface.OnKeyListener onKeyListener)
	{
		mDialog.setOnKeyListener(onKeyListener);
	}

	/**
	 * Acts on the dialog from the last show(). Progress and max are only visible in the horizontal
	 * style.
	 */
	public void setProgress(int value)
	{
		mDialog.setProgress(value);
	}

	public void setMax(int max)
	{
		mDialog.setMax(max);
	}
}
