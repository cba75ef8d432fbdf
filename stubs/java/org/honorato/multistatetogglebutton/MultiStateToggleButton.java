// Stand-in for MultiStateToggleButton: a row of buttons, one for each text of the string array
// given in the layout as app:values, of which one is selected at a time. Written from the app's
// callers; it reads the attribute by name, having no R of its own.
package org.honorato.multistatetogglebutton;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class MultiStateToggleButton extends ToggleButton {

    private static final String RES_AUTO = "http://schemas.android.com/apk/res-auto";

    public MultiStateToggleButton(Context context) {
        this(context, null);
    }

    public MultiStateToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        int valuesId = attrs == null ? 0 : attrs.getAttributeResourceValue(RES_AUTO, "values", 0);
        if (valuesId != 0) {
            CharSequence[] texts = context.getResources().getTextArray(valuesId);
            for (int i = 0; i < texts.length; i++) {
                final int position = i;
                Button button = new Button(context);
                button.setText(texts[i]);
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setValue(position);
                    }
                });
                addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
        }
    }

    /**
     * Selects the button at the position, unselects the others and tells the listener, also when
     * called from code.
     */
    public void setValue(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            Button button = (Button) getChildAt(i);
            button.setSelected(i == position);
            button.setTypeface(null, i == position ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (listener != null)
            listener.onValueChanged(position);
    }
}
