/*
 * Custom view that draws progress as two stroked arcs on the same oval: a full rim and a bar whose
 * sweep equals the progress in degrees. Colors and stroke widths come from styled attributes at
 * construction, with the field defaults as fallback, and setters may change them later. Every
 * change calls invalidate, so onDraw recomputes the oval from the current size, padding and stroke
 * widths on the next frame.
 */
package ru.weltelor.android.utils.library.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import ru.weltelor.android.utils.library.R;

/**
 * Круговой индикатор прогресса. Прогресс задаётся в градусах, от 0 до 360.
 */
public class ProgressWheel extends View {

    /**
     * Both paints are reused on every draw; onDraw sets their style, color and width each time, so
     * the setters need not touch them.
     */
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    private int barColor = 0xFFFFFFFF;
    private int rimColor = 0x44FFFFFF;
    /**
     * Stroke widths in pixels, because getDimensionPixelSize converts the attribute values to
     * pixels.
     */
    private int barWidth = 10;
    private int rimWidth = 10;
    private int progress = 0;

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With a null attrs, as from the one-argument constructor, the array holds no values and
        // every field keeps its default.
        applyAttributes(context.obtainStyledAttributes(attrs, R.styleable.ProgressWheel));
    }

    /**
     * Reads the ProgressWheel attributes and recycles the array.
     */
    public void applyAttributes(TypedArray ta) {
        barColor = ta.getColor(R.styleable.ProgressWheel_pw_barColor, barColor);
        rimColor = ta.getColor(R.styleable.ProgressWheel_pw_rimColor, rimColor);
        barWidth = ta.getDimensionPixelSize(R.styleable.ProgressWheel_pw_barWidth, barWidth);
        rimWidth = ta.getDimensionPixelSize(R.styleable.ProgressWheel_pw_rimWidth, rimWidth);
        // After recycle the TypedArray must not be read again, so callers must pass a fresh array
        // each time.
        ta.recycle();
        invalidate();
    }

    public void setBarWidth(int barWidth) {
        this.barWidth = barWidth;
        invalidate();
    }

    public void setRimWidth(int rimWidth) {
        this.rimWidth = rimWidth;
        invalidate();
    }

    /**
     * @param progress degrees of the arc, 0 to 360
     */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The wider stroke decides the inset, so neither ring is clipped at the edges.
        float inset = Math.max(barWidth, rimWidth) / 2f;
        bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);

        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setColor(rimColor);
        rimPaint.setStrokeWidth(rimWidth);
        // Sweeps a full 360 degrees, so the rim is a closed ring whatever the progress.
        canvas.drawArc(bounds, 360, 360, false, rimPaint);

        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setColor(barColor);
        barPaint.setStrokeWidth(barWidth);
        // Starts at -90, the top, and sweeps clockwise by progress degrees. For example, 90 draws
        // a quarter from twelve to three o'clock.
        canvas.drawArc(bounds, -90, progress, false, barPaint);
    }
}
