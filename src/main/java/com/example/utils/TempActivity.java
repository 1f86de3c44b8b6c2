/*
 * Shows a centred wait message, then on the main thread unpacks data.zip from assets into location
 * 3 and switches to the Unity player activity. onCreate stores itself in the static instance and
 * posts message 1 with a 100 ms delay, so the layout is set before the blocking unzip begins. The
 * handler and launchUnityPlayer both read instance, which onDestroy clears.
 */
package com.example.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayerActivity;

/*临时展示页，首次解压资源时显示等待提示*/

public class TempActivity extends Activity {

    public static TempActivity instance;


    /**
     * Runs on the main looper, so the UI is blocked until extraction and the launch finish.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                SFclass.copyAssetsOnce(instance, "data.zip", 3);
                launchUnityPlayer();
            }
        }
    };

    /**
     * Finishing this activity right after starting the player removes it from the back stack, so
     * pressing back does not return to the wait screen.
     */
    public static void launchUnityPlayer() {
        Intent intent = new Intent(instance, UnityPlayerActivity.class);
        instance.startActivity(intent);
        instance.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.WHITE);

        TextView textView = new TextView(this);
        textView.setText("正在解压资源，请稍后...");
        textView.setTextSize(18);
        textView.setTextColor(Color.BLACK);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(20, 20, 20, 20);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(textView, textParams);

        setContentView(layout);

        handler.sendEmptyMessageDelayed(1, 100);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A message still pending would run with no instance.
        handler.removeMessages(1);
        instance = null;
    }

}
