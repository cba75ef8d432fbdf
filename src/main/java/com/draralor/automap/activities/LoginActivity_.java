/*
 * Subclass of LoginActivity that adds view-change notification and a static intent builder for
 * launching it. onCreate makes this instance's notifier current while init_ and the parent
 * onCreate run, then restores the previous one and sets the login layout. Each setContentView
 * overload notifies listeners right after the view is installed, so view lookups happen only once
 * a layout exists. intent(...) returns an IntentBuilder_ whose startForResult decides whether a
 * fragment, an activity or a plain context starts the screen.
 */
package com.draralor.automap.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.draralor.automap.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LoginActivity_ extends LoginActivity implements HasViews {
	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
		// The layout is set after super.onCreate, and the override below then fires
		// notifyViewChanged.
		setContentView(R.layout.activity_login);
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		// The cast is unchecked, so asking for the wrong view type fails with ClassCastException
		// at the caller.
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

	public static LoginActivity_.IntentBuilder_ intent(Context context) {
		return new LoginActivity_.IntentBuilder_(context);
	}

	public static LoginActivity_.IntentBuilder_ intent(Fragment supportFragment) {
		return new LoginActivity_.IntentBuilder_(supportFragment);
	}

	private void init_(Bundle savedInstanceState) {
	}

	public static class IntentBuilder_
			extends ActivityIntentBuilder<LoginActivity_.IntentBuilder_> {

		private Fragment fragmentSupport_;

		public IntentBuilder_(Context context) {
			super(context, LoginActivity_.class);
		}

		public IntentBuilder_(Fragment fragment) {
			// The fragment's activity is used as the context, so the fragment should be attached
			// when this builder is created.
			super(fragment.getActivity(), LoginActivity_.class);
			fragmentSupport_ = fragment;
		}

		@Override
		public PostActivityStarter startForResult(int requestCode) {
			// When built from a fragment, the result goes to that fragment's onActivityResult
			// instead of the activity's.
			if (fragmentSupport_ != null) {
				fragmentSupport_.startActivityForResult(intent, requestCode, lastOptions);
			} else {
				if (context instanceof Activity) {
					ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
				} else {
					// A context that is not an Activity cannot receive a result, so it starts the
					// screen without the request code.
					context.startActivity(intent);
				}
			}
			return new PostActivityStarter(context);
		}
	}
}
