/*
 * Lets the user search either pictures or friends by keyword and page through the results, then
 * act on picture results. The left icon of the edit text opens a popup that switches the mode. The
 * right button either leaves the screen when the keyword is empty, or clears both result lists and
 * starts a request for page 1 through DataCache. getDataFinished passes each reply to
 * endRequestData. That method parses the JSON into mDynamicModel or mFriendsListModels and, while
 * more pages exist, ends the list with a placeholder item whose id is "-100"; tapping that item
 * requests the next page, which is appended. Follow, unfollow, forward and delete-comment actions
 * go through BusinessRequest and share the index fields set by the adapter callbacks.
 */
package com.ct.ipaipai.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.ct.ipaipai.R;
import com.ct.ipaipai.activitymanager.ActivityManager;
import com.ct.ipaipai.activitymanager.BaseActivity;
import com.ct.ipaipai.adapter.DynamicAdapter;
import com.ct.ipaipai.adapter.FansListAdapter;
import com.ct.ipaipai.customcomposite.CustomEditText;
import com.ct.ipaipai.customcomposite.MessageDialog;
import com.ct.ipaipai.customcomposite.WaittingDialog;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.global.HttpRequestID;
import com.ct.ipaipai.listener.BtnPressedListener;
import com.ct.ipaipai.listener.MessageDialogListener;
import com.ct.ipaipai.model.CommentListModel;
import com.ct.ipaipai.model.DynamicModel;
import com.ct.ipaipai.model.FansListModel;
import com.fentelin.businessrequest.BusinessRequest;
import com.fentelin.businessrequest.BusinessRequestListener;
import com.fentelin.datacache.DataCache;
import com.fentelin.datacache.DataCacheListener;
import com.fentelin.json.Json;
import com.fentelin.utily.Utily;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 搜索图片和朋友界面
 * 
 */
