package com.draralor.automap;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/** Taps a user makes on the app's navigation. */
final class Taps {

    private Taps() {
    }

    /** Clicks the shown drawer list's item at the adapter position (the header is 0), as a tap on it would. */
    static void drawer(Activity activity, int position) {
        // The first RecyclerView found in the window is taken to be the drawer list.
        RecyclerView items = find(activity.getWindow().getDecorView(), RecyclerView.class);
        // An item that is not laid out has no holder, so this call throws.
        items.findViewHolderForAdapterPosition(position).itemView.performClick();
        Journey.idle();
    }

    /**
     * Depth-first, each view before its children; returns the first match, or null when none.
     */
    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
