// Stand-in for AvatarImageView (com.github.abdularis:circularimageview), which no registry here serves:
// an ImageView that shows a text, such as a caller's initial, on a circle.
package com.github.abdularis.civ;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AvatarImageView extends ImageView {

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text = "";

    public AvatarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        circlePaint.setColor(Color.GRAY);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setText(String text) {
        this.text = (text == null) ? "" : text;
        invalidate();
    }

    /**
     * Never calls super.onDraw, so a set image is never shown, unlike the library, which can show
     * an image instead of the text.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        textPaint.setTextSize(radius);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, circlePaint);
        canvas.drawText(text, getWidth() / 2f, getHeight() / 2f + radius / 3f, textPaint);
    }
}
