/*
 * Starts a stored Intent from a stored Activity when a view is clicked. Any exception from
 * startActivity, such as having no activity to handle the intent, becomes a long toast instead of
 * a crash.
 */
package app.evverex.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.selrovio.evverex.R;

public final class IntentLaunchListener
        implements View.OnClickListener {
    /**
     * Set only by the constructor. Every branch of onClick runs the same code, so its value does
     * not change behaviour.
     */
    public final int mode;
    public final Activity activity;
    public final Intent intent;

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0: {
                try {
                    this.activity.startActivity(this.intent);
                } catch (Exception e) {
                    Toast.makeText(this.activity, R.string.su_hw80_t_openerr, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case 1: {
                try {
                    this.activity.startActivity(this.intent);
                } catch (Exception e) {
                    Toast.makeText(this.activity, R.string.su_hw80_t_openerr, Toast.LENGTH_LONG).show();
                }
                break;
            }
            default: {
                try {
                    this.activity.startActivity(this.intent);
                } catch (Exception e) {
                    Toast.makeText(this.activity, R.string.su_hw80_t_openerr, Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    public IntentLaunchListener(
            Activity activity,
            Intent intent,
            int mode) {
        this.mode = mode;
        this.activity = activity;
        this.intent = intent;
    }
}
