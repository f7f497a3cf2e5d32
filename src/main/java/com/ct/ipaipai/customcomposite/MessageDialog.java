package com.ct.ipaipai.customcomposite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ct.ipaipai.R;
import com.ct.ipaipai.listener.MessageDialogListener;

/**
 * 提示对话框，按钮回调：0 为确定，1 为取消
 */
public class MessageDialog
{
	/**
	 * These values, not Android's which argument, are what the listener receives.
	 */
	private static final int BUTTON_OK = 0;
	private static final int BUTTON_CANCEL = 1;

	private AlertDialog mDialog;
	private boolean mCanTouchOutside = true;
	private int mTitleId = R.string.messagedialog_title;

	public void setCanTouchOutside(boolean canTouchOutside)
	{
		mCanTouchOutside = canTouchOutside;
	}

	public void setTitle(int titleId)
	{
		mTitleId = titleId;
	}

	public void showDialogOK(Context context, String message, MessageDialogListener listener)
	{
		show(context, message, listener, false);
	}

	public void showDialogOKCancel(Context context, String message, MessageDialogListener listener)
	{
		show(context, message, listener, true);
	}

	private void show(Context context, String message, MessageDialogListener listener, boolean withCancel)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(mTitleId).setMessage(message)
				.setPositiveButton(R.string.messagedialog_ok, new ButtonListener(listener, BUTTON_OK));
		if (withCancel)
		{
			builder.setNegativeButton(R.string.messagedialog_cancel, new ButtonListener(listener, BUTTON_CANCEL));
		}
		// Each show replaces mDialog, so dismiss and the key listeners affect only the latest
		// dialog.
		mDialog = builder.create();
		mDialog.setCanceledOnTouchOutside(mCanTouchOutside);
		mDialog.show();
	}

	public void setDialogOKOnKeyListener(DialogInterface.OnKeyListener onKeyListener)
	{
		// Only valid after a show call, because mDialog is null before.
		mDialog.setOnKeyListener(onKeyListener);
	}

	public void setDialogOKCancelOnKeyListener(DialogInterface.OnKeyListener onKeyListener)
	{
		// Only valid after a show call, because mDialog is null before.
		mDialog.setOnKeyListener(onKeyListener);
	}

	public void dismissMessageDialog()
	{
		if (mDialog != null)
		{
			mDialog.dismiss();
		}
	}

	private class ButtonListener implements DialogInterface.OnClickListener
	{
		private MessageDialogListener mListener;
		private int mButton;

		ButtonListener(MessageDialogListener listener, int button)
		{
			mListener = listener;
			mButton = button;
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// With a null listener the button only closes the dialog.
			if (mListener != null)
			{
				mListener.onMessageDialogClick(MessageDialog.this, mButton);
			}
		}
	}
}
