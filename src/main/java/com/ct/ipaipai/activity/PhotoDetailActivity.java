/*
 * Shows the details of one shared photo and lets the user page through neighbouring photos,
 * comment, praise, follow the author, forward, share, edit or delete. The photo ids come from the
 * launching intent; beginRequestData asks DataCache for the detail of the current id,
 * parserJsonData turns the reply into mPhotoDetailImageModel, and refreshUI draws it. Paging, by
 * arrow buttons or a horizontal fling, moves aroundIndex and flips a three-child ViewFlipper, and
 * onAnimationEnd then fetches the new photo. User actions go out through BusinessRequest and
 * return to businessRequestDidFinish, which picks the branch by HttpRequestID ordinal. Most
 * handlers read the shared model, which is null until a detail has been parsed and after any
 * failed parse.
 */
package com.ct.ipaipai.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ct.ipaipai.R;
import com.ct.ipaipai.activitymanager.ActivityManager;
import com.ct.ipaipai.activitymanager.BaseActivity;
import com.ct.ipaipai.adapter.ExpertAdapter;
import com.ct.ipaipai.adapter.ThreeCommentListAdapter;
import com.ct.ipaipai.customcomposite.FriendlyScrollView;
import com.ct.ipaipai.customcomposite.ListViewInScrollView;
import com.ct.ipaipai.customcomposite.MessageDialog;
import com.ct.ipaipai.customcomposite.TextViewWithHref;
import com.ct.ipaipai.customcomposite.WaittingDialog;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.global.HttpRequestID;
import com.ct.ipaipai.global.Utily;
import com.ct.ipaipai.listener.BtnPressedListener;
import com.ct.ipaipai.listener.MessageDialogListener;
import com.ct.ipaipai.model.CommentListModel;
import com.ct.ipaipai.model.ExpertListModel;
import com.ct.ipaipai.model.PhotoDetailImageModel;
import com.fentelin.businessrequest.BusinessRequest;
import com.fentelin.businessrequest.BusinessRequestListener;
import com.fentelin.datacache.DataCache;
import com.fentelin.datacache.DataCacheListener;
import com.fentelin.imagecache.ImageCache;
import com.fentelin.imagecache.ImageCacheListener;
import com.fentelin.json.Json;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One class handles its own clicks, data and image cache callbacks, business request replies,
 * gestures, flip animations, the share-from link and the comment adapters' button callbacks. So
 * each callback has to tell its source apart by view id or request id.
 */
public class PhotoDetailActivity extends BaseActivity implements View.OnClickListener, DataCacheListener, ImageCacheListener, BusinessRequestListener, GestureDetector.OnGestureListener, View.OnTouchListener, Animation.AnimationListener, TextViewWithHref.TextViewWithHrefClickListener,BtnPressedListener {

    /**
     * Values of the "photofrom" extra. Only when it equals one of these two does the photo's owner
     * get the more button and the edit and delete menu.
     */
    public static final int PHOTO_FROM_CLOUD = 10;
    public static final int PHOTO_FROM_PICZONE = 11;
    
    private FriendlyScrollView scrollView;
    private GestureDetector mGestureDetector;
    private ViewFlipper flipper;
    private Button leftButton, rightButton,shareButton;
    
    /**
     * Index of the flipper child now on screen, kept in 0..2. refreshUI loads the photo into the
     * matching ImageView, and onAnimationEnd blanks the other two.
     */
    private int mPhotoCurr;
    private ImageView mPhoto0;
    private ImageView mPhoto1;
    private ImageView mPhoto2;
    /**
     * Id from the intent. It is used only when idAround is empty.
     */
    private String mPhotoId;
    private int mPhotoFrom;
    /**
     * Number of pageable photos. onCreate and onNewIntent set it to idAround's size, or to 1 when
     * that list is empty.
     */
    private int aroundCount;
    /**
     * Position in idAround of the photo shown. The arrow and fling guards keep it between 0 and
     * aroundCount-1.
     */
    private int aroundIndex;
    /**
     * Position in the held comment list of the comment chosen for deletion. The DETELECOMMENT
     * reply removes that position from the model.
     */
    private int deleteCommentIndex;
    /**
     * aroundIndex values of photos deleted here, handed back under "deletedindex". Each value is
     * the position at the time of deletion, after earlier removals have shifted the list. For
     * example, deleting at 2 twice records [2, 2].
     */
    private ArrayList<Integer> mDeletedIndex;
    
    private TextView mPhotoDetailDesc;
    private TextView mPhotoDetailName;
    private TextView mPhotoDetailShareFrom;
    private TextView mPhotoUploadTime;
    private Button mCommentButton;
    private Button mPraiseButton;
    private Button mMoreButton;
    private LinearLayout mPhotoDetailDescLayout;
    
    private LinearLayout mPhotoNameLayout;
    private LinearLayout mPhotoLocationLayout;
    private TextView mPhotoLocationTextView;
    private TextView mPhotoViewAllCommentTextView;
    private TextView mPhotoNameTextView;
    private TextView mPhotoDeviceModelTextView;
    private TextView mPhotoCategoryTextView;
    private ImageView mUserImgImageView;
	/**
	 * Parsed detail of the current photo. It is null before the first reply, after a reply with
	 * nonzero retcode or a parse error, and right after onNewIntent.
	 */
	private PhotoDetailImageModel mPhotoDetailImageModel; 

	private View mHeaderView;
	private ProgressBar mTitleLoadingProgressBar;
	private TextView mTitleTextView;
	private Button mLeftButton;

	private RelativeLayout expertLayout;
	/**
	 * Popup opened by the more button. Its buttons are shown or hidden per photo in
	 * clickMoreButton and refreshUI.
	 */
	private PopupWindow windowMore;
	private DataCache mDataCache;	
	private ImageCache mImageCache = new ImageCache();
	private WaittingDialog mWaittingDialog = new WaittingDialog();
	
	private ThreeCommentListAdapter mAdapter;
	private ExpertAdapter eAdapter;
	private ListViewInScrollView commentList;
	private ListViewInScrollView expertList;
	/**
	 * Content view of windowMore. refreshUI and the follow replies switch its follow and unfollow
	 * buttons even while the popup is closed.
	 */
	private View windowAddView;
	/**
	 * Server id of the comment picked in onDeleteBtnPressed. detele sends it.
	 */
	private String commentId;
	/**
	 * Gates both arrow buttons and flings. It is cleared when the intent gives no around_index, or
	 * when a delete leaves one photo.
	 */
	private boolean canScroll = true;
	/**
	 * Set by a horizontal fling and cleared on the next touch down. While it is true a photo tap
	 * does not open the full-size viewer, so the tap that ends a fling is ignored.
	 */
	private boolean nowScroll = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views are looked up, listeners attached, paging state taken from the intent, and only
		// then is the first detail requested. showArrow and setScrollView need aroundIndex,
		// aroundCount and the views set first.
		setContentView(R.layout.activity_photodetail);
		
		((RelativeLayout)findViewById(R.id.photo_detail_root)).setBackgroundResource(R.drawable.bg_main);
		
		mHeaderView = findViewById(R.id.head_bar);
		mHeaderView.setVisibility(View.VISIBLE);
		
		mTitleTextView = (TextView)findViewById(R.id.title_center_txt);
		mTitleTextView.setText(R.string.photo_detail_title); 
		
		mTitleLoadingProgressBar = (ProgressBar)findViewById(R.id.title_loading);
		mTitleLoadingProgressBar.setVisibility(View.GONE);
		
