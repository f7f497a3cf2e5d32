/*
 * Posts a new photo comment or a reply to an existing comment, and returns to the previous screen
 * when the server accepts it. A new comment goes through DataCache to ADD_COMMENT_URL with the
 * photo's linkId in the URL, and its reply is parsed in parserJsonData into a CommentListModel
 * handed back in the result bundle. A reply goes through BusinessRequest with linkId as a form
 * parameter and is handled in businessRequestDidFinish. onActivityBack inserts a chosen fan's
 * "@name", onEmojiSelected inserts a three-digit emoji token, and a WaittingDialog stays up from
 * submit until a reply arrives.
 */
package com.ct.ipaipai.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ct.ipaipai.R;
import com.ct.ipaipai.activitymanager.ActivityManager;
import com.ct.ipaipai.activitymanager.BaseActivity;
import com.ct.ipaipai.customcomposite.EmojiDialog;
import com.ct.ipaipai.customcomposite.SmileyParser;
import com.ct.ipaipai.customcomposite.WaittingDialog;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.global.HttpRequestID;
import com.ct.ipaipai.global.Utily;
import com.ct.ipaipai.listener.EmojiSelectListener;
import com.ct.ipaipai.listener.TextWatcherListener;
import com.ct.ipaipai.listener.WaitCancelListener;
import com.ct.ipaipai.model.CommentListModel;
import com.fentelin.businessrequest.BusinessRequest;
import com.fentelin.businessrequest.BusinessRequestListener;
import com.fentelin.datacache.DataCache;
import com.fentelin.datacache.DataCacheListener;
import com.fentelin.json.Json;
import com.fentelin.log.FLog;

