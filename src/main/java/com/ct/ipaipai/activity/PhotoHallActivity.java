/*
 * Runs the photo hall screen, where ten MetroView tiles are observers of this activity and show
 * category data loaded from the photo hall URL. Each response fills rets with key and name pairs
 * and mDatas with the "plaza" models. bindData then folds the models whose code starts with a key
 * into one group model, and gives each tile the model whose code equals the config string named by
 * the tile's description, binding by position when no tile matched. A tile tap opens a chooser for
 * an empty tile, a category list for a group, or a detail screen otherwise. A long press puts
 * every tile into delete mode until the next tap.
 */
package com.ct.ipaipai.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.ct.ipaipai.R;
import com.ct.ipaipai.activitymanager.ActivityManager;
import com.ct.ipaipai.activitymanager.BaseActivity;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.global.HttpRequestID;
import com.ct.ipaipai.model.PhotoHallCatModel;
import com.ct.ipaipai.view.DRScrollView;
import com.ct.ipaipai.view.internal.PullToRefreshBase;
import com.ct.ipaipai.view.photohall.MetroInterface;
import com.ct.ipaipai.view.photohall.MetroInterface.Observer;
import com.ct.ipaipai.view.photohall.MetroView;
import com.ct.ipaipai.view.photohall.MetroView.Mode;
import com.fentelin.config.ContextConfig;
import com.fentelin.datacache.DataCache;
import com.fentelin.datacache.DataCacheListener;
import com.fentelin.json.Json;
import com.fentelin.utily.Utily;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class PhotoHallActivity extends BaseActivity implements
		View.OnClickListener,View.OnLongClickListener,MetroInterface.Observable ,DataCacheListener, PullToRefreshBase.OnRefreshListener {

	private Button mLeftButton;
	private Button mRightButton;
	private ProgressBar mTitleLoadingProgressBar;
	
	private Button mPhotoHallButton;
	private Button mPhotoDynamicButton;
	private Button mPhotoStoryButton;
	
	DRScrollView mScrollView;

	/**
	 * Empty tile whose chooser result is pending; onActivityResult binds the selection to it and
	 * then clears this field.
	 */
	MetroView clickMetroView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_hall);
		mScrollView = (DRScrollView) findViewById(R.id.drScrollView);
		// Pulling the scroll view down calls onRefresh, which reloads the data the same way as
		// onCreate does.
		mScrollView.getRefreshableView().addView(getLayoutInflater().inflate(R.layout.photo_hall_content, null));
		mScrollView.setOnRefreshListener(this);
		
		mLeftButton = (Button) findViewById(R.id.title_leftButton);
		mLeftButton.setText(R.string.search_ok);
		mLeftButton.setBackgroundDrawable(Utily.getStateDrawable(R.drawable.search_image,-1,-1));
		mLeftButton.setVisibility(View.VISIBLE);
		
		mRightButton = (Button) findViewById(R.id.title_rightButton);
		mRightButton.setBackgroundResource(R.drawable.title_refresh_reload);
		mRightButton.setText(R.string.refresh);
		mTitleLoadingProgressBar = (ProgressBar) findViewById(R.id.title_loading);
		findViewById(R.id.tab).setVisibility(View.VISIBLE);
		
		mPhotoHallButton = (Button) findViewById(R.id.left_tab);
		mPhotoDynamicButton = (Button) findViewById(R.id.mid_tab);
		mPhotoStoryButton = (Button) findViewById(R.id.right_tab);

		mPhotoDynamicButton.setOnClickListener(mMenuClickListener);
		mPhotoHallButton.setOnClickListener(mMenuClickListener);
		mPhotoStoryButton.setOnClickListener(mMenuClickListener);
		mLeftButton.setOnClickListener(mMenuClickListener);
		mRightButton.setOnClickListener(mMenuClickListener);

		MetroView tempMetroView = (MetroView) findViewById(R.id.metro0);
		// Registration order sets each tile's index, which bindEvent turns into its description
		// and tryBindData uses for positional binding.
		addObserver(tempMetroView);
		tempMetroView  = (MetroView) findViewById(R.id.metro1);
		addObserver(tempMetroView);
		tempMetroView  = (MetroView) findViewById(R.id.metro2);
		addObserver(tempMetroView);
		tempMetroView  = (MetroView) findViewById(R.id.metro3);
		addObserver(tempMetroView);
		tempMetroView  = (MetroView) findViewById(R.id.metro4);
		addObserver(tempMetroView);
		tempMetroView  = (MetroView) findViewById(R.id.metro5);
		addObserver(tempMetroView);
		tempMetroView  = (MetroView) findViewById(R.id.metro6);
		addObserver(tempMetroView);
		tempMetroView  = (MetroView) findViewById(R.id.metro7);
		addObserver(tempMetroView);
		tempMetroView  = (MetroView) findViewById(R.id.metro8);
		addObserver(tempMetroView);
		tempMetroView  = (MetroView) findViewById(R.id.metro9);
		addObserver(tempMetroView);
		
		// bindEvent must follow the addObserver calls because it only reaches tiles already in
		// obsersers.
		bindEvent();
		
		refresh();
	}
	
	private void tryBindData() {
		int observersSize = obsersers.size();
		int dataSize = mDatas.size();
		if(!bindData()) {
			dataSize = mDatas.size();
			// The count becomes dataSize when there are more tiles than models; otherwise it is
			// one less than the tile count, so the last tile stays unbound. With 10 tiles and 3
			// models, 3 tiles are bound; with 10 tiles and 12 models, 9 are bound.
			int count = Math.min(dataSize, observersSize);
			if(observersSize > dataSize) {
				count = dataSize;
			} else {
				count = observersSize - 1;
			}
			
			for(int i = 0 ; i < count; i++) {
				Observer obj = obsersers.get(i);
				Object dataObj = mDatas.get(i);
				obj.bindData(dataObj);
			}
		}
	}
	
	/**
	 * Pairs a grouping prefix from the response's "key" list with the display name at the same
	 * index in "keyName".
	 */
	private static class Ret {
		String retKey ;
		String retKeyName;
		
		public boolean contains(String code) {
			return code.equals(retKey);
		}
	}
	
	private ArrayList<Ret> rets = new ArrayList<PhotoHallActivity.Ret>();
	
	private void checkRet(String retkey, String retKeyName) {
		//检查是否需要添加其它分组的东东；
		List<PhotoHallCatModel> datas = null;
		PhotoHallCatModel phm = null;
		for(Iterator<PhotoHallCatModel> iterator = mDatas.iterator(); iterator.hasNext();) {
			phm = iterator.next();
			String code = phm.code.trim();
			// The prefix test also matches a code equal to the key, so such a model is folded into
			// the group as well.
			if(code.startsWith(retkey)) {
				if(datas == null) {
					datas = new ArrayList<PhotoHallCatModel>();
				}
				datas.add(phm);
			}
		}
		if(datas != null) {
			//有新类别产生;
			mDatas.removeAll(datas);
			// The group takes its image and url from its first member and keeps all members in
			// mDatas, which is later passed to the category screen.
			PhotoHallCatModel  tmp = datas.get(0);
			phm = new PhotoHallCatModel();
			phm.code = retkey;
			phm.imgUrl = tmp.imgUrl;
			phm.name = retKeyName;
			phm.url = tmp.url ;
			phm.mDatas = (ArrayList<PhotoHallCatModel>) datas;
			// The group goes into the fifth slot, index 4, when at least four models remain; with
			// fewer it is appended. With 2 models left it lands at index 2.
			if(mDatas.size() < 4) {//放最后;
				mDatas.add(phm);
			}else {//放第五格;
				mDatas.add(4, phm);
			}
		}
		
	}
	
	private boolean bindData() {
		int count = obsersers.size();
		boolean hasBind = false;
		for(Ret ret : rets) {
			// Pairs with an empty key or name are skipped, so they produce no group.
			if(TextUtils.isEmpty(ret.retKey) || TextUtils.isEmpty(ret.retKeyName)) {
				
			} else {
				checkRet(ret.retKey ,ret.retKeyName );
			}
		}
		for(int i = 0 ; i < count; i++) {
			Observer obj = obsersers.get(i);
			MetroView metroView = (MetroView) obj.asView();
			// The tile description, such as "code_metroview3", is looked up as a config string,
			// and that string is the category code the tile wants.
			Object data = findDataByCode(ContextConfig.getString(metroView.getDescription(), this));
			if(data != null) {
				metroView.bindData(data);
				hasBind = true;
			}
		}
		// False when no tile found a model under its configured code, which makes tryBindData fall
		// back to binding by position.
		return hasBind;
	}

	private Object findDataByCode(String code) {
		for(Object obj:mDatas) {
			PhotoHallCatModel data = (PhotoHallCatModel) obj;
			if(data.code.equals(code)) {
				return data;
			}
		}
		return null;
	}
	
	private void clearData() {
		for(Observer obser:obsersers) {
			MetroView metroView = (MetroView) obser.asView();
			metroView.clearMetro();
		}
	}
	
	private void bindEvent() {
		int observersSize = obsersers.size();
		for(Observer obser:obsersers) {
			MetroView metroView = (MetroView) obser.asView();
			metroView.setOnClickListener(this);
			metroView.setOnLongClickListener(this);
		}
		
		for(int i = 0; i< observersSize; i++) {
			MetroView metroView = (MetroView) obsersers.get(i).asView();
			// These descriptions are the config keys that bindData resolves to category codes.
			metroView.setDescription("code_metroview" + i);
		}
	}
	
	private View.OnClickListener mMenuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int viewId = v.getId();
			if (viewId == R.id.title_rightButton) {
				//刷新;
				refresh();
				beginRequestData();
			} else if (viewId == R.id.mid_tab) {
				Intent intent = new Intent(PhotoHallActivity.this,
						DynamicActivity.class);
				ActivityManager.startActivity(intent,
						DynamicActivity.class.toString());
				changeTab(mPhotoDynamicButton);
			} else if (viewId == R.id.right_tab) {
				Intent intent = new Intent(PhotoHallActivity.this,
						StoryActivity.class);
				intent.putExtra("fromHallActivity", true);
				ActivityManager.startActivity(intent,
						StoryActivity.class.toString());
				changeTab(mPhotoStoryButton);
			} else if (viewId == R.id.title_leftButton){
				//直接跳至活动查找;
				Intent intent = new Intent(PhotoHallActivity.this,SearchActivity.class);
				intent.putExtra("searchfor", 0);
				ActivityManager.startActivity(intent,
						SearchActivity.class.toString());
			}
		}
	};
	
	/**
	 * Matches only exact keys, which group models carry as their code, so a tap on a group tile is
	 * told apart from a tap on a plain category.
	 */
	private int indexInRet(String code) {
		for(Ret ret:rets) {
			if(TextUtils.isEmpty(ret.retKey)){
				continue;
			}else {
			 if(code.equals(ret.retKey)) {
				 return rets.indexOf(ret);
			 }
			}
			 
		}
		return -1;
	}
	
	@Override
	public void onClick(View v) {
		// While tiles are in delete mode, any tile tap only switches them back to normal mode.
		if(mMode.isDelete()) {
			notifyObservers(Mode.normal);
		}else {
			MetroView metroView = findView(v);
			if(metroView != null) {

				// An empty tile opens the chooser only once models exist; a tile that is still
				// empty and has no data does nothing.
				if(metroView.isEmpty() && !mDatas.isEmpty()) {//是空的且已有数据;
					clickMetroView = metroView;
					Intent intent = new Intent(this, PhotoHallChooser.class);
					intent.putExtra("data", mDatas);
					startActivityForResult(intent, 1333);

				}else{
					PhotoHallCatModel phcm =  metroView.getData();
					if(phcm != null){
						int index = indexInRet(phcm.code);
						if(index >= 0) {//跳到其它类型的检索;
								Intent intent = new Intent(PhotoHallActivity.this,
										PhotoHallCategoryActivity.class);
								intent.putExtra("category", phcm.mDatas);
								intent.putExtra("title", rets.get(index).retKeyName);
								ActivityManager.startActivity(intent,
										PhotoHallCategoryActivity.class.toString());
						}else{
							Intent intent = new Intent(PhotoHallActivity.this,
									PhotoHallCatDetailActivity.class);
							intent.putExtra("title", phcm.name);
							intent.putExtra("code", phcm.code);
							// The category's url is expanded through the app's global Utily, not
							// the imported one, before it is passed to the detail screen.
							String tmpUrl = com.ct.ipaipai.global.Utily.getWholeUrl(phcm.url);
							intent.putExtra("url", tmpUrl);
							ActivityManager.startActivity(intent,
									PhotoHallCatDetailActivity.class.toString());
						}
					}
				}
			}
		}
		
	}
	
	private MetroView findView(View v) {
		for(Observer obj:obsersers) {
			View metroView = obj.asView();
			if(v == obj.asView()) {
				return (MetroView) metroView;
			}
		}
		return null;
	}
	
	
	@Override
	public boolean onLongClick(View v) {
		System.out.println("onLongClick");
		if(mMode.isNormal()) {
			notifyObservers(Mode.delete);
		}
		// Returning true consumes the long press, so no click follows it.
		return true;
	}
	
	//////	================振动集合开始==============
	List<Observer> obsersers = new ArrayList<Observer>();
	Mode mMode = Mode.normal;
	@Override
	public void notifyObservers(Mode mode) {
		// Asking for the current mode again is ignored, so tiles get update only when the mode
		// really changes.
		if(mode == mMode) {
			return;
		}
		for(Observer obser:obsersers)
		{
			obser.update(mode);
		}
		mMode = mode;
	}
	
	@Override
	public void deleteObservers() {
		obsersers.clear();
	}
	
	@Override
	public void addObserver(Observer observer) {
		obsersers.add(observer);
	}
	
	@Override
	public void deleteObserver(Observer observer) {
		obsersers.remove(observer);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		// Only the chooser request started by onClick with code 1333 is handled, and only when it
		// returned a result and a tile is still waiting.
		if(requestCode == 1333 && resultCode == RESULT_OK && data!=null && clickMetroView != null){
			PhotoHallCatModel obj = (PhotoHallCatModel)data.getSerializableExtra("selected");
			if(obj != null) {
				clickMetroView.bindData(obj);
				clickMetroView = null;
			}
		}
	}
	//////	================振动集合结束==============
	
	private ArrayList<PhotoHallCatModel> mDatas = new ArrayList<PhotoHallCatModel>();
	
	@Override
	protected void onDestroy() {
		mDatas.clear();
		// A fresh list replaces the cleared one, so code that keeps the old reference ends up
		// holding an empty list.
		mDatas = new ArrayList<PhotoHallCatModel>();
		super.onDestroy();
	}
	
	private DataCache mDataCache;
	
	private void refresh() {
		notifyObservers(Mode.normal);
		// Each refresh makes a new cache that is forced to load from the network, and it starts a
		// request right away.
		mDataCache = new DataCache();
		mDataCache.setForceFromNet(true);
		beginRequestData();
		changeTab(mPhotoHallButton);
	}
	
	private void beginRequestData() {
		Log.d("-------------->>>>>", "请求开始");
		mRightButton.setVisibility(View.INVISIBLE);
		mTitleLoadingProgressBar.setVisibility(View.VISIBLE);
		String url = com.ct.ipaipai.global.Utily.getWholeUrl(Global.PHOTO_HALL_URL);
		mDataCache.request(this, this,
				HttpRequestID.PHOTO_HALL.ordinal(), url, null);
	}

	private void endRequestData(int errorCode, int listenerId,
			String responseString) {
		mRightButton.setVisibility(View.VISIBLE);
		mTitleLoadingProgressBar.setVisibility(View.GONE);

		// Only errorCode 1 reparses and rebinds; on other codes the tiles keep their current
		// bindings.
		if (errorCode != 0 && errorCode == 1) {
			parserJsonData(responseString);
			refreshUI();
		}
	}

	private void parserJsonData(String responseString) {
		// Both lists are emptied before parsing, so a non-zero retcode or a parse failure leaves
		// no groups or models to bind.
		if(mDatas != null){
			mDatas.clear();
		}
		if(rets != null) {
			rets.clear();
		}
		try {
			JSONObject data = Json.newJsonObject(responseString);
			int retcode = Json.getInteger(data, "retcode", 1);
			if (retcode == 0) {
				String retkey = Json.getString(data, "key", "ahdx");
				String retKeyName = Json.getString(data, "keyName", getString(R.string.photo_hall_category));
				// Keys and names are split on commas and paired by index up to the shorter list.
				// With "a,b,c" and "X,Y", only a→X and b→Y are kept.
				String[] retkeyArray = retkey.split(",");
				String[] retKeyNameArray = retKeyName.split(",");
				int size = 0;
				if(retkeyArray != null && retKeyNameArray != null) {
					size = Math.min(retkeyArray.length, retKeyNameArray.length);
				}
				if(size > 0) {
					for(int i = 0; i < size; i++) {
						Ret ret = new Ret();
						ret.retKey = retkeyArray[i];
						ret.retKeyName = retKeyNameArray[i];
						rets.add(ret);
					}
				}
				
				// The whole list is replaced with the parsed models, and bindData then regroups
				// them.
				mDatas = (ArrayList<PhotoHallCatModel>) Json.getList(data,"plaza", PhotoHallCatModel.class);
			}
		} catch (Exception e) {
		}
	}

	private void refreshUI() {
		tryBindData();
	}

	@Override
	public void getDataFinished(int errorCode, int listenerId,
			String responseString, DataCache cache) {
		Log.d("<<<<<--------------","请求结束");
		endRequestData(errorCode, listenerId, responseString);
		// Finishes the pull-to-refresh on every response, whether or not it succeeded.
		mScrollView.onRefreshComplete();
	}

	private void changeTab(View view) {
		mPhotoDynamicButton.setSelected(false);
		mPhotoHallButton.setSelected(false);
		mPhotoStoryButton.setSelected(false);

		mPhotoDynamicButton.setEnabled(true);
		mPhotoHallButton.setEnabled(true);
		mPhotoStoryButton.setEnabled(true);

		// The selected tab is disabled so that tapping it again does nothing; the other two are
		// enabled again.
		view.setSelected(true);
		view.setEnabled(false);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		changeTab(mPhotoHallButton);
	}
	@Override
	public void onActivityBack(Bundle data) {
		super.onActivityBack(data);
	}

	@Override
	public void onRefresh() {
		refresh();
	}

}
