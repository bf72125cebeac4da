// Stand-in for com.rodolfonavalon.shaperipplelibrary 1.0.0 (model.BaseShape), which no registry
// here serves: a small working replacement. Draws one ripple of a ShapeRipple.
package com.rodolfonavalon.shaperipplelibrary.model;

import android.graphics.Canvas;
import android.graphics.Paint;

public abstract class BaseShape {

    /** Draws the shape centred on (x, y) at the given size with the paint's colour. */
    public abstract void onDraw(Canvas canvas, int x, int y, float radiusSize, Paint shapePaint);
}
