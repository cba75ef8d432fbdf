/*
 * Edits the server address, login and password. Submitting by button or by pressing Enter
 * normalizes the address and strips spaces from the login, writes both back to the fields, and
 * validates all three. Only valid input replaces the user's profile. The password field can toggle
 * between masked and plain text.
 */
package com.draralor.automap.fragments;

import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.draralor.automap.R;
import com.draralor.automap.User;
import com.draralor.automap.profile.ProfileInfo;
import com.draralor.automap.utils.Utils;

public class ProfileFragment extends BaseFragment {

	/**
	 * Bound by ProfileFragment_.onViewChanged and cleared in its onDestroyView.
	 */
	TextView apiUrl, login;
	EditText password;

	ImageButton btnShowPassword;

	public static ProfileFragment newInstance() {
		return new ProfileFragment_();
	}

	/**
	 * Called after the views are bound; acts only on key-down, so one Enter press submits once.
	 */
	public void init() {
		password.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					addUser();
					return true;
				} else
					return false;
			}
		});
	}

	void addUser() {
		Utils.hideSoftKeyboard(getActivity());

		// нормализовать адрес сервера и убрать пробелы из логина
		String serverUrl = User.prepareServerUrl(apiUrl.getText().toString());
		apiUrl.setText(serverUrl);

		String loginText = login.getText().toString().replace(" ", "");
		login.setText(loginText);

		// Validation gets the normalized address and the login without spaces; invalid input
		// leaves the profile unchanged.
		if (User.checkFieldsValid(serverUrl, loginText, password.getText()
				.toString(), getActivity())) {

			User user = User.getInstance();
			user.changeProfile(
					new ProfileInfo(serverUrl, login.getText().toString(), password.getText()
							.toString(), ""), getActivity());
		}
	}

	protected void btnShowPassword() {
		// Only the plain TYPE_CLASS_TEXT type counts as visible; any other type is switched to
		// plain text.
		if (password.getInputType() == InputType.TYPE_CLASS_TEXT) {
			password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

			// Keeps the masked text in the login field's typeface.
			password.setTypeface(login.getTypeface());

			btnShowPassword.setImageResource(R.drawable.password_make_invisible);
		} else {
			password.setInputType(InputType.TYPE_CLASS_TEXT);
			btnShowPassword.setImageResource(R.drawable.password_make_visible);
		}

		// курсор в конец текста
		password.setSelection(password.getText().length());
	}

	@Override
	public void onPause() {
		super.onPause();
		// Hides the keyboard when leaving the screen.
		Utils.hideSoftKeyboard(getActivity());
	}
}
