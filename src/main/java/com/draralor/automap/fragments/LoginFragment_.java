/*
 * A subclass of LoginFragment that uses the AndroidAnnotations notifier to bind its views.
 * onCreate registers the fragment with its own notifier, onCreateView keeps the content view, and
 * onViewCreated fires onViewChanged, which looks up the views by id. onDestroyView then drops
 * every view reference, so the next view creation binds them all again.
 */
package com.draralor.automap.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.draralor.automap.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Binds the login form views and the show-password click, then calls main().
 */
public final class LoginFragment_
    extends LoginFragment
    implements HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // While init_ runs, onViewChangedNotifier_ is the current notifier, so
        // registerOnViewChangedListener adds this fragment to its own notifier. The previous
        // notifier is restored after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // This returns null before onCreateView and after onDestroyView, so lookups at those times
        // find nothing.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view is used if it returns one. Otherwise the login layout is inflated
        // without attaching it to the container, because the fragment manager adds it.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_login, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // These are cleared after super, so no references to the destroyed view tree are kept
        // between view recreations.
        contentView_ = null;
        apiUrl = null;
        btnShowPassword = null;
        login = null;
        password = null;
        btnSignIn = null;
        helpLink = null;
        scrollView = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views can be looked up only from here on, once contentView_ is set; this call runs
        // onViewChanged.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static LoginFragment_.FragmentBuilder_ builder() {
        return new LoginFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A lookup returns null if the layout lacks that id, and only btnShowPassword is checked
        // before use.
        apiUrl = ((EditText) hasViews.internalFindViewById(R.id.apiUrl));
        btnShowPassword = ((ImageButton) hasViews.internalFindViewById(R.id.btnShowPassword));
        login = ((EditText) hasViews.internalFindViewById(R.id.login));
        password = ((EditText) hasViews.internalFindViewById(R.id.password));
        btnSignIn = ((Button) hasViews.internalFindViewById(R.id.btnSignIn));
        helpLink = ((TextView) hasViews.internalFindViewById(R.id.helpLink));
        scrollView = ((ScrollView) hasViews.internalFindViewById(R.id.scrollView));
        if (btnShowPassword!= null) {
            btnShowPassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LoginFragment_.this.btnShowPassword();
                }
            });
        }
        // main runs after every view field is assigned, and again each time the view is recreated.
        main();
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<LoginFragment_.FragmentBuilder_, LoginFragment>
    {
        @Override
        public LoginFragment build() {
            // The builder creates this subclass so that the bindings above take effect, and it
            // passes the builder's arguments on to the new fragment.
            LoginFragment_ fragment_ = new LoginFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
