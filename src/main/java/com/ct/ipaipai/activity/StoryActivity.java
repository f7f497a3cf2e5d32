/*
 * Shows a paged list of stories, fetched through a DataCache, with pull-to-refresh, paging and a
 * tab bar that switches to the photo hall and dynamic screens. Each request goes out through
 * beginRequestData, and its result returns via getDataFinished to endRequestData and
 * parserJsonData, which append to listData and push it to the adapter. The fields listData and
 * page are shared by all loading paths: refreshing resets page to 1, and loading more increments
 * it. When the server reports another page, a placeholder entry whose storyId is "-100" ends the
 * list, and tapping it loads the next page.
 */
package com.ct.ipaipai.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ct.ipaipai.R;
import com.ct.ipaipai.activitymanager.ActivityManager;
import com.ct.ipaipai.activitymanager.BaseActivity;
import com.ct.ipaipai.adapter.StoryListAdapter1;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.global.HttpRequestID;
import com.ct.ipaipai.global.Utily;
import com.ct.ipaipai.model.StoryListModel;
import com.ct.ipaipai.view.XListView;
import com.ct.ipaipai.view.XListView.IXListViewListener;
import com.fentelin.datacache.DataCache;
import com.fentelin.datacache.DataCacheListener;
import com.fentelin.json.Json;
import com.fentelin.log.Log;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 故事也就是活动，这是该功能的主页面。 </br>
 * 所属包：com.ct.ipaipai.activity
 */
