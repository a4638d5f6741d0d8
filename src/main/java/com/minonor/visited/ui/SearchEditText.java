/*
 * Adds a debounced search listener to an edit text. Every text change cancels any pending timer
 * and calls onSearchStarted at once. After each edit, a new Timer schedules onSearchQuery after
 * the given delay, so only the last edit within that delay reaches the query. onSearchQuery runs
 * on the Timer's background thread, not the UI thread.
 */
package com.minonor.visited.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.Timer;
import java.util.TimerTask;

public class SearchEditText extends AppCompatEditText  {

    /**
     * Replaced on every edit; only the most recent timer can still fire.
     */
    private Timer debounceTimer;

    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDebouncedTextListener(SearchCallback callback, final long delay) {
        this.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // skip the search after each letter and only execute it when the user stopped
                // typing.
                if (debounceTimer != null) {
                    // Example: with a 300 ms delay, typing "a" and then "b" within 300 ms cancels
                    // the query for "a", so only "ab" is queried.
                    debounceTimer.cancel();
                }

                callback.onSearchStarted();
            }

            @Override
            public void afterTextChanged(final Editable s) {
                debounceTimer = new Timer();
                debounceTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Reads the editable when the timer fires, so the query holds the text at
                        // that moment.
                        callback.onSearchQuery(s.toString());
                    }
                }, delay);
            }
        });
    }

    public interface SearchCallback {
        void onSearchStarted();
        void onSearchQuery(String query);
    }
}