public  class SearchActivity extends BaseActivity implements
        View.OnClickListener,
        AdapterView.OnItemClickListener,
        TextWatcher,
        CustomEditText.OnDrawableClickedListener,
        DataCacheListener,
        BtnPressedListener,
        BusinessRequestListener
{
    /** 搜索图片 */
    public static final int SEARCH_PIC     = 0;

    /** 搜索朋友 */
    public static final int SEARCH_FRIENDS = 1;

    /** 搜索关键字的意图 */
    public static final String SEARCH_FOR_INTENT = "searchfor";

    /** 搜索关键字字符串 */
    private String mSearchKeywordString = "";

    /** 搜索什么东西的标记 */
    private int mSearchFor;

    /** 搜索项 */
    private CustomEditText mSearchKeyEditText;

    /** 取消按钮、搜索按钮 */
    private Button mRightButton, mLeftButton;

    /** 搜索到的图片列表 */
    private ListView mSearchPicListView;
    
    /** 搜索到的朋友列表 */
    private ListView mSearchFriendsListView;

    /** 等待对话框 */
    private WaittingDialog mWaittingDialog = new WaittingDialog();

    /**
     * Carries the search requests and the praise request; beginRequestData and onDestroy cancel
     * whatever it has pending before starting anything new or leaving.
     */
    private DataCache mDataCache = new DataCache();
    
    /** 适配器 */
    private DynamicAdapter mDynamicAdapter;
    
    /**
     * Adapter for friend results; it is given mFriendsListModels again each time refreshUI runs in
     * friend mode.
     */
    private FansListAdapter mFriendsListAdapter;

    /** 弹出窗口，筛选搜索内容 */
    private PopupWindow windowPop;

    /**
     * Layout of the mode-picker popup, holding the picture and friend choices that onClick
     * handles.
     */
    private View windowPopView;    
    
    /**
     * Layout of the per-picture "more" popup; onMoreBtnPressed shows or hides its chat button for
     * the chosen item.
     */
    private View windowAddView;

    /**
     * Popup built in initMoreView, shown by onMoreBtnPressed and dismissed by each of its buttons
     * before the action runs.
     */
    private PopupWindow windowMore;


	/**
	 * Follow button in the more popup; onMoreBtnPressed shows exactly one of this and
	 * cancelAttentionBtn, based on the item's follow flag.
	 */
	private Button attentionBtn;

	/**
	 * Unfollow button, shown instead of attentionBtn when the chosen item's follow flag is true.
	 */
	private Button cancelAttentionBtn;

	/**
	 * Position in mDynamicModel of the picture last acted on through the more, praise or share
	 * callbacks; the clickMore methods and the follow result handling read it later.
	 */
	private int index;

	/**
	 * Picture results from every page loaded so far; while more pages exist, the last entry is a
	 * placeholder whose photoId is "-100".
	 */
	private List<DynamicModel> mDynamicModel = new Vector<DynamicModel>();

	/**
	 * Item position saved by onDeleteBtnPressed; the DETELECOMMENT reply removes a comment from
	 * this item.
	 */
	private int deleteItemIndex;
    
	/**
	 * Position of the comment to remove inside that item's comments list once the server confirms
	 * the delete.
	 */
	private int deleteCommentIndex;

	/**
	 * Comment id sent by detele as the commentId parameter.
	 */
	private String commentId;
	
	/**
	 * Friend results from every page loaded so far, ending with a placeholder whose id is "-100"
	 * while more pages exist.
	 */
	private java.util.List<FansListModel> mFriendsListModels = new Vector<FansListModel>();

	/**
	 * One-based page number sent with each search; it returns to 1 on a new search or a mode
	 * switch and goes up by one on each placeholder tap.
	 */
	private int page = 1;
	
	/**
	 * Activity id from the intent; it is added to the search URL only when searchInActivity is
	 * true.
	 */
	private String activityId;
	
	/**
	 * When true, both search kinds add activityId to the query so results are limited to that
	 * activity.
	 */
	private boolean searchInActivity;
    
	/* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.search );

        mLeftButton = (Button)findViewById( R.id.search_leftButton );
        mRightButton = (Button)findViewById( R.id.search_rightButton );
        mSearchKeyEditText = (CustomEditText)findViewById( R.id.search_input );
        mSearchPicListView = (ListView)findViewById(R.id.search_pic_gridview);
        mSearchFriendsListView = (ListView)findViewById( R.id.search__friends_gridview );

        mSearchKeyEditText.setOnDrawableClickedListener( this );
        mSearchKeyEditText.addTextChangedListener( this );
        // The watcher is registered on the line above, so this setText runs afterTextChanged and
        // the right button starts with the cancel label.
        mSearchKeyEditText.setText( mSearchKeywordString );

        mLeftButton.setOnClickListener( this );
        mRightButton.setOnClickListener( this );
        
        mSearchFriendsListView.setOnItemClickListener(this);
        mSearchPicListView.setOnItemClickListener(this);

        // Picture results are drawn in the adapter's dynamic mode; the adapter calls back into
        // this activity through BtnPressedListener once setData gets this as the listener.
        mDynamicAdapter = new DynamicAdapter(this, DynamicAdapter.DYNAMIC_ADAPTER_FOR_DYNAMIC);
		mSearchPicListView.setAdapter(mDynamicAdapter);
		
		mFriendsListAdapter = new FansListAdapter(this); 
		mSearchFriendsListView.setAdapter(mFriendsListAdapter);
        mSearchFriendsListView.setOnItemClickListener( this );
		
		// Read before the mode and activity id so that every search request can pick the
		// activity-scoped URL.
		searchInActivity = getIntent().getBooleanExtra("searchinactivity", false);
		
        initPopView();
        initMoreView();
        
        Intent intent = getIntent();
        // A missing extra defaults to 0, which is SEARCH_PIC.
        mSearchFor = intent.getIntExtra( SEARCH_FOR_INTENT, 0 );
        activityId = intent.getStringExtra("activityId");
        // changeUI only sets the hint and icon; which list is visible is decided later, by the
        // popup choice in onClick or by refreshUI when results arrive.
        changeUI();
    }

    @Override
    protected void onNewIntent( Intent intent )
    {
        super.onNewIntent( intent );
        // 从另一处再次打开：按新的意图搜索
        searchInActivity = intent.getBooleanExtra("searchinactivity", false);
        mSearchFor = intent.getIntExtra( SEARCH_FOR_INTENT, 0 );
        activityId = intent.getStringExtra("activityId");
        changeUI();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Stops any pending search or praise request so its callback is not handled after the
        // screen is gone.
        if ( mDataCache != null )
        {
            mDataCache.cancel();
        }

        Utily.hideInputMethod( this );
    }

    private void initPopView()
    {
        LayoutInflater layoutInflater = (LayoutInflater)getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        windowPopView = layoutInflater.inflate( R.layout.search_pop, null );

        View imgView = windowPopView.findViewById( R.id.search_pop_img );
        imgView.setOnClickListener( this );

        View friendsView = windowPopView.findViewById( R.id.search_pop_friends );
        friendsView.setOnClickListener( this );

        // Full-width popup anchored under the edit text by onDrawableClicked.
        windowPop = new PopupWindow( windowPopView, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT );
        windowPop.setFocusable( true );
        // The empty BitmapDrawable background, together with focus, lets the popup close on an
        // outside touch or the back key.
        windowPop.setBackgroundDrawable( new BitmapDrawable() );
        windowPop.setAnimationStyle( android.R.style.Animation_Dialog );
    }
    private void initMoreView(){
    	LayoutInflater layoutInflater = (LayoutInflater)getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    	windowAddView = layoutInflater.inflate( R.layout.pop_more_btns, null );
    	
    	Button cancelMoreBtn = (Button)windowAddView.findViewById( R.id.more_cancel );
    	cancelMoreBtn.setOnClickListener( this );
    	
    	attentionBtn = (Button)windowAddView.findViewById( R.id.more_attention);
    	// Both follow buttons start hidden; onMoreBtnPressed reveals the one that fits the chosen
    	// item.
    	attentionBtn.setVisibility(View.GONE);
    	attentionBtn.setOnClickListener( this );
    	cancelAttentionBtn = (Button)windowAddView.findViewById( R.id.more_cancel_attention);
    	cancelAttentionBtn.setVisibility(View.GONE);
    	cancelAttentionBtn.setOnClickListener( this );
    	Button forwardBtn = (Button)windowAddView.findViewById( R.id.more_forward);
    	forwardBtn.setOnClickListener( this );
    	Button msgMoreButton = (Button)windowAddView.findViewById( R.id.more_msg);
    	msgMoreButton.setOnClickListener( this );
    	Button viewButton = ( Button ) windowAddView.findViewById(R.id.more_viewzone);
    	viewButton.setOnClickListener( this );
    	
    	windowMore = new PopupWindow( windowAddView, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT );
    	windowMore.setFocusable( true );
    	windowMore.setBackgroundDrawable( new BitmapDrawable() );
    	windowMore.setAnimationStyle( android.R.style.Animation_Dialog );
    	
    }
    /** 改变UI界面显示的内容 */
    private void changeUI()
    {
        // Any value other than the two constants leaves the hint and icon unchanged.
        if ( mSearchFor == SearchActivity.SEARCH_PIC )
        {
            mSearchKeyEditText.setHint( R.string.search_pic_hint );
            mSearchKeyEditText.setCompoundDrawablesWithIntrinsicBounds(
            		getResources().getDrawable(R.drawable.search_image_small),null,null,null );
            // 设置图标
        }
        else if ( mSearchFor == SearchActivity.SEARCH_FRIENDS )
        {
            mSearchKeyEditText.setHint( R.string.search_friends_hint );
            mSearchKeyEditText.setCompoundDrawablesWithIntrinsicBounds(
            		getResources().getDrawable(R.drawable.search_friends_small),null,null,null );
            // 设置图标
        }
    }
    
    @Override
    public void onClick( View v )
    {
        switch ( v.getId() )
        {
        case R.id.search_pop_friends:// 搜索朋友
            // Results are cleared only when the mode really changes. Picking friends while already
            // in friend mode keeps the loaded friends and the current page.
            if( mSearchFor == SEARCH_PIC ) {
				mFriendsListModels.clear();
				page = 1;
				// Rebinding the cleared list makes the friend view show empty at once rather than
				// results from a previous search.
				mFriendsListAdapter.setData(mFriendsListModels);
				mFriendsListAdapter.notifyDataSetChanged();
			}
            mSearchFriendsListView.setVisibility( View.VISIBLE );
            mSearchPicListView.setVisibility( View.GONE );
            mSearchFor = SearchActivity.SEARCH_FRIENDS;// 设置当前搜索朋友
            
            windowPop.dismiss();
            changeUI();
            break;
        case R.id.search_pop_img:// 搜索图片
            // Same rule in the other direction: leaving friend mode drops old picture results and
            // restarts paging at 1.
            if (mSearchFor == SEARCH_FRIENDS)
            {
				mDynamicModel.clear();
				mDynamicAdapter.setData(mDynamicModel, this);
				mDynamicAdapter.notifyDataSetChanged();
				page = 1;
            }
            mSearchFriendsListView.setVisibility( View.GONE );
            mSearchPicListView.setVisibility( View.VISIBLE );
            mSearchFor = SearchActivity.SEARCH_PIC;// 设置当前搜索图片
            
            windowPop.dismiss();
            changeUI();
            break;
        case R.id.search_rightButton://取消或者搜索 
            // The keyword is trimmed in afterTextChanged, so a blank or whitespace-only entry
            // makes this button leave the screen.
            if ( TextUtils.isEmpty(mSearchKeywordString) )
            {
                ActivityManager.back(null);
            }
            else
            {
				// A new search clears both lists, because later pages are appended to whatever is
				// already in the list.
				mDynamicModel.clear();
				mFriendsListModels.clear();
				mDynamicAdapter.notifyDataSetChanged();
				mFriendsListAdapter.notifyDataSetChanged();
				page = 1;
				beginRequestData();

            }
            break;
       
		case R.id.more_cancel:
			windowMore.dismiss();
			break;
		case R.id.more_forward:
			clickMoreForward();
			break;
		case R.id.more_msg:
			clickMoreMsg();
			break;
		case R.id.more_viewzone:
			clickMoreViewZone();
			break;
		case R.id.more_attention:
			clickMoreAttention();
			break;
		case R.id.more_cancel_attention:
			clickCancelAttention();
			break;
        }
    }

    @Override
    public void afterTextChanged( Editable s )
    {
        // The text is read from the edit text itself rather than from s, and then trimmed; for
        // example "  cat " becomes "cat" and "   " becomes empty.
        mSearchKeywordString = mSearchKeyEditText.getEditableText().toString();
        mSearchKeywordString = mSearchKeywordString.trim();
        if ( TextUtils.isEmpty( mSearchKeywordString ) )
        {
            // With an empty keyword the right button is labelled cancel and onClick goes back;
            // otherwise it is labelled search and onClick starts a request.
            mRightButton.setText( R.string.search_cancel );
        }
        else
        {
            mRightButton.setText( R.string.search_ok );
        }
    }

    @Override
    public void beforeTextChanged( CharSequence s, int start, int count, int after )
    {

    }

    @Override
    public void onTextChanged( CharSequence s, int start, int before, int count )
    {

    }

    @Override
    public void onDrawableClicked( int index )
    {
        // Only drawable index 0 opens the mode picker below the edit text; other indexes do
        // nothing.
        if ( index == 0 )
        {
            windowPop.showAsDropDown( mSearchKeyEditText );
        }
    }

    /** 取消请求 */
    private void cancelRequest()
    {
        if ( mDataCache != null )
        {
            mDataCache.cancel();
        }
    }

    /** 开始请求获取数据 */
    private void beginRequestData()
    {
        // Cancelling first keeps a single request in flight, so a late reply for an older page or
        // a praise cannot be handled as this search's result.
        cancelRequest();

        Utily.hideInputMethod( this );

        // Searches may be served from cache; onPraiseBtnPressed sets this to true, and this line
        // sets it back for the next search.
        mDataCache.setForceFromNet( false );
        // endRequestData dismisses this dialog after every reply, successful or not.
        mWaittingDialog.show( this, null );

        // Both lists stay disabled until refreshUI, so a second tap on the placeholder cannot
        // start an overlapping page request.
        mSearchFriendsListView.setEnabled( false );
        mSearchPicListView.setEnabled( false );

        // The mode constant is also passed as the request's listener id, which endRequestData uses
        // to pick the list and parser.
        if ( mSearchFor == SearchActivity.SEARCH_FRIENDS )
        {
            // 搜索朋友
            try
            {
            	if (searchInActivity) {//活动搜索好友
            		 Log.d("--------->>>><<<<<<", "--------->>>><<<<<<");
					// The encoded keyword is appended with "&". For example, keyword "a b" on page
					// 2 adds "&nickname=a+b&page=2&pageSize=10", plus "&activityId=..." in
					// activity mode.
					String url = com.ct.ipaipai.global.Utily.getWholeUrl(Global.SEARCH_FRIENDS) +
					        
					        "&nickname=" + URLEncoder.encode( mSearchKeywordString, "utf-8" )
					        + "&activityId=" + activityId
					        + "&page=" + page
					        + "&pageSize=10";
					mDataCache.request( this, this, SEARCH_FRIENDS, url, null );
				}else{//全部搜索好友
					String url = com.ct.ipaipai.global.Utily.getWholeUrl(Global.SEARCH_FRIENDS) +
					        
					        "&nickname=" + URLEncoder.encode( mSearchKeywordString, "utf-8" )
					        + "&page=" + page
					        + "&pageSize=10";
					mDataCache.request( this, this, SEARCH_FRIENDS, url, null );
				}
            }
            catch ( UnsupportedEncodingException e )
            {
                // Every Java platform supports utf-8, so this branch is not reached in practice.
                e.printStackTrace();
            }
        }
        else if ( mSearchFor == SearchActivity.SEARCH_PIC )
        {
        	// 搜索图片
            try
            {
            	if (searchInActivity) {//活动搜索图片
            		Log.d("--------->>>><<<<<<", "--------->>>><<<<<<");
					String url = com.ct.ipaipai.global.Utily.getWholeUrl(Global.SEARCH_IMAGES) +
					        
					        "&imgName=" + URLEncoder.encode( mSearchKeywordString, "utf-8" )
					        + "&activityId=" + activityId
					        + "&page=" + page
					        + "&pageSize=10";
					mDataCache.request( this, this, SEARCH_PIC, url, null );
				}else{//全部搜索图片
					// Same pattern as the friend query, using imgName for the keyword and the
					// SEARCH_IMAGES base URL.
					String url = com.ct.ipaipai.global.Utily.getWholeUrl(Global.SEARCH_IMAGES) +                
					        "&imgName=" + URLEncoder.encode( mSearchKeywordString, "utf-8" )
					        + "&page=" + page
					        + "&pageSize=10";
					mDataCache.request( this, this, SEARCH_PIC, url, null );
				}
            	
            }
            catch ( UnsupportedEncodingException e )
            {
                e.printStackTrace();
            }
        }
    }

    /**
     *         结束请求数据
     * @param responseString 返回的结果字符串
     */
    private void endRequestData( int errorCode, int listenerId, String responseString )
    {
        JSONObject obj;
        JSONObject nodeObj = null;
        
        // For DataCache replies, errorCode 1 means success. On any other code or a null body
        // nothing is parsed, but the list is still refreshed and the dialog dismissed below.
        if ( errorCode != 1 || responseString == null )
        {
            // 网络连接错误
        }
        else if(listenerId == SEARCH_FRIENDS)
        {
        	try
        	{
        		obj = Json.newJsonObject( responseString );

        		// A missing retcode reads as 1, so only an explicit 0 from the server leads to
        		// parsing.
        		int retcode = Json.getInteger( obj, "retcode", 1 );
        		// 请求返回错误时不解析数据
        		if ( retcode == 0 )
        		{
        			JSONArray userlist = obj.getJSONObject("retdata").getJSONArray("pageRecords");
        			
        			boolean hasNextPage =obj.getJSONObject("retdata").getBoolean("hasNextPage");
        			obj.getJSONObject("retdata").getBoolean("hasPreviousPage");
        			
        			// Removes any placeholder left at the end by the previous page before new
        			// records are appended. For example, [A, B, -100] becomes [A, B]; page 2 then
        			// adds C and D, plus a new placeholder if hasNextPage is true.
        			int cnt;
        			while (true) {
        				cnt = mFriendsListModels.size();
        				if (cnt <= 0) {
        					break;
        				}
        				
        				cnt = cnt - 1;
        				// Stops at the first real record, so only trailing placeholders are
        				// removed.
        				if (!"-100".equals(mFriendsListModels.get(cnt).id)) {
        					break;
        				}
        				
        				// 移除最后一个
        				mFriendsListModels.remove(cnt);
        				
        				if (cnt < 0) {
        					break;
        				}
        			} 
        			
        			for (int i = 0; i < userlist.length(); i++) {
        				
        				FansListModel fm = new FansListModel();
        				nodeObj = userlist.getJSONObject(i);
        				
        				// getString throws if nickname, id or avatar is missing; records added
        				// before that point stay in the list, and no placeholder is appended.
        				fm.name = nodeObj.getString("nickname");
        				fm.id = nodeObj.getString("id");
        				fm.iconUrl = nodeObj.getString("avatar");
        				// A null signature becomes an empty mood, and a null gender defaults to
        				// "1".
        				fm.mood = nodeObj.isNull("signature") ? "":nodeObj.getString("signature");
        				fm.gender = nodeObj.isNull("gender") ? "1":nodeObj.getString("gender");
        				mFriendsListModels.add(fm);
        			}
        			
        			// The placeholder only carries id "-100"; onItemClick recognises it by that id
        			// and loads the next page.
        			if (hasNextPage) {
        				// 最后一个
        				FansListModel rm = new FansListModel();
        				rm.id = "-100";
        				mFriendsListModels.add(rm);
        			}
        		}
        		
        	}catch (Exception e) {
        	}
        }else if(listenerId == SEARCH_PIC){
        	try
        	{
        		obj = Json.newJsonObject( responseString );

        		int retcode = Json.getInteger( obj, "retcode", 1 );
        		// 请求返回错误时不解析数据
        		if ( retcode == 0 )
        		{
        			JSONArray userlist = obj.getJSONObject("retdata").getJSONArray("pageRecords");
        			
        			boolean hasNextPage =obj.getJSONObject("retdata").getBoolean("hasNextPage");
        			obj.getJSONObject("retdata").getBoolean("hasPreviousPage");
        			
        			int cnt;
        			while (true) {
        				cnt = mDynamicModel.size();
        				if (cnt <= 0) {
        					break;
        				}
        				
        				cnt = cnt - 1;
        				// Same trailing-placeholder cleanup as for friends, matched on photoId.
        				if (!"-100".equals(mDynamicModel.get(cnt).photoId)) {
        					break;
        				}
        				
        				// 移除最后一个
        				mDynamicModel.remove(cnt);
        				
        				if (cnt < 0) {
        					break;
        				}
        			} 
        			
        			for (int i = 0; i < userlist.length(); i++) {
        				DynamicModel dm = new DynamicModel();
        				nodeObj = userlist.getJSONObject(i);
        				
        				dm.posterName = nodeObj.getString("authorName");
        				dm.posterPhotoUrl = nodeObj.getString("miniImgUrl1");
        				dm.postDesc = nodeObj.getString("desc");
        				dm.postTime = nodeObj.getString("uploadDate");
        				dm.avatar = nodeObj.getString("avatar");
        				dm.photoId = nodeObj.getString("id");
        				dm.authorId = nodeObj.getString("authorId");
        				dm.photoName = nodeObj.getString("name");
        				
        				// The counters and the praise flag are read with getInt, so a missing
        				// value aborts the rest of this page in the catch below.
        				dm.commentCount = nodeObj.getInt("commentCount");
        				dm.praiseCount = nodeObj.getInt("praiseCount");
        				dm.isPraise = nodeObj.getInt("isPraise");
        				// Missing coordinates default to the string "0" rather than null.
        				dm.lat = nodeObj.isNull("lat") ? "0":nodeObj.getString("lat");
        				dm.lon = nodeObj.isNull("lon") ? "0":nodeObj.getString("lon");
        				// Every parsed picture starts with follow set to true, so onMoreBtnPressed
        				// first offers the unfollow button until a follow reply flips it.
        				dm.follow = true;
        				dm.model = nodeObj.getString("model");
        				dm.category = nodeObj.getString("category");
        				dm.address = nodeObj.isNull("address") ? "" : nodeObj.getString("address");
        				// A null isFollowed becomes "", which onMoreBtnPressed treats as allowed
        				// to chat, because it hides chat only for "0".
        				dm.isFollowed = nodeObj.isNull("isFollowed") ? "" : nodeObj.getString("isFollowed");
        				dm.srcAuthorName = nodeObj.isNull("srcAuthorName") ? "" : nodeObj.getString("srcAuthorName");
        				dm.srcAuthorId = nodeObj.isNull("srcAuthorId") ? "" : nodeObj.getString("srcAuthorId");
        				dm.srcAvatar = nodeObj.isNull("srcAvatar") ? "" : nodeObj.getString("srcAvatar");
        				dm.srcId = nodeObj.isNull("srcId") ? "" : nodeObj.getString("srcId");
        				dm.srcUploadDate = nodeObj.isNull("srcUploadDate") ? "" : nodeObj.getString("srcUploadDate");
        				dm.imgUrl = nodeObj.isNull("imgUrl") ? "" : nodeObj.getString("imgUrl");
        				
        				JSONArray commentData = null;
        				
        				if (nodeObj.isNull("commentList")) {
        					
        				}else{
        					commentData =nodeObj.getJSONArray("commentList");
        				}
        				// comments is never null, even when commentList is absent, so
        				// onActivityBack and the delete reply can use it without a null check.
        				dm.comments = new Vector<CommentListModel>();
        				if( commentData != null ){
        					int commentCount = commentData.length();
        					for(int j = 0; j < commentCount; j++) {
        						JSONObject subObj = commentData.getJSONObject(j);
        						CommentListModel cm = new CommentListModel();
        						cm.avatar =subObj.getString("avatar");
        						cm.nickname = subObj.getString("nickname");
        						cm.comment = subObj.getString("comment");
        						cm.id = subObj.getString("id");
        						cm.uid = subObj.getString("uid");
        						dm.comments.add(cm);
        					}
        				}
        				mDynamicModel.add(dm);
        			}
        			
        			// The placeholder picture carries only photoId "-100"; its other fields stay
        			// at their defaults.
        			if (hasNextPage) {
        				// 最后一个
        				DynamicModel dm = new DynamicModel();
        				dm.photoId = "-100";
        				mDynamicModel.add(dm);
        			}
        		}
        		
        	}catch (Exception e) {
        	}
        }

        // Runs for successful, failed and unparseable replies alike; it re-enables the lists and
        // shows the empty-result dialog when nothing was loaded.
        refreshUI();

        mWaittingDialog.dismiss();
    }

    /** 刷新界面 */
    private void refreshUI()
    {
        mSearchFriendsListView.setEnabled( true );
        mSearchPicListView.setEnabled( true );

        if ( mSearchFor == SearchActivity.SEARCH_FRIENDS )
        {
            // The empty-result dialog appears only for a truly empty list; a list holding just the
            // placeholder counts as non-empty.
            if ( mFriendsListModels == null || mFriendsListModels.size() <= 0 )
            {
                new MessageDialog().showDialogOK( this, getString( R.string.search_empty ), null );
            }
            // The adapter is handed the same list object each time, and notifyDataSetChanged then
            // redraws it with any appended page.
            mFriendsListAdapter.setData(mFriendsListModels);
            mFriendsListAdapter.notifyDataSetChanged();
            mSearchFriendsListView.setVisibility( View.VISIBLE );
            mSearchPicListView.setVisibility( View.GONE );
        }
        else if ( mSearchFor == SearchActivity.SEARCH_PIC )
        {
            if ( mDynamicModel == null || mDynamicModel.size() <= 0 )
            {
                new MessageDialog().showDialogOK( this, getString( R.string.search_empty ), null );
            }
            mSearchFriendsListView.setVisibility( View.GONE );
            mSearchPicListView.setVisibility( View.VISIBLE );
            mDynamicAdapter.setData(mDynamicModel, this);
			mDynamicAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void getDataFinished( int errorCode, int listenerId, String responseString, DataCache dataCache )
    {
        // Every DataCache reply, including the praise request, arrives here and goes to
        // endRequestData with its listener id.
        endRequestData( errorCode, listenerId, responseString );
    }
    
    @Override
    public void onActivityBack(Bundle bundle) {
    	super.onActivityBack(bundle);
    	if(bundle != null){
    		// Bundle.getBoolean returns false for a missing key, so a bundle without these flags
    		// changes nothing.
    		Boolean deteleFlag = bundle.getBoolean("deteleFlag");
    		final boolean bRefresh = bundle.getBoolean("refreshFlag");
    		if (bRefresh) {
				DynamicModel dm = null;
    			// The returned comment's linkId is matched against photoId to find the picture it
    			// belongs to.
    			final CommentListModel clm = (CommentListModel) bundle.getSerializable("ret");
    			
    			int i;
    			for (i = 0; i < mDynamicModel.size(); i++) {
    				dm = mDynamicModel.get(i);
    				if (dm.photoId.equals(clm.linkId)) {
    					break;
    				}
    			}
    			
    			// When no picture matches, i equals the size and the list is left as it is.
    			if (i < mDynamicModel.size()) {
    				
    				dm.commentCount++;
    				// The preview holds at most three comments. With two shown, the new one is
    				// added to make three; with three shown, only commentCount goes up.
    				if (dm.comments.size() <= 2) {
    					dm.comments.add(clm);
    				}
    				
    			}

    			mDynamicAdapter.notifyDataSetChanged();
    		}
    		if (deteleFlag) {
    			ArrayList<String> idArrayList = new ArrayList<String>();
    			idArrayList = bundle.getStringArrayList("deteleid");
    			String mIndex = bundle.getString("index");
    			// The index arrives as a string and is parsed here, so a non-numeric value throws
    			// NumberFormatException.
    			int itemIndex = Integer.parseInt(mIndex);
    			// The loop walks backwards so that removing comment i does not shift the positions
    			// still to be visited.
    			for(int i = mDynamicModel.get(itemIndex).comments.size()-1; i >= 0; i--){
        			String id = mDynamicModel.get(itemIndex).comments.get(i).id;
        			for(int j = 0; j < idArrayList.size(); j++){
        				String id1 = idArrayList.get(j);
        				if (id.equals(id1)) {
        					mDynamicModel.get(itemIndex).comments.remove(i);
        					break;
						}
        			}
        		}
    			// The count drops by the number of deleted ids, including ones not in the preview.
    			// For example, count 5 with two ids deleted, one of them shown, leaves 2 shown and
    			// a count of 3.
    			mDynamicModel.get(itemIndex).commentCount = mDynamicModel.get(itemIndex).commentCount - idArrayList.size();
    			
    			mDynamicAdapter.notifyDataSetChanged();
    			
    			refreshUI();
    		}
    	}
    	
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (mSearchFor == SEARCH_FRIENDS)
		{
			
			// The placeholder row loads the next page instead of opening a profile; it returns
			// here, so the page change is the only effect.
			if (mFriendsListModels.get(position).id.equals("-100")) {
				page++;
    			beginRequestData();
    			return;
			}
			
			Intent intent = new Intent(SearchActivity.this, OtherInfoActivity.class);
			// Passes the friend's id and row position to OtherInfoActivity, which is opened
			// through ActivityManager.
			intent.putExtra("viewer_id", mFriendsListModels.get(position).id);
			intent.putExtra("listIndex", position);
			ActivityManager.startActivity(intent, OtherInfoActivity.class.toString());
		}
		else if (mSearchFor == SEARCH_PIC)
		{
			
			// In picture mode only the placeholder row reacts to taps here; the adapter's
			// callbacks handle actions on real pictures.
			if (mDynamicModel.get(position).photoId.equals("-100")) {
    			
    			page++;
    			beginRequestData();
			}
		}
		
	}

	@Override
	public void onMoreBtnPressed(View v, int index) {
		// Saved for the clickMore methods, which run later when a popup button is pressed.
		this.index = index;
		// The popup sits at the bottom centre, raised 90 pixels above the bottom edge of the
		// window.
		windowMore.showAtLocation(mSearchPicListView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 90); 
		if (mDynamicModel.get(index).follow) {
			cancelAttentionBtn.setVisibility(View.VISIBLE);
			attentionBtn.setVisibility(View.GONE);
		}else{
			cancelAttentionBtn.setVisibility(View.GONE);
			attentionBtn.setVisibility(View.VISIBLE);
		}
		// Only an isFollowed value of exactly "0" hides the chat button; any other value,
		// including "", shows it.
		if (mDynamicModel.get(index).isFollowed.equals("0")) {//不许聊天
			windowAddView.findViewById(R.id.more_msg).setVisibility(View.GONE);
		}else{
			windowAddView.findViewById(R.id.more_msg).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPraiseBtnPressed(int index) {
		this.index = index;
		// The praise request skips the cache; the flag stays true until the next beginRequestData
		// sets it back to false.
		mDataCache.setForceFromNet(true);
		String url = com.ct.ipaipai.global.Utily.getWholeUrl(Global.PRAISE_URL) + 
	               "&imageId=" + mDynamicModel.get(index).photoId; 
		// The reply comes back through getDataFinished, not businessRequestDidFinish, because it
		// goes through mDataCache.
		mDataCache.request(this, this, HttpRequestID.PRAISE.ordinal(), url, null); 
	}
	@Override
	public void onDeleteBtnPressed(int index) {
		
	}
	private void clickMoreForward(){
		windowMore.dismiss();
		List<NameValuePair> params = new Vector<NameValuePair>();
		// Forwards the picture at the saved index; the reply is handled under FORWARD in
		// businessRequestDidFinish.
		params.add(new BasicNameValuePair("imageId", mDynamicModel.get(index).photoId));
		new BusinessRequest(this).request(this, HttpRequestID.FORWARD.ordinal(), com.ct.ipaipai.global.Utily.getWholeUrl(Global.FORWARD__URL), params);
	}
	private void clickMoreMsg(){
		windowMore.dismiss();
		Intent intent = new Intent(this, ChatActivity.class);
		// Chat opens with the picture author's id and display name; unlike the profile and zone
		// screens, it is started directly with startActivity.
		intent.putExtra("other_Uid", mDynamicModel.get(index).authorId);
		intent.putExtra("name", mDynamicModel.get(index).posterName);
		startActivity(intent);
	}
	private void clickMoreViewZone(){
		windowMore.dismiss();
		Intent intent = new Intent(this, PicZoneActivity.class);
		intent.putExtra("view_id", mDynamicModel.get(index).authorId);
		ActivityManager.startActivity(intent, PicZoneActivity.class.toString());
	}
	private void clickMoreAttention(){
		windowMore.dismiss();
		List<NameValuePair> params = new Vector<NameValuePair>();
		// Follows the author of the picture at the saved index; the reply flips follow for that
		// author's pictures in businessRequestDidFinish.
		params.add(new BasicNameValuePair("followId", mDynamicModel.get(index).authorId));
		new BusinessRequest(this).request(this, HttpRequestID.ATTENTION.ordinal(), com.ct.ipaipai.global.Utily.getWholeUrl(Global.ATTENTION_URL), params);
	}
	private void clickCancelAttention(){
		windowMore.dismiss();
		List<NameValuePair> params = new Vector<NameValuePair>();
		params.add(new BasicNameValuePair("followId", mDynamicModel.get(index).authorId));
		new BusinessRequest(this).request(this, HttpRequestID.UNATTENTION.ordinal(), com.ct.ipaipai.global.Utily.getWholeUrl(Global.UNATTENTION_URL), params);
	}
	
	@Override
	public void businessRequestDidFinish(int errorCode, int listenerId, String responseString) {
		if (listenerId == HttpRequestID.ATTENTION.ordinal()) {//关注
			try {
				// For BusinessRequest replies, errorCode 0 means failure, which is the opposite of
				// the DataCache convention in endRequestData.
				if (errorCode == 0|| com.ct.ipaipai.global.Utily.isStringEmpty(responseString)) {
					com.ct.ipaipai.global.Utily.showToast(this,getString(R.string.attention_fail));
				}else{
					JSONObject obj = new JSONObject(responseString);
					int retcode = obj.getInt("retcode");
					if (retcode == 0) {
						// On success every loaded picture by the same author is flipped, not only
						// the one pressed. For example, if items 1 and 4 share an author,
						// following from item 4 flips both.
						for (int i = 0; i < mDynamicModel.size(); i++) {
							if (TextUtils.equals(mDynamicModel.get(index).authorId, mDynamicModel.get(i).authorId)) {
								resetFollow(i);
							}
						}
						com.ct.ipaipai.global.Utily.showToast(this,getString(R.string.attention_success));
					}else{
						com.ct.ipaipai.global.Utily.showToast(this,getString(R.string.attention_fail));
					}
				}
			} catch (Exception e) {
				com.ct.ipaipai.global.Utily.showToast(this,getString(R.string.attention_fail));
			}
		}else if (listenerId == HttpRequestID.UNATTENTION.ordinal()) {//取消关注
			try {
				// Mirror of the follow case: failures and non-zero retcodes show the
				// unfollow-failed toast.
				if (errorCode == 0|| com.ct.ipaipai.global.Utily.isStringEmpty(responseString)) {
					com.ct.ipaipai.global.Utily.showToast(this,getString(R.string.unattention_fail));
				}else{
					JSONObject obj = new JSONObject(responseString);
					int retcode = obj.getInt("retcode");
					if (retcode == 0) {
						for (int i = 0; i < mDynamicModel.size(); i++) {
							if (TextUtils.equals(mDynamicModel.get(index).authorId, mDynamicModel.get(i).authorId)) {
								resetFollow(i);
							}
						}
						com.ct.ipaipai.global.Utily.showToast(this,getString(R.string.unattention_success));
					}else{
						com.ct.ipaipai.global.Utily.showToast(this,getString(R.string.unattention_fail));
					}
				}
			} catch (Exception e) {
				com.ct.ipaipai.global.Utily.showToast(this,getString(R.string.unattention_fail));
			}
		}else if (listenerId == HttpRequestID.PRAISE.ordinal() || listenerId == HttpRequestID.UNPRAISE.ordinal()) {
			
		}else if (listenerId == HttpRequestID.FORWARD.ordinal()) {//转发
			try {
				JSONObject obj = new JSONObject(responseString);
				int retcode = obj.getInt("retcode");
				String retmsg = obj.getString("retmsg");
				// The server's retmsg is shown whether or not retcode is 0; only a reply that
				// cannot be parsed shows the local forward-failed text.
				if (retcode == 0){
					com.ct.ipaipai.global.Utily.showToast(this,retmsg);		
				}else{
					com.ct.ipaipai.global.Utily.showToast(this,retmsg);			
				}
			} catch (Exception e) {
				com.ct.ipaipai.global.Utily.showToast(this,getString(R.string.forward_fail));	
			}
			
		}else if (listenerId == HttpRequestID.DETELECOMMENT.ordinal()) {//删除评论
			try {
				JSONObject obj = new JSONObject(responseString);
				int retcode = obj.getInt("retcode");
				String retmsg = obj.getString("retmsg");
				// On success the comment count drops by one and the comment at the saved positions
				// is removed from that item's preview.
				if (retcode == 0){
					com.ct.ipaipai.global.Utily.showToast(this,retmsg);
					// detele showed the wait dialog, so each of the three outcomes dismisses it.
					if (mWaittingDialog != null) {
						mWaittingDialog.dismiss();
					}
					mDynamicModel.get(deleteItemIndex).commentCount -= 1;
					mDynamicModel.get(deleteItemIndex).comments.remove(deleteCommentIndex);
					mDynamicAdapter.notifyDataSetChanged();
				}else{
					com.ct.ipaipai.global.Utily.showToast(this,retmsg);
					if (mWaittingDialog != null) {
						mWaittingDialog.dismiss();
					}
				}
				
			} catch (Exception e) {
				com.ct.ipaipai.global.Utily.showToast( this,getString( R.string.detele_fail ) );
				if (mWaittingDialog != null) {
					mWaittingDialog.dismiss();
				}
			}
		}
	}


	private void resetFollow(int index){
		// Replaces the item with a copy that has the opposite follow flag, instead of changing the
		// shared object in place.
		DynamicModel dm = mDynamicModel.get(index).copy();
		if (mDynamicModel.get(index).follow) {
			dm.follow = false;
		}else{
			dm.follow = true;
		}
		mDynamicModel.set(index, dm);
	}

	@Override
	public void onDeleteBtnPressed(int itemIndex, int commentIndex, String id) {
		// The positions and id are kept in fields because the confirmation dialog's callback runs
		// later and uses them through detele.
		deleteItemIndex =itemIndex;
		deleteCommentIndex = commentIndex;
		commentId = id;
		MessageDialog dialog = new MessageDialog();		
		dialog.showDialogOKCancel(this, getString( R.string.detele_comment ), new MessageDialogListener(){

			@Override
			public void onMessageDialogClick(MessageDialog dialog, int which) {
				// Button 1 only closes the dialog; button 0 sends the delete request.
				if (which == 1) {
					dialog.dismissMessageDialog();
				}
				
				if (which == 0) {
					detele();
				}
			}});
	}

	private void detele() {
		// The dialog shown here is dismissed when the DETELECOMMENT reply is handled.
		mWaittingDialog.show(this, null);
		List<NameValuePair> params = new Vector<NameValuePair>();
		params.add(new BasicNameValuePair("commentId", commentId)); 
		new BusinessRequest(this).request(this, HttpRequestID.DETELECOMMENT.ordinal(), com.ct.ipaipai.global.Utily.getWholeUrl(Global.DETELE_COMMENT), params);
	}
	@Override
	public void onShareToBtnPressed(View v, int index) {
		// Opens the share screen for the picture's photoId; the stored index is not used again on
		// this path.
		this.index = index;
		Intent intent = new Intent(this, ShareToWeiboActivity.class); 
		intent.putExtra("photoId", mDynamicModel.get(index).photoId); 
		startActivity(intent);
	
	}
}
