package com.ct.ipaipai.global;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Process;
import android.widget.Toast;

import com.ct.ipaipai.LoginActivity;
import com.ct.ipaipai.R;
import com.ct.ipaipai.customcomposite.CheckCommunicateService;
import com.ct.ipaipai.model.LoginReturnParam;

/**
 * 程序自己的工具方法（与 com.fentelin.utily.Utily 不同）
 */
public class Utily
{
	// 上传文件的大小上限：3M
	private static final int MAX_UPLOAD_SIZE = 3 * 1024 * 1024;

	/**
	 * 接口的完整地址：服务器地址加相对路径（已是 http 地址的保持不变），再加上会话参数，
	 * 调用者可以直接在后面接 "&k=v"
	 */
	public static String getWholeUrl(String url)
	{
		// Anything starting with "http", including https, is used as given. Anything else is
		// prefixed with SERVER_URL.
		String wholeUrl = url.startsWith("http") ? url : Global.SERVER_URL + url;
		LoginReturnParam param = Global.sLoginReturnParam;
		// Requires Global.sLoginReturnParam to be set. Null fields become empty values, not
		// "null". A url that already has '?' gets '&' instead. Example: "user/login.action"
		// becomes SERVER_URL + "user/login.action?uid=…&sessionid=…&imei=…&cversion=…".
		return wholeUrl + (wholeUrl.indexOf('?') >= 0 ? "&" : "?") + "uid=" + emptyIfNull(param.uid)
				+ "&sessionid=" + emptyIfNull(param.sessionid) + "&imei=" + emptyIfNull(param.imei)
				+ "&cversion=" + emptyIfNull(param.cversion);
	}

	private static String emptyIfNull(String s)
	{
		return s == null ? "" : s;
	}

	public static void showToast(Context context, String msg)
	{
		// A null or empty message shows no toast.
		if (isStringEmpty(msg))
		{
			return;
		}
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static boolean isStringEmpty(String s)
	{
		return s == null || s.length() == 0;
	}

	/**
	 * 退出程序：停止新消息检查，关闭界面并结束进程
	 */
	public static void quitApplication(Activity activity)
	{
		// killProcess ends the process at once, so everything that must run has to come before it.
		CheckCommunicateService.stopCheckCommunicateService();
		activity.finish();
		Process.killProcess(Process.myPid());
	}

	public static void showLoginActivity(Activity activity, int requestCode)
	{
		activity.startActivityForResult(new Intent(activity, LoginActivity.class), requestCode);
	}

	/**
	 * 上传的数据是否超过大小上限，超过时提示用户
	 */
	public static boolean isUploadSizeOverflow(Context context, int size)
	{
		// The limit is inclusive. Exactly 3,145,728 bytes passes, and one byte more is rejected
		// with a toast.
		if (size > MAX_UPLOAD_SIZE)
		{
			showToast(context, context.getString(R.string.upload_size_warning));
			return true;
		}
		return false;
	}

	/**
	 * 只把上面两个角变成圆角的图片
	 */
	public static Bitmap getTopRoundCornerImage(Bitmap bitmap, int roundPx)
	{
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Rect rect = new Rect(0, 0, width, height);

		// This mask rounds all four corners. The next rect squares the bottom two again.
		canvas.drawRoundRect(new RectF(rect), roundPx, roundPx, paint);
		// 下半部分画成直角
		canvas.drawRect(0, Math.min(roundPx, height), width, height, paint);
		// SRC_IN keeps source pixels only where the mask was drawn. ARGB_8888 leaves the cut
		// corners transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
