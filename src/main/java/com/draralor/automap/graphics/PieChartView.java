/*
 * Draws a pie chart of the given values with a dark translucent disc over its middle, so the
 * wedges show as a ring. The constructor turns the values into sweep angles through calculateData,
 * and onDraw draws one wedge per angle, each starting where the previous one ended, in the color
 * at the same index.
 */
package com.draralor.automap.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PieChartView extends View {

    private List<Float> mValueDegree;
    private float mStartAngle = 0;
    private RectF mRectF;
    private RectF mRectCenter;

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mPaintCenter = new Paint(Paint.ANTI_ALIAS_FLAG);

    private List<Integer> mColors;//important, if you have colors

    public PieChartView(List<Float> data, List<Integer> colors, int radius, Context context) {
        super(context);

        // The bounds start at the view's top-left corner and are radius wide and high, so radius
        // is the chart's full width.
        mRectF = new RectF(0, 0, radius, radius);
        // The inner disc covers 0.2 to 0.8 of that size: radius 300 gives 60 to 240, leaving a 60
        // px band of wedges.
        mRectCenter = new RectF((float) (1.2 * radius / 6), (float) (1.2 * radius / 6), (float) (4.8 * radius / 6), (float) (4.8 * radius / 6));

        mValueDegree = new ArrayList<>();
        // calculateData rewrites the caller's list in place, so the data list passed in holds
        // degrees afterwards.
        mValueDegree.addAll(calculateData(data));
        mColors = colors;

        mPaintCenter.setColor(Color.BLACK);
        mPaintCenter.setAlpha(140);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // start angle is accumulated anew on every redraw
        mStartAngle = 0;
        // mColors needs at least as many entries as mValueDegree.
        for (int i = 0; i < mValueDegree.size(); i++) {
            if (i == 0) {
                mPaint.setColor(mColors.get(i));
                canvas.drawArc(mRectF, 0, mValueDegree.get(i), true, mPaint);
            } else {
                mStartAngle += mValueDegree.get(i - 1);
                mPaint.setColor(mColors.get(i));
                canvas.drawArc(mRectF, mStartAngle, mValueDegree.get(i), true, mPaint);
            }
        }
        canvas.drawArc(mRectCenter, 0, 360, true, mPaintCenter);
    }

    public List<Float> calculateData(List<Float> values) {
        float total_value = 0;

        for (Float entry : values) {
            total_value += entry;
        }

        for (int i = 0; i < values.size(); i++) {
            // Each value becomes its share of 360 degrees: values 1 and 3 give a total of 4, so 90
            // and 270. If the values sum to 0, the results are NaN or infinite.
            values.set(i, values.get(i) / total_value * 360);
        }

        return values;
    }
}
