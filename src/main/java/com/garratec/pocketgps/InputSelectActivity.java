/*
 * Shows a wheel picker over string choices passed in by the caller and returns the chosen index as
 * the activity's result code, or -1 when the user cancels or presses back.
 */
package com.garratec.pocketgps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

public class InputSelectActivity extends Activity {

    private String[] mList = null;
    private NumberPicker mPicker = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_select);

        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        Bundle list = intent.getBundleExtra("list");
        int pos = intent.getIntExtra("pos", 0);
        String unit = intent.getStringExtra("unit");
        String note = intent.getStringExtra("note");

        TextView txtTitle = (TextView) findViewById(R.id.txt_select_header);
        txtTitle.setText(title);

        mPicker = (NumberPicker) findViewById(R.id.np_list);
        // The items arrive under the keys item0, item1, … in the list bundle, so its size must
        // equal the number of items and no other keys may be present.
        int count = list.size();
        mList = new String[count];
        for(int i=0; i<count; i++){
            mList[i] = list.getString("item" + i);
        }

        mPicker.setDisplayedValues(mList);
        mPicker.setMinValue(0);
        mPicker.setMaxValue(count - 1);
        // pos is the preselected index and must lie within 0..count-1.
        mPicker.setValue(pos);

        TextView txtUnit = (TextView) findViewById(R.id.txt_select_unit);
        txtUnit.setText(unit);

        TextView txtNote = (TextView) findViewById(R.id.txt_select_note);
        txtNote.setText(note);

        //取消时返回-1，保存时返回所选项的序号
        findViewById(R.id.txt_select_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The caller reads the raw code: -1 is cancel and 0 upward is an index, so the
                // platform constants RESULT_OK (-1) and RESULT_CANCELED (0) do not keep their
                // usual meaning here.
                setResult(-1);
                finish();
            }
        });

        findViewById(R.id.txt_select_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(mPicker.getValue());
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        setResult(-1);
        super.onBackPressed();

        finish();
    }
}
