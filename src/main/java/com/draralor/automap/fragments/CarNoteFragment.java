package com.draralor.automap.fragments;

import android.view.View;
import android.widget.TextView;

import com.draralor.automap.AutomapApplication;
import com.draralor.automap.R;

public class CarNoteFragment
        extends BaseFragment
{

    TextView note;

    TextView existDescription;

    private String noteValue;

    /**
     * The note is stored in a field, not in arguments, so it does not survive the fragment being
     * recreated by the system.
     */
    public static CarNoteFragment getInstance(String note)
    {
        CarNoteFragment fragment = new CarNoteFragment_();
        fragment.noteValue = note;

        return fragment;
    }

    public void main()
    {
        mTitle = getString(R.string.title_car_note);

        // For a null or empty note the placeholder description stays visible and the note view is
        // left unchanged.
        if (noteValue != null && !noteValue.isEmpty())
        {
            existDescription.setVisibility(View.GONE);
            note.setText(noteValue);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // After destruction the fragment is handed to the leak watcher so it is reported if still
        // referenced.
        AutomapApplication.getRefWatcher(getActivity()).watch(this);
    }
}
