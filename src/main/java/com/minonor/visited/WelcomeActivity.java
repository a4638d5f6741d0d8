/*
 * Shows a paged tutorial and closes when the user taps done or skip. onCreate adds three pages to
 * a TutorialAdapter, which keeps three parallel lists of resource ids. For each position,
 * createFragment packs that position's ids into a Bundle that TutorialPageFragment reads back to
 * fill its image, title and text. A TabLayoutMediator links the indicator tabs to the pager, and a
 * page callback shows "done" only on the last page. Pages are added before setAdapter, so the
 * pager and tabs see all three at once.
 */
package com.minonor.visited;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.Objects;

public class WelcomeActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_welcome);
        final TutorialAdapter adapter = new TutorialAdapter(this);
        adapter.addPage(R.drawable.icon_room, R.string.tutorial_map_title, R.string.tutorial_map_text);
        adapter.addPage(R.drawable.icon_photos, R.string.tutorial_photos_title, R.string.tutorial_photos_text);
        adapter.addPage(R.drawable.icon_stats, R.string.tutorial_stats_title, R.string.tutorial_stats_text);
        this.findViewById(R.id.tutorialDone).setOnClickListener(this::onDoneClicked);
        this.findViewById(R.id.tutorialSkip).setOnClickListener(this::onSkipClicked);
        ViewPager2 pager = this.findViewById(R.id.welcomePager);
        pager.setAdapter(adapter);
        // configurePageTab does nothing, so each tab gets no text or icon.
        new TabLayoutMediator(this.findViewById(R.id.welcomeDots), pager, (tab, position) -> configurePageTab(tab, position)).attach();
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                // Only the last page shows "done"; the others show "skip"
                boolean lastPage = position == adapter.getItemCount() - 1;
                findViewById(R.id.tutorialDone).setVisibility(lastPage ? View.VISIBLE : View.GONE);
                findViewById(R.id.tutorialSkip).setVisibility(lastPage ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * Left empty; the mediator only needs one tab created per page.
     */
    private static void configurePageTab(TabLayout.Tab tab, int n) {
    }

    private void onDoneClicked(View view) {
        // Done and skip both just close the activity.
        this.finish();
    }

    private void onSkipClicked(View view) {
        this.finish();
    }

    public static class TutorialPageFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Bundle args = this.getArguments();
            View view = inflater.inflate(R.layout.fragment_welcome, container, false);
            // The keys must match those createFragment writes; the adapter always sets these
            // arguments.
            int drawableId = args.getInt("drawable");
            int titleId = args.getInt("title");
            int textId = args.getInt("text");
            // Throws if the fragment is not attached to a context when its view is created.
            Context context = Objects.requireNonNull(this.getContext());
            Resources res = context.getResources();
            ((ImageView) view.findViewById(R.id.screenImage)).setImageDrawable(res.getDrawable(drawableId));
            ((TextView) view.findViewById(R.id.screenTitle)).setText(res.getString(titleId));
            ((TextView) view.findViewById(R.id.screenText)).setText(res.getString(textId));
            return view;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Lets vector drawables load from resources on older platform versions before the page
            // image is set.
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        }
    }

    public static class TutorialAdapter
            extends FragmentStateAdapter {
        /**
         * The three lists are parallel: index i in each describes page i, and only addPage appends
         * to them.
         */
        ArrayList<Integer> drawableIds = new ArrayList<>();
        ArrayList<Integer> titleIds = new ArrayList<>();
        ArrayList<Integer> textIds = new ArrayList<>();

        TutorialAdapter(FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }

        @Override
        public Fragment createFragment(int position) {
            // A new fragment is built per position; its content comes only from the arguments
            // Bundle.
            Fragment fragment = new TutorialPageFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("drawable", this.drawableIds.get(position));
            bundle.putInt("text", this.textIds.get(position));
            bundle.putInt("title", this.titleIds.get(position));
            fragment.setArguments(bundle);
            return fragment;
        }

        /**
         * Appends to all three lists together, so they always stay the same length.
         */
        void addPage(int drawableId, int titleId, int textId) {
            this.drawableIds.add(drawableId);
            this.titleIds.add(titleId);
            this.textIds.add(textId);
        }

        @Override
        public int getItemCount() {
            // Any list would give the same count, since addPage grows all three together.
            return this.drawableIds.size();
        }
    }
}