public class StoryActivity extends BaseActivity implements OnClickListener,
        DataCacheListener, OnItemClickListener, IXListViewListener {

    /**
     * Title-bar button that opens AddStoryActivity.
     */
    private Button mRightButton;

    private XListView listView;

    private Button mPhotoStoryButton;
    private Button mPhotoHallButton;
    private Button mPhotoDynamicButton;
    private ProgressBar mTitleLoadingProgressBar;

    /**
     * Read once from the launching intent and passed on to AddStoryActivity when a story is
     * created.
     */
    private boolean mFromHallActivity;

    private StoryListAdapter1 mAdapter;
    /**
     * Holds the rows of every page loaded so far, possibly ending with one "-100" placeholder row.
     */
    private Vector<StoryListModel> listData = new Vector<StoryListModel>();// 数据集合

    private DataCache mDataCache;
    /**
     * Page numbers start at 1; page 3 produces "&currentPage=3&pageSize=10".
     */
    private int page = 1;// 页码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_story);

        mRightButton = (Button) findViewById(R.id.title_rightButton);

        /* 初始化标题栏上的按钮 */
        mRightButton.setBackgroundResource(R.drawable.story_add);
        mRightButton.setText(R.string.story_add);

        mRightButton.setOnClickListener(this);
        mRightButton.setVisibility(View.VISIBLE);
        mTitleLoadingProgressBar = (ProgressBar) findViewById(R.id.title_loading);

        View tab = findViewById(R.id.tab);
        tab.setVisibility(View.VISIBLE);
        mPhotoHallButton = (Button) findViewById(R.id.left_tab);
        mPhotoDynamicButton = (Button) findViewById(R.id.mid_tab);
        mPhotoStoryButton = (Button) findViewById(R.id.right_tab);

        mPhotoDynamicButton.setOnClickListener(this);
        mPhotoHallButton.setOnClickListener(this);
        mPhotoStoryButton.setOnClickListener(this);

        Intent it = getIntent();
        mFromHallActivity = it.getBooleanExtra("fromHallActivity", false);

        listView = (XListView) findViewById(R.id.story_listview);

        listView.setOnItemClickListener(this);
        // 适配器
        mAdapter = new StoryListAdapter1(this);
        mAdapter.setListView(listView);
        listView.setAdapter(mAdapter);
        // 下拉刷新
        listView.setPullRefreshEnable(true);
        listView.setXListViewListener(this);
        // Loads the first page and marks the story tab as the current one.
        refresh();
    }

    /**
     * 刷新数据
     */
    private void refresh() {
        // Creates a new cache object on each refresh, replacing the earlier one, while onLoadMore
        // and onActivityBack reuse the current instance.
        mDataCache = new DataCache();

        // 开始请求数据
        beginRequestData();
        changeTab(mPhotoStoryButton);
    }

    /**
     * 开始请求数据
     */
    private void beginRequestData() {
        mTitleLoadingProgressBar.setVisibility(View.VISIBLE);
        String tUrl = Utily.getWholeUrl(Global.STORYLIST_URL);
        // The page size is fixed at 10 and must match the server's paging for hasNextPage to line
        // up.
        tUrl = tUrl + "&currentPage=" + page + "&pageSize=" + 10;
        mDataCache.setForceFromNet(false);
        // Passes this activity as the listener, so the result arrives in getDataFinished tagged
        // with the STORY_LIST ordinal.
        mDataCache.request(this, this, HttpRequestID.STORY_LIST.ordinal(), tUrl, null);

    }

    /**
     * Deselects and re-enables all three tabs, then selects and disables the given one so the
     * current tab cannot be clicked again.
     */
    private void changeTab(View v) {
        mPhotoDynamicButton.setSelected(false);
        mPhotoHallButton.setSelected(false);
        mPhotoStoryButton.setSelected(false);
        mPhotoDynamicButton.setEnabled(true);
        mPhotoHallButton.setEnabled(true);
        mPhotoStoryButton.setEnabled(true);

        v.setSelected(true);
        v.setEnabled(false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // 将故事tab置为选中状态
        changeTab(mPhotoStoryButton);
        // 当前listData数据为空时，刷新数据
        if (listData == null || listData.size() == 0) {
            refresh();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Intent intent;
        // The story tab itself has no branch because changeTab keeps it disabled while this screen
        // is showing.
        if (id == R.id.title_rightButton) {// 创建故事
            intent = new Intent(StoryActivity.this, AddStoryActivity.class);
            intent.putExtra("fromHallActivity", mFromHallActivity);
            ActivityManager.startActivity(intent, AddStoryActivity.class.toString());
        } else if (id == R.id.left_tab) {// 图片大厅
            intent = new Intent(StoryActivity.this, PhotoHallActivity.class);
            ActivityManager.startActivity(intent, PhotoHallActivity.class.toString());
            changeTab(mPhotoHallButton);
        } else if (id == R.id.mid_tab) {// 动态
            intent = new Intent(StoryActivity.this, DynamicActivity.class);
            ActivityManager.startActivity(intent, DynamicActivity.class.toString());
            changeTab(mPhotoDynamicButton);
        }
    }

    @Override
    public void getDataFinished(int retcode, int id, String resultString, DataCache dataCache) {
        // Both list indicators are stopped after every callback, whatever the request id or
        // result.
        endRequestData(retcode, id, resultString);
        // 关闭刷新
        listView.stopLoadMore();
        listView.stopRefresh();

    }

    /**
     * 获取数据完成：网络回调数据解析
     * 
     * @param retcode
     * @param id
     * @param resultString
     */
    private void endRequestData(int retcode, int id, String resultString) {
        if (id == HttpRequestID.STORY_LIST.ordinal()) { // 故事列表
            mTitleLoadingProgressBar.setVisibility(View.GONE);

            // Here retcode is the cache's delivery code; the server's own retcode inside the JSON
            // is checked separately in parserJsonData.
            if (retcode == 1) {
                parserJsonData(resultString);
            }
        } else {// 其他

            if (retcode == 1) {
                // 先检查retcode与retmsg
                try {
                    JSONObject jO = Json.newJsonObject(resultString);
                    int rc = Json.getInteger(jO, "retcode", 1);
                    // For requests other than the story list, a server retcode of 0 shows the
                    // returned retmsg to the user.
                    if (rc == 0) {
                        String msg = jO.getString("retmsg");
                        // 弹出返回的提示信息
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.s(this, StoryActivity.class.getName(), 181, null, e, "endRequestData()," + resultString);
                }
            }
        }
    }

    /**
     * 数据解析
     * 
     * @param resultString
     */
    private void parserJsonData(String resultString) {

        try {

            JSONObject jO = Json.newJsonObject(resultString);

            // RETCODE 解析
            int rc = Json.getInteger(jO, "retcode", 1);// 1表示有错误
            // A missing retcode defaults to 1, so such a response is ignored and the list is left
            // unchanged.
            if (rc == 0) {
                // 取出 pageRecords 数据并解析
                JSONArray data = jO.getJSONObject("retdata").getJSONArray("pageRecords");
                // 取出hasNextPage数据并解析
                boolean hasNextPage = jO.getJSONObject("retdata").getBoolean("hasNextPage");
                // 取出hasPreviousPage数据（必须存在，否则解析失败）
                jO.getJSONObject("retdata").getBoolean("hasPreviousPage");
                // 清除已存在的标志item
                int size = listData.size();
                // Strips "-100" placeholder rows from the end before appending, so [a, b, -100]
                // becomes [a, b]; the new items then follow, and a new placeholder is added if
                // another page exists.
                while (size > 0) {
                    int idx = size - 1;
                    if ("-100".equals(listData.get(idx).storyId)) {
                        listData.remove(idx);
                    } else {
                        break;
                    }
                    size--;
                }
                for (int i = 0; i < data.length(); i++) {
                    StoryListModel sm = new StoryListModel();
                    JSONObject temp = data.getJSONObject(i);
                    sm.name = temp.getString("name");// 名称
                    sm.desc = temp.getString("comments");// 描述
                    sm.storyId = temp.getString("id");// storyid
                    sm.storyImgUrl = temp.getString("thumbnail");// 缩略图Url
                    sm.category = temp.getString("category");// category
                    // A null commentCount is stored as an empty string, while the other fields
                    // throw if they are absent.
                    sm.commentCount = temp.isNull("commentCount") ? "" : temp.getString("commentCount");// 评论数量
                    listData.add(sm);
                }
                // 增加“更多”选项
                if (hasNextPage) {
                    StoryListModel sm = new StoryListModel();
                    sm.storyId = "-100";
                    listData.add(sm);
                }
                // 更新UI
                refreshUI();

            }
        } catch (final Exception e) {
        }
    }

    /**
     * 刷新UI
     */
    private void refreshUI() {
        // 刷新适配器
        mAdapter.setData(listData, false, null, null);
        // Parse failures are caught and ignored without reaching this point, so the adapter is
        // notified only after a successful parse.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityBack(Bundle bundle) {
        // A returning screen asks for a reload by putting should_refresh in the bundle; the list
        // is cleared and page 1 is requested with the current cache.
        if (bundle != null && bundle.getBoolean("should_refresh")) {
            // 刷新动态
            listData.clear();
            page = 1;
            beginRequestData();
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int dataSize = listData.size();
        // Rejects positions outside listData before indexing, logging the position and the size.
        if (position > dataSize - 1 || position < 0) {
            Log.d(this, "数组越界，故事列表点击事件被拦截，index:" + position + ",dataSize:" + dataSize);
            return;
        }
        String lid = listData.get(position).storyId;
        // Tapping the placeholder row works like onLoadMore: it advances the page and requests it.
        if (lid.equals("-100")) {// “更多”
            page++;// 页码++
            beginRequestData();
        } else {
            // The chosen story id is stored globally before StoryPhotosActivity starts, and its
            // name is passed in the intent.
            Global.storyIdForUpload = lid;

            Intent intent = new Intent(StoryActivity.this, StoryPhotosActivity.class);
            intent.putExtra("ifMyStroy", false);
            intent.putExtra("storyname", listData.get(position).name);
            ActivityManager.startActivity(intent, StoryPhotosActivity.class.toString());
        }

    }

    @Override
    public void onRefresh() {
        // Swaps in a new empty vector instead of clearing the old one; the adapter receives the
        // new vector only when refreshUI runs after the response.
        listData = new Vector<StoryListModel>();
        page = 1;
        refresh();
    }

    @Override
    public void onLoadMore() {
        // Requests the next page; parserJsonData appends its rows after removing the trailing
        // placeholder.
        page++;
        beginRequestData();
    }

}
