/*
 * Shows one photo-hall category as a paged photo list. Each page is fetched by appending
 * currentPage and pageSize to the url passed in, and is either replacing or appending, depending
 * on `loadIfRefresh`. When the server reports a next page, a placeholder model with id "-1" is
 * appended to the list. Tapping it, or pulling up, requests the next page, and the placeholder is
 * stripped before the new records are added. Intent flags (`activity`, `story`, `edit_info`,
 * `categoryId`) decide whether the title button uploads or refreshes and which screen a photo tap
 * opens. Code "s7" shows an extra tab pair.
 */
package com.ct.ipaipai.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ct.ipaipai.R;
import com.ct.ipaipai.activitymanager.ActivityManager;
import com.ct.ipaipai.activitymanager.BaseActivity;
import com.ct.ipaipai.adapter.PhotoGridViewAdapter1;
import com.ct.ipaipai.model.PhotoHallCatDetailModel;
import com.ct.ipaipai.view.XListView;
import com.fentelin.datacache.DataCache;
import com.fentelin.datacache.DataCacheListener;
import com.fentelin.json.Json;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONObject;

/**
 * 相册广场页面各一级分类页面
 * 
 */
public class PhotoHallCatDetailActivity extends BaseActivity implements DataCacheListener, View.OnClickListener,
		PhotoGridViewAdapter1.OnPhotoGridViewOnItemClickListener, XListView.IXListViewListener {
    // 此一级分类page的URL请求地址
    private String mUrl;
    // 此一级分类的code值
    private String mCategoryCode;
    // 相册广场一级分类二级分类的GridView
    private XListView mPhotoHallCatListView;
    /**
     * Its cur-activity flag is true while this screen is in front and false while a photo detail
     * screen opened from here is showing.
     */
    private PhotoGridViewAdapter1 mPhotoAdapter;
    // 相册广场一级菜单页面右上角“刷新”按钮
    private Button mRightButton;
    // 相册广场一级菜单页面左上角“返回”按钮
    private Button mLeftButton;
    // 相册广场一级菜单Title的TextView
    private TextView mTitleTextView;
    // 用于网络请求等待时使用
    private DataCache mDataCache;
    // 标题上面的等待进度条
    private ProgressBar mTitleLoadingProgressBar;
    // 相册广场一级分类二级分类数据集合，与GridView绑定
    private List<Object> mPhotoHallCatModels = new Vector<Object>();

    // “从活动过来”的逻辑标记et
    private boolean mForJoinActivity;
    // “从编辑界面过来”的逻辑标记
    private boolean mForEditInfo;
    /**
     * True when the intent's "story" extra is set; like mForJoinActivity, it hides the upload
     * action and makes photo taps open the single-image preview.
     */
    private boolean mForStory;
    // 照片数据从哪里过来的标记
    private int mPhotoFrom;
    // 本地相册的类型ID
    private int categoryId = -1;
    /**
     * True means the next response replaces the list; false means it is a load-more page to
     * append. parserJsonData resets it to true after reading it.
     */
    private boolean loadIfRefresh = true;

    // 加载更多需要的参数

    private int mCurrentPage;
    private XListView mXListView;

    // 两个Tab按钮，分别为“相册广场”“故事”
    private Button mPhotoHallButton;
    private Button mPhotoStoryButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_hall_detail);
        mRightButton = (Button) findViewById(R.id.title_rightButton);
        mRightButton.setBackgroundResource(R.drawable.title_refresh_reload);
        mRightButton.setText(R.string.refresh);
        mRightButton.setOnClickListener(this);
        mRightButton.setVisibility(View.VISIBLE);
        mLeftButton = (Button) findViewById(R.id.title_leftButton);
        mLeftButton.setVisibility(View.VISIBLE);
        mLeftButton.setOnClickListener(this);
        mTitleTextView = (TextView) findViewById(R.id.title_center_txt);
        mTitleLoadingProgressBar = (ProgressBar) findViewById(R.id.title_loading);
        mPhotoHallCatListView = (XListView) findViewById(R.id.photo_hall_cat_gridview);

        mPhotoHallCatListView.setPullRefreshEnable(true);

        mPhotoHallCatListView.setXListViewListener(this);

        // The url must already carry a query string, because beginRequestData appends parameters
        // starting with "&".
        Intent intent = getIntent();
        // 设置url地址
        mUrl = intent.getStringExtra("url");
        mCategoryCode = intent.getStringExtra("code");
        mTitleTextView.setText(intent.getStringExtra("title"));
        // 从活动过来
        mForJoinActivity = getIntent().getBooleanExtra("activity", false);
        // 从故事过来
        mForStory = getIntent().getBooleanExtra("story", false);
        categoryId = intent.getIntExtra("categoryId", -100);
        mPhotoFrom = intent.getIntExtra("photofrom", 0);
        // 从编辑界面过来
        mForEditInfo = getIntent().getBooleanExtra("edit_info", false);
        // Category code "s7" swaps the title text for a hall/story tab pair and selects the hall
        // tab.
        if ("s7".equals(mCategoryCode)) {
            findViewById(R.id.tab_xinhua).setVisibility(View.VISIBLE);
            mPhotoHallButton = (Button) findViewById(R.id.left_tab_xinhua);
            mPhotoStoryButton = (Button) findViewById(R.id.right_tab_xinhua);
            mPhotoHallButton.setOnClickListener(this);
            mPhotoStoryButton.setOnClickListener(this);
            mTitleTextView.setVisibility(View.GONE);
            changeTab(mPhotoHallButton);
        }
        // 如果是从活动或故事过来的，则上传按钮不显示
        if (mForJoinActivity || mForStory) {
            categoryId = -100;
        }
        // Any other categoryId turns the right button into an upload button; onClick checks the
        // same value.
        if (categoryId != -100) {
            mRightButton.setBackgroundResource(R.drawable.head_btn_bg_02_selector);
            mRightButton.setText(R.string.upload);
        }
        Log.i("test", "load data111     ======================");
        mPhotoAdapter = new PhotoGridViewAdapter1(this, this);
        // Starts with no data; the first response fills it through refreshUI.
        mPhotoAdapter.setData(null);
        mPhotoAdapter.setCurActivity(true);
        mPhotoHallCatListView.setAdapter(mPhotoAdapter);

        // 当前页面为第一面
        mCurrentPage = 1;
        mPhotoAdapter.setXListView(mPhotoHallCatListView);
        // 刷新加载数据
        refresh();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // 设置url地址
        mUrl = intent.getStringExtra("url");
        mCategoryCode = intent.getStringExtra("code");
        mTitleTextView.setText(intent.getStringExtra("title"));
        // 从活动过来
        mForJoinActivity = intent.getBooleanExtra("activity", false);
        // 从故事过来
        mForStory = intent.getBooleanExtra("story", false);
        categoryId = intent.getIntExtra("categoryId", -100);
        mPhotoFrom = intent.getIntExtra("photofrom", 0);
        // 从编辑界面过来
        mForEditInfo = intent.getBooleanExtra("edit_info", false);
        if ("s7".equals(mCategoryCode)) {
            findViewById(R.id.tab_xinhua).setVisibility(View.VISIBLE);
            mPhotoHallButton = (Button) findViewById(R.id.left_tab_xinhua);
            mPhotoStoryButton = (Button) findViewById(R.id.right_tab_xinhua);
            mPhotoHallButton.setOnClickListener(this);
            mPhotoStoryButton.setOnClickListener(this);
            mTitleTextView.setVisibility(View.GONE);
            changeTab(mPhotoHallButton);
        }
        // 如果是从活动或故事过来的，则上传按钮不显示
        if (mForJoinActivity || mForStory) {
            categoryId = -100;
        }
        if (categoryId != -100) {
            mRightButton.setBackgroundResource(R.drawable.head_btn_bg_02_selector);
            mRightButton.setText(R.string.upload);
        }
        mPhotoAdapter.setCurActivity(true);

        // 刷新加载数据
        refresh();
    }

    /**
     * Resets to page 1 but leaves loadIfRefresh alone; after any finished parse it is already
     * true, so this response replaces the list.
     */
    private void refresh() {
        mDataCache = new DataCache();
        mCurrentPage = 1;
        beginRequestData();
    }

    /**
     * 开始请求网络数据
     */
    private void beginRequestData() {
        mRightButton.setVisibility(View.INVISIBLE);
        mTitleLoadingProgressBar.setVisibility(View.VISIBLE);
        // 分类5和6每页请求33条，其余每页10条
        if ("5".equals(mCategoryCode) || "6".equals(mCategoryCode)) {
            String tmpUrl = mUrl + "&currentPage=" + mCurrentPage
                    + "&pageSize=" + 33;
            // Listener id 0 and no extra parameters; the answer comes back in getDataFinished.
            mDataCache.request(this, this, 0, tmpUrl, null);
        } else {
            String tmpUrl = mUrl + "&currentPage=" + mCurrentPage
                    + "&pageSize=" + 10;

            mDataCache.request(this, this, 0, tmpUrl, null);
        }
    }

    /**
     * 网络请求返回数据
     * 
     * @param listenerId 监听程序的id
     * @param responseString 返回的数据
     */
    private void endRequestData(int errorCode, int listenerId, String responseString) {
        mRightButton.setVisibility(View.VISIBLE);
        mTitleLoadingProgressBar.setVisibility(View.INVISIBLE);
        // errorCode 1 is the only case that parses and redraws.
        if (errorCode == 1) {
            parserJsonData(responseString);
            refreshUI();
        } else if (!loadIfRefresh) {
            // 加载更多失败：恢复页码，下次刷新照常清除集合
            loadIfRefresh = true;
            mCurrentPage -= 1;
        }
    }

    /**
     * 解析数据
     */
    private void parserJsonData(String responseString) {
        try {

            // 如果不是加载更多就清除集合中的数据
            boolean loadMore = !loadIfRefresh;
            if (loadIfRefresh) {
                mPhotoHallCatModels.clear();
            }
            loadIfRefresh = true;

            JSONObject data = Json.newJsonObject(responseString);
            int retcode = Json.getInteger(data, "retcode", 1);
            if (retcode == 0) {
                // 在每次跟新集合时，首先判断集合中是否有id为-1的对象，如果有则清除。

                // 记录集合当前长度
                int size = 0;
                // Removes trailing "-1" placeholders one by one from the end; the loop ends only
                // through its breaks, when the list is empty or the last entry is a real photo.
                do {
                    size = mPhotoHallCatModels.size();
                    if (size <= 0) {
                        break;
                    }
                    int index = size - 1;
                    if ("-1".equals(((PhotoHallCatDetailModel) mPhotoHallCatModels.get(index)).id)) {
                        mPhotoHallCatModels.remove(index);
                    } else {
                        break;
                    }
                    // 表示集合已空，或者已经将集合中的-1元素移除，就可以退出循即可。
                } while (size >= 0);

                JSONObject retdata = data.getJSONObject("retdata");
                boolean hasPreviousPage = retdata.getBoolean("hasPreviousPage");
                boolean hasNextPage = retdata.getBoolean("hasNextPage");
                // "pageRecords" inside "retdata" is mapped to PhotoHallCatDetailModel objects and
                // appended after any existing real entries.
                List<Object> tmpLists = Json.getList(retdata, "pageRecords", PhotoHallCatDetailModel.class);

                mPhotoHallCatModels.addAll(tmpLists);

                int k = (mPhotoHallCatModels.size()) % 3;

                // 向其中添加一条数据，用于判断是否出现加载项

                // 规则  只要是最后一页，就不需要加载更多。
                if (hasNextPage && !"5".equals(mCategoryCode)) {
                    PhotoHallCatDetailModel phcm = new PhotoHallCatDetailModel();
                    phcm.id = "-1";
                    mPhotoHallCatModels.add(phcm);
                }
            } else if (loadMore) {
                // A rejected load-more page rolls the page number back, just as a failed request
                // does in endRequestData.
                mCurrentPage -= 1;
            }
        } catch (Exception e) {

        }
    }

    /**
     * 刷新界面
     */
    private void refreshUI() {
        Log.i("test", "load data  refreshUI     ======================");
        mPhotoAdapter.setData(mPhotoHallCatModels);
        mPhotoAdapter.notifyDataSetChanged();
    }

    @Override
    public void getDataFinished(int errorCode, int listenerId, String responseString, DataCache dataCache) {
        endRequestData(errorCode, listenerId, responseString);
        // Both indicators are stopped, because the response may answer either a pull-to-refresh or
        // a load-more.
        mPhotoHallCatListView.stopRefresh();
        mPhotoHallCatListView.stopLoadMore();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_leftButton) {
            // Goes back through ActivityManager with no result bundle.
            ActivityManager.back(null);
        } else if (id == R.id.title_rightButton) {
            // Same -100 rule as onCreate: with a category id the button opens the local album for
            // upload instead of refreshing.
            if (categoryId != -100) {
                Intent intent = new Intent(this, LocalAlbumActivity.class);
                intent.putExtra("categoryId", categoryId);
                intent.putExtra("upload", true);
                ActivityManager.startActivity(intent, LocalAlbumActivity.class.toString());
            } else {
                // 刷新
                loadIfRefresh = true;
                mCurrentPage = 1;
                // 清空集合，再请求数据
                mPhotoHallCatModels.clear();
                // The list is swapped for a new Vector; the adapter keeps showing the old
                // reference until refreshUI hands it the new one.
                mPhotoHallCatModels = new Vector<Object>();
                beginRequestData();
            }
        } else if (id == R.id.right_tab_xinhua) {
            Intent intent = new Intent(this, XinhuaStoryActivity.class);
            intent.putExtra("url", mUrl);
            ActivityManager.startActivity(intent, XinhuaStoryActivity.class.toString());
            // Only the story tab has a handler; the hall tab does nothing here.
            changeTab(mPhotoStoryButton);
        }
    }

    @Override
    public void onPhotoGridViewOnItemClick(int index, String id) {
        if (id != null) {
            // The "-1" placeholder acts as the load-more row: switch to append mode, move to the
            // next page and request it.
            if (id.equals("-1")) {

                loadIfRefresh = false;

                mCurrentPage += 1;

                beginRequestData();

                // 调用加载更多的函数
            } else {
                // Index is bounds-checked against the current list before the model is read.
                if (mPhotoHallCatModels != null && mPhotoHallCatModels.size() > 0 && index >= 0
                        && index < mPhotoHallCatModels.size()) {
                    PhotoHallCatDetailModel phcdm = (PhotoHallCatDetailModel) mPhotoHallCatModels.get(index);
                    // 从活动界面、故事界面或编辑界面过来的单击事件
                    if (mForJoinActivity || mForStory || mForEditInfo) {
                        // 单张图片预览界面
                        Intent intent = new Intent(this, ViewPhotoActivity.class);
                        intent.putExtra("activity", mForJoinActivity);
                        intent.putExtra("story", mForStory);
                        intent.putExtra("url", phcdm.imgUrl);
                        intent.putExtra("edit_info", mForEditInfo);
                        intent.putExtra("imageId", phcdm.id);
                        startActivity(intent);

                    } else {
                        mPhotoAdapter.setCurActivity(false);
                        // 从相册广场单击item跳过来的
                        // 将需要跳转的祖图片的id保存到数组中
                        String[] listIds = new String[mPhotoHallCatModels.size()];
                        for (int i = 0; i < mPhotoHallCatModels.size(); i++) {
                            PhotoHallCatDetailModel phcdm1 = (PhotoHallCatDetailModel) mPhotoHallCatModels.get(i);
                            listIds[i] = phcdm1.id;
                        }

                        Intent intent = new Intent(this, PhotoDetailActivity.class);
                        intent.putExtra("id", phcdm.id);
                        intent.putExtra("id_around", listIds);
                        intent.putExtra("around_index", index);
                        intent.putExtra("photofrom", mPhotoFrom);
                        ActivityManager.startActivity(intent, PhotoDetailActivity.class.toString());

                    }
                }

            }

        }
    }

    @Override
    public void onActivityBack(Bundle bundle) {
        super.onActivityBack(bundle);
        mPhotoAdapter.setCurActivity(true);
        // A returning screen can report deleted positions in "deletedindex" and a "xinhuaFlag";
        // Bundle.getBoolean gives false when the key is absent.
        if (bundle != null) {
            // 处理删除图片的情景
            ArrayList<Integer> deletedIndex = bundle.getIntegerArrayList("deletedindex");
            Boolean xinhuaFlag = bundle.getBoolean("xinhuaFlag");

            if (deletedIndex != null) {

                int cnt = deletedIndex.size();
                int index = 0;
                // Positions are removed in the order given. Each removal shifts later entries
                // down, so each index refers to the list after the earlier removals.
                for (int i = 0; i < cnt; i++) {
                    index = deletedIndex.get(i);
                    mPhotoHallCatModels.remove(index);
                    Log.i("test", "load data  onActivityBack     ======================");
                    mPhotoAdapter.setData(mPhotoHallCatModels);
                    mPhotoAdapter.notifyDataSetChanged();
                }
            }
            if (xinhuaFlag) {
                changeTab(mPhotoHallButton);
            }

        }
    }

    /**
     * 切换Tab的选中状态
     * 
     * @param view 切换选中的view
     */
    private void changeTab(View view) {
        mPhotoHallButton.setSelected(false);
        mPhotoStoryButton.setSelected(false);
        mPhotoHallButton.setEnabled(true);
        mPhotoStoryButton.setEnabled(true);
        view.setSelected(true);
        view.setEnabled(false);
    }

	@Override
	public void onRefresh() {
		refresh();
	}

	@Override
	public void onLoadMore() {
		// Pull-up load-more follows the same steps as tapping the "-1" placeholder.
		loadIfRefresh = false;

		mCurrentPage += 1;

		beginRequestData();
	}

	public void setXListView(View listView) {
		// Casts the given view to XListView and turns off pull-up loading on it; a null view is
		// only stored.
		mXListView = (XListView) listView;
		if (mXListView != null) {
			mXListView.setPullLoadEnable(false);
		}
	}

}
