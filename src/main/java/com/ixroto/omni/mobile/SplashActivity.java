/*
 * Shows a splash layout, then opens MainActivity and finishes. This happens either after one
 * second in the foreground or at once when the content area is tapped.
 */
package com.ixroto.omni.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

public class SplashActivity extends Activity {

  public ImageView splashscreen;
  private static final long SPLASH_DURATION = 1000;

  private Runnable mRunnable;
  private Handler mHandler;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.splash_activity);
    splashscreen = findViewById(R.id.splash_screen);

    mHandler = new Handler();
    mRunnable = () -> {
      Intent intent = new Intent(this, MainActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      startActivity(intent);
      finish();
    };

    findViewById(android.R.id.content).setOnClickListener(v -> dismissSplash());
  }

  @Override
  protected void onResume() {
    super.onResume();
    // onPause removes the pending runnable, so the timer restarts from zero on each resume. If the
    // user leaves before 1000 ms pass, MainActivity does not open until they return.
    mHandler.postDelayed(mRunnable, SPLASH_DURATION);
  }

  @Override
  protected void onPause() {
    super.onPause();
    mHandler.removeCallbacks(mRunnable);
  }

  private void dismissSplash() {
    startActivity(new Intent(this, MainActivity.class));
    // finish leads to onPause, which removes the pending timed launch, so this path starts
    // MainActivity only once.
    finish();
  }
}
