/*
 * Extends ProfileFragment to bind its views and wire its buttons. onCreate registers this instance
 * on its own notifier. After the view is created, onViewChanged binds the address, login, password
 * and eye button, attaches the add and show-password clicks, then calls init(). onCreateView
 * inflates fragment_profile when the superclass supplies no view, and onDestroyView clears every
 * bound field. The nested builder returns this class with the arguments it has collected.
 */
package com.draralor.automap.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.draralor.automap.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ProfileFragment_
    extends ProfileFragment
    implements HasViews, OnViewChangedListener
{

    private View contentView_;
    /**
     * Only listeners registered during onCreate are notified when onViewCreated fires it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Made current only around init_ and super.onCreate, then the previous notifier is
        // restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Used only when the superclass returns no view; attaching is left to the container.
            contentView_ = inflater.inflate(R.layout.fragment_profile, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // These fields are null after this, until the next onViewChanged rebinds them.
        apiUrl = null;
        login = null;
        password = null;
        btnShowPassword = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Unlike the other fragments, nothing is loaded here; registering is all that is needed.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged once contentView_ is set.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ProfileFragment_.FragmentBuilder_ builder() {
        return new ProfileFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        apiUrl = ((TextView) hasViews.internalFindViewById(R.id.apiUrl));
        login = ((TextView) hasViews.internalFindViewById(R.id.login));
        password = ((EditText) hasViews.internalFindViewById(R.id.password));
        btnShowPassword = ((ImageButton) hasViews.internalFindViewById(R.id.btnShowPassword));
        // The add button is kept only as a local, since only its click matters.
        View view_btn_addUser = hasViews.internalFindViewById(R.id.btnAddUser);
        if (view_btn_addUser!= null) {
            view_btn_addUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProfileFragment_.this.addUser();
                }
            });
        }
        if (btnShowPassword!= null) {
            btnShowPassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProfileFragment_.this.btnShowPassword();
                }
            });
        }
        // Called last, because init() sets the key listener on the password field just bound.
        init();
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<ProfileFragment_.FragmentBuilder_, ProfileFragment>
    {
        @Override
        public ProfileFragment build() {
            ProfileFragment_ fragment_ = new ProfileFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
