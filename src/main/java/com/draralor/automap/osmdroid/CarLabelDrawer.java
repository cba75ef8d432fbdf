/*
 * Draws a car's map label as a bitmap: a white box with a grey border, a pointer image above it, a
 * dot in the organization's colour and the car number as text. Each label is cached by GLONASS id.
 * createLabelBitmap looks up the organization and puts the number and colour into fields.
 * createBitmap then sizes the bitmap from the measured text, binds mCanvas to it and runs the draw
 * steps, which all read those shared fields. The constructor must set the text paint, density and
 * top padding first, because every size depends on them.
 */
package com.draralor.automap.osmdroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.draralor.automap.R;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.models.storeModels.Car;
import com.draralor.automap.models.storeModels.Organization;
import com.draralor.automap.stores.Store;
import com.draralor.automap.stores.StoreManager;

import java.util.HashMap;

public class CarLabelDrawer {
    private Context mContext;
    private int mTopPadding;
    private Canvas mCanvas;
    private float mDensity;
    private static final float sTextSize = 14f;
    private Bitmap mTriangle;
    private Store mOrgStore;
    private String mCarNo;
    private float mTextW;
    private float mTextH;
    private Integer mCarColor;
    private Paint mTextPaint;
    private Rect mRectangleRect;
    /**
     * Keyed by the car's GLONASS id; once a bitmap is stored, later calls for that id return it
     * without reading the car number or organization again.
     */
    private HashMap<Long, Bitmap> mHashBitmap = new HashMap<>();

    public CarLabelDrawer(Context context){
        mContext = context;
        setTextPrefs();
        // Read after setTextPrefs, since mTextPaint is null until then; with density 2 the size is
        // 28, so the box is 42 px high (1.5 × 28).
        mTextH = mTextPaint.getTextSize();
        prepareTriangle();

        mOrgStore = StoreManager.getInstance().getStore(Stores.ORGANIZATIONS);
    }

    /**
     * On a cache miss the organization is fetched by the car's organization id, and its colour and
     * the car number are stored in fields for createBitmap to use.
     */
    public Bitmap createLabelBitmap(Car car){
        Bitmap bm;
        if (mHashBitmap.containsKey(car.getGlonassId())){
            bm = mHashBitmap.get(car.getGlonassId());
        }
        else {
            Organization org = (Organization) mOrgStore.getById(car.getOrganizationId());
            mCarNo = car.getCarNo();
            mCarColor = org.getColor();
            bm = createBitmap();
            mHashBitmap.put(car.getGlonassId(), bm);
        }
        return bm;
    }

    private Bitmap createBitmap(){
        // Text width must be measured before createEmptyBitmap, which sizes from it; drawRectangle
        // must run before drawText, which centres on mRectangleRect.
        mTextW = mTextPaint.measureText(mCarNo);
        Bitmap bitmap = createEmptyBitmap();

        drawRectangle();
        drawBorders();

        drawTriangle();
        drawCircle();
        drawText();
        return bitmap;
    }

    private Bitmap createEmptyBitmap(){
        // Width is text width plus 26 dp, so 100 px of text at density 2 gives 152 px; height is 1
        // + top padding + 1.5 × text size, leaving room for the pointer above the box.
        Bitmap bitmap = Bitmap.createBitmap((int) (mTextW + 25 * mDensity + 1 * mDensity), (int) (1 + mTopPadding + mTextH * 1.5), Bitmap.Config.ARGB_4444);
        mCanvas = new Canvas(bitmap);
        return bitmap;
    }

    private void drawRectangle(){
        // The box starts at x 1 and y mTopPadding and ends 1 px short of the bitmap's right and
        // bottom edges; drawBorders strokes the same bounds.
        mRectangleRect = new Rect(1, mTopPadding, (int) (mTextW + 25 * mDensity), (int) (mTopPadding + mTextH * 1.5));
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setAntiAlias(false);
        p.setColor(Color.WHITE);
        mCanvas.drawRect(mRectangleRect, p);
    }

    private void drawBorders(){
        Rect border = new Rect(1, mTopPadding, (int) (mTextW + 25 * mDensity), (int) (mTopPadding + mTextH * 1.5));
        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        p.setColor(Color.rgb(158, 163, 167));
        p.setAntiAlias(false);
        p.setStrokeWidth(2f);
        mCanvas.drawRect(border, p);
    }

    private void prepareTriangle(){
        mTriangle = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.angle);
        // One less than the pointer image height, so the box's top edge overlaps the image's last
        // row.
        mTopPadding = (mTriangle.getHeight() - 1);
    }

    private void drawTriangle(){
        // Centres the pointer over the box: for 100 px of text at density 2, x = (50 + 100) / 2 −
        // 9 = 66.
        mCanvas.drawBitmap(mTriangle, (int) ((25 * mDensity + mTextW) / 2 - mDensity * 4.5), 0, null);
    }

    private void drawCircle(){
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setColor(mCarColor);
        p.setAntiAlias(true);
        // The dot sits 10 dp from the left and 0.75 × text size below the box top, which is the
        // box's vertical middle; its radius is a third of the text size.
        mCanvas.drawCircle(10 * mDensity, (int) (mTopPadding + 0.75 * mTextH), Math.abs(mTextH / 3f), p);
    }

    private void drawText(){
        RectF orgBox = new RectF((9 - 2) * mDensity, 0, (int) mTextW, (int) (1.5 * mTextH));
        orgBox.right = mTextPaint.measureText(mCarNo, 0, mCarNo.length());
        orgBox.bottom = mTextPaint.descent() - mTextPaint.ascent();
        // Starting at 7 dp, left gains half the spare width: a 149 px box with 100 px of text at
        // density 2 gives 14 + 24.5 = 38.5.
        orgBox.left += (mRectangleRect.width() - orgBox.right) / 2.0f;
        orgBox.top += (mRectangleRect.height() - orgBox.bottom) / 2.0f;
        // top is the offset inside the box; subtracting the negative ascent turns it into a
        // baseline, and mTopPadding moves it below the pointer.
        mCanvas.drawText(mCarNo, orgBox.left, orgBox.top - mTextPaint.ascent() + mTopPadding, mTextPaint);
    }

    private void setTextPrefs(){
        mTextPaint = new Paint();
        mTextPaint.setColor(Color.rgb(34, 34, 34));
        mTextPaint.setAntiAlias(true);

        mDensity = mContext.getResources().getDisplayMetrics().density;
        // Converts 14 dp to pixels with rounding; for example, density 1.5 gives (int) 21.5 = 21.
        int textSize =  (int) (sTextSize*mDensity + 0.5f);
        mTextPaint.setTextSize(textSize);
    }
}
