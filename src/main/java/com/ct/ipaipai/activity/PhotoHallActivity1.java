/*
 * Shows the photo hall's top-level categories in a pull-to-refresh grid and opens a category's
 * detail screen when one is tapped. `refresh` empties the adapter, builds a `DataCache` forced to
 * the network and starts the request. The answer comes back through `getDataFinished`, then
 * `endRequestData`, `parserJsonData` and `refreshUI`, which hand `mPhotoCategory` to the adapter.
 * The tab row opens the dynamic and story screens and marks the chosen tab.
 */
package com.ct.ipaipai.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;

import com.ct.ipaipai.R;
import com.ct.ipaipai.activitymanager.ActivityManager;
import com.ct.ipaipai.activitymanager.BaseActivity;
import com.ct.ipaipai.adapter.PhotoHallCatAdapter;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.global.HttpRequestID;
import com.ct.ipaipai.model.PhotoHallCatModel;
import com.ct.ipaipai.view.DRGridView;
import com.ct.ipaipai.view.internal.PullToRefreshBase;
import com.fentelin.datacache.DataCache;
import com.fentelin.datacache.DataCacheListener;
import com.fentelin.json.Json;
import com.fentelin.utily.Utily;

import java.util.List;

import org.json.JSONObject;

/**
 * 相册广场主页面的大类展示页面
 * 
 */