import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CommentActivity extends BaseActivity implements BusinessRequestListener,
        View.OnClickListener, DataCacheListener, WaitCancelListener,
        TextWatcherListener.TextChangedListener, EmojiSelectListener {

    private Button mLeftButton;
    private Button mRightButton;
    private EditText comment;
    private TextView mTitleTextView;
    private ImageView mInputAtImageView;
    private ImageView mInputSmileImageView;

    /**
     * Shown by both submit paths and dismissed on every reply path, including the failure toasts.
     */
    private WaittingDialog mWaittingDialog = new WaittingDialog();

    private DataCache mDataCache;
    /**
     * Post target for plain comments only; the reply path builds its own URL and sends linkId as a
     * parameter instead.
     */
    private String mUrl;

    // 以下是针对回复评论设置的信息
    private boolean isReplayFlag; // 是否是回复评论
    /**
     * Sent as the linkId form parameter when posting a reply.
     */
    private String photoId;
    private String commentId;
    private String nickname;
    private EmojiDialog emojiDialog;
    private String commentComment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);

        mTitleTextView = (TextView) findViewById(R.id.title_center_txt);
        mTitleTextView.setText(R.string.post_comment);
        mLeftButton = (Button) findViewById(R.id.title_leftButton);
        mLeftButton.setVisibility(View.VISIBLE);
        mLeftButton.setOnClickListener(this);
        mLeftButton.setText(getString(R.string.messagedialog_cancel));

        mRightButton = (Button) findViewById(R.id.title_rightButton);
        mRightButton.setVisibility(View.VISIBLE);
        mRightButton.setOnClickListener(this);
        mRightButton.setText(getString(R.string.post));

        // 跟谁 @
        mInputAtImageView = (ImageView) findViewById(R.id.comment_input_at);
        mInputAtImageView.setOnClickListener(this);
        // 选择表情
        mInputSmileImageView = (ImageView) findViewById(R.id.comment_input_smile);
        mInputSmileImageView.setOnClickListener(this);

        Intent intent = getIntent();
        // A missing "linkId" extra is concatenated as the text "null".
        mUrl = Utily.getWholeUrl(Global.ADD_COMMENT_URL) + "&linkId="
                + intent.getStringExtra("linkId");

        isReplayFlag = intent.getBooleanExtra("isReplayFlag", false);
        photoId = intent.getStringExtra("comment_linkid");
        commentId = intent.getStringExtra("comment_id");
        nickname = intent.getStringExtra("comment_nickname");
        commentComment = intent.getStringExtra("comment_comment");

        comment = (EditText) findViewById(R.id.commnet);

        // A reply starts pre-filled with the reply label and "@nickname :", so the text the user
        // submits includes that prefix.
        if (isReplayFlag) {
            mTitleTextView.setText(R.string.comment_replay);
            comment.setText(getString(R.string.repaly) + "@" + nickname + " :");
        }
        comment.addTextChangedListener(new TextWatcherListener(this, comment,
                (TextView) findViewById(R.id.comment_left_prompt), 140, null));

        // Force-from-net is set here and again before every post, so each submit is sent to the
        // server.
        mDataCache = new DataCache();
        mDataCache.setForceFromNet(true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // 复用于另一张照片的评论或另一条评论的回复
        mUrl = Utily.getWholeUrl(Global.ADD_COMMENT_URL) + "&linkId=" + intent.getStringExtra("linkId");
        isReplayFlag = intent.getBooleanExtra("isReplayFlag", false);
        photoId = intent.getStringExtra("comment_linkid");
        nickname = intent.getStringExtra("comment_nickname");
        mTitleTextView.setText(isReplayFlag ? R.string.comment_replay : R.string.post_comment);
        comment.setText(isReplayFlag ? getString(R.string.repaly) + "@" + nickname + " :" : "");
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.title_leftButton) {
            com.fentelin.utily.Utily.hideInputMethod(CommentActivity.this);
            ActivityManager.back(null);
        } else if (id == R.id.title_rightButton) {
            // The keyboard is hidden before either request so the waiting dialog is not covered.
            if (isReplayFlag) {
                com.fentelin.utily.Utily.hideInputMethod(CommentActivity.this);
                beginRequestReplayData(); // 回复评论
            } else {
                com.fentelin.utily.Utily.hideInputMethod(CommentActivity.this);
                beginRequestData(); // 评论
            }

        } else if (id == R.id.comment_input_at) {
            clickInputAt(); // 点击@别人

        } else if (id == R.id.comment_input_smile) {
            // A new EmojiDialog is made on each tap and kept in the field so onEmojiSelected can
            // dismiss it.
            emojiDialog = new EmojiDialog(CommentActivity.this, this);
            emojiDialog.show();
        }
    }

    /**
     * Opens the fans list in choose mode for the logged-in user; the chosen user comes back
     * through onActivityBack.
     */
    private void clickInputAt() {
        Intent intent = new Intent(CommentActivity.this, FansListActivity.class);
        intent.putExtra("type", 1);
        intent.putExtra("view_id", Global.sLoginReturnParam.uid);
        intent.putExtra("choose", true);
        ActivityManager.startActivity(intent, FansListActivity.class.toString());
    }

    @Override
    public void onActivityBack(Bundle bundle) {
        super.onActivityBack(bundle);
        if (bundle != null) {
            String id = bundle.getString("id");
            String name = bundle.getString("name");

            String commentContent = comment.getEditableText().toString();
            // The name is appended only if it is not already somewhere in the text, so picking the
            // same fan twice adds one mention.
            if (!commentContent.contains(name)) {
                comment.append("@" + name + " ");
            }
        }

    }

    /**
     * Sends the whole edit text as "comments"; the reply arrives in getDataFinished and is handled
     * by endRequestData.
     */
    private void beginRequestData() {
        mWaittingDialog.show(this, this);

        Editable editable = comment.getEditableText();
        String conent = editable.toString();
        List<NameValuePair> params = new Vector<NameValuePair>();
        params.add(new BasicNameValuePair("comments", conent));

        FLog.i("beginRequestData");
        mDataCache.setForceFromNet(true);
        // The PHOTO_DETAIL id is only a tag for this request; getDataFinished ignores the id and
        // treats any reply as the comment result.
        mDataCache.request(this, this, HttpRequestID.PHOTO_DETAIL.ordinal(), mUrl, params);
    }

    /**
     * Posts the reply text with photoId as linkId through BusinessRequest, so the result comes to
     * businessRequestDidFinish rather than getDataFinished.
     */
    private void beginRequestReplayData() { // 请求回复评论
        mWaittingDialog.show(this, this);

        Editable editable = comment.getEditableText();
        String conent = editable.toString();

        List<NameValuePair> params = new Vector<NameValuePair>();
        params.add(new BasicNameValuePair("comments", conent));
        params.add(new BasicNameValuePair("linkId", photoId));

        BusinessRequest mRequest = new BusinessRequest(CommentActivity.this);
        // The ADD_COMMENT id matches the check in businessRequestDidFinish, which ignores replies
        // with any other id.
        mRequest.request(CommentActivity.this, HttpRequestID.ADD_COMMENT.ordinal(), Utily.getWholeUrl(Global.ADD_COMMENT_URL), params);
    }

    /**
     * errorCode 0 means the request failed and closes the dialog with a failure toast, and 1 hands
     * the body to the parser. Other codes leave the waiting dialog showing.
     */
    private void endRequestData(int errorCode, int listenerId, String responseString) {
        if (errorCode == 0) {
            mWaittingDialog.dismiss();
            Utily.showToast(this, getString(R.string.comment_fail));
        } else if (errorCode == 1) {
            parserJsonData(responseString);
        }
    }

    /**
     * Closes the waiting dialog first, so it goes away even when parsing then fails into the
     * catch.
     */
    private void parserJsonData(String responseString) {
        try {
            FLog.i(responseString);
            mWaittingDialog.dismiss();

            JSONObject data = Json.newJsonObject(responseString);

            int retcode = Json.getInteger(data, "retcode", 1);
            String retmsg = Json.getString(data, "retmsg", null);
            // Any non-zero retcode, including one missing from the reply, shows the generic
            // failure text instead of the server message.
            if (retcode != 0) {
                Utily.showToast(this, getString(R.string.comment_fail));
            } else {
                Utily.showToast(this, retmsg);
                JSONObject obj = data.getJSONObject("retdata");
                CommentListModel clm = new CommentListModel();
                // Null or absent fields become empty strings, so the caller always gets non-null
                // text in the model.
                clm.avatar = obj.isNull("avatar") ? ""
                        : obj.getString("avatar");
                clm.nickname = obj.isNull("nickname") ? ""
                        : obj.getString("nickname");
                clm.createTime = obj.isNull("createTime") ? ""
                        : obj.getString("createTime");
                clm.comment = obj.isNull("comment") ? "" : obj
                        .getString("comment");
                clm.id = obj.isNull("id") ? "" : obj.getString("id");
                clm.uid = obj.isNull("uid") ? "" : obj.getString("uid");
                clm.linkId = obj.isNull("linkId") ? "" : obj.getString("linkId");
                // refreshFlag true plus the new comment under "ret" lets the previous screen add
                // it without refetching.
                Bundle bundle = new Bundle();
                bundle.putSerializable("ret", clm);
                bundle.putBoolean("refreshFlag", true);
                ActivityManager.back(bundle);
            }
        } catch (Exception e) {
            Utily.showToast(this, getString(R.string.comment_fail));
        }
    }

    @Override
    public void getDataFinished(int errorCode, int listenerId, String responseString, DataCache dataCache) {
        endRequestData(errorCode, listenerId, responseString);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onWaittingCancel() {
    }

    /**
     * Inserts a bracketed three-digit code for the chosen emoji at the cursor, lets SmileyParser
     * turn the text into styled content, and puts the cursor after the token.
     */
    @Override
    public void onEmojiSelected(int position) {
        try {
            // Pads the index to three digits: 7 becomes "007", 42 becomes "042" and 123 stays
            // "123".
            String text = (position < 10 ? ("00" + position)
                    : (position < 100 ? ("0" + position) : ("" + position)));

            Editable editable = comment.getEditableText();

            int where = comment.getSelectionStart();

            // The token is "[" + three digits + "]", five characters; for position 7 it is
            // "[007]".
            editable.insert(where, "[" + text + "]");
            comment.setText(editable.toString());
            SmileyParser parser = new SmileyParser(CommentActivity.this);
            // setText replaces the whole content, so the cursor is placed again by hand below.
            comment.setText(parser.replace1(comment, editable.toString()));

            // Moves past the five-character token; if that offset is out of range the catch puts
            // the cursor at the end instead.
            comment.setSelection(where + 5);

        } catch (Exception e) {
            comment.setSelection(comment.length());
        }
        emojiDialog.dismiss();
    }

    // 回复评论
    @Override
    public void businessRequestDidFinish(int errorCode, int listenerID, String responseString) {
        // Handles the reply-post result. The waiting dialog is closed first so it disappears
        // whatever the outcome.
        if (mWaittingDialog != null) {
            mWaittingDialog.dismiss();
        }
        // Replies carrying another listener id are ignored apart from closing the dialog.
        int addCommentId = HttpRequestID.ADD_COMMENT.ordinal();
        try {
            if (listenerID == addCommentId) {
                JSONObject obj = new JSONObject(responseString);
                int retcode = obj.getInt("retcode");
                String retmsg = obj.getString("retmsg");
                if (retcode == 0) {
                    // On success the screen is left with a null bundle, so unlike a plain comment
                    // no new CommentListModel is returned.
                    ActivityManager.back(null);
                    Utily.showToast(CommentActivity.this, retmsg);
                } else {
                    Utily.showToast(CommentActivity.this, retmsg);
                }
            }

        } catch (Exception e) {
            Utily.showToast(CommentActivity.this, getString(R.string.comment_fail));
        }

    }

}
