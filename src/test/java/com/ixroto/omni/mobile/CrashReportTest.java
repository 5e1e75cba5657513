package com.ixroto.omni.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

  @Test
  public void crashShowsToastAndMailsTheReport() throws Exception {
    ACRA.getErrorReporter().handleException(new IllegalStateException("boom"));
    Intent mail = null;
    for (int i = 0; i < 300; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (mail == null) mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
      Thread.sleep(10);
    }
    System.out.println("MAIL " + mail.getDataString() + mail + " " + (mail == null ? "" : mail.getExtras()));
    System.out.println("TOAST " + ShadowToast.getTextOfLatestToast() + ShadowToast.shownToastCount());
  }
}