public class PhotoHallActivity1 extends BaseActivity  implements DataCacheListener, View.OnClickListener,
        AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener {

    // 相教广场一级菜单GridView
    private DRGridView mPhotoHallCatListView;
    /**
     * Its cur-activity flag is set true while this screen is in front and false when a category
     * detail is opened from it.
     */
    private PhotoHallCatAdapter mPhotoHallCatAdapter;
    // 相册广场页面左上角“搜索”按钮
    private Button mLeftButton;
    // 相册广场页面右上角“刷新”按钮
    private Button mRightButton;
    // 用于网络请求等待时使用
    private DataCache mDataCache;
    // 标题上面的等待进度条
    private ProgressBar mTitleLoadingProgressBar;
    // 相册广场一级分类数据集合，与GridView绑定
    private List<Object> mPhotoCategory;

    // 三个Tab按钮，分别为“相册广场”“动态”“故事”
    private Button mPhotoHallButton;
    private Button mPhotoDynamicButton;
    private Button mPhotoStoryButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_hall1);
        mLeftButton = (Button) findViewById(R.id.title_leftButton);
        mLeftButton.setText("");
        mLeftButton.setBackgroundDrawable(Utily.getStateDrawable(R.drawable.search_image, -1, -1));
        mLeftButton.setVisibility(View.VISIBLE);
        mLeftButton.setOnClickListener(this);
        mRightButton = (Button) findViewById(R.id.title_rightButton);
        mRightButton.setBackgroundResource(R.drawable.title_refresh_reload);
        mTitleLoadingProgressBar = (ProgressBar) findViewById(R.id.title_loading);
        mRightButton.setOnClickListener(this);
        mPhotoHallCatListView = (DRGridView) findViewById(R.id.photo_hall_gridview);
        mPhotoHallCatListView.setOnRefreshListener(this);
        mPhotoHallCatListView.setOnItemClickListener(this);

        // The tab row is hidden in the layout by default; refresh marks the hall tab as the
        // selected one.
        findViewById(R.id.tab).setVisibility(View.VISIBLE);
        mPhotoHallButton = (Button) findViewById(R.id.left_tab);
        mPhotoDynamicButton = (Button) findViewById(R.id.mid_tab);
        mPhotoStoryButton = (Button) findViewById(R.id.right_tab);

        mPhotoDynamicButton.setOnClickListener(this);
        mPhotoHallButton.setOnClickListener(this);
        mPhotoStoryButton.setOnClickListener(this);

        mPhotoHallCatAdapter = new PhotoHallCatAdapter(this);
        mPhotoHallCatListView.setAdapter(mPhotoHallCatAdapter);
        mPhotoHallCatAdapter.setCurActivity(true);
        // 刷新加载数据
        refresh();
    }

    /**
     * The adapter is cleared before the request, so the grid stays empty until a good response
     * arrives. Runs from onCreate and from pull-to-refresh.
     */
    private void refresh() {
        mPhotoHallCatAdapter.clearData();
        mDataCache = new DataCache();
        mDataCache.setForceFromNet(true);
        beginRequestData();
        changeTab(mPhotoHallButton);
    }

    /**
     * 开始请求网络数据
     */
    private void beginRequestData() {
        Log.d("-------------->>>>>", "请求开始");
        // Hiding the refresh button stops a second tap while a request is in flight;
        // endRequestData shows it again whether the request succeeded or not.
        mRightButton.setVisibility(View.INVISIBLE);
        mTitleLoadingProgressBar.setVisibility(View.VISIBLE);
        // The PHOTO_HALL ordinal is the listener id, and the answer arrives in getDataFinished.
        mDataCache.request(this, this, HttpRequestID.PHOTO_HALL.ordinal(),
                com.ct.ipaipai.global.Utily.getWholeUrl(Global.PHOTO_HALL_URL), null);
    }

    /**
     * 网络请求返回数据
     * 
     * @param listenerId 监听程序的id
     * @param responseString 返回的数据
     */
    private void endRequestData(int errorCode, int listenerId, String responseString) {
        mRightButton.setVisibility(View.VISIBLE);
        mTitleLoadingProgressBar.setVisibility(View.GONE);
        // Only errorCode 1 is parsed; any other code leaves the grid as it is, which after refresh
        // means empty.
        if (errorCode == 1) {
            parserJsonData(responseString);
            refreshUI();
        }
    }

    /**
     * 解析数据
     */
    private void parserJsonData(String responseString) {
        // Emptying the old list first means a non-zero retcode or a parse exception leaves no
        // stale categories behind.
        if (mPhotoCategory != null) {
            mPhotoCategory.clear();
        }
        try {
            JSONObject data = Json.newJsonObject(responseString);
            int retcode = Json.getInteger(data, "retcode", 1);
            // Only retcode 0 replaces the list, with the "plaza" array mapped to PhotoHallCatModel
            // objects.
            if (retcode == 0) {
                mPhotoCategory = Json.getList(data, "plaza", PhotoHallCatModel.class);
            }
        } catch (Exception e) {

        }
    }

    /**
     * 刷新界面
     */
    private void refreshUI() {
        mPhotoHallCatAdapter.setData(mPhotoCategory);
        mPhotoHallCatAdapter.notifyDataSetChanged();
    }

    @Override
    public void getDataFinished(int errorCode, int listenerId, String responseString, DataCache dataCache) {
        Log.d("<<<<<--------------", "请求结束");
        endRequestData(errorCode, listenerId, responseString);
        // Stops the pull indicator after the UI update, and also on failed requests.
        mPhotoHallCatListView.onRefreshComplete();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Unlike pull-to-refresh, this neither clears the adapter nor creates a new DataCache.
        if (id == R.id.title_rightButton) {
            // 刷新
            beginRequestData();
        } else if (id == R.id.mid_tab) {
            Intent intent = new Intent(this, DynamicActivity.class);
            ActivityManager.startActivity(intent, DynamicActivity.class.toString());
            changeTab(mPhotoDynamicButton);
        } else if (id == R.id.right_tab) {
            Intent intent = new Intent(this, StoryActivity.class);
            intent.putExtra("fromHallActivity", true);
            ActivityManager.startActivity(intent, StoryActivity.class.toString());
            changeTab(mPhotoStoryButton);
        } else if (id == R.id.title_leftButton) {
            // 搜索
            Intent intent = new Intent(this, SearchActivity.class);
            intent.putExtra("searchfor", 0);
            ActivityManager.startActivity(intent, SearchActivity.class.toString());
        }
    }

    /**
     * 切换Tab的选中状态
     * 
     * @param view 切换选中的view
     */
    private void changeTab(View view) {
        mPhotoDynamicButton.setSelected(false);
        mPhotoHallButton.setSelected(false);
        mPhotoStoryButton.setSelected(false);
        mPhotoDynamicButton.setEnabled(true);
        mPhotoHallButton.setEnabled(true);
        mPhotoStoryButton.setEnabled(true);
        // The selected tab is disabled, so tapping it again does nothing until another tab is
        // chosen.
        view.setSelected(true);
        view.setEnabled(false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mPhotoHallCatAdapter.setCurActivity(false);
        // The grid position indexes mPhotoCategory directly, since the same list was given to the
        // adapter.
        PhotoHallCatModel phcm = (PhotoHallCatModel) mPhotoCategory.get(position);
        Intent intent = new Intent(this, PhotoHallCatDetailActivity.class);
        intent.putExtra("title", phcm.name);
        intent.putExtra("code", phcm.code);
        // The category's url is expanded with getWholeUrl before it is passed on; the detail
        // screen appends paging parameters to it.
        String tmpUrl = com.ct.ipaipai.global.Utily.getWholeUrl(phcm.url);
        intent.putExtra("url", tmpUrl);
        ActivityManager.startActivity(intent, PhotoHallCatDetailActivity.class.toString());
    }

    @Override
    public void onActivityBack(Bundle bundle) {
        // Restores the flag that onItemClick cleared when the detail screen was opened.
        mPhotoHallCatAdapter.setCurActivity(true);
        super.onActivityBack(bundle);
    }

    @Override
    public void onRefresh() {
        refresh();
    }
}
