// Stand-in for com.rodolfonavalon.shaperipplelibrary 1.0.0 (model.Circle), which no registry here
// serves: a small working replacement.
package com.rodolfonavalon.shaperipplelibrary.model;

import android.graphics.Canvas;
import android.graphics.Paint;

public class Circle extends BaseShape {

    @Override
    public void onDraw(Canvas canvas, int x, int y, float radiusSize, Paint shapePaint) {
        canvas.drawCircle(x, y, radiusSize, shapePaint);
    }
}
