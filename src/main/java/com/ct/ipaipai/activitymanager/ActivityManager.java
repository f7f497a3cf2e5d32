/*
 * Keeps a stack of child activities inside one container ViewGroup of an ActivityGroup, all in
 * static state, so init must run before any other call. Each child's decor view is tagged with the
 * id string it was started under: child 0 is the root, and the last child is the current activity.
 * startActivity launches a window through the LocalActivityManager and appends its decor view,
 * resetting the stack for a fixed set of top-level screens. back pops the top view and calls
 * onActivityBack on the BaseActivity now on top. mPreviousActivityTag is shared between those two
 * paths.
 */
package com.ct.ipaipai.activitymanager;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.ct.ipaipai.activity.ActivityActivity;
import com.ct.ipaipai.activity.DynamicActivity;
import com.ct.ipaipai.activity.MsgAtMeActivity;
import com.ct.ipaipai.activity.MsgCommentActivity;
import com.ct.ipaipai.activity.MsgMessageActivity;
import com.ct.ipaipai.activity.MyInfoActivity;
import com.ct.ipaipai.activity.PhotoHallActivity;
import com.ct.ipaipai.activity.StoryActivity;
import com.ct.ipaipai.global.Utily;
import com.fentelin.log.Log;

public class ActivityManager
{
    private static ViewGroup mViewContainer;
    /**
     * Stays null until startActivity runs, and back notifies an activity only once it is set.
     */
    private static String mPreviousActivityTag;
    /**
     * Attached to every started decor view; returning true consumes touches no child handled, so
     * they are not passed on to the container.
     */
    private static View.OnTouchListener mOnTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            return true;
        }
    };
    private static ActivityGroup mActivityGroup;
    private static LocalActivityManager mLocalActivityManager;

    /**
     * 初始化
     */
    public static void init(ViewGroup container, ActivityGroup activityGroup)
    {
        mViewContainer = container;
        mActivityGroup = activityGroup;
        mLocalActivityManager = mActivityGroup.getLocalActivityManager();
    }

    /**
     * 后退
     */
    public static void back(Bundle bundle)
    {
        removeCurrentActivity();
        if (mPreviousActivityTag != null && mViewContainer != null)
        {
            // getChildAt returns null on an empty container; the old tag is then kept, and that
            // activity is notified.
            View view = mViewContainer.getChildAt(mViewContainer.getChildCount() - 1);
            if (view != null)
            {
                mPreviousActivityTag = (String) view.getTag();
            }
            // The cast requires every hosted activity to extend BaseActivity.
            BaseActivity activity = (BaseActivity) mLocalActivityManager.getActivity(mPreviousActivityTag);
            if (activity != null)
            {
                activity.onActivityBack(bundle);
            }

        }
    }

    /**
     *  获取activity数量
     */
    public static int getActivityCount()
    {
        return mViewContainer != null ? mViewContainer.getChildCount() : 0;
    }

    /**
     *  获取当前activity的标签
     */
    public static String getCurrentActivityTag()
    {
        String tag = null;
        if (mViewContainer != null)
        {

            int count = getActivityCount();
            // With count 0 this asks for index -1, which ViewGroup answers with null, so an empty
            // stack yields a null tag.
            View view = mViewContainer.getChildAt(count - 1);
            if (view != null)
            {
                tag = (String) view.getTag();
            }
        }
        return tag;
    }

    /**
     * 删除activity
     */
    public static void removeActivityByTag(String tag)
    {
        if (mViewContainer != null && !TextUtils.isEmpty(tag))
        {
            try
            {
                // Tags unknown to the LocalActivityManager are ignored. Only the first matching
                // child is finished and removed; for example, stack [A, B, C] with tag B leaves
                // [A, C].
                Activity activity = mLocalActivityManager.getActivity(tag);
                if (activity != null)
                {
                    String tempTag;
                    int count = getActivityCount();
                    for (int i = 0; i < count; i++)
                    {
                        tempTag = (String) mViewContainer.getChildAt(i).getTag();
                        if (tag.equals(tempTag))
                        {
                            activity.finish();
                            mViewContainer.removeViewAt(i);
                            break;
                        }
                    }
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public static BaseActivity getCurrentActivity()
    {
        String tag = getCurrentActivityTag();
        return (BaseActivity) mLocalActivityManager.getActivity(tag);
    }


    /**
     *  移除所有activity
     * 
     * @param tag
     *            标签
     */
    public static void removeAllActivitys(String tag)
    {
        // Clears the whole stack unless tag names the current top or the root; for example, with
        // [A, B, C], tag B clears everything, while A or C leaves it unchanged.
        if (mViewContainer.getChildCount() > 0)
        {
            String rootTag = (String) mViewContainer.getChildAt(0).getTag();
            if (tag.equals(getCurrentActivityTag()) || rootTag.equals(tag))
            {
                return;
            }
        } 
        if (mViewContainer != null)
        {
            mViewContainer.removeAllViews();
        }
    }

    /**
     * 移除最后一个的activity
     */
    public static void removeCurrentActivity()
    {
        // A null or empty tag means the stack is empty, so nothing is removed; otherwise only the
        // top view is detached.
        String tag = getCurrentActivityTag();
        if (!Utily.isStringEmpty(tag))
        {

            int count = getActivityCount();
            mViewContainer.removeViewAt(count - 1);

        }
    }

    public static void startActivity(Intent intent, String id)
    {
        // When the stack holds exactly one view and it already has this id, nothing is restarted
        // or notified.
        if ((!(mViewContainer.getChildCount() == 1 && id.equals(getCurrentActivityTag()))))
        {
            // Ids are compared as Class.toString() strings, so callers must build the id the same
            // way. These top-level screens either return to an existing root or start a new stack.
            if ((id.equals(PhotoHallActivity.class.toString())
                    || id.equals(ActivityActivity.class.toString())
                    || id.equals(MsgMessageActivity.class.toString())
                    || id.equals(MyInfoActivity.class.toString())
                    || id.equals(DynamicActivity.class.toString())
                    || id.equals(StoryActivity.class.toString())
                    ||
                    id.equals(MsgCommentActivity.class.toString()) || id
                        .equals(MsgAtMeActivity.class.toString())))
            {
                if (mViewContainer.getChildCount() > 0)
                {
                    String rootTag = (String) mViewContainer.getChildAt(0).getTag();
                    // Reselecting the current root drops the views above it, walking down from the
                    // top so indices stay valid. It then calls onActivityBack(null) on the root
                    // and starts nothing; for example, [PhotoHall, X, Y] becomes [PhotoHall].
                    if (rootTag.equals(id))
                    {
                        mPreviousActivityTag = id;
                        // 清除根activity之上的其他activity
                        for (int i = mViewContainer.getChildCount() - 1; i > 0; i--)
                        {
                            if (!((String) mViewContainer.getChildAt(i).getTag()).equals(id))
                            {
                                mViewContainer.removeViewAt(i);
                            }
                        }
                        BaseActivity activity = (BaseActivity) mLocalActivityManager
                                .getActivity(mPreviousActivityTag);
                        if (activity != null)
                        {
                            activity.onActivityBack(null);
                        }
                        return;
                    }
                }
                // Any other top-level screen replaces the whole stack and becomes the new root.
                if (mViewContainer != null)
                {
                    mViewContainer.removeAllViews();
                }

            }
            // FLAG_ACTIVITY_SINGLE_TOP lets the LocalActivityManager give the new intent to an
            // existing activity under the same id instead of recreating it.
            Window window = mLocalActivityManager.startActivity(id,
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));

            View view = window.getDecorView();

            view.setTag(id);
            view.setOnTouchListener(mOnTouchListener);

            // Read before the new view is added, so it holds the tag of the activity just below
            // the new one.
            mPreviousActivityTag = getCurrentActivityTag();

            try
            {
                // An existing view with the same tag is removed first, so each id appears once and
                // the started one moves to the top.
                View hasView = mViewContainer.findViewWithTag(view.getTag());
                 if (hasView != null){
                 Log.d(null,"hasView:"+hasView.getTag());
                 mViewContainer.removeView(hasView);
                 }
                mViewContainer.addView(view);
            } catch (Exception ex)
            {// 如果因为为处理相同activity，而出现异常时，清除其余子activity
                mViewContainer.removeAllViews();
                mViewContainer.addView(view);
                ex.printStackTrace();
            }

        }
    }

}
