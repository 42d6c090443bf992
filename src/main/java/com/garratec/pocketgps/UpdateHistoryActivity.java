/*
 * Shows a release history as an expandable list, with one header row per entry and one numbered
 * line for each change under it. onCreate parses the bundled asset updatehistory.json once into
 * mUpdateList. It then builds an anonymous adapter whose methods read that field on each call
 * instead of copying it. getGroup is the single check on an entry: the child count, the child
 * lookup and both view builders go through it, so a malformed entry gives an empty header with no
 * children rather than an exception.
 */
package com.garratec.pocketgps;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateHistoryActivity extends Activity {

	/**
	 * Holds the parsed "updateHistory" array, or null when the asset cannot be parsed or lacks the
	 * key; every adapter method treats null as zero entries.
	 */
	private JSONArray mUpdateList = null;  // 更新历史列表 
	private ExpandableListAdapter mAdapter = null;  // 列表适配器
	private ExpandableListView mListView = null;  // 更新历史列表视图
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_history);
		
		// 页面返回标题
		findViewById(R.id.img_updatehistory_back).setOnClickListener(mOnBackClick);
		// Both back views share mOnBackClick, which is already set here because field initializers
		// run before onCreate.
		findViewById(R.id.txt_updatehistory_back).setOnClickListener(mOnBackClick);
		
		// 读取更新历史列表
		mUpdateList = getUpdateList();
		
		// 更新历史列表
		mListView = (ExpandableListView)findViewById(R.id.lv_updatehistory);
		// Must run first: mAdapter stays null until setAdapter assigns it, and the next two steps
		// call it.
		setAdapter();
		mListView.setAdapter(mAdapter);
		
		// 默认展开第一个组
		if (mAdapter.getGroupCount() > 0) {
			// Only the first entry opens; if getGroup rejects that entry, it opens as an empty row
			// with no children.
			mListView.expandGroup(0);
		}
	}


	// 返回按钮点击事件
	private View.OnClickListener mOnBackClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	
	// 读取更新历史列表
	private JSONArray getUpdateList() {
		// The expected shape is an object with an "updateHistory" array whose items hold
		// versionCode, versionName, updateTime and a string array updateList.
		String strUpdateList = PubFunc.getLocalAssetsFileContent(this, "updatehistory.json");
		
		// Any parse or type error returns null, so the screen shows an empty list instead of
		// failing.
		try {
			JSONObject result = new JSONObject(strUpdateList);
			if (result.isNull("updateHistory")) return null;
			
			return result.getJSONArray("updateHistory");
		} catch (Exception e) {
			return null;
		}
	}
	
	
	// 设置更新历史列表适配器
	private void setAdapter() {
		mAdapter = new BaseExpandableListAdapter() {
			
			@Override
			public Object getChild(int groupPosition, int childPosition) {
				JSONObject jsGroup = (JSONObject)getGroup(groupPosition);
				if (jsGroup == null) return null;
				
				try {
					// getJSONArray throws when the value is not an array; the catch turns that
					// into null.
					JSONArray jsUpdateList = jsGroup.getJSONArray("updateList");
					if (jsUpdateList == null || jsUpdateList.length() == 0) return null;
					
					if (childPosition > jsUpdateList.length() - 1) return null;
					
					return jsUpdateList.getString(childPosition);
				} catch (Exception e) {
					return null;
				}
			}

			@Override
			public long getChildId(int groupPosition, int childPosition) {
				return childPosition;
			}

			@Override
			public View getChildView(int groupPosition, int childPosition,
					boolean isLastChild, View convertView, ViewGroup parent) {
				String strUpdateItem = (String)getChild(groupPosition, childPosition);
				// A counted line that is empty or unreadable gets an empty row: the list needs a view.
				if (strUpdateItem == null || strUpdateItem.length() == 0) return new View(UpdateHistoryActivity.this);
				
				// A new TextView is built on every call and convertView is ignored, so rows are
				// never recycled.
				TextView txtUpdateItem = new TextView(UpdateHistoryActivity.this);
				txtUpdateItem.setBackgroundColor(Color.rgb(255, 255, 255));
				txtUpdateItem.setPadding(PubFunc.dip2px(UpdateHistoryActivity.this, 10), PubFunc.dip2px(UpdateHistoryActivity.this, 5)
										, PubFunc.dip2px(UpdateHistoryActivity.this, 10), PubFunc.dip2px(UpdateHistoryActivity.this, 5));
				
				// Numbering is one-based: childPosition 0 shows as "1. " followed by the change
				// text.
				int seq = childPosition + 1;
				txtUpdateItem.setText(seq + ". " + strUpdateItem);
				txtUpdateItem.setTextSize(12);
				
				return txtUpdateItem;
			}

			@Override
			public int getChildrenCount(int groupPosition) {
				// Reads the same updateList as getChild, so the count matches the positions
				// getChild can index; rejected entries count 0.
				JSONObject jsGroup = (JSONObject)getGroup(groupPosition);
				if (jsGroup == null) return 0;
				
				try {
					JSONArray jsUpdateList = jsGroup.getJSONArray("updateList");
					if (jsUpdateList == null || jsUpdateList.length() == 0) return 0;
					
					return jsUpdateList.length();
				} catch (Exception e) {
					return 0;
				}
			}

			@Override
			public Object getGroup(int groupPosition) {
				if (mUpdateList == null || mUpdateList.length() == 0) return null;
				try {
					// getJSONObject throws for a position out of range or an item that is not an
					// object, and the catch returns null for both.
					JSONObject jsUpdateItem = mUpdateList.getJSONObject(groupPosition);
					if (jsUpdateItem == null) return null;
					// Entries without versionCode or updateList come back as null.
					// getChildrenCount then gives 0 for them, and getGroupView shows an empty row.
					if (jsUpdateItem.isNull("versionCode") || jsUpdateItem.isNull("updateList")) return null;
					
					return jsUpdateItem;
				} catch (Exception e) {
					return null;
				}
			}

			@Override
			public int getGroupCount() {
				// Counts raw array items, including those getGroup rejects, so group positions
				// match indexes in mUpdateList.
				if (mUpdateList == null) return 0;
				
				return mUpdateList.length();
			}

			@Override
			public long getGroupId(int groupPosition) {
				return groupPosition;
			}

			@Override
			public View getGroupView(int groupPosition, boolean isExpanded,
					View convertView, ViewGroup parent) {
				JSONObject jsGroup = (JSONObject)getGroup(groupPosition);
				if (jsGroup == null) return new View(UpdateHistoryActivity.this);
				
				String strVersionCode = "";
				String strVersionName = "";
				String strUpdateTime = "";
				// The three reads stop at the first missing key: with no versionName, the name and
				// the time both stay "" even if updateTime exists.
				try {
					strVersionCode = jsGroup.getString("versionCode");
					strVersionName = jsGroup.getString("versionName");
					strUpdateTime = jsGroup.getString("updateTime");
				} catch (Exception e) {
				}
				
				// Row layout: arrow at the left, version code right of it, version name right of
				// the code, and update time against the right edge, all centred vertically.
				RelativeLayout llUpdateVersionView = new RelativeLayout(UpdateHistoryActivity.this);
				llUpdateVersionView.setBackgroundResource(R.color.bg_linkus_group);				
				llUpdateVersionView.setPadding(PubFunc.dip2px(UpdateHistoryActivity.this, 10), PubFunc.dip2px(UpdateHistoryActivity.this, 2)
									   , PubFunc.dip2px(UpdateHistoryActivity.this, 10), PubFunc.dip2px(UpdateHistoryActivity.this, 2));
				
				ImageView imgExpandFlag = new ImageView(UpdateHistoryActivity.this);
				// The id lets the version code be placed RIGHT_OF this image, since RelativeLayout
				// rules refer to siblings by id.
				imgExpandFlag.setId(R.id.id_left_image);
				if (!isExpanded) {
					// 未展开
					imgExpandFlag.setImageResource(R.mipmap.arrow_down);
				}else {
					// 已展开
					imgExpandFlag.setImageResource(R.mipmap.arrow_up);
				}			
				RelativeLayout.LayoutParams rlLeft = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);			
				rlLeft.addRule(RelativeLayout.CENTER_VERTICAL);
				llUpdateVersionView.addView(imgExpandFlag, rlLeft);
				
				TextView txtVersionCode = new TextView(UpdateHistoryActivity.this);
				// Set so the version name can anchor to it; txtVersionName gets no id because
				// nothing anchors to it.
				txtVersionCode.setId(R.id.id_version_code);			
				txtVersionCode.getPaint().setFakeBoldText(true);			
				txtVersionCode.setText(strVersionCode);			
				txtVersionCode.setPadding(PubFunc.dip2px(UpdateHistoryActivity.this, 10), 0, 0, 0);
				txtVersionCode.setTextSize(14);		
				RelativeLayout.LayoutParams rlVersionCode = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				rlVersionCode.addRule(RelativeLayout.CENTER_VERTICAL);
				rlVersionCode.addRule(RelativeLayout.RIGHT_OF, imgExpandFlag.getId());
				llUpdateVersionView.addView(txtVersionCode, rlVersionCode);
				
				TextView txtVersionName = new TextView(UpdateHistoryActivity.this);			
				txtVersionName.getPaint().setFakeBoldText(true);
				txtVersionName.setText(strVersionName);
				txtVersionName.setPadding(PubFunc.dip2px(UpdateHistoryActivity.this, 10), 0, 0, 0);
				txtVersionName.setTextSize(14);
				RelativeLayout.LayoutParams rlVersionName = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				rlVersionName.addRule(RelativeLayout.CENTER_VERTICAL);
				rlVersionName.addRule(RelativeLayout.RIGHT_OF, txtVersionCode.getId());
				llUpdateVersionView.addView(txtVersionName, rlVersionName);
				
				TextView txtUpdateTime = new TextView(UpdateHistoryActivity.this);
				txtUpdateTime.setText(strUpdateTime);
				txtUpdateTime.setTextSize(12);
				RelativeLayout.LayoutParams rlUpdateTime = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				rlUpdateTime.addRule(RelativeLayout.CENTER_VERTICAL);
				rlUpdateTime.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				llUpdateVersionView.addView(txtUpdateTime, rlUpdateTime);
				
				return llUpdateVersionView;
			}

			@Override
			public boolean hasStableIds() {
				return false;
			}

			@Override
			public boolean isChildSelectable(int groupPosition, int childPosition) {
				// Returning false makes change lines non-selectable, so they take no selection or
				// child clicks.
				return false;
			}
		};
	}
}
