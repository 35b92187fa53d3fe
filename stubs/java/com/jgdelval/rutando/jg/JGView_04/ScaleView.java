// A small stand-in for an outside view library (JG views) that cannot be had here: a map scale bar.
package com.jgdelval.rutando.jg.JGView_04;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/** Draws a bar of a round ground length (1, 2 or 5 x 10^n metres) that fits about 100 dp. */
public class ScaleView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private float barPixels;
    private String label = "";

    public ScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.density = context.getResources().getDisplayMetrics().density;
        this.paint.setColor(0xFF212121);
        this.paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, context.getResources().getDisplayMetrics()));
    }

    /** Ground metres per screen pixel. */
    public void setScale(float metresPerPixel) {
        if (metresPerPixel > 0) {
            double fits = metresPerPixel * 100 * this.density;
            double power = Math.pow(10, Math.floor(Math.log10(fits)));
            double length = fits >= 5 * power ? 5 * power : fits >= 2 * power ? 2 * power : power;
            this.barPixels = (float) (length / metresPerPixel);
            this.label = length >= 1000 ? Math.round(length / 1000) + " km"
                    : (length >= 1 ? String.valueOf(Math.round(length)) : String.valueOf(length)) + " m";
        }
        this.invalidate();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        this.setMeasuredDimension(resolveSize((int) (110 * this.density), widthSpec), resolveSize((int) (24 * this.density), heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (this.barPixels <= 0) {
            return;
        }
        float left = this.getPaddingLeft() + this.density;
        float bottom = this.getHeight() - this.getPaddingBottom() - 2 * this.density;
        float tick = 6 * this.density;
        this.paint.setStrokeWidth(2 * this.density);
        canvas.drawLine(left, bottom, left + this.barPixels, bottom, this.paint);
        canvas.drawLine(left, bottom - tick, left, bottom, this.paint);
        canvas.drawLine(left + this.barPixels, bottom - tick, left + this.barPixels, bottom, this.paint);
        canvas.drawText(this.label, left + 3 * this.density, bottom - 3 * this.density, this.paint);
    }
}
