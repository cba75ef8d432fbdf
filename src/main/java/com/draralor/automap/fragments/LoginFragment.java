/*
 * Sign-in screen that fills the server and login from the current profile, cleans up the entered
 * values and passes them to User.login. The listener it passes sends a metric on success and
 * closes the progress dialog on failure. newInstance creates a LoginFragment_ with an empty
 * argument bundle, and main() sets up the click, key and layout listeners on the view fields. A
 * global-layout listener compares heights to scroll the form to the bottom when the keyboard
 * opens.
 */
package com.draralor.automap.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.draralor.automap.LoginListener;
import com.draralor.automap.Metrics;
import com.draralor.automap.R;
import com.draralor.automap.User;
import com.draralor.automap.activities.HelpActivity;
import com.draralor.automap.models.LoginData;
import com.draralor.automap.profile.ProfileInfo;
import com.draralor.automap.profile.ProfilePrefs;
import com.draralor.automap.utils.Utils;

public class LoginFragment extends BaseFragment {

    @SuppressWarnings("unused")
    private static final String LOG_TAG = LoginFragment.class.getSimpleName();

    EditText apiUrl;

    ImageButton btnShowPassword;

    EditText login;

    EditText password;

    Button btnSignIn;

    TextView helpLink;

    ScrollView scrollView;

    public static LoginFragment newInstance() {
        LoginFragment loginFragment = new LoginFragment_();
        Bundle bundle = new Bundle();
        loginFragment.setArguments(bundle);
        return loginFragment;
    }

