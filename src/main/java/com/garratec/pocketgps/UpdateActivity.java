package com.garratec.pocketgps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.garratec.update.OnUpdateFinish;
import com.garratec.update.UpdateManager;

/**
 * Runs an update check as soon as it opens and finishes with whatever code the check reports. It
 * builds an update directory under the cache and takes the version XML address from resources,
 * then hands both to UpdateManager.
 */
public class UpdateActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_background);

        String updateDir = getDiskCacheDir() + "/update/";
        String versionXmlUrl = getString(R.string.update_version_xml_url);
        UpdateManager manager = new UpdateManager(this, versionXmlUrl, updateDir);
        manager.setOnFinish(new OnUpdateFinish() {
            @Override
            public void OnFinish(int ret) {
                Intent intent = new Intent();
                // The code passed to OnFinish becomes this activity's result code, with an empty
                // intent.
                setResult(ret, intent);
                finish();
            }
        });
        manager.checkUpdate();
    }

    /**
     * The path returned carries no trailing slash, so onCreate appends "/update/" to it.
     */
    private String getDiskCacheDir() {
        // 外部存储已挂载时优先使用外部缓存目录，否则使用内部缓存目录
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? getExternalCacheDir().getAbsolutePath() : getCacheDir().getAbsolutePath();
    }
}