		mLeftButton = (Button)findViewById(R.id.title_leftButton);
		mLeftButton.setVisibility(View.VISIBLE);
		mLeftButton.setOnClickListener(this);
		
		mPhotoDetailName = (TextView)findViewById(R.id.dynamic_poster_name);
		mPhotoUploadTime = (TextView)findViewById(R.id.dynamic_poster_time);
		mPhotoDetailDesc = (TextView)findViewById(R.id.dynamic_photo_desc);
		mCommentButton = (Button)findViewById(R.id.comment_btn);
		mPraiseButton = (Button)findViewById(R.id.praise_btn);
		mMoreButton = (Button)findViewById(R.id.more_btn);
		shareButton=(Button)findViewById(R.id.share_to);
		
		mCommentButton.setOnClickListener(this);
		mPraiseButton.setOnClickListener(this);
		mMoreButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		leftButton=(Button)findViewById(R.id.arrow_left);
		rightButton=(Button)findViewById(R.id.arrow_right);
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		// Stays hidden until refreshUI knows whether the viewer owns the photo.
		mMoreButton.setVisibility(View.GONE);
		
		mUserImgImageView = (ImageView)findViewById(R.id.dynamic_poster_icon);
		mUserImgImageView.setOnClickListener(this);
		mPhotoDetailName.setOnClickListener(this); 
		
		expertLayout=(RelativeLayout)findViewById(R.id.expert_layout);
		mPhotoDetailDescLayout = (LinearLayout)findViewById(R.id.dynamic_photo_desc_layout);
		mPhotoNameLayout = (LinearLayout)findViewById(R.id.dynamic_photo_name_layout);
		mPhotoLocationLayout = (LinearLayout)findViewById(R.id.dynamic_photo_location_layout);
		mPhotoLocationTextView = (TextView)findViewById(R.id.dynamic_photo_location);
		mPhotoViewAllCommentTextView = (TextView)findViewById(R.id.dynamic_view_all_comment);
		mPhotoNameTextView = (TextView)findViewById(R.id.dynamic_photo_name);
		mPhotoDeviceModelTextView = (TextView)findViewById(R.id.dynamic_device_model);
		mPhotoViewAllCommentTextView.setOnClickListener(this);
		mPhotoCategoryTextView = (TextView)findViewById(R.id.dynamic_photo_category);
		mPhotoDetailShareFrom = (TextView)findViewById(R.id.dynamic_photo_share_from);
		
		// Built before any reply arrives, because refreshUI and businessRequestDidFinish look up
		// buttons in windowAddView.
		setupMoreWindow();
		
		commentList =(ListViewInScrollView)findViewById(R.id.comment_listview);
		// Hidden until a parsed detail has at least one comment.
		commentList.setVisibility(View.GONE);
		mAdapter =new ThreeCommentListAdapter(this);
		commentList.setAdapter(mAdapter);
		
		expertList =(ListViewInScrollView)findViewById(R.id.expert_listview);
		eAdapter =new ExpertAdapter(this);
		expertList.setAdapter(eAdapter);
		
		Intent intent = getIntent();
		mDeletedIndex = new ArrayList<Integer>();
		aroundCount = 0;
		aroundIndex = 0;
		
	    mPhotoId = intent.getStringExtra("id");
	    // Entries equal to "-1" are dropped, and around_index then indexes the filtered list. For
	    // example, ["a","-1","b"] becomes ["a","b"].
	    String[] tmpIdAround = intent.getStringArrayExtra("id_around");
	    if (tmpIdAround != null) {
	        idAround.clear();
	        for (int i=0; i<tmpIdAround.length; i++) {
                if (!tmpIdAround[i].equals("-1")) {
                    idAround.add(tmpIdAround[i]);
                }
            }
	    }
	    else {
	    	aroundCount = 1;
	    }
	    mPhotoFrom = intent.getIntExtra("photofrom", 0);
	    // A missing around_index turns paging off and shows the photo at index 0, or mPhotoId when
	    // the list is empty.
	    aroundIndex = intent.getIntExtra("around_index", -1);
	    if (aroundIndex==-1) {
    		canScroll=false;
    		aroundIndex=0;
    	}
        scrollView = (FriendlyScrollView) findViewById(R.id.friendlyScrollView);
	    
