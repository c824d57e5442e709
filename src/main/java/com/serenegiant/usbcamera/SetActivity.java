/*
 * Lets the user pick a camera resolution from the preview sizes held in
 * MainActivity.mPreviewSizes, shown in a spinner as "WIDTHxHEIGHT" strings. The Change button
 * parses the selected string into the static resWidth/resHeight fields. It also writes the width
 * and height to two separate SharedPreferences files and saves the spinner position so it can be
 * selected again on the next visit. Return and back both finish this screen and open MainActivity.
 */
package com.serenegiant.usbcamera;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.opcom.carev2.R;

import java.util.ArrayList;

public class SetActivity extends Activity
{
	private static final String TAG = "SettingActivity";

	private ImageView iv_Return;
	private Spinner spin_Resolution;
	private Button btn_Change_Resolution;

	/**
	 * Set only when Change is pressed; being static, other classes can read them without a
	 * reference to this activity.
	 */
	public static int resWidth;
	public static int resHeight;
	/**
	 * Built in the same order as MainActivity.mPreviewSizes, so a spinner position is also an
	 * index into that list.
	 */
	private ArrayList<String> mResParams = new ArrayList<String>();

	private ArrayAdapter<String> mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_setting);
		widgetInit();
	}

	// 初始化所有控件
	private void widgetInit() 
	{
		// 返回主界面按钮
		iv_Return = findViewById(R.id.iv_Return);
		iv_Return.setOnClickListener(clickListener);
		
		// 下拉选择框
		spin_Resolution = findViewById(R.id.spin_resolution);
		
		btn_Change_Resolution = findViewById(R.id.btn_Change_Resolution);
		btn_Change_Resolution.setOnClickListener(clickListener);
		
		// 获取支持的分辨率
		if (MainActivity.mPreviewSizes != null) 
		{
			for (int i = 0; i < MainActivity.mPreviewSizes.size(); i++) 
			{
				// A size of 1280 by 720 becomes "1280x720", the form the Change handler parses
				// back.
				String resolution = "" + MainActivity.mPreviewSizes.get(i).width
						+ "x" + MainActivity.mPreviewSizes.get(i).height;
				mResParams.add(resolution);
			}
		}
		
		mAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, mResParams);

		// 设置下拉列表的风格
		mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// 将adapter添加到spin_Resolution中
		spin_Resolution.setAdapter(mAdapter);

		// 获取默认宽高在Sp中的保存位置
		int defaultResolution = getDefaultResolution();
		// Restores the saved position, or position 0 when none has been saved yet. This assumes
		// the preview size list is in the same order as when the position was stored.
		spin_Resolution.setSelection(defaultResolution);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();

		this.startActivity(new Intent(this, MainActivity.class));
	}

	private View.OnClickListener clickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			switch (v.getId()) 
			{
			case R.id.iv_Return:
				onBackPressed();
				break;

			case R.id.btn_Change_Resolution:
				
				// 获取选中分辨率的索引
				int position = spin_Resolution.getSelectedItemPosition();
				
				// With an empty list nothing is selected, and nothing is changed.
				if (spin_Resolution.getSelectedItem() == null) {
					break;
				}
				String resolution = spin_Resolution.getSelectedItem().toString();
				// The width is the text before the "x" and the height is the text after it. For
				// "1280x720", xIndx is 4, so the width is "1280" and the height is "720".
				int xIndx = resolution.indexOf("x");
				if (!resolution.equals(null)) {
					resWidth = Integer.parseInt(resolution.substring(0, xIndx));
					resHeight = Integer.parseInt(resolution.substring(xIndx+1, resolution.length()));
					setWidth(resWidth);
					setHeight(resHeight);
				}
				
				Toast.makeText(SetActivity.this, "OK", Toast.LENGTH_SHORT).show();
				
				// 默认宽高保存到Sp中
				setDefaultResolution(position);
				break;

			default:
				break;
			}
		}
	};
	
	private void setWidth(int width)
	{
		// Each value lives in its own preferences file whose name matches its key, so anything
		// reading it must use that same file and key. commit writes synchronously, and its boolean
		// result is not checked.
		SharedPreferences preferences = getSharedPreferences("Width", MODE_PRIVATE);
		//利用Editor修改preferences里的值，相当于一个事务  
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("Width", width);
    
        //提交
        editor.commit();
	}
	
	private void setHeight(int height)
	{
		SharedPreferences preferences = getSharedPreferences("Height", MODE_PRIVATE);
		//利用Editor修改preferences里的值，相当于一个事务  
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("Height", height);
    
        //提交
        editor.commit();
	}
	
	/**
	 * Stores the spinner position, not the size, so getDefaultResolution can reselect the same
	 * entry.
	 */
	private void setDefaultResolution(int item)
    {
    	SharedPreferences preferences = getSharedPreferences("DefaultResolution", MODE_PRIVATE);
    	SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("DefaultResolution", item);
    
        //提交
        editor.commit();
    }
	
	private int getDefaultResolution()
    {
    	SharedPreferences preferences = getSharedPreferences("DefaultResolution", MODE_PRIVATE);
    	return preferences.getInt("DefaultResolution", 0);
    }

}
