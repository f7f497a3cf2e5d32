/*
 * Paged list of stories in category 1, fetched with DataCache and shown through StoryListAdapter.
 * beginRequestData requests the current page with 10 items per page, and endRequestData routes the
 * reply by listener id. parserJsonData strips the trailing placeholder row (storyId "-100"),
 * appends the page's records, and re-adds the placeholder when "hasNextPage" is true. Tapping that
 * row increments page and fetches the next page; tapping any other row opens StoryPhotosActivity.
 * The left tab opens PhotoHallCatDetailActivity, and onActivityBack with "should_refresh" clears
 * the list and reloads from page 1.
 */
package com.ct.ipaipai.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ct.ipaipai.R;
import com.ct.ipaipai.activitymanager.ActivityManager;
import com.ct.ipaipai.activitymanager.BaseActivity;
import com.ct.ipaipai.adapter.StoryListAdapter;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.global.HttpRequestID;
import com.ct.ipaipai.global.Utily;
import com.ct.ipaipai.model.StoryListModel;
import com.fentelin.datacache.DataCache;
import com.fentelin.datacache.DataCacheListener;
import com.fentelin.json.Json;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class XinhuaStoryActivity extends BaseActivity implements View.OnClickListener, DataCacheListener,
        AdapterView.OnItemClickListener
{
    private ProgressBar mTitleLoadingProgressBar;
    private Button mLeftButton;
    private Button mRightButton;

    private boolean mFromHallActivity;
    /**
     * URL from the launching intent, passed on unchanged when the hall tab is opened.
     */
    private String mUrl;

    private ListView listView;
    private StoryListAdapter mAdapter;
    /**
     * Story rows in display order, plus at most one trailing "-100" placeholder that stands for
     * loading more.
     */
    private Vector<StoryListModel> listData = new Vector<StoryListModel>();

    private DataCache mDataCache;
    /**
     * 1-based page number. It is increased by tapping the placeholder and reset to 1 by a refresh.
     */
    private int page = 1;
    private Button mPhotoHallButton;
    private Button mPhotoStoryButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_story);
        mRightButton = (Button) findViewById(R.id.title_rightButton);
        mRightButton.setBackgroundResource(R.drawable.title_refresh_reload);
        mRightButton.setText(R.string.refresh);
        mRightButton.setOnClickListener(this);
        mRightButton.setVisibility(View.VISIBLE);

        mTitleLoadingProgressBar = (ProgressBar) findViewById(R.id.title_loading);

        mLeftButton = (Button) findViewById(R.id.title_leftButton);
        mLeftButton.setVisibility(View.VISIBLE);
        mLeftButton.setOnClickListener(this);

        findViewById(R.id.tab_xinhua).setVisibility(View.VISIBLE);

        mPhotoHallButton = (Button) findViewById(R.id.left_tab_xinhua);
        mPhotoStoryButton = (Button) findViewById(R.id.right_tab_xinhua);

        mPhotoHallButton.setOnClickListener(this);
        mPhotoStoryButton.setOnClickListener(this);

        mUrl = getIntent().getStringExtra("url");

        listView = (ListView) findViewById(R.id.story_listview);
        listView.setOnItemClickListener(this);
        mAdapter = new StoryListAdapter(this);
        listView.setAdapter(mAdapter);
        mDataCache = new DataCache();
        beginRequestData();
        // The story tab is this screen, so it starts selected and disabled.
        changeTab(mPhotoStoryButton);
    }

    private void beginRequestData()
    {
        mTitleLoadingProgressBar.setVisibility(View.VISIBLE);

        String url = Utily.getWholeUrl(Global.XINHUASTROY_URL);
        // For page 2 this appends "&categoryId=1&currentPage=2&pageSize=10" to the base URL.
        url += "&categoryId=1";
        url += "&currentPage=" + page;
        url += "&pageSize=" + 10;
        mDataCache.setForceFromNet(false);
        mDataCache.request(this, this, HttpRequestID.XINHUASTROY_URL.ordinal(), url, null);

    }

    /**
     * Clears both tabs, then selects and disables the given one, so the current tab cannot be
     * clicked again.
     */
    private void changeTab(View view)
    {
        mPhotoHallButton.setSelected(false);
        mPhotoStoryButton.setSelected(false);
        mPhotoHallButton.setEnabled(true);
        mPhotoStoryButton.setEnabled(true);

        view.setSelected(true);
        view.setEnabled(false);

    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
        case R.id.title_leftButton:

            // Goes back through ActivityManager with "xinhuaFlag" set, so the previous activity
            // can tell where the return came from.
            Bundle bundle = new Bundle();
            bundle.putBoolean("xinhuaFlag", true);
            ActivityManager.back(bundle);

            break;
        case R.id.left_tab_xinhua:

            Intent intent2 = new Intent(XinhuaStoryActivity.this, PhotoHallCatDetailActivity.class);
            intent2.putExtra("code", "s7");
            intent2.putExtra("url", mUrl);
            ActivityManager.startActivity(intent2, PhotoHallCatDetailActivity.class.toString());
            // The hall tab is marked selected after the new activity is started.
            changeTab(mPhotoHallButton);

            break;
        case R.id.right_tab_xinhua:
            break;
        default:
            break;
        }
    }

    @Override
    public void getDataFinished(int errorCode, int listenerId, String data, DataCache cache)
    {
        endRequestData(errorCode, listenerId, data);
    }

    private void endRequestData(int errorCode, int listenerId, String data)
    {
        // Only replies to the story request hide the title spinner and feed the list. Replies for
        // any other id toast their retmsg when retcode is 0 and are otherwise ignored.
        if (listenerId == HttpRequestID.XINHUASTROY_URL.ordinal())
        {
            mTitleLoadingProgressBar.setVisibility(View.GONE);
            if (errorCode == 1)
            {
                parserJsonData(data);
            }
        }
        else
        {
            if (errorCode == 1)
            {
                try
                {
                    JSONObject jsonObject = Json.newJsonObject(data);
                    int retcode = Json.getInteger(jsonObject, "retcode", 1);
                    if (retcode == 0)
                    {
                        Toast.makeText(this, jsonObject.getString("retmsg"), Toast.LENGTH_LONG).show();
                    }
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    private void parserJsonData(String data)
    {
        try
        {
            JSONObject jsonObject = Json.newJsonObject(data);
            int retcode = Json.getInteger(jsonObject, "retcode", 1);
            if (retcode == 0)
            {
                JSONArray user = jsonObject.getJSONObject("retdata").getJSONArray("pageRecords");
                boolean hasNextPage = jsonObject.getJSONObject("retdata").getBoolean("hasNextPage");
                boolean hasPreviousPage = jsonObject.getJSONObject("retdata").getBoolean("hasPreviousPage");

                // 移除列表末尾的"加载更多"占位项
                int count = listData.size();
                // Removes placeholder rows from the end until the last row is a real story or the
                // list is empty. For example, [A, B, placeholder] becomes [A, B] before the new
                // page is appended.
                do
                {
                    count = listData.size();
                    if (count > 0 && "-100".equals(listData.get(count - 1).storyId))
                    {
                        listData.remove(count - 1);
                    }
                    else
                    {
                        break;
                    }
                }
                while (count >= 0);

                // Rows are appended in server order. A missing field makes getString throw, which
                // the catch below swallows. That leaves a partial page appended, the placeholder
                // removed and the adapter not refreshed.
                for (int i = 0; i < user.length(); i++)
                {
                    StoryListModel sm = new StoryListModel();
                    JSONObject photo = (JSONObject) user.get(i);
                    sm.name = photo.getString("name");
                    sm.desc = photo.getString("comments");
                    sm.storyId = photo.getString("id");
                    sm.storyImgUrl = photo.getString("thumbnail");
                    listData.add(sm);
                }

                // The placeholder goes back on only when the server reports another page, so the
                // last page ends without it.
                if (hasNextPage)
                {
                    StoryListModel sm = new StoryListModel();
                    sm.storyId = "-100";
                    listData.add(sm);
                }

                refreshUI();
            }
        }
        catch (Exception e)
        {

        }
    }

    private void refreshUI()
    {
        mAdapter.setData(listData, false, null, null);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityBack(Bundle bundle)
    {
        if (bundle != null)
        {
            // Only an explicit "should_refresh" of true resets the list; any other bundle, or
            // null, leaves it as it is.
            if (bundle.getBoolean("should_refresh") == true)
            {
                listData.clear();
                page = 1;
                beginRequestData();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Guards against positions beyond listData, such as rows the adapter may add itself.
        if (position < listData.size())
        {
            String albumId = listData.get(position).storyId;
            // The placeholder row loads the next page and appends to the existing rows instead of
            // opening anything.
            if (albumId.equals("-100"))
            {
                page++;
                beginRequestData();
            }
            else
            {
                // The selected story id is stored globally before StoryPhotosActivity starts, and
                // "ifMyStroy" false marks it as someone else's story.
                Global.storyIdForUpload = albumId;
                Intent intent = new Intent(XinhuaStoryActivity.this, StoryPhotosActivity.class);
                intent.putExtra("ifMyStroy", false);
                intent.putExtra("storyname", listData.get(position).name);
                ActivityManager.startActivity(intent, StoryPhotosActivity.class.toString());
            }
        }
    }
}
