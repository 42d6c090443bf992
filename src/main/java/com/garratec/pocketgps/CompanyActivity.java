/*
 * Displays the logged-in user's company name, contact person and contact phone, read from
 * MainActivity.loginUser, so that field must be set before this screen opens.
 */
package com.garratec.pocketgps;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class CompanyActivity extends Activity {

	/* 返回按钮处理 */
	private View.OnClickListener mOnBackClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_company);
		
		// 显示公司的基本信息
		TextView txtCompanyName = (TextView)findViewById(R.id.txt_company_name);
		txtCompanyName.setText(MainActivity.loginUser.company);
		
		TextView txtLinkman = (TextView)findViewById(R.id.txt_company_linkman);
		txtLinkman.setText(MainActivity.loginUser.linkman);
		
		TextView txtLinkmantel = (TextView)findViewById(R.id.txt_company_linkmantel);
		txtLinkmantel.setText(MainActivity.loginUser.linkmanTel);
		
		// 添加事件处理
		View imgBack = findViewById(R.id.img_company_back);
		// The back icon and the back text share mOnBackClick, which only finishes this activity.
		imgBack.setOnClickListener(mOnBackClick);
		
		View txtBack = findViewById(R.id.txt_company_back);
		txtBack.setOnClickListener(mOnBackClick);
	}

}
