/*
 * Checks that the crash reporter catches an exception, shows a toast and starts a mail intent that
 * carries the stack trace.
 */
package com.ixroto.omni.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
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
  public void crashShowsTheToastAndMailsTheReport() throws Exception {
    // The reporter must already be the default handler, so that uncaught exceptions on any thread
    // reach it.
    assertSame(ACRA.getErrorReporter(), Thread.getDefaultUncaughtExceptionHandler());

    ACRA.getErrorReporter().handleException(new IllegalStateException("boom"));
    Intent mail = null;
    // The loop polls up to 500 times at 10 ms each, about five seconds, idling the main looper on
    // every pass until both a mail intent and a toast have appeared. A mail intent found early is
    // kept rather than overwritten.
    for (int i = 0; i < 500 && (mail == null || ShadowToast.shownToastCount() == 0); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
      mail = (mail != null) ? mail : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    assertEquals("Omni has stopped. A crash report is being sent.", ShadowToast.getTextOfLatestToast());
    assertEquals(Intent.ACTION_SENDTO, mail.getAction());
    // The at sign in the recipient is percent-encoded in the data string.
    assertEquals("mailto:crash-reports%40company.example", mail.getDataString());
    assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("STACK_TRACE=java.lang.IllegalStateException: boom"));
  }
}
