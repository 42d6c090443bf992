/*
 * Lets the user edit a single text value handed in as oldValue and sends back both the original
 * and the trimmed new text, so the caller can tell whether anything changed.
 */
package com.garratec.pocketgps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class InputTextActivity extends Activity {

    private boolean mAllowEmpty = false;
    /**
     * Kept as a field so the save listener can return the value the screen opened with, whatever
     * the user has typed since.
     */
    private String mOldValue = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_text);

        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        final String oldValue = intent.getStringExtra("oldValue");
        mAllowEmpty = intent.getBooleanExtra("allowEmpty", false);

        mOldValue = oldValue;

        TextView txtTitle = (TextView) findViewById(R.id.txt_text_header);
        txtTitle.setText(title);

        TextView txtValue = (TextView) findViewById(R.id.txt_text_value);
        txtValue.setText(oldValue);

        //取消时返回-1，保存时返回0及新旧值
        findViewById(R.id.txt_text_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(-1);
                finish();
            }
        });

        findViewById(R.id.txt_text_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView txtValue = (TextView) findViewById(R.id.txt_text_value);
                // Trimming makes input of only spaces count as empty, so with allowEmpty false it
                // is rejected and the screen stays open with a required-field toast.
                String newVal = txtValue.getText().toString().trim();

                if(!mAllowEmpty && newVal.length() == 0){
                    Toast.makeText(InputTextActivity.this, "该项必填！", Toast.LENGTH_SHORT).show();
                    return;
                }

                Intent intent = new Intent();
                intent.putExtra("oldValue", mOldValue);
                intent.putExtra("newValue", newVal);
                // Callers must test for 0, not RESULT_OK, since RESULT_OK is -1 and here means
                // cancel.
                setResult(0, intent);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // setResult has to come before super.onBackPressed, which finishes the activity and fixes
        // its result.
        setResult(-1);
        super.onBackPressed();

        finish();
    }
}
