/*
 * Counts down and, on each tick, writes the stored text and the remaining seconds onto a button.
 * On expiry it calls finish() on the outer object's this$0.
 */
package mech.fortress.tower.defense.hero.war;

import android.os.CountDownTimer;
import android.widget.Button;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

class Adumliuito$4$1 extends CountDownTimer
{

    final Adumliuito$4 outer;
    final Button button;
    final CharSequence text;

    Adumliuito$4$1(Adumliuito$4 outer, long millisInFuture, long countDownInterval, Button button, CharSequence text)
    {
        super(millisInFuture, countDownInterval);
        this.outer = outer;
        this.button = button;
        this.text = text;
    }

    public void onFinish()
    {
        outer.this$0.finish();
    }

    // Shows the label together with the remaining whole seconds.
    public void onTick(long millisUntilFinished)
    {
        // Adding 1 rounds up, because toSeconds truncates. For example, 2500 ms left shows 3, and
        // the last sub-second tick shows 1 instead of 0.
        button.setText(String.format(Locale.getDefault(), Adumliuito.¢¢ºµ(1677), text,
                Long.valueOf(TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + 1L)));
    }
}
