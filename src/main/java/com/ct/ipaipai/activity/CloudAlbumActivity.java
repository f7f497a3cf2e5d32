/*
 * Shows the viewer's cloud photo albums as a grid and opens whichever album is tapped.
 * beginRequestData fetches the album list through DataCache, and the reply arrives in
 * getDataFinished, which passes it on to endRequestData. That method parses the reply into
 * dataList and pushes the list to the adapter. onItemClick picks the next screen from the tapped
 * album's isOpen value and forwards the viewer id and picker flags. Private albums are opened only
 * after a password check against Global.sLoginReturnParam.secretPassword, and findSecret can
 * reload that stored value from the server.
 */
package com.ct.ipaipai.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ct.ipaipai.R;
import com.ct.ipaipai.activitymanager.ActivityManager;
import com.ct.ipaipai.activitymanager.BaseActivity;
import com.ct.ipaipai.adapter.CloudAlbumCatAdapter;
import com.ct.ipaipai.customcomposite.MessageDialog;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.global.HttpRequestID;
import com.ct.ipaipai.global.Utily;
import com.ct.ipaipai.listener.MessageDialogListener;
import com.ct.ipaipai.model.CloudAlbumModel;
import com.fentelin.businessrequest.BusinessRequest;
import com.fentelin.businessrequest.BusinessRequestListener;
import com.fentelin.datacache.DataCache;
import com.fentelin.datacache.DataCacheListener;
import com.fentelin.json.Json;
import com.fentelin.md5.MD5;

import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 云相册
 */
public class CloudAlbumActivity extends BaseActivity implements DataCacheListener, View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Shown while a request is in flight; it swaps visibility with mRightButton in
     * beginRequestData and endRequestData.
     */
    private ProgressBar mTitleLoadingProgressBar;
    private Button mLeftButton;
    private Button mRightButton;
    private GridView mCatListView;
    private CloudAlbumCatAdapter mAdapter;
    private DataCache mDataCache;
    /**
     * Backing list handed to the adapter in refreshUI; parserJsonData only appends to it, so every
     * reload must clear it first.
     */
    private List<CloudAlbumModel> dataList = new Vector<CloudAlbumModel>();
    private AlertDialog dialog;

    /**
     * Appended to the album-list URL and to every album URL built in onItemClick, and forwarded to
     * the next screen.
     */
    private String viewerId;
    /**
     * The three flags only travel onward as intent extras, except mForStory, which also hides
     * story albums and blocks opening them.
     */
    private boolean mForJoinActivity;
    private boolean mForStory;
    private boolean mForEditInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_album);
