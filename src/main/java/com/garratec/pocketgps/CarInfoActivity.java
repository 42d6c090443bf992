/*
 * Shows one vehicle's details from the Bundle passed in the carInfo extra and offers monitor and
 * chase actions for it. onCreate wires the title back controls, stores the Bundle in mCarInfo and
 * calls setCarInfo. setCarInfo fills fixed views, derives a fee-status label and colour, and
 * inserts label/value rows and separators into layoutContent. Both action handlers first run
 * CarInfo.isFeeStatusValid on the same three Bundle keys and show a toast instead of navigating
 * when it fails. The monitor path also reads MainActivity.loginUser, which must therefore be set.
 */
package com.garratec.pocketgps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garratec.model.CarInfo;
import com.garratec.model.NewInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CarInfoActivity extends Activity {

	/**
	 * Set once in onCreate before setCarInfo runs; every car field on this screen and both fee
	 * checks read their keys from it.
	 */
	private Bundle mCarInfo = null;
	/**
	 * Filled only by the two Add methods, each of which inserts its new view just before the
	 * container's last child.
	 */
	private LinearLayout layoutContent = null;
	
	/* 监控按钮处理 */
	private View.OnClickListener onBtnMonitorClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// One-slot array used as an out value: it is preset to an empty string, then read back
			// and cast to String as the toast text when the fee check returns false.
			Object[] params = new Object[1];
			params[0] = "";
			
			boolean result = CarInfo.isFeeStatusValid(
					mCarInfo.getInt("feeStatus"), 
					mCarInfo.getInt("accountStatus"), 
					mCarInfo.getString("feeEndTime"), 
					params);
			
			if (!result) {
				// 提示错误信息
				String errMsg = (String)params[0];
				Toast.makeText(CarInfoActivity.this, errMsg, Toast.LENGTH_SHORT).show();
				return;
			}
			
			Intent intent = new Intent(CarInfoActivity.this, CarMonitorActivity.class);
			intent.putExtra("carInfo", mCarInfo);
			intent.putExtra("from", "monitor");
			
			// 在新消息提醒列表中加入监控该车辆的记录
			NewInfo info = new NewInfo(
					CarInfoActivity.this, MainActivity.loginUser.userName);
			info.infoType = NewInfo.INFO_TYPE_CAR;
			info.objID = "" + mCarInfo.getInt("carID");
			info.infoContent = "";
			info.lastVisitTime = new Date();
			info.save();
			
			startActivity(intent);
			// This screen closes after opening the monitor. The chase handler does not call
			// finish, so returning from ChaseActivity lands back here.
			finish();
		}
	};
	
	/* 追运按钮处理 */
	private View.OnClickListener onBtnChaseClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Object[] params = new Object[1];
			params[0] = "";
			
			boolean result = CarInfo.isFeeStatusValid(
					mCarInfo.getInt("feeStatus"), 
					mCarInfo.getInt("accountStatus"), 
					mCarInfo.getString("feeEndTime"), 
					params);
			
			if (!result) {
				// 提示错误信息
				String errMsg = (String)params[0];
				Toast.makeText(CarInfoActivity.this, errMsg, Toast.LENGTH_SHORT).show();
				return;
			}

			Intent intent = new Intent(CarInfoActivity.this, ChaseActivity.class);
			intent.putExtra("carInfo", mCarInfo);
			startActivity(intent);
		}
	};
	
	/* 返回按钮处理 */
	private View.OnClickListener onBackButtonClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	};
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_car_info);
		
		// 返回时显示列表名称
		Intent intent = getIntent();
		// Without a fromActivityTitle extra the back label stays 返回.
		String callFromName = "返回";
		if (intent.hasExtra("fromActivityTitle")) {
			callFromName = intent.getStringExtra("fromActivityTitle");
		}
		
		TextView txtBackTitle = (TextView)findViewById(R.id.txt_title_back);
		txtBackTitle.setText(callFromName);
		txtBackTitle.setOnClickListener(onBackButtonClick);
		
		// 设置布局里的返回图标
		View imgBack = findViewById(R.id.img_title_back);
		imgBack.setOnClickListener(onBackButtonClick);

		mCarInfo =  intent.getBundleExtra("carInfo");
		
		setCarInfo();
		
		// 监控按钮添加事件
		View btnMonitor = findViewById(R.id.btn_monitor);
		btnMonitor.setOnClickListener(onBtnMonitorClick);
		
		// 追运按钮添加事件
		View btnChase = findViewById(R.id.btn_chase);
		btnChase.setOnClickListener(onBtnChaseClick);
	}
	
	private void setCarInfo() {
		
		// 显示车辆图片
		ImageView imgCarInfoLogo = (ImageView) findViewById(R.id.img_car_info_logo);  
		int nResourceId = FragmentGroup.getCarImage(mCarInfo.getString("carType"));
		imgCarInfoLogo.setImageResource(nResourceId);
		
		// 改变状态并显示数据
		TextView txtDeviceType = (TextView) findViewById(R.id.txt_car_info_devicetype_value);
		txtDeviceType.setText(mCarInfo.getString("deviceTypeName"));
		
		TextView txtSim = (TextView) findViewById(R.id.txt_car_info_sim_value);
		txtSim.setText(mCarInfo.getString("SIM"));
		
		TextView txtSim2 = (TextView) findViewById(R.id.txt_car_info_sim2_value);
		txtSim2.setText(mCarInfo.getString("SIM2"));
		
		String runStatus = mCarInfo.getString("runStatus");
		TextView txtRunStatus = (TextView) findViewById(R.id.txt_car_info_runstatus_value);
		txtRunStatus.setText(runStatus);
		// Only the exact string 正常 turns green; any other status keeps the layout's own text
		// colour. The null check keeps equals from being called on a missing value.
		if (runStatus != null) {
			if (runStatus.equals("正常")) // 车辆状态正常时改为绿色
				txtRunStatus.setTextColor(0xff108619);
		}
		
		/* 显示车辆的服务类型 */
		String feeStatusName = "正常";
		int feeStatusColor = 0xff108619;  
		String feeEndTimeTip = "";
		
		// Explicit defaults of 0 mean a missing feeStatus is treated as trial and a missing
		// accountStatus as not lifetime-free.
		int feeStatus = mCarInfo.getInt("feeStatus", 0);
		int accountStatus = mCarInfo.getInt("accountStatus", 0);
		String feeEndTime = mCarInfo.getString("feeEndTime");
		
		// accountStatus 10 overrides feeStatus entirely and shows no end-date tip.
		if (accountStatus == 10) { // 终生免费 
			feeStatusName = "终生免费";
			feeStatusColor = 0xff108619;  // 绿色
		} else {
			// feeStatus 0 (trial) and 1 (paid) split on IsPassedDay. For example, feeStatus 1 with
			// an end date before now gives 欠费 in red with the stop-service date; otherwise it
			// gives 正常 in green with the due date. Values -1, 2 and 3 give fixed red labels
			// without a date.
			switch (feeStatus) {
			case -1:
				feeStatusName = "未安装";
				feeStatusColor = 0xffff0000;  // 红色
				break;
			case 0:
				if (IsPassedDay(feeEndTime)) { // 过期
					feeStatusName = "试用过期";
					feeStatusColor = 0xffff0000;  // 红色
					feeEndTimeTip = "（截止日：" + feeEndTime + "）";
				} else {
					feeStatusName = "试用";
					feeStatusColor = 0xff108619;  // 绿色;
					feeEndTimeTip = "（到期日：" + feeEndTime + "）";
				}
				break;
			case 1:
				if (IsPassedDay(feeEndTime)) { // 过期
					feeStatusName = "欠费";
					feeStatusColor = 0xffff0000;  // 红色
					feeEndTimeTip = "（停止服务日期：" + feeEndTime + "）";
				} else {
					feeStatusName = "正常";
					feeStatusColor = 0xff108619;  // 绿色;
					feeEndTimeTip = "（到期日：" + feeEndTime + "）";
				}
				break;
			case 2: // 停用
				feeStatusName = "停用";
				feeStatusColor = 0xffff0000;  // 红色;
				break;
			case 3: // 销户
				feeStatusName = "销户";
				feeStatusColor = 0xffff0000;  // 红色;
				break;
			// Colour 0 is fully transparent, so an unknown status shows nothing.
			default: // 未知状态不显示
				feeStatusName = "";
				feeStatusColor = 0;
				break;
			}
		}
		
		TextView txtFeeStatus = (TextView) findViewById(R.id.txt_car_info_feestatus_value);
		txtFeeStatus.setText(feeStatusName);
		txtFeeStatus.setTextColor(feeStatusColor);
		
		TextView txtFeeStatusEndTime = (TextView) findViewById(R.id.txt_car_info_feestatus_endtime);
		txtFeeStatusEndTime.setText(feeEndTimeTip);
		
		// 显示车辆的基本信息
		layoutContent = (LinearLayout) findViewById(R.id.ll_carinfo_content);
		// Rows are added in display order: four car fields, a header row, then two contact fields.
		// Separators go only between rows of the same group, with none after color or linkmanTel.
		AddCarInfoElementWithEditor("carNO", mCarInfo.getString("carNO")); // 车牌号
		AddSeperatorLine();
		
		AddCarInfoElementWithEditor("carType", mCarInfo.getString("carType")); // 车辆类型
		AddSeperatorLine();
		
		AddCarInfoElementWithEditor("brand", mCarInfo.getString("brand")); // 品牌
		AddSeperatorLine();
		
		AddCarInfoElementWithEditor("color", mCarInfo.getString("color")); // 颜色
		
		AddCarInfoElementWithEditor("", null); // title
		
		AddCarInfoElementWithEditor("linkman", mCarInfo.getString("linkman")); // 联系人姓名
		AddSeperatorLine();
		
		AddCarInfoElementWithEditor("linkmanTel", mCarInfo.getString("linkmanTel")); // 联系人电话
	}
	
	/** 为车辆信息添加间隔线 */
	private void AddSeperatorLine()
	{
		//分割线
        RelativeLayout v = new RelativeLayout(this);
        // The separator is a 1-pixel-high white strip holding a grey child inset 20 pixels from
        // the left, so the grey line starts indented while white shows at the left edge.
        v.setBackgroundColor(Color.WHITE);
        TextView tvSep = new TextView(this);
        tvSep.setBackgroundColor(0xffdbdbdb);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
        		LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        rlp.setMargins(20, 0, 0, 0);
        v.addView(tvSep, rlp);

        rlp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, 1);
        // Inserting at getChildCount() - 1 keeps the container's last existing child at the
        // bottom, with new rows in call order above it. With an empty container the index is -1,
        // which ViewGroup treats as append.
        layoutContent.addView(
        		v, layoutContent.getChildCount() - 1, rlp);
	}
	
	 /** 给车辆信息扩展区加入信息项 */
	private void AddCarInfoElementWithEditor(String fieldName, Object value) {
		// An empty fieldName marks a group header: value is ignored and the carlist header layout
		// is reused.
		if (fieldName.equals("")) { // 添加title
			LayoutInflater inflater = LayoutInflater.from(CarInfoActivity.this);  
	        View item = inflater.inflate(
	        		R.layout.listview_carlist_header, layoutContent, false); 
	        layoutContent.addView(item, layoutContent.getChildCount() - 1);
		} else {
			LayoutInflater inflater = LayoutInflater.from(CarInfoActivity.this);  
	        View item = inflater.inflate(
	        		R.layout.listview_carinfo_detail, layoutContent, false); 
	        
	        TextView txtLabel = (TextView) item.findViewById(R.id.txt_carinfo_label);
	        txtLabel.setText(getFieldLabel(fieldName));
	        
	        TextView txtValue = (TextView) item.findViewById(R.id.txt_carinfo_value);
	        txtValue.setText((String)value);
	        
	        layoutContent.addView(item, layoutContent.getChildCount() - 1);
		}
        
	}
		
	/** 获取字段名的文字标签 */
	private String getFieldLabel(String fieldName) {
		if(fieldName.equals("carNO")) {
			return "车牌号";
		} else if(fieldName.equals("carType")) {
			return "车辆类型";
		} else if(fieldName.equals("brand")) {
			return "品牌";
		} else if(fieldName.equals("color")) {
			return "颜色";
		} else if(fieldName.equals("linkman")) {
			return "联系人姓名";
		} else if(fieldName.equals("linkmanTel")) {
			return "联系人电话";
		} else {
			return "";
		}
	}
	
	/** 比较某日期是否是过期日期
	 * @param passDay 要判断的日期   yyyy-MM-dd格式
	 */
	@SuppressLint("SimpleDateFormat") 
	private boolean IsPassedDay(String passDay) {
		// The parsed date is the start of that day, so this returns true from the first moment of
		// the end date onwards, not only after that day ends.
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE);  
		// If parsing fails, the epoch stays in date, so an unreadable end date counts as passed.
		Date date = new Date(0);
		
		try {
			date = sdf.parse(passDay);
			Log.d("--", passDay);
		} catch (ParseException e) {
			Log.i("--", e.getMessage());
		}
		
		Date today = new Date(); // 返回当前时间
		if (date.before(today))
			return true;
		else
			return false;
	}

}
