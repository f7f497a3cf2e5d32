/*
 * Lets the user invite people to an activity, either by SMS to phone-book numbers (tab 0) or by
 * in-app private message to followers (tab 1). Contacts come from the contacts provider and
 * followers from a DataCache request; both become People rows shown by PeopleAdapter. Taps toggle
 * selection and, on the contact tab, write numbers into numberEdit, whose edits also filter the
 * list. The title's right button opens an editable copy of the invite template, and sending goes
 * through sendSms or sendMsg, each of which reports the invite count to the server.
 */
package com.ct.ipaipai.activity;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ct.ipaipai.R;
import com.ct.ipaipai.activitymanager.ActivityManager;
import com.ct.ipaipai.activitymanager.BaseActivity;
import com.ct.ipaipai.customcomposite.WaittingDialog;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.global.HttpRequestID;
import com.ct.ipaipai.global.Utily;
import com.ct.ipaipai.listener.TextWatcherListener;
import com.ct.ipaipai.listener.WaitCancelListener;
import com.fentelin.businessrequest.BusinessRequest;
import com.fentelin.businessrequest.BusinessRequestListener;
import com.fentelin.datacache.DataCache;
import com.fentelin.datacache.DataCacheListener;
import com.fentelin.json.Json;

import java.text.CollationKey;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class InviteActivity extends BaseActivity implements
		DataCacheListener, View.OnClickListener, AdapterView.OnItemClickListener,
		WaitCancelListener, BusinessRequestListener,
		TextWatcherListener.TextChangedListener {
	private Button mLeftButton;
	private Button mRightButton;
	private ListView listView;
	private EditText numberEdit;

	private Button tabContact;
	private Button tabAttention;
	/**
	 * 0 is the contact tab and 1 the follower tab; it picks the template to edit, the send path,
	 * and whether taps write into numberEdit.
	 */
	private int tabIndex;

	private EditText edit;
	private String inviteSms;
	private String inviteMsg;
	private String activityId;

	private int count;
	private DataCache mDataCache;
	private PeopleAdapter mAdapter;
	/**
	 * Rows the list view shows: the same object as dataList1, a filtered copy of it, or follower
	 * rows.
	 */
	private List<People> dataList = new ArrayList<People>();
	/**
	 * Full contact list that filtering and selection sync read from; getContact makes it the same
	 * list object as dataList.
	 */
	private List<People> dataList1 = new ArrayList<People>();
	private WaittingDialog mWaittingDialog = new WaittingDialog();
	private EditText key;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_invite);

		// back
		mLeftButton = (Button) findViewById(R.id.title_leftButton);
		mLeftButton.setVisibility(View.VISIBLE);
		mLeftButton.setOnClickListener(this);
		// right
		mRightButton = (Button) findViewById(R.id.title_rightButton);
		mRightButton.setVisibility(View.VISIBLE);
		mRightButton.setOnClickListener(this);
		mRightButton.setText(R.string.invite);

		listView = (ListView) findViewById(R.id.listview);
		mAdapter = new PeopleAdapter(this);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);

		numberEdit = (EditText) findViewById(R.id.number);
		numberEdit.addTextChangedListener(new TextWatcherListener(this,
				numberEdit, null, 140, this));

		tabContact = (Button) findViewById(R.id.tab_contact);
		tabContact.setOnClickListener(this);
		tabAttention = (Button) findViewById(R.id.tab_attention);
		tabAttention.setOnClickListener(this);
		tabIndex = 0;
		tabContact.setSelected(true);
		tabContact.setEnabled(false);

		tabAttention.setSelected(false);
		tabAttention.setEnabled(true);

		Bundle bundle = getIntent().getExtras();
		String name = bundle.getString("activity_name");
		activityId = bundle.getString("activityId");
		inviteSms = Global.sLoginReturnParam.inviteSmsTemplate;
		inviteMsg = Global.sLoginReturnParam.invitePriMsgTemplate;

		// String.valueOf turns a null template into the text null, so String.format does not fail;
		// the activity name then fills the template.
		inviteMsg = String.valueOf(inviteMsg);
		inviteMsg = String.format(inviteMsg, name);
		mDataCache = new DataCache();
		mDataCache.setForceFromNet(true);
		getContact();

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Repeats the onCreate setup for a re-delivered intent; without extras, the previous
		// activity id and templates stay.
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				String name = bundle.getString("activity_name");
				activityId = bundle.getString("activityId");
				inviteSms = Global.sLoginReturnParam.inviteSmsTemplate;
				inviteMsg = Global.sLoginReturnParam.invitePriMsgTemplate;

				inviteMsg = String.valueOf(inviteMsg);
				inviteMsg = String.format(inviteMsg, name);
				mDataCache = new DataCache();
				mDataCache.setForceFromNet(true);
				getContact();
			}

		}

	}

	/**
	 * Builds one row per phone-number row of the provider, so a contact with two numbers appears
	 * twice; empty numbers are skipped, and the shown name becomes e.g. Ann(12345). If the query
	 * gives null or no rows, the list is cleared but refreshUI is not called.
	 */
	private void getContact() {
		dataList.clear();
		// 获取系统内的联系人
		String[] PHONES_PROJECTION = new String[] {
				Phone.DISPLAY_NAME, Phone.NUMBER };

		ContentResolver resolver = InviteActivity.this.getContentResolver();
		Cursor phoneCursor = resolver.query(Phone.CONTENT_URI,
				PHONES_PROJECTION, null, null, null);
		if (phoneCursor != null && phoneCursor.moveToFirst()) {
			// 得到手机号码
			int PHONES_NUMBER_INDEX = phoneCursor
					.getColumnIndexOrThrow(Phone.NUMBER);
			// 得到联系人名称
			int PHONES_DISPLAY_NAME_INDEX = phoneCursor
					.getColumnIndexOrThrow(Phone.DISPLAY_NAME);

			while (true) {
				People p = new People();
				p.numberOrId = phoneCursor.getString(PHONES_NUMBER_INDEX);
				if (!TextUtils.isEmpty(p.numberOrId)) {
					p.name = phoneCursor.getString(PHONES_DISPLAY_NAME_INDEX);
					p.type = 0;
					p.select = false;
					p.name = p.name + "(" + p.numberOrId + ")";
					dataList.add(p);
				}
				if (phoneCursor.isLast()) {
					// dataList1 is pointed at the same list before sorting, so the sort and any
					// later clear of dataList apply to both.
					dataList1 = dataList;
					Collections.sort(dataList, new InviteActivity.CollatorComparator());
					refreshUI();
					break;
				}
				phoneCursor.moveToNext();

			}
		}
	}

	private void refreshUI() {
		mAdapter.setData(dataList);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Keeps the list given to setData by reference without copying. getItem and getItemId return
	 * fixed values, so callers look rows up in dataList by position.
	 */
	private class PeopleAdapter extends BaseAdapter {
		private List<People> data;
		private Context mContext;

		public PeopleAdapter(Context context) {
			mContext = context;
		}

		public void setData(List<People> data) {
			this.data = data;
		}

		@Override
		public int getCount() {
			return data == null ? 0 : data.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			ViewHolder vh = null;
			if (v == null) {
				v = LayoutInflater.from(mContext).inflate(
						R.layout.invite_item, null);
				vh = new ViewHolder();
				vh.name = (TextView) v.findViewById(R.id.name);
				vh.select = (ImageView) v.findViewById(R.id.select);
				v.setTag(vh);
			} else {
				vh = (ViewHolder) v.getTag();
			}
			People p = data.get(position);
			if (p.select) {
				vh.select.setVisibility(View.VISIBLE);
			} else {
				vh.select.setVisibility(View.INVISIBLE);
			}
			vh.name.setText(p.name);
			return v;
		}

		class ViewHolder {
			public TextView name;
			public ImageView select;
		}

	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.title_leftButton) {
			ActivityManager.back(null);
		} else if (id == R.id.title_rightButton) {
			RelativeLayout ll = (RelativeLayout) getLayoutInflater().inflate(
					R.layout.invite_edit, null);
			edit = (EditText) ll.findViewById(R.id.edit);

			edit.addTextChangedListener(new TextWatcherListener(this, edit,
					null, 230, null));

			if (tabIndex == 0) {
				edit.setText(inviteSms);
			} else if (tabIndex == 1) {
				edit.setText(inviteMsg);
			}

			new AlertDialog.Builder(InviteActivity.this)
					.setView(ll)
					.setPositiveButton(getResources().getString(R.string.send),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// The edited text is stored back into the template field
									// before sending, so the next dialog opens with the user's
									// last wording.
									if (tabIndex == 0) {
										inviteSms = edit.getText()
												.toString();
										sendSms();
									} else if (tabIndex == 1) {
										inviteMsg = edit.getText()
												.toString();
										sendMsg();
									}
								}
							})
					.setNegativeButton(getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).show();

		} else if (id == R.id.tab_contact) {
			findViewById(R.id.search).setVisibility(View.VISIBLE);
			tabContact.setSelected(true);
			tabContact.setEnabled(false);

			tabAttention.setSelected(false);
			tabAttention.setEnabled(true);

			tabIndex = 0;
			// Returning to this tab reloads contacts from the provider, which drops earlier
			// selections.
			getContact();

		} else if (id == R.id.tab_attention) {
			findViewById(R.id.search).setVisibility(View.GONE);
			tabContact.setSelected(false);
			tabContact.setEnabled(true);

			tabAttention.setSelected(true);
			tabAttention.setEnabled(false);

			tabIndex = 1;
			// The follower rows arrive later through getDataFinished, where the wait dialog is
			// dismissed.
			mWaittingDialog.show(this, this);

			String url = Utily.getWholeUrl(Global.FOLLOW_URL)
					+ "&viewId="
					+ Global.sLoginReturnParam.uid;
			mDataCache.request(this, this, HttpRequestID.FOLLOW.ordinal(), url,
					null);

		}

	}

	private void sendSms() {
		SmsManager manage = SmsManager.getDefault();
		// 短信内容
		ArrayList<String> texts = manage.divideMessage(inviteSms);
		String sendnumber = numberEdit.getText().toString();
		if ("".equals(sendnumber)) {
			Utily.showToast(InviteActivity.this, getString(R.string.input_number));
		} else {
			List<String> sendcout = new Vector<String>();
			sendnumber = sendnumber.replaceAll("；", ";");
			// Together the patterns accept digit groups separated by semicolons, with an optional
			// trailing one, after full-width semicolons become ASCII: 138;139 and 138;139; pass,
			// while ;138, 138;;139 and numbers with spaces or + do not.
			if (sendnumber.matches("\\d+;(\\d+;)*")|| sendnumber.matches("\\d+")|| sendnumber.matches("(\\d+;)*\\d+")) {// 发送号码只要是数字，“；" 或这无符号隔开
				// split drops the trailing empty piece and the HashSet removes repeats, so
				// 138;139;138; sends to two numbers and count becomes 2; sends follow the set's
				// order, not the input's.
				String[] sendnumb = sendnumber.split(";");
				HashSet<String> hs = new HashSet<String>();
				hs.addAll(Arrays.asList(sendnumb));
				String[] sendnumb1 = hs.toArray(new String[hs.size()]);
				for (int i = 0; i < sendnumb1.length; i++) {
					try {
						manage.sendMultipartTextMessage(sendnumb1[i], null,
								texts, null, null);
					} catch (Exception e) {
						// A failed send returns at once, so no count is reported and no success
						// toast appears.
						return;
					}
					sendcout.add(sendnumb1[i]);
				}
			} else {
				Toast.makeText(InviteActivity.this,
						"你输入的收件人格式不正确，请检查输入", Toast.LENGTH_LONG).show();
				return;
			}
			count = sendcout.size();
			List<NameValuePair> params = new Vector<NameValuePair>();
			params.add(new BasicNameValuePair("activityId", activityId));
			params.add(new BasicNameValuePair("count", count + ""));
			// Listener id 0 is ignored by businessRequestDidFinish, and the success toast is shown
			// without waiting for this reply.
			new BusinessRequest(this).request(this, 0,
					Utily.getWholeUrl(Global.SHARE_TO_CONTACT), params);
			Toast.makeText(InviteActivity.this, R.string.invite_ok, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Joins the ids of the selected rows in dataList with a comma that also follows the last one,
	 * e.g. 12,34, with a local count of 2. The message reply is handled under MSG_SEND, while the
	 * count report uses id 0, as in sendSms.
	 */
	private void sendMsg() {
		String ids = "";
		int count = 0;
		for (int i = 0; i < dataList.size(); i++) {
			People p = dataList.get(i);
			if (p.select) {
				ids += p.numberOrId + ",";
				count++;
			}
		}
		mWaittingDialog.show(this, this);
		List<NameValuePair> params = new Vector<NameValuePair>();
		params.add(new BasicNameValuePair("recipient", ids));
		params.add(new BasicNameValuePair("message", inviteMsg));
		new BusinessRequest(this).request(this, HttpRequestID.MSG_SEND.ordinal(),
				Utily.getWholeUrl(Global.MSG_SEND), params);

		List<NameValuePair> params1 = new Vector<NameValuePair>();
		params1.add(new BasicNameValuePair("activityId", activityId));
		params1.add(new BasicNameValuePair("count", count + ""));
		new BusinessRequest(this).request(this, 0,
				Utily.getWholeUrl(Global.SHARE_TO_CONTACT), params1);
	}

	/**
	 * Code 0 only closes the wait dialog, 1 hands the body to the parser, and any other code
	 * leaves the dialog showing.
	 */
	private void endRequestData(int iRetCode, final int iListenerId,
			String requestResult) {
		if (iRetCode == 0) {
			mWaittingDialog.dismiss();
			return;

		} else if (iRetCode == 1) {
			parserJsonData(requestResult);
		}
	}

	/**
	 * When retcode is 0, refills dataList with the entries of followerPager.pageRecords, each a
	 * type 1 row keyed by user id. A missing retcode counts as 1, and parse errors are swallowed
	 * with no message. Because dataList may be the same object as dataList1, the clear can also
	 * empty the stored contacts.
	 */
	private void parserJsonData(String json) {
		try {
			mWaittingDialog.dismiss();
			JSONObject jsonData = Json.newJsonObject(json);
			int retcode = Json.getInteger(jsonData, "retcode", 1);
			if (retcode == 0) {
				JSONArray user = jsonData.getJSONObject("followerPager")
						.getJSONArray("pageRecords");
				dataList.clear();
				for (int i = 0; i < user.length(); i++) {
					People p = new People();
					JSONObject objUser = user.getJSONObject(i);
					p.name = objUser.getString("nickname");
					p.numberOrId = objUser.getString("id");
					p.select = false;
					p.type = 1;
					dataList.add(p);
				}
				refreshUI();
				return;
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void getDataFinished(int iRetCode, int iListenerId, String json,
			DataCache dataCache) {
		endRequestData(iRetCode, iListenerId, json);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view,
			int position, long arg3) {
		// Selection is toggled by replacing the row with a copy whose flag is flipped; the copy
		// keeps the same numberOrId String object.
		if (!dataList.get(position).select) {
			People p = new People();
			p.name = dataList.get(position).name;
			p.numberOrId = dataList.get(position).numberOrId;
			p.type = dataList.get(position).type;
			p.select = true;
			dataList.set(position, p);

			// The == check compares String references, so it pairs rows that share that object and
			// copies the flag into dataList1.
			for (int i = 0; i < dataList1.size(); i++) {
				for (int j = 0; j < dataList.size(); j++) {
					if (dataList1.get(i).numberOrId == dataList.get(j).numberOrId) {
						dataList1.get(i).select = dataList.get(j).select;
					}
				}
			}
			if (tabIndex == 0) {
				String numberString = numberEdit.getText().toString();
				String number = dataList.get(position).numberOrId;
				if (dataList.get(position).select) {
					// Unfinished text after the last semicolon is dropped before the number is
					// appended: 138;13 becomes 138; and then 138;139;.
					if (numberString != null && numberString.length() > 0
							&& !numberString.endsWith(";")) {
						String s[] = numberString.split(";");
						String endnum = s[s.length - 1];
						numberString = numberString.substring(0,
								numberString.length() - (endnum.length()));
					}
					numberEdit.setText(numberString + number + ";");
					numberEdit.setSelection(numberEdit.getText().toString()
							.length());
				}
			}
		} else {
			People p = new People();
			p.name = dataList.get(position).name;
			p.numberOrId = dataList.get(position).numberOrId;
			p.type = dataList.get(position).type;
			p.select = false;
			dataList.set(position, p);
			for (int i = 0; i < dataList1.size(); i++) {
				for (int j = 0; j < dataList.size(); j++) {
					if (dataList1.get(i).numberOrId == dataList.get(j).numberOrId) {
						dataList1.get(i).select = dataList.get(j).select;
					}
				}
			}
			if (tabIndex == 0) {
				String numberString = numberEdit.getText().toString();
				String number = dataList.get(position).numberOrId;
				if (!dataList.get(position).select) {
					// Removes every occurrence of the number followed by a semicolon: 138;139;
					// becomes 138;.
					numberString = numberString.replace(number + ";", "");
					numberEdit.setText(numberString);
					numberEdit.setSelection(numberEdit.getText().toString()
							.length());
				}
			}

		}
		System.out.println(dataList.size());
		// After each tap on the contact tab the view goes back to the full list, dropping any
		// active filter.
		if (tabIndex == 0) {
			dataList = dataList1;
		}
		refreshUI();
	}

	@Override
	public void businessRequestDidFinish(int iRetCode, int iListenerId,
			String sResponse) {
		// Only the private-message reply is handled. With a zero return code or an empty body the
		// dialog closes without a toast; otherwise retcode 0 shows success, and any other value, a
		// missing retcode or bad JSON shows failure.
		if (iListenerId == HttpRequestID.MSG_SEND.ordinal()) {
			mWaittingDialog.dismiss();
			if (iRetCode != 0 && !TextUtils.isEmpty(sResponse)) {
				try {
					JSONObject jsonData = Json.newJsonObject(sResponse);
					int retcode = Json.getInteger(jsonData, "retcode", 1);
					if (retcode != 0) {
						Toast.makeText(this, R.string.invite_fail, Toast.LENGTH_LONG)
								.show();
					} else {
						Toast.makeText(this, R.string.invite_ok, Toast.LENGTH_LONG)
								.show();
					}
				} catch (Exception e) {
					Toast.makeText(this, R.string.invite_fail, Toast.LENGTH_LONG)
							.show();
				}
			}
		}
	}

	@Override
	public void onWaittingCancel() {
	}

	/**
	 * Filters on the part after the last semicolon, so numbers already entered don't narrow the
	 * list: 138;Ann filters on Ann. split drops trailing empty pieces, so 138; filters on 138,
	 * while a lone ; yields an empty array and an empty keyword that matches everyone. The check
	 * is a case-sensitive contains on name or number, and it fills a new list so dataList1 stays
	 * whole.
	 */
	private void filterContact(String keyword) {
		keyword = keyword.replaceAll("；", ";");
		String s[] = keyword.split(";");
		// 只按最后一个分号之后的内容过滤
		String lastKeyword = s.length > 0 ? s[s.length - 1] : "";
		dataList = new ArrayList<People>();
		for (int i = 0; i < dataList1.size(); i++) {
			People people = dataList1.get(i);
			if (people.name.contains(lastKeyword) || people.numberOrId.contains(lastKeyword)) {
				dataList.add(people);
			}
		}
		// An empty field shows dataList1 itself, not a copy, so later changes to dataList reach
		// the full list again.
		if ("".equals(keyword) || keyword == null || keyword.length() == 0) {
			dataList = dataList1;
		}
		mAdapter.setData(dataList);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Orders rows by name with the default locale's Collator rather than raw char codes; because
	 * names end with the bracketed number, equal names are ordered by that number text.
	 */
	public class CollatorComparator implements Comparator {
		Collator collator = Collator.getInstance();

		@Override
		public int compare(Object element1, Object element2) {
			People item1 = (People) element1;
			CollationKey key1 = collator.getCollationKey(item1.name);
			People item2 = (People) element2;
			CollationKey key2 = collator.getCollationKey(item2.name);
			return key1.compareTo(key2);
		}
	}

	@Override
	public void afterTextChanged(Editable e) {
		String keyword = e.toString();
		filterContact(keyword);

	}

	/**
	 * numberOrId holds a phone number for type 0 rows and a user id for type 1 rows; select marks
	 * a chosen row.
	 */
	public class People {
		public String name;
		public String numberOrId;
		public int type;
		public boolean select;
	}

}
