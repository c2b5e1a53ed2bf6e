package com.crashlytics.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ScrollView;
import android.widget.TextView;

import com.crashlytics.android.internal.aQ;

/**
 * Runnable that builds and shows a non-cancelable dialog from the given messages, with a neutral
 * button always and negative and positive buttons only when the options enable them.
 */
final class p
  implements Runnable
{
  private Activity c;
  final Crashlytics b;
  final u a;
  private X d;
  private aQ e;

  p(Crashlytics paramCrashlytics, Activity paramActivity, u paramListener, X paramMessages, aQ paramOptions)
  {
    this.b = paramCrashlytics;
    this.c = paramActivity;
    this.a = paramListener;
    this.d = paramMessages;
    this.e = paramOptions;
  }

  @Override
  public final void run()
  {
    AlertDialog.Builder localBuilder = new AlertDialog.Builder(this.c);
    q localNeutralListener = new q(this);
    float f = this.c.getResources().getDisplayMetrics().density;
    // Padding values are derived from the screen density so the spacing scales with the display.
    int i = Crashlytics.access$4800(this.b, f, 5);
    TextView localTextView = new TextView(this.c);
    // Mask 15 is the Linkify combination of web, email, phone and map links, so any of these in
    // the message become tappable.
    localTextView.setAutoLinkMask(15);
    localTextView.setText(this.d.b());
    localTextView.setTextAppearance(this.c, android.R.style.TextAppearance_Medium);
    localTextView.setPadding(i, i, i, i);
    // The text view is not focusable so focus stays on the dialog buttons.
    localTextView.setFocusable(false);
    ScrollView localScrollView = new ScrollView(this.c);
    localScrollView.setPadding(Crashlytics.access$4800(this.b, f, 14), Crashlytics.access$4800(this.b, f, 2), Crashlytics.access$4800(this.b, f, 10), Crashlytics.access$4800(this.b, f, 12));
    localScrollView.addView(localTextView);
    // setCancelable(false) means back or an outside touch cannot dismiss it; one of the buttons
    // has to be pressed.
    localBuilder.setView(localScrollView).setTitle(this.d.a()).setCancelable(false).setNeutralButton(this.d.c(), localNeutralListener);
    // The negative button is added only when this option flag is set.
    if (this.e.d)
    {
      r localNegativeListener = new r(this);
      localBuilder.setNegativeButton(this.d.e(), localNegativeListener);
    }
    // The positive button is added only when this option flag is set.
    if (this.e.f)
    {
      s localPositiveListener = new s(this);
      localBuilder.setPositiveButton(this.d.d(), localPositiveListener);
    }
    localBuilder.show();
  }
}
