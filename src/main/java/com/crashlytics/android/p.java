/*
 * Runnable that builds and shows an alert dialog on the stored activity. The dialog body is a
 * scrollable, auto-linked text view filled from messages.b(). The title and button labels also
 * come from the messages field. A neutral button is always added. The negative and positive
 * buttons are added only when options.d and options.f are set. Each button handler (q, r, s)
 * receives this instance.
 */
package com.crashlytics.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.util.Linkify;
import android.widget.ScrollView;
import android.widget.TextView;

import com.crashlytics.android.internal.aQ;

final class p
  implements Runnable
{
  private Activity activity;
  final Crashlytics b;
  final u a;
  private X messages;
  private aQ options;

  p(Crashlytics crashlytics, Activity activity, u listener, X messages, aQ options)
  {
    this.b = crashlytics;
    this.activity = activity;
    this.a = listener;
    this.messages = messages;
    this.options = options;
  }

  @Override
  public final void run()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
    float density = this.activity.getResources().getDisplayMetrics().density;
    int padding = Crashlytics.access$4800(this.b, density, 5);
    TextView textView = new TextView(this.activity);
    // Web, email, phone and map links in the message become tappable.
    textView.setAutoLinkMask(Linkify.ALL);
    textView.setText(this.messages.b());
    // Medium text appearance is applied after setText, styling the whole message.
    textView.setTextAppearance(this.activity, android.R.style.TextAppearance_Medium);
    textView.setPadding(padding, padding, padding, padding);
    textView.setFocusable(false);
    // The ScrollView keeps long messages readable inside the dialog instead of overflowing it.
    ScrollView scrollView = new ScrollView(this.activity);
    scrollView.setPadding(Crashlytics.access$4800(this.b, density, 14), Crashlytics.access$4800(this.b, density, 2), Crashlytics.access$4800(this.b, density, 10), Crashlytics.access$4800(this.b, density, 12));
    scrollView.addView(textView);
    // With setCancelable(false), pressing back or touching outside does not close the dialog, so
    // the user has to pick a button.
    builder.setView(scrollView).setTitle(this.messages.a()).setCancelable(false).setNeutralButton(this.messages.c(), new q(this));
    if (this.options.d)
    {
      builder.setNegativeButton(this.messages.e(), new r(this));
    }
    if (this.options.f)
    {
      builder.setPositiveButton(this.messages.d(), new s(this));
    }
    // show() creates and displays the dialog's views, so run must execute on the activity's UI
    // thread.
    builder.show();
  }
}
