/*
 * Draws a TextView's text rotated by a quarter turn. Measurement swaps width and height so the
 * text is laid out along the view's long side. Drawing rotates the canvas clockwise, or
 * counter-clockwise when bottom gravity was set in XML. Any typeface request is replaced by one
 * asset font, loaded once and kept in a static cache.
 */
package com.alrorex.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Hashtable;

public class VerticalTextView extends TextView {

    final boolean topDown;

    public VerticalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Bottom gravity is rewritten to top because, after rotation, the text's layout top lies
        // along the side the text reads from.
        final int gravity = getGravity();
        // Bottom gravity means the text reads bottom-up
        if (Gravity.isVertical(gravity)
                && (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
            setGravity((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.TOP);
            topDown = false;
        } else
            topDown = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures with the specs swapped, then swaps the result, so the text width limit comes
        // from the available height.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        TextPaint textPaint = getPaint();

        textPaint.setColor(getCurrentTextColor());
        textPaint.drawableState = getDrawableState();

        canvas.save();

        if (topDown) {
            // Moving the origin to the right edge before a 90° turn keeps the rotated text inside
            // the view, with lines running downward.
            canvas.translate(getWidth(), 0);
            canvas.rotate(90);
        } else {
            canvas.translate(0, getHeight());
            canvas.rotate(-90);
        }

        // Applied after rotation, so the left and top paddings are measured in the text's own
        // frame.
        canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
        getLayout().draw(canvas);
        canvas.restore();
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        // Ignores both the given typeface and the style, always using the asset font. If loading
        // fails, tf is null.
        tf = TypeFaces.getTypeFace(getContext(), "zee.ttf");
        super.setTypeface(tf);
    }

    static class TypeFaces {
        private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

        static Typeface getTypeFace(Context context, String assetPath) {
            // Failed loads are not cached, so a later call tries again.
            synchronized (cache) {
                if (!cache.containsKey(assetPath)) {
                    try {
                        Typeface t = Typeface.createFromAsset(
                                context.getAssets(), assetPath);
                        cache.put(assetPath, t);
                    } catch (Exception e) {
                        return null;
                    }
                }
                return cache.get(assetPath);
            }
        }
    }
}
