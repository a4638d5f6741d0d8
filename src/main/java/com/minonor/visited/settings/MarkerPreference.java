/*
 * Stores a marker color as an int preference, shows a preview of it in the settings row, and lets
 * the user pick one of eight color swatches in a dialog. The settings fragment calls createDialog,
 * which hands the dialog a reference to this instance's selectMarker. A tapped swatch carries its
 * resolved color in its view tag, and that color flows back through the listener to be persisted
 * and shown in the preview. If the system recreates the dialog without a listener, the dialog
 * finds the preference again under the key "marker_color" in the fragment hosted at R.id.settings.
 */
package com.minonor.visited.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceViewHolder;

import com.minonor.visited.R;

import app.city.ui.MarkerImages;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class MarkerPreference extends DialogPreference {

    /**
     * Set only in onBindViewHolder, and dereferenced by updatePreview and therefore by
     * selectMarker, so both rely on the row having been bound first.
     */
    private ImageView previewImage;
    /**
     * Holds a resolved color int, not a color resource id; it is loaded from the persisted value
     * in onSetInitialValue and replaced on each selection.
     */
    private int selectedMarker;

    public MarkerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_marker);
        setDialogLayoutResource(R.layout.dialog_marker_selection);
    }

    /**
     * The value is persisted before the field and preview change, so the stored preference matches
     * what the row then shows.
     */
    private void selectMarker(int color) {
        persistInt(color);
        selectedMarker = color;
        updatePreview();
    }

    private void updatePreview() {
        Resources r = getContext().getResources();
        previewImage.setImageBitmap(MarkerImages.createPreviewBitmap(r, selectedMarker));
    }

    /**
     * Called from SettingsFragment.onDisplayPreferenceDialog; the method reference ties the new
     * dialog to this preference instance.
     */
    DialogFragment createDialog() {
        return new MarkerDialogFragment(this::selectMarker);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        previewImage = (ImageView) holder.findViewById(R.id.selected_marker);
        updatePreview();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Reads android:defaultValue as an int and falls back to 0 when the attribute is absent.
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        super.onSetInitialValue(defaultValue);
        // A null default becomes 0; a value that is already persisted wins over the default.
        int value = defaultValue == null ? 0 : (Integer) defaultValue;
        selectedMarker = getPersistedInt(value);
    }

    public static class MarkerDialogFragment extends DialogFragment {

        public interface MarkerSelectionListener {
            void onMarkerSelected(int color);
        }

        /**
         * Null when the fragment came through the no-argument constructor, until onMarkerClicked
         * fills it in.
         */
        MarkerSelectionListener listener;

        /**
         * The listener lives only in this field. A fragment that the system recreates, after a
         * rotation or a restore, comes through the no-argument constructor below, and
         * onMarkerClicked finds the listener again.
         */
        MarkerDialogFragment(MarkerSelectionListener listener) {
            this.listener = listener;
        }

        public MarkerDialogFragment() {
        }

        /**
         * id is a color resource id, resolved here to a color int and stored as the view tag, so
         * the click handler reads the final color without another lookup. Weight 1 gives each
         * swatch an equal share of its row.
         */
        private void addMarkerView(int id, ViewGroup parent, Context c) {
            ImageView v = new ImageView(c);
            int color = ContextCompat.getColor(c, id);
            v.setImageBitmap(MarkerImages.createMarkerBitmap(c.getResources(), color));
            v.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            v.setAdjustViewBounds(true);
            v.setTag(color);
            v.setOnClickListener(this::onMarkerClicked);
            parent.addView(v);
        }

        private void onMarkerClicked(View view) {
            // Recreated by the system: the listener is the settings screen's marker preference.
            if (listener == null) {
                // The cast assumes that the fragment in R.id.settings is a
                // PreferenceFragmentCompat holding a MarkerPreference under "marker_color", as
                // SettingsActivity sets up.
                listener = ((PreferenceFragmentCompat) getParentFragmentManager().findFragmentById(R.id.settings))
                        .<MarkerPreference>findPreference("marker_color")::selectMarker;
            }
            listener.onMarkerSelected((Integer) view.getTag());
            dismiss();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Throws if the fragment is no longer attached to an activity.
            Activity a = Objects.requireNonNull(getActivity());

            AlertDialog.Builder builder = new AlertDialog.Builder(a);

            // Inflated with a null parent because AlertDialog.Builder.setView attaches the view
            // later.
            View v = a.getLayoutInflater().inflate(R.layout.dialog_marker_selection, null);

            LinearLayout row1 = v.findViewById(R.id.marker_row_1);
            LinearLayout row2 = v.findViewById(R.id.marker_row_2);

            // List order is the left-to-right order of the swatches; each row holds four.
            List<Integer> color1 = Arrays.asList(
                    R.color.marker_blue,
                    R.color.marker_green,
                    R.color.marker_marine,
                    R.color.marker_orange
            );

            for (Integer c : color1) {
                addMarkerView(c, row1, a);
            }

            List<Integer> color2 = Arrays.asList(
                    R.color.marker_pink,
                    R.color.marker_red,
                    R.color.marker_violet,
                    R.color.marker_yellow
            );

            for (Integer c : color2) {
                addMarkerView(c, row2, a);
            }

            builder.setView(v);
            return builder.create();
        }
    }
}
