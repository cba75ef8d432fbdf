// Stand-in for osmbonuspack's OverlayWithIW: an osmdroid Overlay that carries a title, a related
// object and an info window; written from the app's callers.
package org.osmdroid.bonuspack.overlays;

import android.content.Context;

import org.osmdroid.views.overlay.Overlay;

public abstract class OverlayWithIW extends Overlay {

    protected String mTitle;
    protected Object mRelatedObject;
    protected InfoWindow mInfoWindow;

    public OverlayWithIW(Context ctx) {
        super(ctx);
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setRelatedObject(Object relatedObject) {
        mRelatedObject = relatedObject;
    }

    public Object getRelatedObject() {
        return mRelatedObject;
    }

    public InfoWindow getInfoWindow() {
        return mInfoWindow;
    }
}
