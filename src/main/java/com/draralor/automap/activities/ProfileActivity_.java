package com.draralor.automap.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass of ProfileActivity that adds view-change notification and a static intent builder for
 * launching it. onCreate makes this instance's notifier current around init_ and the parent
 * onCreate, then restores the previous one. Unlike the login screen, it sets no layout itself.
 * Every setContentView overload notifies listeners after the view is installed, whichever code
 * calls it. intent(...) returns an IntentBuilder_ that starts the screen for a result through a
 * fragment, an activity or a plain context.
 */
public final class ProfileActivity_ extends ProfileActivity implements HasViews {
	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		// The cast is unchecked, so a mismatched type parameter throws ClassCastException at the
		// caller's use site.
		return (T) findViewById(id);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	public static ProfileActivity_.IntentBuilder_ intent(Context context) {
		return new ProfileActivity_.IntentBuilder_(context);
	}

	public static ProfileActivity_.IntentBuilder_ intent(Fragment supportFragment) {
		return new ProfileActivity_.IntentBuilder_(supportFragment);
	}

	private void init_(Bundle savedInstanceState) {
	}

	public static class IntentBuilder_
			extends ActivityIntentBuilder<ProfileActivity_.IntentBuilder_> {

		private Fragment fragmentSupport_;

		public IntentBuilder_(Context context) {
			super(context, ProfileActivity_.class);
		}

		public IntentBuilder_(Fragment fragment) {
			// The fragment's activity becomes the context, so the fragment needs to be attached at
			// this point.
			super(fragment.getActivity(), ProfileActivity_.class);
			fragmentSupport_ = fragment;
		}

		@Override
		public PostActivityStarter startForResult(int requestCode) {
			// Starting through the fragment delivers the result to the fragment rather than to its
			// host activity.
			if (fragmentSupport_ != null) {
				fragmentSupport_.startActivityForResult(intent, requestCode, lastOptions);
			} else {
				if (context instanceof Activity) {
					ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
				} else {
					// A context that is not an Activity gets a plain start, and the request code
					// and options are dropped.
					context.startActivity(intent);
				}
			}
			return new PostActivityStarter(context);
		}
	}
}
