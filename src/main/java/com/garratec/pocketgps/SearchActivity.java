/*
 * Runs a paged search for a typed key and lists the results, highlighting each match in green.
 * Pressing Go stores the key, and loadData then fetches a page on a worker thread. MyHandler
 * passes the page back to the main thread, where it replaces or extends mListData, the list the
 * adapter shows. mNextLoadItemIndex is shared between worker threads and guarded by the activity's
 * monitor. Tapping a car row checks its fee status, records the visit, opens CarMonitorActivity
 * and closes this screen.
 */
package com.garratec.pocketgps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garratec.model.CarInfo;
import com.garratec.model.NewInfo;
import com.garratec.model.SearchInfo;
import com.garratec.widget.AutoListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SearchActivity extends Activity implements AutoListView.OnRefreshListener, AutoListView.OnLoadListener{
	// 常量定义
	private static final int PACKET_SIZE = 10;
	
	// 控件和变量定义
	private TextView txtCancelSearch;
	private TextView txtGoSearch;
	private ImageView imgClearSearch; 
	private EditText txtSearchKey;
	private AutoListView mListView;
	
	private ContentListAdapter mAdapter = null;
	/**
	 * Backing list handed to the adapter in onCreate; only MyHandler changes it, on the main
	 * thread, and then calls notifyDataSetChanged.
	 */
	private List<SearchInfo> mListData = new ArrayList<SearchInfo>();
	/**
	 * Offset of the next page: refresh resets it to 0 and each fetch adds PACKET_SIZE, so a
	 * refresh followed by two loads fetches offsets 0, 10 and 20.
	 */
	private int mNextLoadItemIndex = 0;
	/**
	 * Set only when Go is pressed; getData and the row highlighting both read it, so typing
	 * without pressing Go changes neither the results nor the colouring.
	 */
	private String mSearchKey = "";
	
	// 事件回调
	private View.OnClickListener cancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	private View.OnClickListener clearClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			txtSearchKey.setText("");
			showImm(true);
		}
	};
	
	private View.OnClickListener goClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Shows the footer that onCreate hid, so it appears only once a search has been run.
			mListView.footer.setVisibility(View.VISIBLE);
			showImm(false);
			// Copied before initData so the worker thread queries with the key as it was when Go
			// was pressed.
			mSearchKey = txtSearchKey.getText().toString();
			initData();
		}
	};
	
	private TextWatcher onSearchKeyChangeListener = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {  
		}  
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {  
		}  
		
		@Override
		public void afterTextChanged(Editable s) {  
			// The clear icon is shown only while the key field holds text.
			if (s.length() == 0) {
				imgClearSearch.setVisibility(View.GONE);
			} else {
				imgClearSearch.setVisibility(View.VISIBLE);
			}
		}
	};
	
	private AdapterView.OnItemClickListener mListViewItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Adapter adapterTmp = parent.getAdapter();
			if (adapterTmp == null) return;
			SearchInfo searchInfo = (SearchInfo)adapterTmp.getItem(position);
			if (searchInfo == null) return;
			// Rows that are not cars skip this block and go straight to closing the screen.
			if (searchInfo.ownObjType == SearchInfo.OBJECT_TYPE_CAR) {
				if (searchInfo.carBuffer == null) {
					return;
				}
				
				CarInfo car = searchInfo.carBuffer;
				Object []outError = new Object[1];
				outError[0] = "";
				// On failure, the check puts the reason text into outError[0]; the toast prefixes
				// it and the screen stays open.
				if (CarInfo.isFeeStatusValidDelay(car.feeStatus, car.accountStatus, car.feeEndTime, outError) == false) {
					String errMsg = "设备" + (String) outError[0];
					Toast.makeText(SearchActivity.this, errMsg, Toast.LENGTH_SHORT).show();
					return;
				} 
				
				// Saves the visit as a car-type record stamped with the current time and keyed by
				// the car's SQL ID as a string, before the monitor screen starts.
				NewInfo info = new NewInfo(SearchActivity.this, MainActivity.loginUser.userName);  // 初始化Info对象时就给userName赋值
				info.infoType = NewInfo.INFO_TYPE_CAR;
				info.lastVisitTime = new Date();
				info.objID = "" + searchInfo.carBuffer.sqlCarID;
				info.save();
				
				Intent intent=new Intent(SearchActivity.this,CarMonitorActivity.class);
				
				// Car fields travel as one bundle under "carInfo"; the boolean isCalcMileage is
				// sent as 1 or 0.
				Bundle bundle = new Bundle();
				bundle.putInt("carID", car.sqlCarID);
				bundle.putString("carNO", car.carNO);
				bundle.putString("carType", car.carType);
				bundle.putString("brand", car.brand);
				bundle.putString("color", car.color);
				bundle.putString("linkman", car.linkman); 
				bundle.putString("linkmanTel", car.linkmanTel);
				bundle.putString("queryPwd", car.queryPwd);
				bundle.putInt("deviceTypeID", car.deviceTypeID);
				bundle.putString("deviceTypeName", car.deviceTypeName);
				bundle.putString("SIM", car.SIM);
				bundle.putString("SIM2", car.SIM2);
				bundle.putInt("isCalcMileage", car.isCalcMileage ? 1 : 0);
				bundle.putInt("feeStatus",car.feeStatus);
	    	    bundle.putString("runStatus",car.runStatus);
	    	    bundle.putInt("accountStatus",car.accountStatus);
	    		bundle.putString("feeEndTime",car.feeEndTime);
	    		bundle.putInt("holdID", car.holdID);
	    		bundle.putString("holdName", car.holdName);
				intent.putExtra("carInfo", bundle);
				
				intent.putExtra("from", "search");
				startActivity(intent);
			}
			// Reached after a car is opened and for every non-car row; the screen closes and
			// MainActivity.fragmentIndexForceToShow is set to 0.
			SearchActivity.this.finish();
			MainActivity.fragmentIndexForceToShow = 0;
		}
	};
	
	/**
	 * Created during field initialisation on the main thread, so its messages are handled there;
	 * MyHandler holds the activity only weakly.
	 */
	private Handler handler = new MyHandler(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_search);
		
		txtCancelSearch = (TextView)findViewById(R.id.txt_search_cancel);
		txtGoSearch = (TextView)findViewById(R.id.txt_search_go);
		imgClearSearch = (ImageView)findViewById(R.id.img_search_clear);
		txtCancelSearch.setOnClickListener(cancelClickListener);
		txtGoSearch.setOnClickListener(goClickListener);
		imgClearSearch.setOnClickListener(clearClickListener);
		
		mListView = (AutoListView) findViewById(R.id.lv_search_content);
		mListView.setPageSize(PACKET_SIZE);
		mListView.setOnItemClickListener(mListViewItemClickListener);
		mAdapter = new ContentListAdapter(SearchActivity.this, mListData);
		mListView.setAdapter(mAdapter);
		mListView.setOnRefreshListener(this);
		mListView.setOnLoadListener(this);
		// Kept hidden until the first search; goClickListener shows it.
		mListView.footer.setVisibility(View.INVISIBLE);
		
		txtSearchKey = (EditText)findViewById(R.id.txt_search_key);
		txtSearchKey.addTextChangedListener(onSearchKeyChangeListener);
		txtSearchKey.requestFocus();
		showImm(true);
	}

	/**
	 * Reads the keyboard state from isActive() and toggles only when it differs from the wanted
	 * state, because toggleSoftInput flips the state rather than setting it.
	 */
	private void showImm(boolean show) {
		InputMethodManager imm = (InputMethodManager) txtSearchKey.getContext()  
		        .getSystemService(Context.INPUT_METHOD_SERVICE);  
		if (show == true && imm.isActive() == true) {
			// 输入法已经是打开状态
			return;
		}
		if (show == false && imm.isActive() == false) {
			// 输入法已经是关闭状态
			return;
		}
		imm.toggleSoftInput(0,   
		        InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	/**
	 * Colours every non-overlapping occurrence of keyword in the view's text, case-sensitively;
	 * with text "aaaa" and key "aa", positions 0 and 2 are coloured.
	 */
	public static void setKeywordColor(TextView textView, String keyword) {
		String text = textView.getText().toString();
		int index = text.indexOf(keyword);
		// An empty key matches everywhere and marks nothing.
		if (index < 0 || keyword.length() == 0) return;
		List<Integer> listStartPosition = new ArrayList<Integer>();
		while (index >= 0) {
			listStartPosition.add(index);
			// Resumes after the whole match, so overlapping matches are skipped: with "aaa" and
			// key "aa" only position 0 is coloured.
			index = text.indexOf(keyword, index + keyword.length());
		}
		// The spans go onto a copy of the text, and the copy is set back once at the end.
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		for (int start : listStartPosition)  {
			ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.rgb(6, 190, 4));
			builder.setSpan(colorSpan, start, start + keyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		textView.setText(builder);
	}
	
	/**
	 * Runs the first search as a refresh, so the offset starts from 0 and the list is replaced.
	 */
	private void initData() {
		loadData(0);
	}
	
	/**
	 * 加载数据
	 * @param type 0 为刷新，1 为加载更多
	 */
	private void loadData(final int type) {
		// Each call starts its own thread, which waits 700 ms before fetching; if interrupted, it
		// logs the exception and still fetches.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(700);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Message msg = handler.obtainMessage();
				msg.what = type;
				
				// One fetch at a time reads and moves the offset and queues its page, so the
				// pages reach the handler in the order of their offsets.
				synchronized (SearchActivity.this) {
					// Type 0 restarts at the first page; type 1 continues from where the last
					// fetch ended.
					if (type == 0) {
						mNextLoadItemIndex = 0;
					}
					msg.obj = getData(mNextLoadItemIndex, PACKET_SIZE);
					// Moved forward inside the lock, so a second fetch waiting on the lock reads
					// the next offset and never repeats this one.
					mNextLoadItemIndex += PACKET_SIZE;
					handler.sendMessage(msg);
				}
			}
		}).start();
	}
	
	@Override
	public void onRefresh() {
		loadData(0);
	}
	
	@Override
	public void onLoad() {
		loadData(1);
	}
	
	/**
	 * 获取分页数据
	 * @param startIndex
	 * @param pageSize
	 */
	private List<SearchInfo> getData(int startIndex, int pageSize) {
		// Runs on the worker thread and searches the logged-in user's objects with the stored key,
		// starting at startIndex and returning at most pageSize items.
		return SearchInfo.searchObject(this, MainActivity.loginUser.userName, mSearchKey, startIndex, pageSize);
	}
	
	private static class MyHandler extends Handler {
		WeakReference<SearchActivity> mSearchActivity;

		public MyHandler(SearchActivity searchActivity) {
			mSearchActivity = new WeakReference<SearchActivity>(searchActivity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			SearchActivity searchActivity = mSearchActivity.get();
			// msg.what carries the loadData type: 0 replaces the list and 1 appends to it.
			List<SearchInfo> result = (List<SearchInfo>) msg.obj;
			switch (msg.what) {
			case 0:
				searchActivity.mListView.onRefreshComplete();
				searchActivity.mListData.clear();
				searchActivity.mListData.addAll(result);
				break;
			case 1:
				searchActivity.mListView.onLoadComplete();
				searchActivity.mListData.addAll(result);
				break;
			}
			// Receives only this page's count, not the list's total length.
			searchActivity.mListView.setResultSize(result.size());
			searchActivity.mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Binds SearchInfo rows from mListData into the car row layout.
	 */
	private class ContentListAdapter extends ArrayAdapter<SearchInfo> {
		private Context mContext;
		private ViewHolder holder;

		public ContentListAdapter(Context context, List<SearchInfo> list) {
			super(context, 0, list);
			mContext = context;
		}

		/**
		 * Builds one labelled line, joined by "\r\n", for each contact, SIM, serial or unit field
		 * that contains the key; if the key matches both the phone and the SIM, the result has two
		 * lines. An empty key matches every field.
		 */
		private String getContentToShow(CarInfo carInfo, String key) {
			StringBuilder sb = new StringBuilder();
			if (carInfo.linkman.indexOf(key) >= 0) {
				sb.append("联系人姓名：" + carInfo.linkman);
			}
			if (carInfo.linkmanTel.indexOf(key) >= 0) {
				if (sb.length() > 0) sb.append("\r\n");
				sb.append("联系电话：" + carInfo.linkmanTel);
			}
			if (carInfo.SIM.indexOf(key) >= 0) {
				if (sb.length() > 0) sb.append("\r\n");
					sb.append("SIM卡号：" + carInfo.SIM);
			}
			if (carInfo.SIM2.indexOf(key) >= 0) {
				if (sb.length() > 0) sb.append("\r\n");
					sb.append("序列号：" + carInfo.SIM2);
			}
			if (carInfo.holdName.indexOf(key) >= 0) {
				if (sb.length() > 0) sb.append("\r\n");
					sb.append("所属单位：" + carInfo.holdName);
			}
			return sb.toString();
		}

		/**
		 * Loads the car by ownObjID on first display and caches it in carBuffer, which the click
		 * handler then reuses. If no car is found, it returns without changing the row's views.
		 */
		private void FillCarSearchInfoView(SearchInfo searchInfo, ViewHolder holder) {
			if (searchInfo.carBuffer == null) {
				List<Integer> listCarID = new ArrayList<Integer>();
				listCarID.add(searchInfo.ownObjID);
				List<CarInfo> listCarInfo = CarInfo.getCarInfoListByCarIDList(
						mContext, MainActivity.loginUser.userName, listCarID);
				if (listCarInfo.size() > 0) {
					searchInfo.carBuffer = listCarInfo.get(0);
				}
			}
			if (searchInfo.carBuffer == null) {
				return;
			}
			// 车辆图标
			int carImage = FragmentGroup.getCarImage(searchInfo.carBuffer.carType);
			holder.carHolder.img.setImageResource(carImage);
			holder.carHolder.carNO.setText(searchInfo.carBuffer.carNO);
			String keyword = mSearchKey;
			setKeywordColor(holder.carHolder.carNO, keyword);
			String content = getContentToShow(searchInfo.carBuffer, keyword);
			// Hidden when the key matched only the plate number, so the row shows just the icon
			// and the plate.
			if (content == null || content.length() == 0) {
				holder.carHolder.carContent.setVisibility(View.GONE);
			} else {
				holder.carHolder.carContent.setText(content);
				setKeywordColor(holder.carHolder.carContent, keyword);
				holder.carHolder.carContent.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SearchInfo curItem;
			curItem = getItem(position);
			Log.d("--", "getView, position: " + position + ",     info: " + curItem.toString());
			if (convertView == null) {
				Log.d("==", "view is null");
				holder = new ViewHolder();
				// Every row takes the car layout, as any row may later be recycled for a car.
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.listview_search_car, parent, false);
				holder.carHolder.carNO = (TextView) convertView.findViewById(R.id.txt_search_car_carno);
				holder.carHolder.carContent = (TextView) convertView.findViewById(R.id.txt_search_car_content);
				holder.carHolder.img = (ImageView) convertView.findViewById(R.id.img_search_car);
				convertView.setTag(holder);
			} else {
				Log.d("==", "view found.");
				holder = (ViewHolder) convertView.getTag();
			}
			// Only car results are bound; other object types return the view with its contents
			// unchanged.
			if (curItem.ownObjType == SearchInfo.OBJECT_TYPE_CAR) {
				FillCarSearchInfoView(curItem, holder);
			}
			return convertView;
		}

		/**
		 * Caches the row's child views so that binding a recycled row skips findViewById.
		 */
		private class ViewHolder {
			ViewHolderCar carHolder = new ViewHolderCar();

			private class ViewHolderCar {
				ImageView img;
				TextView carNO;
				TextView carContent;
			}
		}
	}
}
