/*
 * Draws each day as a progress ring around its number, reading scheme type 0 as a percentage and
 * scheme type 1 as a value printed under the number with "km". The selected day gets a filled disc
 * behind it. The number is greyed when the day is out of range and is drawn bold in the progress
 * colour when the day is today. The ring and disc sizes follow the cell handed in by MonthView.
 */
package com.garratec.widget.calendarview.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.garratec.widget.calendarview.Calendar;
import com.garratec.widget.calendarview.MonthView;

/**
 * A month page whose days show their schemes as a progress ring: scheme 0 is the percentage that
 * the ring fills (0 to 100), scheme 1 a value written under the day (the mileage in km).
 */
public class ProgressMonthView extends MonthView {

    /**
     * This colour is used both for the ring when a scheme leaves its colour at 0 and for today's
     * number.
     */
    private static final int COLOR_PROGRESS = Color.rgb(0x3F, 0x8C, 0xFF);

    private final Paint mDayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRing = new RectF();

    public ProgressMonthView(Context context) {
        super(context);
        mDayPaint.setTextSize(dp2px(15));
        mDayPaint.setTextAlign(Paint.Align.CENTER);
        mValuePaint.setTextSize(dp2px(9));
        mValuePaint.setTextAlign(Paint.Align.CENTER);
        mValuePaint.setColor(Color.rgb(0xFF, 0x88, 0x00));
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(dp2px(3));
        mSelectedPaint.setColor(Color.rgb(0xDC, 0xEB, 0xFF));
    }

    @Override
    protected void onDrawDay(Canvas canvas, Calendar day, Rect cell,
                             boolean isSelected, boolean isToday, boolean isInRange) {
        float cx = cell.exactCenterX();
        float cy = cell.exactCenterY();
        // Half the cell's shorter side less a 4 dp margin; a 154 x 168 px cell at density 2 gives
        // 77 - 8 = 69 px.
        float radius = Math.min(cell.width(), cell.height()) / 2f - dp2px(4);
        if (isSelected) {
            canvas.drawCircle(cx, cy, radius, mSelectedPaint);
        }

        Calendar.Scheme percent = day.getScheme(0);
        if (percent != null) {
            mRing.set(cx - radius, cy - radius, cx + radius, cy + radius);
            mRingPaint.setColor(Color.rgb(0xE0, 0xE0, 0xE0));
            // A full grey track is drawn first, and the coloured arc is then laid over it.
            canvas.drawArc(mRing, 0, 360, false, mRingPaint);
            mRingPaint.setColor(percent.color != 0 ? percent.color : COLOR_PROGRESS);
            // Angle 0 is at three o'clock and sweeps run clockwise, so starting at -90 begins at
            // the top; 50 percent gives a sweep of 180 degrees.
            canvas.drawArc(mRing, -90, 3.6f * parse(percent.text), false, mRingPaint);
        }

        Calendar.Scheme value = day.getScheme(1);
        mDayPaint.setColor(!isInRange ? Color.LTGRAY : isToday ? COLOR_PROGRESS : Color.rgb(0x33, 0x33, 0x33));
        mDayPaint.setFakeBoldText(isToday);
        // With a value line, the number's baseline sits on the centre so the number is above it
        // and the value below; without one, the number is centred vertically because ascent is
        // negative.
        float dayY = value != null ? cy : cy - (mDayPaint.ascent() + mDayPaint.descent()) / 2;
        canvas.drawText(String.valueOf(day.getDay()), cx, dayY, mDayPaint);
        if (value != null) {
            // Since ascent is negative, the top of the value text sits 2 dp below the centre line.
            canvas.drawText(value.text + "km", cx, cy - mValuePaint.ascent() + dp2px(2), mValuePaint);
        }
    }

    /**
     * Clamps the percentage to 0 to 100, so "150" gives 100; text that is not an integer,
     * including null, gives 0.
     */
    private static int parse(String text) {
        try {
            return Math.max(0, Math.min(100, Integer.parseInt(text)));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