/**
 * UI标题栏加载
 */
        TextView title = (TextView) findViewById(R.id.title_center_txt);
        title.setText(R.string.photo_cloud);

        mLeftButton = (Button) findViewById(R.id.title_leftButton);
        mLeftButton.setVisibility(View.VISIBLE);
        mLeftButton.setOnClickListener(this);

        mRightButton = (Button) findViewById(R.id.title_rightButton);
        mRightButton.setVisibility(View.VISIBLE);
        mRightButton.setOnClickListener(this);
        //刷新资源
        mRightButton.setBackgroundResource(R.drawable.title_refresh_reload);
        mRightButton.setText(R.string.refresh);

        mTitleLoadingProgressBar = (ProgressBar) findViewById(R.id.title_loading);

        mCatListView = (GridView) findViewById(R.id.gridview);
        mCatListView.setOnItemClickListener(this);
        mAdapter = new CloudAlbumCatAdapter(this);
        mCatListView.setAdapter(mAdapter);

        // Missing extras leave viewerId null and every flag false; a null viewerId is concatenated
        // into the URL as the text "null".
        viewerId = getIntent().getStringExtra("viewerId");
        mForJoinActivity = getIntent().getBooleanExtra("activity", false);
        mForStory = getIntent().getBooleanExtra("story", false);
        mForEditInfo = getIntent().getBooleanExtra("edit_info", false);

        // One DataCache per activity instance; it is reused for every refresh so results keep
        // coming back through getDataFinished.
        mDataCache = new DataCache();
        beginRequestData();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // 用于查看另一位用户的相册，或为另一种用途选图
        viewerId = intent.getStringExtra("viewerId");
        mForJoinActivity = intent.getBooleanExtra("activity", false);
        mForStory = intent.getBooleanExtra("story", false);
        mForEditInfo = intent.getBooleanExtra("edit_info", false);
        // The list is emptied and the grid redrawn before the new request, because parserJsonData
        // appends and old albums would otherwise stay mixed in.
        dataList.clear();
        mAdapter.notifyDataSetChanged();
        beginRequestData();
    }

    /**
     * Hides the refresh button for as long as the request runs, so it cannot be tapped again until
     * endRequestData shows it.
     */
    private void beginRequestData() {
        mTitleLoadingProgressBar.setVisibility(View.VISIBLE);
        mRightButton.setVisibility(View.INVISIBLE);
        String url = Utily.getWholeUrl(Global.CLOUD_ALBUM_URL) + "&viewerId=" + viewerId;
        // The null argument sends no form parameters; the result comes back asynchronously through
        // getDataFinished under the CLOUD_ALBUM request id.
        mDataCache.request(this, this, HttpRequestID.CLOUD_ALBUM.ordinal(), url, null);
    }

    @Override
    public void onClick(View v) {
        if (v == mLeftButton) {
            ActivityManager.back(null);
        } else if (v == mRightButton) {
            // Same reset as in onNewIntent: clear, redraw empty, then refetch, so a refresh never
            // duplicates entries.
            dataList.clear();
            mAdapter.notifyDataSetChanged();
            beginRequestData();
        }
    }

    /**
     * Routes by the tapped album's isOpen value: -1 opens CloudActivityAlbumActivity, -2 opens
     * MyStoryActivity, and any other value opens PhotoHallCatDetailActivity, with 0 first passing
     * a password check.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes dataList directly, which stays valid because the adapter is fed exactly
        // this list in refreshUI.
        int isOpen = dataList.get(position).isOpen;
        if (isOpen == -1) {
            Intent intent = new Intent(CloudAlbumActivity.this, CloudActivityAlbumActivity.class);
            intent.putExtra("title", dataList.get(position).albumName);
            String url = Utily.getWholeUrl(Global.CLOUD_PHOTO_URL) + "&viewerId=" + viewerId + "&categoryId=" +
                    dataList.get(position).categoryId + "&isOpen=" + isOpen;
            intent.putExtra("url", url);
            intent.putExtra("viewerId", viewerId);
            // Flags are only added when true, so the target screen sees the extras as absent
            // rather than false.
            if (mForJoinActivity) {
                intent.putExtra("activity", mForJoinActivity);
            }
            if (mForStory) {
                intent.putExtra("story", mForStory);
            }
            if (mForEditInfo) {
                intent.putExtra("edit_info", mForEditInfo);
            }
            ActivityManager.startActivity(intent, CloudActivityAlbumActivity.class.toString());
        } else if (isOpen == -2) {// 故事照片
            // While picking for a story the story album is normally filtered out by
            // parserJsonData, and this return also ignores the tap if one is shown.
            if (mForStory) {
                return;
            }
            String url = Utily.getWholeUrl(Global.CLOUD_PHOTO_URL) + "&viewerId=" + viewerId + "&categoryId=" +
                    dataList.get(position).categoryId + "&isOpen=" + isOpen;
            Intent intent = new Intent(CloudAlbumActivity.this, MyStoryActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("viewerId", viewerId);
            ActivityManager.startActivity(intent, MyStoryActivity.class.toString());
            return;
        } else {
            // Final because the dialog callbacks below start it later, after the password or
            // prompt step.
            final Intent intent = new Intent(CloudAlbumActivity.this, PhotoHallCatDetailActivity.class);
            intent.putExtra("title", dataList.get(position).albumName);
            if (mForJoinActivity) {
                intent.putExtra("activity", mForJoinActivity);
            }
            if (mForStory) {
                intent.putExtra("story", mForStory);
            }
            if (mForEditInfo) {
                intent.putExtra("edit_info", mForEditInfo);
            }
            intent.putExtra("photofrom", 10);
            String url = Utily.getWholeUrl(Global.CLOUD_PHOTO_URL) + "&viewerId=" + viewerId + "&isOpen=" + isOpen +
                    "&categoryId=" + dataList.get(position).categoryId;
            intent.putExtra("url", url);

            // The try skips the numeric categoryId extra when viewerId is null or the id is not
            // numeric, instead of crashing the tap.
            try {
                if (viewerId.equals(Global.sLoginReturnParam.uid)) {// 登录用户
                    intent.putExtra("categoryId", Integer.parseInt(dataList.get(position).categoryId));
                }
            } catch (Exception e) {
            }

            // Unlike the other flags, "activity" is always put here, so this screen receives false
            // explicitly when not joining an activity.
            intent.putExtra("activity", mForJoinActivity);
            int albumType = dataList.get(position).isOpen;
            if (albumType == 0) {// 私密相册
                // For a private album this overwrites any real categoryId put above with -1,
                // whoever the viewer is.
                intent.putExtra("categoryId", -1);
                final String privateAlbumSecret = Global.sLoginReturnParam.secretPassword;
                // With no stored secret, the user gets a prompt instead of a password box: choice
                // 1 opens the album directly, and choice 0 goes to ChangeSecretCodeActivity.
                if (Utily.isStringEmpty(privateAlbumSecret)) {
                    MessageDialog dialog = new MessageDialog();
                    dialog.showDialogOKCancel(CloudAlbumActivity.this, getString(R.string.privatealbum_secret_prompt_setsecret),
                            new MessageDialogListener() {
                                @Override
                                public void onMessageDialogClick(MessageDialog dialog, int which) {
                                    if (which == 1) {
                                        ActivityManager.startActivity(intent, PhotoHallCatDetailActivity.class.toString());
                                    }
                                    if (which == 0) {
                                        Intent intent = new Intent(CloudAlbumActivity.this, ChangeSecretCodeActivity.class);
                                        CloudAlbumActivity.this.startActivity(intent);
                                    }
                                }
                            });
                } else {
                    // A secret is stored, so a dialog asks for the password and is kept in the
                    // dialog field so the "find secret" link can close it.
                    LayoutInflater factory = LayoutInflater.from(this);
                    View layout = factory.inflate(R.layout.privatealbum_secret_prompt, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    TextView findSecret = (TextView) layout.findViewById(R.id.find_secret);
                    findSecret.setText(Html.fromHtml(getString(R.string.private_album_find_secret)));
                    findSecret.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // this.dialog is already assigned when the link is tapped, because the
                            // click can only happen after create() and show() below.
                            dialog.dismiss();
                            findSecret();
                        }
                    });
                    builder.setTitle(R.string.privatealbum_secret_prompt_title);
                    builder.setView(layout);
                    builder.setIcon(android.R.drawable.ic_dialog_info);
                    builder.setPositiveButton(R.string.messagedialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                                AlertDialog alert = (AlertDialog) dialog;
                                EditText editSecret = (EditText) alert.findViewById(R.id.editText_secret);
                                String secret = editSecret.getText().toString();

                                // The typed text is hashed before the comparison, so the stored
                                // secretPassword is expected in the same MD5 string form; for
                                // example, an empty entry is hashed too rather than rejected.
                                secret = MD5.getMD5String(secret);

                                // A mismatch only shows a toast; on a match the prepared intent
                                // for PhotoHallCatDetailActivity is started.
                                if (!secret.equals(privateAlbumSecret)) {
                                    Toast.makeText(getApplicationContext(), R.string.privatealbum_secret_error, Toast.LENGTH_SHORT).show();
                                } else {
                                    if (privateAlbumSecret.equals(secret)) {
                                        ActivityManager.startActivity(intent, PhotoHallCatDetailActivity.class.toString());
                                    }
                                }
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
							/* User clicked cancel. */
                            dialog.dismiss();
                        }
                    });
                    this.dialog = builder.create();
                    this.dialog.show();
                }
            } else {
                ActivityManager.startActivity(intent, PhotoHallCatDetailActivity.class.toString());
            }
        }
    }

    /**
     * Asks the server for the private-album secret and, on retcode 0, replaces the stored
     * secretPassword with the returned retmsg so the next password check uses it.
     */
    private void findSecret() {
        BusinessRequest request = new BusinessRequest(this);
        request.request(new BusinessRequestListener() {

            @Override
            public void businessRequestDidFinish(int errorCode, int listenerId, String responseString) {
                try {
                    JSONObject obj = new JSONObject(responseString);
                    int retcode = obj.getInt("retcode");
                    String retmsg = obj.getString("retmsg");
                    if (retcode == 0) {
                        // The value comes from retmsg, so on success that field carries the secret
                        // itself rather than a message.
                        Global.sLoginReturnParam.secretPassword = retmsg;
                        Toast.makeText(getApplicationContext(), R.string.findsuccess, Toast.LENGTH_SHORT).show();
                    } else {
                        // On a non-zero retcode the server's retmsg is shown as the toast text.
                        Toast.makeText(getApplicationContext(), obj.getString("retmsg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // Any unparsable reply or missing field ends up here with a generic failure
                    // toast.
                    Toast.makeText(getApplicationContext(), R.string.findfail, Toast.LENGTH_SHORT).show();
                }
            }
        }, 0, Utily.getWholeUrl(Global.FIND_SECRECT), null);
    }

    @Override
    public void getDataFinished(int errorCode, int listenerId, String responseString, DataCache dataCache) {
        endRequestData(errorCode, listenerId, responseString);
    }

    /**
     * Always restores the title bar first. Only errorCode 1 is treated as a delivered reply; 0 or
     * any other code leaves the grid as it was left, empty after a refresh.
     */
    private void endRequestData(int errorCode, int listenerId, String responseString) {
        mTitleLoadingProgressBar.setVisibility(View.INVISIBLE);
        mRightButton.setVisibility(View.VISIBLE);
        if (errorCode == 0) {
        } else if (errorCode == 1) {
            parserJsonData(responseString);
            refreshUI();
        }
    }

    /**
     * Reads retcode and, only when it is 0, turns each retdata entry into a CloudAlbumModel
     * appended to dataList. Any exception stops the loop silently, keeping the entries already
     * added.
     */
    private void parserJsonData(String responseString) {
        try {
            JSONObject data = Json.newJsonObject(responseString);
            int retcode = Json.getInteger(data, "retcode", 1);

            if (retcode == 0) {
                JSONArray cat = data.getJSONArray("retdata");
                for (int i = 0; i < cat.length(); i++) {
                    JSONObject nodeObj = cat.getJSONObject(i);
                    // Story albums (isOpen -2) are dropped while picking photos for a story, so
                    // they never appear in the grid.
                    if (mForStory && nodeObj.getInt("isOpen") == -2) {
                        continue;
                    }
                    CloudAlbumModel cm = new CloudAlbumModel(0, nodeObj.getString("name"),
                            nodeObj.getString("img"), nodeObj.getString("categoryId"),
                            nodeObj.getInt("isOpen"), nodeObj.getInt("total"));
                    // Each entry must carry name, img, categoryId, isOpen and total; one missing
                    // field aborts the rest of the list through the catch below.
                    dataList.add(cm);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Gives the adapter the same list instance and then redraws it.
     */
    private void refreshUI() {
        mAdapter.setData(dataList);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityBack(Bundle bundle) {
        super.onActivityBack(bundle);
    }

}
