/*
 * Shows a two-button dialog whose variant comes from the "t" argument. Variant 0 asks the user to
 * rate the app, and Yes opens the store page for this package. Variant 1 shows the rate_feedback
 * question, and Yes opens a form page. Both buttons cancel the dialog afterwards.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.minonor.visited.R;

public class RateDialogFragment extends DialogFragment {

    int variant = 0;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_rate, null);

        builder.setView(view);

        // The fragment must be created with arguments; if "t" is missing, Bundle.getInt returns 0
        // and the rating variant is used.
        variant = getArguments().getInt("t");
        TextView question = view.findViewById(R.id.question);
        TextView buttonYes = view.findViewById(R.id.button_yes);
        TextView buttonNo = view.findViewById(R.id.button_no);
        // Variant 0 keeps the question text set in the layout.
        if (variant == 1) question.setText(R.string.rate_feedback);

        buttonYes.setOnClickListener(v -> onPositiveClick(v));
        buttonNo.setOnClickListener(v -> onNegativeClick(v));

        // Create the AlertDialog object and return it
        return builder.create();
    }

    private void onPositiveClick(View v) {

        if (variant == 0) {
            var uri = Uri.parse("market://details?id=" + getActivity().getApplicationContext().getPackageName());
            Intent intento = new Intent(Intent.ACTION_VIEW, uri);
            // NO_HISTORY keeps the store screen off the back stack, and MULTIPLE_TASK with
            // NEW_DOCUMENT opens it in its own task.
            intento.addFlags(
                    Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
            );
            try {
                startActivity(intento);
            } catch (ActivityNotFoundException anf) {
                // Used when no installed app handles the market scheme; the same package id is
                // then opened as a web store URL.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getApplicationContext().getPackageName())));
            }
        }
        if (variant == 1) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://docs.google.com/forms/d/YOUR_FORM_ID/viewform"));
            startActivity(i);
        }
        // Runs for both variants after the action is started.
        getDialog().cancel();//To dismiss it

    }

    private void onNegativeClick(View v) {
        getDialog().cancel();
    }
}
