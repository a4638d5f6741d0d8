/*
 * A dialog with two buttons whose click handlers are supplied by its creator; the layout is set
 * and both buttons are wired when the dialog is first created, so the handlers must be passed to
 * the constructor.
 */
package app.premium;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.minonor.visited.R;

public class RewardedVideoDialog extends Dialog {
    private View.OnClickListener watchVideoListener;
    private View.OnClickListener getPremiumListener;

    RewardedVideoDialog(Context context, View.OnClickListener getPremiumListener, View.OnClickListener watchVideoListener) {
        super(context);
        this.watchVideoListener = watchVideoListener;
        this.getPremiumListener = getPremiumListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views can be looked up only after the content view is set; before that, findViewById
        // would find nothing.
        setContentView(R.layout.dialog_rewarded_video);

        this.findViewById(R.id.getPremium).setOnClickListener(getPremiumListener);
        this.findViewById(R.id.watchVideo).setOnClickListener(watchVideoListener);
    }
}