    /**
     * Requires all view fields to be assigned. The password field and help link take login's
     * typeface, because a password input type can switch a field to a different typeface.
     */
    public void main() {
        setSavedFieldsValue();
        password.setTypeface(login.getTypeface());
        helpLink.setTypeface(login.getTypeface());
        apiUrl.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }
        });
        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
                Metrics.Methods.sendMetric("OnClick Log in");
            }
        });
        helpLink.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Answers.getInstance().logCustom(new CustomEvent("opening help"));
                Intent intent = new Intent(getActivity(), HelpActivity.class);
                getActivity().startActivity(intent);
            }
        });
        // Pressing Enter on the password field signs in and consumes the event; other keys and
        // key-up events return false and pass through.
        password.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            login();
                            return true;
                    }
                }
                return false;

            }

        });
        setListenerToRootView();
    }

    /**
     * Records that the keyboard opening has already been handled, so the form scrolls once per
     * opening rather than on every layout pass.
     */
    private boolean mIsKeybordOpened = false;

    /**
     * Treats the keyboard as open when the root view is more than 100 px taller than the scroll
     * view. Example: a 1920 px root and a 1100 px scroll view differ by 820, so the first such
     * pass scrolls to the bottom; the flag resets once the difference drops to 100 or less.
     */
    public void setListenerToRootView() {
        final View activityRootView = scrollView;
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int heightDiff = activityRootView.getRootView()
                                .getHeight() - activityRootView.getHeight();
                        if (heightDiff > 100) {
                            if (!mIsKeybordOpened) {
                                // fullScroll(FOCUS_DOWN) can move focus to the bottom field, so
                                // focus in touch mode is switched off around it and then restored.
                                setFieldsFocusable(false);
                                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                                setFieldsFocusable(true);
                                mIsKeybordOpened = true;
                            }
                        } else {
                            if (mIsKeybordOpened) {
                                mIsKeybordOpened = false;
                            }
                        }
                    }
                });
    }

    private void setFieldsFocusable(boolean isFocusable) {
        apiUrl.setFocusableInTouchMode(isFocusable);
        password.setFocusableInTouchMode(isFocusable);
        login.setFocusableInTouchMode(isFocusable);
    }

    @Override
    public void onResume() {
        super.onResume();
        dismissProgressDialog();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Also closed on pause, so the dialog does not stay open after the screen leaves the
        // foreground.
        dismissProgressDialog();
    }

    /**
     * Leaves the fields untouched when the stored server or login is empty. For the demo server
     * and login pair, ProfilePrefs.clear() runs before the fields are filled, and the password
     * field is always emptied.
     */
    private void setSavedFieldsValue() {
        ProfileInfo currentProfile = ProfilePrefs.getCurrentProfile();
        if (currentProfile.getServer().isEmpty() || currentProfile.getLogin().isEmpty()) {
            return;
        }

        if (isDemo()) {
            clearData();
        }
        apiUrl.setText(currentProfile.getServer());
        login.setText(currentProfile.getLogin());
        password.setText("");
    }

    private void clearData() {
        ProfilePrefs.clear();
    }

    /**
     * True only when both the server and the login exactly match the demo resources; the
     * comparison is case-sensitive.
     */
    private boolean isDemo() {
        String demoServer = getResources().getString(R.string.demo_url);
        String demoLogin = getResources().getString(R.string.demo_login);
        ProfileInfo currentProfile = ProfilePrefs.getCurrentProfile();

        return currentProfile.getServer().equals(demoServer) &&
                currentProfile.getLogin().equals(demoLogin);
    }

    /**
     * Cleans up the inputs and writes them back into the fields before validating, so the fields
     * show what is sent. Example: a login of " ab c " becomes "abc"; only space characters are
     * removed, not tabs or other whitespace.
     */
    private void login() {
        Utils.hideSoftKeyboard(getActivity());
        String server = User.prepareServerUrl(apiUrl.getText().toString());
        apiUrl.setText(server);
        String loginName = login.getText().toString();

        // Delete All spaces
        loginName = loginName.replace(" ", "");
        login.setText(loginName);

        String passString = password.getText().toString();
        // The progress dialog and the request start only when checkFieldsValid accepts the values;
        // otherwise nothing more happens here.
        if (User.checkFieldsValid(server, loginName, passString, getActivity())) {
            showProgressDialog();
            LoginData loginData = new LoginData(loginName, password.getText()
                    .toString());
            User.getInstance().login(server, loginData, getActivity(), new LoginListenerWithAnswers(this, server, loginName));
        }
    }

    /**
     * Holds the fragment, server and login from the sign-in attempt. On success it sends a demo or
     * a normal login metric, depending on whether server and login match the demo resources; on
     * failure it only dismisses the fragment's progress dialog.
     */
    public static class LoginListenerWithAnswers implements LoginListener {

        private BaseFragment fragment;
        private String server;
        private String login;

        public LoginListenerWithAnswers(BaseFragment fragment, String server, String login) {
            this.fragment = fragment;
            this.server = server;
            this.login = login;
        }

        @Override
        public void onSuccess() {
            // fragment.getResources() requires the fragment to still be attached when the callback
            // runs.
            String demoServer = fragment.getResources().getString(R.string.demo_url);
            String demoLogin = fragment.getResources().getString(R.string.demo_login);
            if (server.equals(demoServer) && login.equals(demoLogin)) {
                Metrics.Methods.sendMetric("Demo log in");
            } else {
                Metrics.Methods.sendMetric("Log in");
            }
        }

        @Override
        public void onFailure() {
            fragment.dismissProgressDialog();
        }
    }

    /**
     * If the input type is exactly TYPE_CLASS_TEXT, the text is masked again and login's typeface
     * is reapplied; any other type switches to plain visible text. The icon changes to match each
     * state.
     */
    protected void btnShowPassword() {
        if (password.getInputType() == InputType.TYPE_CLASS_TEXT) {
            password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            password.setTypeface(login.getTypeface());
            btnShowPassword.setImageResource(R.drawable.password_make_invisible);
        } else {
            password.setInputType(InputType.TYPE_CLASS_TEXT);
            btnShowPassword.setImageResource(R.drawable.password_make_visible);
        }
        // restore cursor to the last position
        password.setSelection(password.getText().length());
    }


}