        // aroundCount is never below 1, so showArrow hides both arrows for a single photo instead
        // of comparing against -1.
        aroundCount = idAround.size();
        if (idAround == null || idAround.size() <= 0) {
        	aroundCount = 1;
        }
        showArrow();
        setScrollView();
        // Created before beginRequestData, which needs it for the request.
        mDataCache = new DataCache();
        beginRequestData();
    }
	
	
	/**
	 * The back key finishes directly. The deleted-index bundle goes back only on the title
	 * button's ActivityManager.back path.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if(intent != null){
	        mDeletedIndex = new ArrayList<Integer>();
	        aroundCount = 0;
	        aroundIndex = 0;
	        mPhotoDetailImageModel = null;
	        
	        mPhotoId = intent.getStringExtra("id");
	        String[] tmpIdAround = intent.getStringArrayExtra("id_around");
	        if (tmpIdAround != null) {
	            idAround.clear();
	            for (int i=0; i<tmpIdAround.length; i++) {
	                if (!tmpIdAround[i].equals("-1")) {
	                    idAround.add(tmpIdAround[i]);
	                }
	            }
	        }
	        else {
	        	idAround.clear();
	        	aroundCount = 1;
	        }
	        mPhotoFrom = intent.getIntExtra("photofrom", 0);
	        aroundIndex = intent.getIntExtra("around_index", -1);	        
	    	if (aroundIndex==-1) {
	    		canScroll=false;
	    		aroundIndex=0;
	    	}
	        // setScrollView runs again here, which makes a new GestureDetector and resets
	        // mPhotoCurr to 0.
	        scrollView = (FriendlyScrollView) findViewById(R.id.friendlyScrollView);
		    
	        aroundCount = idAround.size();
	        if (idAround == null || idAround.size() <= 0) {
	        	aroundCount = 1;
	        }
	        showArrow();
	        setScrollView();
	        mDataCache = new DataCache();
	        beginRequestData();
	       
		}

	}
	
	/**
	 * The detector listens through this activity. It is handed to the scroll view and also fed by
	 * onTouch from the flipper and by onTouchEvent, so a fling is caught wherever it starts.
	 */
	private void setScrollView(){				
	    
	    mGestureDetector = new GestureDetector(this);
        scrollView.setGestureDetector(mGestureDetector);
        
        mPhoto0 = (ImageView)findViewById(R.id.dynamic_photo0);
        mPhoto1 = (ImageView)findViewById(R.id.dynamic_photo1);
        mPhoto2 = (ImageView)findViewById(R.id.dynamic_photo2);
        
        mPhoto0.setOnClickListener(this);
        mPhoto1.setOnClickListener(this);
        mPhoto2.setOnClickListener(this);
        
        flipper = (ViewFlipper) findViewById(R.id.viewFlipper);
        flipper.setOnTouchListener(this);
        // Starts on the flipper's first child. The arrow and fling handlers update it from
        // getDisplayedChild after each flip.
        mPhotoCurr = 0;

	}
	
	/**
	 * Inflates the popup once and routes all eight of its buttons to onClick. Which buttons show
	 * is decided per photo.
	 */
	private void setupMoreWindow() {
		windowAddView = LayoutInflater.from(this).inflate(R.layout.pop_more_btns, null);
		
		Button forwardBtn = (Button)windowAddView.findViewById(R.id.more_forward);
		forwardBtn.setOnClickListener(this);
		
		Button attentionBtn = (Button)windowAddView.findViewById(R.id.more_attention);
		attentionBtn.setOnClickListener(this);
		
		Button cancelAttentionBtn = (Button)windowAddView.findViewById(R.id.more_cancel_attention);
		cancelAttentionBtn.setOnClickListener(this);
		
		Button viewButton = (Button)windowAddView.findViewById(R.id.more_viewzone);
		viewButton.setOnClickListener(this);
		
		Button cancelMoreBtn = (Button)windowAddView.findViewById(R.id.more_cancel);
		cancelMoreBtn.setOnClickListener(this);
		
		Button msgMoreButton = (Button)windowAddView.findViewById(R.id.more_msg);
		msgMoreButton.setOnClickListener(this);
		
		Button deteleMoreButton = (Button)windowAddView.findViewById(R.id.more_detele);
		deteleMoreButton.setOnClickListener(this);
		
		Button updateMoreButton = (Button)windowAddView.findViewById(R.id.more_update);
		updateMoreButton.setOnClickListener(this);
		
		windowMore = new PopupWindow(windowAddView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		windowMore.setAnimationStyle(android.R.style.Animation_Dialog);		
		// With a background drawable and focus set, the PopupWindow takes the back key and closes
		// on a touch outside it.
		windowMore.setBackgroundDrawable(new BitmapDrawable());
		windowMore.setFocusable(true);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onActivityBack(Bundle bundle) {
		super.onActivityBack(bundle);
		if(bundle != null){
		    Boolean deteleFlag=bundle.getBoolean("deteleFlag");
	        boolean bRefresh = bundle.getBoolean("refreshFlag");
	        if(bRefresh){
	            CommentListModel clm =(CommentListModel)bundle.getSerializable("ret");
	            // The total always rises, but the new comment joins the held list only while fewer
	            // than three are held. For example, with 3 held and a total of 7, the total
	            // becomes 8 and the list stays at 3.
	            mPhotoDetailImageModel.commentCount++;
	            if(mPhotoDetailImageModel.comments.size()<=2){
	            	mPhotoDetailImageModel.comments.add(clm);	
	            }
	            refreshUI();
	        }
	        if(deteleFlag){
	        	List<CommentListModel> temComment=new ArrayList<CommentListModel>();
	        	ArrayList<String> idArrayList=bundle.getStringArrayList("deteleid");
	        	// Walks backward so that removing index i does not skip the element that slides
	        	// into its place.
	        	for (int i= mPhotoDetailImageModel.comments.size()-1;i>=0;i--){
	        		String id =mPhotoDetailImageModel.comments.get(i).id;
	        		for (int j=0; j< idArrayList.size();j++){
	        			String id1= idArrayList.get(j);
	        			if (id.equals(id1)){
	        				mPhotoDetailImageModel.comments.remove(i);
	        				break;
	        			}
	        		}
	        	}
	        	// The total drops by the number of ids sent back, including ids not among the held
	        	// comments. For example, held 3, total 10, two ids deleted with one of them held:
	        	// 2 held, total 8.
	        	mPhotoDetailImageModel.commentCount-=idArrayList.size();
	        	refreshUI();
	
	        }
		}
	}


	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.title_leftButton) {
			Bundle bundle = new Bundle();
			// The caller gets the positions of photos deleted on this screen.
			bundle.putIntegerArrayList("deletedindex", mDeletedIndex);
			ActivityManager.back(bundle);
		}
		else if (id == R.id.dynamic_photo0 
		    || id == R.id.dynamic_photo1
		    || id == R.id.dynamic_photo2) {
		    // A tap right after a fling does not open the viewer, and a tap before the detail
		    // loads does nothing.
		    if (!nowScroll) {
		        if (mPhotoDetailImageModel != null && !Utily.isStringEmpty(mPhotoDetailImageModel.imgUrl)) {
		            Intent intent = new Intent(this, ViewPhotoActivity.class);
		            intent.putExtra("url", mPhotoDetailImageModel.imgUrl);
		            intent.putExtra("imageId", mPhotoDetailImageModel.id);
		            startActivity(intent);
		        }
		    }
		}
		else if (id==R.id.comment_btn){
			clickCommentButton();
		}
		else if (id ==R.id.praise_btn){
			clickPraiseButton();
		}else if(id ==R.id.more_btn){
			clickMoreButton();	
		}else if(id ==R.id.dynamic_poster_icon){
			clickUserImageView();
		} else if(id ==R.id.more_cancel){
			windowMore.dismiss();
		} else if(id ==R.id.more_forward ){
			clickMoreForward();
		} else if(id ==R.id.more_attention){
			clickMoreAttention();
		}else if(id ==R.id.more_viewzone){
			clickMoreViewZone();
		}else if(id ==R.id.more_cancel_attention){
			clickCancelAttention();
		}else if(id ==R.id.more_msg){
			clickMoreMsg();
		}else if(id ==R.id.dynamic_view_all_comment){
			clickViewAllComment();
		}else if(id ==R.id.dynamic_poster_name){
			clickUserImageView();
		}else if(id ==R.id.share_to){
			if(mPhotoDetailImageModel!=null){
				Intent intent =new Intent(this, ShareToWeiboActivity.class);
				intent.putExtra("photoId", mPhotoDetailImageModel.id);
				startActivity(intent);
			}
		}else if(id ==R.id.arrow_left){
	    	// Same step as a left-to-right fling: go back one photo unless already at index 0. The
	    	// flip only animates. The new photo's detail is requested in onAnimationEnd.
	    	if(canScroll==true){
	    		if(aroundIndex!=0){
		            Animation presentationLefttoRight=AnimationUtils.loadAnimation(this, R.anim.push_left_in);  
		            presentationLefttoRight.setAnimationListener(this);
		            flipper.setInAnimation(presentationLefttoRight);  
		  
		            Animation presentationRighttoLeft=AnimationUtils.loadAnimation(this, R.anim.push_left_out);  
		            presentationRighttoLeft.setAnimationListener(this);
		            flipper.setOutAnimation(presentationRighttoLeft);
		            
		            
		            flipper.showPrevious();
		            aroundIndex--;
		            
		            // Maps the flipper child to mPhotoCurr. Any index outside 0..2 counts as 0.
		            switch (flipper.getDisplayedChild()) {  
		            case 0:   
		                mPhotoCurr = 0;
		                break;  
		            case 1:   
		                mPhotoCurr = 1;
		                break;  
		            case 2:   
		                mPhotoCurr = 2;
		                break;  
		            default:
		                mPhotoCurr = 0;
		                break;
		            }
	    		}
	    	
	    	}

		}else if(id ==R.id.arrow_right){
			// Same step as a right-to-left fling: advance unless already at the last index,
			// aroundCount-1.
			if(canScroll==true){
				if(aroundIndex!=(aroundCount-1)){
		    		Animation presentationLefttoRight=AnimationUtils.loadAnimation(this, R.anim.push_right_in);  
		            presentationLefttoRight.setAnimationListener(this);
		            flipper.setInAnimation(presentationLefttoRight);  
		  
		            Animation presentationRighttoLeft=AnimationUtils.loadAnimation(this, R.anim.push_right_out);  
		            presentationRighttoLeft.setAnimationListener(this);
		            flipper.setOutAnimation(presentationRighttoLeft);
		            
		            flipper.showNext();
		            aroundIndex++;
		            
		            switch (flipper.getDisplayedChild()) {  
		            case 0:   
		                mPhotoCurr = 0;
		                break;  
		            case 1:   
		                mPhotoCurr = 1;
		                break;  
		            case 2:   
		                mPhotoCurr = 2;
		                break;  
		            default:
		                mPhotoCurr = 0;
		                break;
		            }
		   }
			}
		}else if(id ==R.id.more_update){
			// The update entry is shown only for the owner, after refreshUI has a model, so the
			// model is read without a null check. Request code 777 is matched in onActivityResult.
			windowMore.dismiss();
			Intent intent =new Intent(this, ImageUpdateActivity.class);
			intent.putExtra("imageId", mPhotoDetailImageModel.id);
			intent.putExtra("oldName", mPhotoDetailImageModel.name);
			intent.putExtra("oldDesc", mPhotoDetailImageModel.desc);
			intent.putExtra("oldAddress", mPhotoDetailImageModel.address);
			intent.putExtra("ifMyStory", false);
			startActivityForResult(intent, 777);
		}else if(id==R.id.more_detele){
			clickdetele();
		}
	}
	

	
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==Activity.RESULT_OK&&requestCode==777){
		    String photoName = data.getStringExtra("photoName");
		    String photoDesc = data.getStringExtra("photoDesc");
		    String photoAddress = data.getStringExtra("photoAddress");
		   mPhotoDetailImageModel.name = photoName;
		   mPhotoDetailImageModel.desc = photoDesc;
		   mPhotoDetailImageModel.address =photoAddress;
		   refreshUI();
		}
		
	}
	
	/**
	 * Asks for confirmation first. Choice 0 is taken as OK and sends DEL_SHARE_IMG with the image
	 * id in the query string, and the reply is handled in businessRequestDidFinish.
	 */
	private void clickdetele(){
		windowMore.dismiss();
		MessageDialog mm = new MessageDialog();
		mm.showDialogOKCancel(this, getString(R.string.del_share_img_ensure),new MessageDialogListener() {
			@Override
			public void onMessageDialogClick(MessageDialog dialog, int which) {
				if (which == 0) {
					mWaittingDialog.show(PhotoDetailActivity.this, null);
					String url = Utily.getWholeUrl(Global.DEL_SHARE_IMG_URL) +
							"&imageId=" + mPhotoDetailImageModel.id;
							BusinessRequest req = new BusinessRequest(PhotoDetailActivity.this);
							req.request(PhotoDetailActivity.this, HttpRequestID.DEL_SHARE_IMG.ordinal(), url, null);
				}
			}
		});	
	}

	/**
	 * Opens the comment editor for this photo with type "1". A new comment comes back through the
	 * refreshFlag bundle in onActivityBack.
	 */
	private void clickCommentButton() {
		if (mPhotoDetailImageModel != null && mPhotoDetailImageModel.id!=null) {
			Intent intent =new Intent(this, CommentActivity.class);
			intent.putExtra("linkId", mPhotoDetailImageModel.id);
			intent.putExtra("type", "1");
			ActivityManager.startActivity(intent, CommentActivity.class.toString());
		}
	}

	/**
	 * Posts the image id to the praise URL and shows the wait dialog unless it is already up. The
	 * PRAISE reply dismisses it and bumps praiseCount.
	 */
	private void clickPraiseButton() {
		if (mPhotoDetailImageModel != null && mPhotoDetailImageModel.id!=null) {
				List<NameValuePair> params = new Vector<NameValuePair>();
				params.add(new BasicNameValuePair("imageId", mPhotoDetailImageModel.id));
				if(!mWaittingDialog.isShowing()){
					mWaittingDialog.show(this, null);
				}
				BusinessRequest req = new BusinessRequest(this);
				req.request(this, HttpRequestID.PRAISE.ordinal(), Utily.getWholeUrl(Global.PRAISE_URL), params);				
			}
		}

	/**
	 * The owner gets only update, delete and cancel, and only for cloud or piczone photos. Anyone
	 * else keeps the follow entries and sees messaging only when isFollowed is not "0". The popup
	 * is placed 90 pixels above the bottom of the root view. authorId must be non-null here.
	 */
	private void clickMoreButton() {
		if (mPhotoDetailImageModel != null) {
		    if (mPhotoDetailImageModel.authorId.equals(Global.sLoginReturnParam.uid)) {
		        if (mPhotoFrom == PHOTO_FROM_CLOUD || mPhotoFrom == PHOTO_FROM_PICZONE) {
		            windowAddView.findViewById(R.id.more_detele).setVisibility(View.VISIBLE);
		            windowAddView.findViewById(R.id.more_update).setVisibility(View.VISIBLE);
		            windowAddView.findViewById(R.id.more_forward).setVisibility(View.GONE);
		            windowAddView.findViewById(R.id.more_msg).setVisibility(View.GONE);
		            windowAddView.findViewById(R.id.more_attention).setVisibility(View.GONE);
		            windowAddView.findViewById(R.id.more_cancel_attention).setVisibility(View.GONE);
		            windowAddView.findViewById(R.id.more_viewzone).setVisibility(View.GONE);
		            windowAddView.findViewById(R.id.more_cancel).setVisibility(View.VISIBLE);
		            windowMore.showAtLocation((View) findViewById(R.id.photo_detail_root), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 90 );
		        }
		    }
		    else {
		        if (mPhotoDetailImageModel.isFollowed.equals("0")) {
		            windowAddView.findViewById(R.id.more_msg).setVisibility(View.GONE);
		        } else {
		            windowAddView.findViewById(R.id.more_msg).setVisibility(View.VISIBLE);
		        }
		        windowMore.showAtLocation((View) findViewById(R.id.photo_detail_root), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 90 );
		    }
		}
	}

	/**
	 * Also used for taps on the poster name. The viewer's own photo opens MyInfoActivity; any
	 * other author opens OtherInfoActivity with viewer_id.
	 */
	private void clickUserImageView() {
		if (mPhotoDetailImageModel != null && mPhotoDetailImageModel.authorId != null) {
			if (mPhotoDetailImageModel.authorId.equals(Global.sLoginReturnParam.uid)){
				Intent intent =new Intent(this, MyInfoActivity.class);
				ActivityManager.startActivity(intent, MyInfoActivity.class.toString());
			}else{
				Intent intent =new Intent(this, OtherInfoActivity.class);
				intent.putExtra("viewer_id", mPhotoDetailImageModel.authorId);
				System.out.println(mPhotoDetailImageModel.authorId);
				ActivityManager.startActivity(intent, OtherInfoActivity.class.toString());
			}
	
		}
	}

	/**
	 * Closes the popup whether or not the model is ready. The FORWARD reply only shows a toast.
	 */
	private void clickMoreForward() {
		windowMore.dismiss();
		if (mPhotoDetailImageModel != null && mPhotoDetailImageModel.id!=null) {
			List<NameValuePair> params = new Vector<NameValuePair>();
			params.add(new BasicNameValuePair("imageId", mPhotoDetailImageModel.id));
			BusinessRequest req = new BusinessRequest(this);
			req.request(this, HttpRequestID.FORWARD.ordinal(), Utily.getWholeUrl(Global.FORWARD__URL), params);				
		}
	}

	/**
	 * The guard checks the image id, but the value sent is the author id as followId. The
	 * ATTENTION reply updates the buttons and isFollow.
	 */
	private void clickMoreAttention() {
		windowMore.dismiss();
		if (mPhotoDetailImageModel != null && mPhotoDetailImageModel.id!=null) {
			List<NameValuePair> params = new Vector<NameValuePair>();
			params.add(new BasicNameValuePair("followId", mPhotoDetailImageModel.authorId));
			BusinessRequest req = new BusinessRequest(this);
			req.request(this, HttpRequestID.ATTENTION.ordinal(), Utily.getWholeUrl(Global.ATTENTION_URL), params);				
		}
	}
	
	/**
	 * Mirror of clickMoreAttention against the unfollow URL. The UNATTENTION reply updates the
	 * buttons and isFollow.
	 */
	private void clickCancelAttention() {
		windowMore.dismiss();
		if (mPhotoDetailImageModel != null && mPhotoDetailImageModel.id!=null) {
			List<NameValuePair> params = new Vector<NameValuePair>();
			params.add(new BasicNameValuePair("followId", mPhotoDetailImageModel.authorId));
			BusinessRequest req = new BusinessRequest(this);
			req.request(this, HttpRequestID.UNATTENTION.ordinal(), Utily.getWholeUrl(Global.UNATTENTION_URL), params);				
		}
	}

	/**
	 * Opens the author's photo zone, passing authorId as view_id.
	 */
	private void clickMoreViewZone() {
		windowMore.dismiss();
		if (mPhotoDetailImageModel != null && mPhotoDetailImageModel.authorId != null) {
			Intent intent =new Intent(this, PicZoneActivity.class);
			intent.putExtra("view_id", mPhotoDetailImageModel.authorId);
			ActivityManager.startActivity(intent, PicZoneActivity.class.toString());
		}
	}

	/**
	 * Starts the chat with plain startActivity instead of ActivityManager.startActivity.
	 */
	private void clickMoreMsg() {
		windowMore.dismiss();
		if (mPhotoDetailImageModel != null && mPhotoDetailImageModel.authorId!=null) {
			Intent intent = new Intent(this, ChatActivity.class);
			intent.putExtra("other_Uid", mPhotoDetailImageModel.authorId);
			intent.putExtra("name", mPhotoDetailImageModel.authorName);
			startActivity(intent);
		}
	}
	
	/**
	 * if_auther tells the list whether the viewer owns the photo. authorId must be non-null
	 * because equals is called on it.
	 */
	private void clickViewAllComment(){
		if (mPhotoDetailImageModel != null && mPhotoDetailImageModel.id!=null) {
			Intent intent =new Intent(this, CommentListActivity.class);
			if (mPhotoDetailImageModel.authorId.equals(Global.sLoginReturnParam.uid)){
				intent.putExtra("if_auther", true);
			}else{
				intent.putExtra("if_auther", false);
			}
			intent.putExtra("linkId", mPhotoDetailImageModel.id);
			intent.putExtra("type", "1");
			ActivityManager.startActivity(intent, CommentListActivity.class.toString());
		}				
	}

    /**
     * Ids of the photos that can be paged, in order, with "-1" entries already removed. A
     * successful photo delete removes its entry.
     */
    private List<String> idAround = new Vector<String>();

	/**
	 * Uses idAround[aroundIndex] when the list has entries, otherwise mPhotoId. For example, with
	 * ["a","b","c"] and aroundIndex 1 it requests "b". The id is appended with "&", so the base
	 * URL already carries a query. DataCache replies to getDataFinished.
	 */
	private void beginRequestData() {
		
	    String photoId = mPhotoId;
	    
	    if (idAround != null && idAround.size() > 0) {
	        photoId = idAround.get(aroundIndex);
	    }
		String url = Utily.getWholeUrl(Global.PHOTO_DETAIL_URL);
		url += "&id=" + photoId;
		mDataCache.request(this, this, HttpRequestID.PHOTO_DETAIL.ordinal()
				,url, null);
	}

	/**
	 * Here errorCode 1 means success. Any other code changes nothing, so the previous photo's data
	 * stays on screen.
	 */
	private void endRequestData(int errorCode, int listenerId, String responseString) {
		if (errorCode == 1) {
			parserJsonData(responseString);
			refreshUI();
		}
	}

	/**
	 * A missing retcode defaults to 1 and counts as failure. getJSONArray and getString throw on
	 * any missing key, and the catch then nulls the model, discarding anything partly parsed.
	 */
	private void parserJsonData(String responseString) {
		try{
			JSONObject data = Json.newJsonObject(responseString);
			int retcode = Json.getInteger(data, "retcode", 1);
			if(retcode == 0){
				mPhotoDetailImageModel = (PhotoDetailImageModel) Json.getObject(data, "image", PhotoDetailImageModel.class);
				mPhotoDetailImageModel.comments =new Vector<CommentListModel>();
				JSONArray commentData =data.getJSONArray("commentList");
				int commentCount = commentData.length();
				for (int i = 0; i < commentCount; i++) {
		            org.json.JSONObject nodeObj = commentData.getJSONObject(i);
		            CommentListModel cm =new CommentListModel();
		        	cm.avatar=nodeObj.getString("avatar");
		        	cm.nickname =nodeObj.getString("nickname");
		        	cm.comment =nodeObj.getString("comment");
		        	cm.id=nodeObj.getString("id");
		        	cm.uid=nodeObj.getString("uid");
		        	cm.linkId=nodeObj.getString("linkId");
		        	// Each comment carries the photo owner's id so the comment adapter has it per
		        	// row.
		        	cm.authorId=mPhotoDetailImageModel.authorId;
		        	mPhotoDetailImageModel.comments.add(cm);
		        }
				mPhotoDetailImageModel.expert =new Vector<ExpertListModel>();
				JSONArray expertData =data.getJSONArray("expertCommentList");
				int expertCount = expertData.length();
				for (int i = 0; i < expertCount; i++) {
		            org.json.JSONObject nodeObj = expertData.getJSONObject(i);
		            ExpertListModel cm =new ExpertListModel();
		        	cm.avatar=nodeObj.getString("avatar");
		        	cm.nickname =nodeObj.getString("nickname");
		        	cm.comment =nodeObj.getString("comment");
		        	cm.id=nodeObj.getString("id");
		        	cm.uid=nodeObj.getString("uid");
		        	cm.linkId=nodeObj.getString("linkId");
		        	mPhotoDetailImageModel.expert.add(cm);
		        }
			}
			else {
			    // With a null model, refreshUI only hides the view-all text, so the earlier
			    // photo's fields stay visible.
			    mPhotoDetailImageModel = null;
			}
		}
		catch(Exception e){
		    mPhotoDetailImageModel = null;
		}
	}

	
	@Override
	public void onDeleteBtnPressed(int itemIndex, int commentIndex,String id) {
		deleteCommentIndex =commentIndex;
		commentId=id;
		MessageDialog mm = new MessageDialog();
		mm.showDialogOKCancel(this, getString(R.string.detele_comment),new MessageDialogListener() {
			@Override
			public void onMessageDialogClick(MessageDialog dialog, int which) {
				// Choice 1 closes the dialog. Choice 0 confirms and sends the delete.
				if (which == 1) {
					dialog.dismissMessageDialog();
				} 
				if (which == 0) {
					detele();
				}
			}
		});		
	}
	
	/**
	 * Shows the wait dialog. Every DETELECOMMENT branch in businessRequestDidFinish dismisses it.
	 */
	private void detele(){
		mWaittingDialog.show(this, null);
		List<NameValuePair> params = new Vector<NameValuePair>();
		params.add(new BasicNameValuePair("commentId", commentId));
		BusinessRequest req = new BusinessRequest(this);
		req.request(this, HttpRequestID.DETELECOMMENT.ordinal(), Utily.getWholeUrl(Global.DETELE_COMMENT), params);	
		
	}

	/**
	 * Redraws every model-driven view. It runs after each detail reply and after local edits to
	 * the model, and does nothing but hide the view-all text when the model is null.
	 */
	private void refreshUI() {
		Button attentionBtn = (Button)windowAddView.findViewById(R.id.more_attention);
		Button cancelAttentionBtn = (Button)windowAddView.findViewById(R.id.more_cancel_attention);
		mPhotoViewAllCommentTextView.setVisibility(View.GONE);
		if (mPhotoDetailImageModel != null) {
		    // The more button shows for other people's photos, and for the owner only when the
		    // photo came from cloud or piczone, matching clickMoreButton.
		    mMoreButton.setVisibility(View.GONE);
		    if (mPhotoDetailImageModel.authorId.equals(Global.sLoginReturnParam.uid)){
		        if (mPhotoFrom == PHOTO_FROM_CLOUD || mPhotoFrom == PHOTO_FROM_PICZONE) {
		            mMoreButton.setVisibility(View.VISIBLE);
		        }
		    }else{
		        mMoreButton.setVisibility(View.VISIBLE);
		    }
			mPhotoDetailName.setText(mPhotoDetailImageModel.authorName);
			mPhotoUploadTime.setText(mPhotoDetailImageModel.uploadDate);
			if(mPhotoDetailImageModel.comments.size()>0){
				commentList.setVisibility(View.VISIBLE);
	    	}else{
	    		commentList.setVisibility(View.GONE);
	    	}
	    	// -1 is passed as the adapters' first argument. This activity is the listener for
	    	// their delete callbacks.
	    	mAdapter.setData(-1, mPhotoDetailImageModel.comments,this);
			mAdapter.notifyDataSetChanged();
			if(mPhotoDetailImageModel.expert.size()>0){
				expertLayout.setVisibility(View.VISIBLE);
			}else{
				expertLayout.setVisibility(View.GONE);
			}
			eAdapter.setData(-1, mPhotoDetailImageModel.expert,this);
			eAdapter.notifyDataSetChanged();
			if (Utily.isStringEmpty(mPhotoDetailImageModel.desc)) {
				mPhotoDetailDescLayout.setVisibility(View.GONE);
			}else {
				mPhotoDetailDescLayout.setVisibility(View.VISIBLE);
				mPhotoDetailDesc.setText(mPhotoDetailImageModel.desc);
			}
			// Only the ImageView for mPhotoCurr gets the photo. Its tag is set to the URL before
			// the lazy load. A cached bitmap comes back at once; failures otherwise reach
			// getImageFinished.
			if(mPhotoCurr==0){
				mPhoto0.setTag(mPhotoDetailImageModel.miniImgUrl2);
				Log.d("00000000", "get   1  ");
				Bitmap bmp = mImageCache.cacheImageLazy(this, this, mPhoto0, mPhotoDetailImageModel.miniImgUrl2, 0, 0, null);
				if (bmp != null) {
					Log.d("111111111", "成功获取缓存");
					mPhoto0.setImageBitmap(bmp);
				}
			}  else if(mPhotoCurr==1){
				Log.d("00000000", "get   2  ");
				mPhoto1.setTag(mPhotoDetailImageModel.miniImgUrl2);
				Bitmap bmp = mImageCache.cacheImageLazy(this, this, mPhoto1, mPhotoDetailImageModel.miniImgUrl2,0,0, null);
				if (bmp != null) {
					Log.d("111111111", "成功获取缓存");
					mPhoto1.setImageBitmap(bmp);
				}
			}
			else if(mPhotoCurr==2){
				Log.d("00000000", "get   3  ");
				mPhoto2.setTag(mPhotoDetailImageModel.miniImgUrl2);
				Bitmap bmp = mImageCache.cacheImageLazy(this, this, mPhoto2, mPhotoDetailImageModel.miniImgUrl2,0,0,  null);
				if (bmp != null) {
					Log.d("111111111", "成功获取缓存");
					mPhoto2.setImageBitmap(bmp);
				}
			}
			// Shows the default avatar first. The lazy load has a null listener, so a failed
			// avatar load never reaches getImageFinished and the default stays.
			mUserImgImageView.setImageResource(R.drawable.person_default);
			mUserImgImageView.setTag(mPhotoDetailImageModel.avatar);
			Log.d("00000000", "get   4  ");
			Bitmap bmp = mImageCache.cacheImageLazy(this, null, mUserImgImageView, mPhotoDetailImageModel.avatar, 0, 0, null);
			if (bmp != null) {
				mUserImgImageView.setImageBitmap(bmp);
			}
			
			// isFollow 1 means the viewer already follows the author, so the popup offers unfollow
			// instead of follow.
			if (mPhotoDetailImageModel.isFollow == 1) {
			    attentionBtn.setVisibility(View.GONE);
			    cancelAttentionBtn.setVisibility(View.VISIBLE);
			}
			else { 
			    attentionBtn.setVisibility(View.VISIBLE);
			    cancelAttentionBtn.setVisibility(View.GONE);
			}
			Button praiseBtn = (Button)findViewById(R.id.praise_btn);
			// The praise background is set the same way whatever isPraise holds.
			praiseBtn.setBackgroundResource(R.drawable.frd_btn_up1);
			
			// The count is formatted into an HTML string resource and rendered with Html.fromHtml.
			if(mPhotoDetailImageModel.commentCount>0){
				String str = String.format(getString(R.string.view_all_comment), mPhotoDetailImageModel.commentCount);
                mPhotoViewAllCommentTextView.setText(Html.fromHtml(str));
				mPhotoViewAllCommentTextView.setVisibility(View.VISIBLE);
			}else{
	            mPhotoViewAllCommentTextView.setVisibility(View.GONE);
			}
			if (Utily.isStringEmpty(mPhotoDetailImageModel.name)) {
				mPhotoNameLayout.setVisibility(View.GONE);
			} else {
				mPhotoNameLayout.setVisibility(View.VISIBLE);
				mPhotoNameTextView.setVisibility(View.VISIBLE);
				mPhotoNameTextView.setText(mPhotoDetailImageModel.name);
			}
			if (Utily.isStringEmpty(mPhotoDetailImageModel.model)) {
				mPhotoDeviceModelTextView.setVisibility(View.GONE);
			} else {
				mPhotoDeviceModelTextView.setVisibility(View.VISIBLE);
				mPhotoDeviceModelTextView.setText(getString(R.string.photo_from)+mPhotoDetailImageModel.model);
			}
			// Sets the label from the first-login category list. If no code matches, the text is
			// left unchanged from the previous photo.
			for (int i = 0; i < Global.sLoginReturnParam.photoCategory.size(); i++) {
			    if (mPhotoDetailImageModel.category.equals(Global.sLoginReturnParam.photoCategory.get(i).code)) {
			        mPhotoCategoryTextView.setText(getString(R.string.photo_category) + Global.sLoginReturnParam.photoCategory.get(i).name);
			    }
			}
			// When present, the label is set and then the source author's name is appended as a
			// coloured span, 1.1 times larger and clickable. A click calls onHrefClicked with
			// srcAuthorId. When absent, this view is not touched.
			if (!Utily.isStringEmpty(mPhotoDetailImageModel.srcAuthorName)) {
			    mPhotoDetailShareFrom.setVisibility(View.VISIBLE);
			    mPhotoDetailShareFrom.setText(getString(R.string.photo_share_from));
	            String fromName = mPhotoDetailImageModel.srcAuthorName;
	            SpannableString spStr = new SpannableString(fromName);
	            TextViewWithHref clickSpan = new TextViewWithHref(mPhotoDetailShareFrom, mPhotoDetailImageModel.srcAuthorId, PhotoDetailActivity.this);
	            spStr.setSpan(clickSpan, 0, fromName.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
	            ForegroundColorSpan fcSpan = new ForegroundColorSpan(getResources().getColor(R.color.meeting_item_title_text_color));
	            spStr.setSpan(fcSpan, 0, fromName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	            RelativeSizeSpan rSpan = new RelativeSizeSpan(1.1f);
	            spStr.setSpan(rSpan, 0, fromName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	            mPhotoDetailShareFrom.append(spStr);
			}

			if (!Utily.isStringEmpty(mPhotoDetailImageModel.address)) {
			    mPhotoLocationLayout.setVisibility(View.VISIBLE);
			    mPhotoLocationTextView.setText(mPhotoDetailImageModel.address);
			}
			else {
			    mPhotoLocationLayout.setVisibility(View.GONE); 
			}
            refreshButtonStatus();
		}
	}

	/**
	 * Caps the shown counts. For example, 12345 shows as "10000+" and 9999 shows as "9999".
	 * Callers must have a non-null model.
	 */
	private void refreshButtonStatus() {
            Button commentBtn = (Button)findViewById(R.id.comment_btn);
            int cnt = mPhotoDetailImageModel.commentCount;
            String str = String.valueOf(cnt);
            if (cnt >= 10000) {
                str = "10000+";
            }
            commentBtn.setText(str);
            Button praiseBtn = (Button)findViewById(R.id.praise_btn);
            cnt = mPhotoDetailImageModel.praiseCount;
            str = String.valueOf(cnt);
            if (cnt >= 10000) {
                str = "10000+";
            }
            praiseBtn.setText(str);
	}
	
	@Override
	public void getDataFinished(int errorCode, int listenerId,
			String responseString, DataCache dataCache) {
		endRequestData(errorCode, listenerId, responseString);
	}

	@Override
	public void getImageFinished(int errorCode, Object view, Bitmap bitmap, ImageCache imageCache) {
		Log.d("2222222222222222222222222", "22222222222222222222222222222222");
		if(errorCode==0||bitmap == null){
			((ImageView)view).setImageResource(R.drawable.default_photo1);
		}
	}

	@Override
	public void businessRequestDidFinish(int errorCode, int listenerId, String responseString) {
		Button attentionBtn = (Button)windowAddView.findViewById(R.id.more_attention);
		Button cancelAttentionBtn = (Button)windowAddView.findViewById(R.id.more_cancel_attention);
		
		if(listenerId == HttpRequestID.ATTENTION.ordinal()){
			if(errorCode != 0 && !Utily.isStringEmpty(responseString)){
				try{
					JSONObject obj = new JSONObject(responseString);
					int retcode = obj.getInt("retcode");
					if(retcode == 0){
			            attentionBtn.setVisibility(View.GONE);
		                cancelAttentionBtn.setVisibility(View.VISIBLE);
						Utily.showToast(this, getString(R.string.attention_success));
						mPhotoDetailImageModel.isFollow = 1;
					}
					else {
					    attentionBtn.setVisibility(View.VISIBLE);
	                    cancelAttentionBtn.setVisibility(View.GONE);
						Utily.showToast(this, getString(R.string.attention_fail));
						mPhotoDetailImageModel.isFollow = 0;
					}
				}
				catch(Exception e){
				    attentionBtn.setVisibility(View.VISIBLE);
                    cancelAttentionBtn.setVisibility(View.GONE);
                    Utily.showToast(this, getString(R.string.attention_fail));
                    mPhotoDetailImageModel.isFollow = 0;
				}
			}else{
				attentionBtn.setVisibility(View.VISIBLE);
                cancelAttentionBtn.setVisibility(View.GONE);
                Utily.showToast(this, getString(R.string.attention_fail));
                mPhotoDetailImageModel.isFollow = 0;
			}
		} else if(listenerId == HttpRequestID.UNATTENTION.ordinal()){
		       if(errorCode != 0 && !Utily.isStringEmpty(responseString)){
	                try{
	                    JSONObject obj = new JSONObject(responseString);
	                    int retcode = obj.getInt("retcode");
	                    if(retcode == 0){
	                        attentionBtn.setVisibility(View.VISIBLE);
	                        cancelAttentionBtn.setVisibility(View.GONE);
	                        Utily.showToast(this, getString(R.string.unattention_success));
	                        mPhotoDetailImageModel.isFollow = 0;
	                    }
	                    else {
	                        attentionBtn.setVisibility(View.GONE);
	                        cancelAttentionBtn.setVisibility(View.VISIBLE);
	                        Utily.showToast(this, getString(R.string.unattention_fail));
	                        mPhotoDetailImageModel.isFollow = 1;
	                    }
	                }
	                catch(Exception e){
	                    attentionBtn.setVisibility(View.GONE);
	                    cancelAttentionBtn.setVisibility(View.VISIBLE);
	                    Utily.showToast(this, getString(R.string.unattention_fail));
	                    mPhotoDetailImageModel.isFollow = 1;
	                }
	            }else{
	                attentionBtn.setVisibility(View.GONE);
	                cancelAttentionBtn.setVisibility(View.VISIBLE);
	                Utily.showToast(this, getString(R.string.unattention_fail));
	                mPhotoDetailImageModel.isFollow = 1;
	            }
		} else if(listenerId == HttpRequestID.PRAISE.ordinal()){
			// PRAISE always closes the wait dialog. On retcode 0 it marks the photo praised, adds
			// one and shows the server's message. Parse errors are swallowed without a toast.
			mWaittingDialog.dismiss();
			Button praiseBtn = (Button)findViewById(R.id.praise_btn);
			try{
				JSONObject obj = new JSONObject(responseString);
				int retcode = obj.getInt("retcode");
				if(retcode == 0){
					mPhotoDetailImageModel.isPraise = 1;
					mPhotoDetailImageModel.praiseCount++;
					praiseBtn.setBackgroundResource(R.drawable.frd_btn_up1);
					Utily.showToast(this, obj.getString("retmsg"));
					refreshButtonStatus();
				} else{
					Utily.showToast(this, obj.getString("retmsg"));
				}
			}catch(Exception e){}
		} else if(listenerId == HttpRequestID.UNPRAISE.ordinal()){
			mWaittingDialog.dismiss();
			Button praiseBtn = (Button)findViewById(R.id.praise_btn);
			try{
				JSONObject obj = new JSONObject(responseString);
				int retcode = obj.getInt("retcode");
				if(retcode == 0){
					mPhotoDetailImageModel.isPraise = 0;
					mPhotoDetailImageModel.praiseCount--;
					// Keeps the count from going negative. For example, 0 becomes -1 and is then
					// reset to 0.
					mPhotoDetailImageModel.praiseCount = mPhotoDetailImageModel.praiseCount < 0 ? 0 : mPhotoDetailImageModel.praiseCount; 
					praiseBtn.setBackgroundResource(R.drawable.frd_btn_up);
					Utily.showToast(this, obj.getString("retmsg"));
					refreshButtonStatus();
				} 
			}catch(Exception e){}
		} else if(listenerId == HttpRequestID.FORWARD.ordinal()){
				try {
					JSONObject obj = new JSONObject(responseString);
					int retcode = obj.getInt("retcode");
					String retmsg = obj.getString("retmsg");
					// Both outcomes show the server's retmsg. Only an unparsable reply shows the
					// local forward-fail text.
					if (retcode == 0) {
					    Utily.showToast(this, retmsg);
					} else {
					    Utily.showToast(this, retmsg);
					}
				} catch (Exception e) {
					Utily.showToast(this, getString(R.string.forward_fail));
				}
		}
		else if (listenerId == HttpRequestID.DEL_SHARE_IMG.ordinal()) {
		    if (mWaittingDialog != null) {
		        mWaittingDialog.dismiss();
		    }
            try {
                JSONObject obj = new JSONObject(responseString);
                int retcode = obj.getInt("retcode");
                String retmsg;
                // Uses the local fail text when retmsg is null or absent.
                if (obj.isNull("retmsg")) {
                    retmsg = getString(R.string.del_share_img_fail);
                }
                else {
                    retmsg = obj.getString("retmsg");
                }
                if (retcode == 0) {
                    // Records and removes the current position, then clamps the index. For
                    // example, with ["a","b","c"] and aroundIndex 2: the list becomes ["a","b"],
                    // aroundCount 2, aroundIndex 1. With an empty idAround, aroundCount becomes 0
                    // and the screen goes back.
                    mDeletedIndex.add(aroundIndex);
                    Bundle bundle = new Bundle();
                    bundle.putIntegerArrayList("deletedindex", mDeletedIndex);
                    if (aroundIndex < idAround.size()) {
                        idAround.remove(aroundIndex);
                    }
                    aroundCount = idAround.size();
                    if (aroundCount <= 0) {
                        ActivityManager.back(bundle);
                        return;
                    }
                    if (aroundCount==1) {
                    	canScroll=false;
                    }
                    if (aroundIndex >= aroundCount) {
                        aroundIndex = aroundCount-1;
                    }
                    showArrow();
                    // Loads the photo now at aroundIndex into the same flipper child, with no flip
                    // animation.
                    beginRequestData();
                }
                Utily.showToast(this, retmsg);
            } catch (Exception e) {
                Utily.showToast(this, getString(R.string.del_share_img_fail));
            }
		}
		else if(listenerId==HttpRequestID.DETELECOMMENT.ordinal()){
			try{
				JSONObject obj = new JSONObject(responseString);
				int retcode = obj.getInt("retcode");
				String retmsg = obj.getString("retmsg");
				if(retcode==0){
				    Utily.showToast(this, retmsg);
				    // deleteCommentIndex is a position in the held comments, not in the server's
				    // full list.
				    mPhotoDetailImageModel.comments.remove(deleteCommentIndex);
				    mPhotoDetailImageModel.commentCount--;	
					refreshUI();
		            if(mWaittingDialog != null){
		                mWaittingDialog.dismiss();
		            }	
				}else{
				    Utily.showToast(this, retmsg);
                    if(mWaittingDialog != null){
                        mWaittingDialog.dismiss();
                    }	
				}
			}catch(Exception e){
			    Utily.showToast(this, getString(R.string.detele_fail));
                if(mWaittingDialog != null){
                    mWaittingDialog.dismiss();
                }	
			}
		}
		
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		nowScroll = false;
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		final float xDistance = Math.abs(e1.getX() - e2.getX());
		final float yDistance = Math.abs(e1.getY() - e2.getY());
		
		if (xDistance < yDistance) {
			return true;
		}
		
		// Set for any horizontal fling, even when the edge or canScroll blocks the move.
		nowScroll = true;
		
		if (e1.getX() > e2.getX()) {
		    if(canScroll==true){
		    	if(aroundIndex!=(aroundCount-1)){
		    	    Animation presentationLefttoRight=AnimationUtils.loadAnimation(this, R.anim.push_right_in);  
		            presentationLefttoRight.setAnimationListener(this);
		            flipper.setInAnimation(presentationLefttoRight);  
		  
		            Animation presentationRighttoLeft=AnimationUtils.loadAnimation(this, R.anim.push_right_out);  
		            presentationRighttoLeft.setAnimationListener(this);
		            flipper.setOutAnimation(presentationRighttoLeft);
		            
		            flipper.showNext();
		            aroundIndex++;
		            
		            switch (flipper.getDisplayedChild()) {  
		            case 0:   
		                mPhotoCurr = 0;
		                break;  
		            case 1:   
		                mPhotoCurr = 1;
		                break;  
		            case 2:   
		                mPhotoCurr = 2;
		                break;  
		            default:
		                mPhotoCurr = 0;
		                break;
		            }
		    	}
		   }
		}
		else if (e1.getX() < e2.getX()) {
		    if(canScroll==true){
		    	if(aroundIndex!=0){
		            Animation presentationLefttoRight=AnimationUtils.loadAnimation(this, R.anim.push_left_in);  
		            presentationLefttoRight.setAnimationListener(this);
		            flipper.setInAnimation(presentationLefttoRight);  
		  
		            Animation presentationRighttoLeft=AnimationUtils.loadAnimation(this, R.anim.push_left_out);  
		            presentationRighttoLeft.setAnimationListener(this);
		            flipper.setOutAnimation(presentationRighttoLeft);
		            
		            
		            flipper.showPrevious();
		            aroundIndex--;
		            
		            switch (flipper.getDisplayedChild()) {  
		            case 0:   
		                mPhotoCurr = 0;
		                break;  
		            case 1:   
		                mPhotoCurr = 1;
		                break;  
		            case 2:   
		                mPhotoCurr = 2;
		                break;  
		            default:
		                mPhotoCurr = 0;
		                break;
		            }
		    	}
		    }
		}
		else {
			return false;
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	    if (mPhotoCurr == 0) {
	        mPhoto1.setImageResource(R.drawable.default_photo1);
	        mPhoto2.setImageResource(R.drawable.default_photo1);
	    }
	    else if (mPhotoCurr == 1) {
            mPhoto0.setImageResource(R.drawable.default_photo1);
            mPhoto2.setImageResource(R.drawable.default_photo1);
	    }
	    else if (mPhotoCurr == 2) {
	        mPhoto1.setImageResource(R.drawable.default_photo1);
            mPhoto0.setImageResource(R.drawable.default_photo1);
	    }
		beginRequestData();
		showArrow();
	}
	
	/**
	 * The left arrow hides at index 0 and the right at aroundCount-1, so with one photo both hide.
	 * INVISIBLE keeps their layout space.
	 */
	private void showArrow() {
        findViewById(R.id.arrow_left).setVisibility(View.VISIBLE);
        findViewById(R.id.arrow_right).setVisibility(View.VISIBLE);
        if (aroundIndex == 0) {
            findViewById(R.id.arrow_left).setVisibility(View.INVISIBLE);
        }
        if (aroundIndex == aroundCount-1) {
            findViewById(R.id.arrow_right).setVisibility(View.INVISIBLE);
        }
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onHrefClicked(String href) {
		String authorId = href;
		Intent intent =new Intent(this, OtherInfoActivity.class);
		intent.putExtra("viewer_id", authorId);
		ActivityManager.startActivity(intent, OtherInfoActivity.class.toString());
	}

	/**
	 * These BtnPressedListener callbacks take no action on this screen. Only the three-argument
	 * onDeleteBtnPressed does.
	 */
	@Override
	public void onMoreBtnPressed(View v, int index) {
		
	}

	@Override
	public void onPraiseBtnPressed(int index) {
		
	}

	@Override
	public void onDeleteBtnPressed(int index) {
		
	}

	@Override
	public void onShareToBtnPressed(View v, int index) {
		
	}
}
