/*
 * Base class for every activity hosted by ActivityManager, which casts to it to call the empty
 * onActivityBack hook when a screen is exposed again. onActivityDestroy is another empty hook for
 * subclasses. Pause and resume are reported to MobileProbe.
 */
package com.ct.ipaipai.activitymanager;

import android.app.Activity;
import android.app.ActivityGroup;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.talrezo.mobile.android.sdk.MobileProbe;

public class BaseActivity extends Activity
{

    public void onActivityDestroy()
    {
    }

    public void onActivityBack(Bundle bd)
    {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
    {
        boolean result = false;
        Activity pa = getParent();
        // Inside an ActivityGroup, key presses go to the group's onKeyDown, so the group handles
        // Back and other keys.
        if (pa instanceof ActivityGroup)
        {
            ActivityGroup ag = (ActivityGroup) pa;
            result = ag.onKeyDown(keyCode, keyEvent);// 回调父级的OnKeyDown
        } else
        {
            result = super.onKeyDown(keyCode, keyEvent);
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Consumes every touch that reaches the activity itself.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        MobileProbe.onPause(this);

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        MobileProbe.onResume(this);

    }
}
