package com.draralor.automap.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

import com.draralor.automap.R;

/**
 * Loading indicator of every BaseFragment: a spinner on a transparent, undimmed window. The same
 * instance is shown and dismissed again and again, from the UI thread only.
 */
public class ProgressDialogFragment extends DialogFragment {

    private DialogFragmentListener mListener;
    /**
     * True from a show request until the next dismiss, including while the add is still pending.
     */
    private boolean mShowRequested = false;

    public void setDialogFragmentListener(DialogFragmentListener listener) {
        mListener = listener;
    }

    /**
     * Does nothing when the dialog is already shown or about to be. Allows state loss, because it
     * is called from async callbacks that may arrive after onSaveInstanceState.
     */
    public void showProgressDialog(FragmentManager fm, String tag) {
        if (mShowRequested || isAdded()) {
            return;
        }
        mShowRequested = true;
        // The flag is set before the commit because the add runs later. A second call in between
        // would otherwise add the same fragment again, which FragmentManager rejects.
        fm.beginTransaction().add(this, tag).commitAllowingStateLoss();
    }

    /**
     * Safe when nothing is shown; a show that is still pending is dropped in onStart.
     */
    public void dismissProgressDialog() {
        mShowRequested = false;
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.progress_dialog);
        // Without the transparent background the default dialog background is drawn behind the
        // spinner.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Zero keeps the screen behind the spinner at full brightness.
        dialog.getWindow().setDimAmount(0);
        // Back cancels it only when setCancelable(true) was called; touches outside never do.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Dismissed before the add ran, or restored by the system after recreation with nobody
        // left to dismiss it.
        if (!mShowRequested) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back closes the dialog without going through dismissProgressDialog, so the flag is reset
        // here. Otherwise every later show would return early.
        mShowRequested = false;
        if (mListener != null) {
            mListener.onCancel();
        }
    }
}
