package com.garratec.notify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garratec.pocketgps.MainActivity;

/**
 * 会话失效的广播接收者: the session-invalid broadcast sends the user back to login.
 */
public class SessionInvalidReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // showLoginActivity clears loginUser, so when several requests fail together only the
        // first broadcast opens the login screen.
        if (MainActivity.loginUser == null) {
            Log.d("--", "[会话失效]已在登录流程中, skip.");
            return;
        }
        Log.d("--", "[会话失效]会话已失效，返回登录页.");
        // MainActivity is singleTask: this brings it back and closes the screens above it, so the
        // login result reaches it.
        Intent main = new Intent(context, MainActivity.class);
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(main);
        MainActivity.showLoginActivity();
    }
}
