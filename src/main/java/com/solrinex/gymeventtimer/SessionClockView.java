/*
 * Custom view that draws the clock face: a dark disc, six coloured arcs with the current session
 * thickened, a ring of sixty dots that fills or empties with the seconds, and the remaining time
 * as centred text. onSizeChanged builds all geometry from the smaller side of the view and fits
 * the text to it. setTime, setSession and update change the state and invalidate; onDraw only
 * reads the prepared paths and paints. Time arrives in seconds, session numbers start at 1, and 0
 * means no active session.
 */
package com.solrinex.gymeventtimer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Round clock face showing the session segments, a ring of second markers and the remaining time.
 */
public class SessionClockView extends View implements SessionClock
{
    private int seconds = 0;
    private int currentSession = 0;
    /**
     * Formatted form of seconds. Both text-fitting methods measure it, so it must be updated
     * before they run.
     */
    private String time = "0:00";
    /**
     * Target text box, set in onSizeChanged: width is 60% of the face width and height is 85% of
     * that width.
     */
    private float textHeight;
    private float textWidth;
    /**
     * Inset in pixels, applied three times: to the face disc, the session arcs and the second
     * dots.
     */
    private static final float borderSize = 20;

    ArrayList<Path> segments = new ArrayList<Path>();
    ArrayList<Path> secCircles = new ArrayList<Path>();
    ArrayList<Paint> paintBlurs = new ArrayList<Paint>();
    ArrayList<Paint> paintLines = new ArrayList<Paint>();
    RectF boundingRectangle;
    RectF shadedCircleRect;
    Paint shadedCirclePaint;
    Paint textPaint = new Paint();
    Paint circlePaint = new Paint();
    Paint secCirclesPaint = new Paint();

    Path path = new Path();
    ArrayList<Integer> colours = new ArrayList<Integer>();
    /**
     * Degrees left blank at each end of a segment arc, giving a 4-degree gap between neighbours.
     */
    private static final int separationAngle = 2;

    public SessionClockView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // One colour per session. NUMBER_OF_SESSIONS may not exceed this list's size, or
        // colours.get in the paint loop throws.
        colours.add(Color.RED);
        colours.add(Color.BLUE);
        colours.add(Color.MAGENTA);
        colours.add(Color.GREEN);
        colours.add(Color.YELLOW);
        colours.add(Color.CYAN);

        for (int i = 0; i < SessionClockService.NUMBER_OF_SESSIONS; i++)
        {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setColor(Color.WHITE);
            paint.setAlpha(240);
            paint.setStrokeWidth(2);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // The white 2 px line paint is copied before the colour, width and blur change. Each
            // session therefore gets a thin line paint and a separate coloured 6 px paint with
            // blur radius 4.
            paintLines.add(new Paint(paint));
            paint.setColor(colours.get(i));
            paint.setStrokeWidth(6);
            paint.setMaskFilter(new BlurMaskFilter(4, BlurMaskFilter.Blur.NORMAL));
            paintBlurs.add(new Paint(paint));

        }
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        Typeface t = Typeface.create("sans-serif", Typeface.NORMAL);
        textPaint.setTypeface(t);
        textPaint.setColor(Color.WHITE);
        textPaint.setStrokeWidth(0);
        textPaint.setTextSize(150);
        textPaint.setTextAlign(Paint.Align.CENTER);

        circlePaint.setColor(Color.DKGRAY);
        circlePaint.setAlpha(190);

        secCirclesPaint.setColor(Color.WHITE);
        secCirclesPaint.setStrokeWidth(borderSize);

        // A software layer makes sure the BlurMaskFilter is rendered, because hardware-accelerated
        // canvases may skip mask filters.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        int smallestDim = Math.min(w, h);

        // Takes a square of the smaller side and centres it. For example, w=1080 and h=1400 give
        // dy=160, so the square spans y 160 to 1240 before the inset.
        boundingRectangle = new RectF(0, 0, smallestDim, smallestDim);

        float dx = 0;
        float dy = 0;

        if (w < h)
        {
            dy = ((float) h - (float) w) / 2;
        }
        else
        {
            dx = ((float) w - (float) h) / 2;
        }

        boundingRectangle.offset(dx, dy);

        boundingRectangle.inset(borderSize, borderSize);
        
        RectF arcRectangle = new RectF(boundingRectangle);

        arcRectangle.inset(borderSize, borderSize);

        segments.clear();
        for (int i = 0; i < SessionClockService.NUMBER_OF_SESSIONS; i++)
        {
            path.reset();
            // Android arcs start at 3 o'clock and sweep clockwise. With six sessions, segment i
            // starts at 60*i+2 degrees and sweeps 56, so i=1 covers 62 to 118. Integer division
            // leaves a gap for counts that don't divide 360.
            path.addArc(arcRectangle, (360 * i / SessionClockService.NUMBER_OF_SESSIONS) + separationAngle, (360 / SessionClockService.NUMBER_OF_SESSIONS) - (separationAngle * 2));
            segments.add(new Path(path));
        }
        RectF markerRectangle = new RectF(arcRectangle);

        markerRectangle.inset(borderSize, borderSize);
        secCircles.clear();
        for (int i = 0; i < 60; i++)
        {
            path.reset();
            // Dot i sits at 270-6i degrees. Because y points down, 270 is the top: i=0 is 12
            // o'clock, i=15 (180 degrees) is 9 o'clock, and the dots step counter-clockwise.
            float x = markerRectangle.width() / 2 * (float) Math.cos((270 - 6 * i) * Math.PI / 180);
            float y = markerRectangle.width() / 2 * (float) Math.sin((270 - 6 * i) * Math.PI / 180);
            path.addCircle(markerRectangle.centerX() + x, markerRectangle.centerY() + y, markerRectangle.width() * 0.005f, Path.Direction.CW);
            secCircles.add(new Path(path));
        }
        secCirclesPaint.setStrokeWidth(markerRectangle.width() * 0.10f);

        textWidth = boundingRectangle.width() * 0.6f;
        textHeight = textWidth * 0.85f;
        // Size is fitted first and horizontal scale second, because the scale is measured at the
        // new size.
        adjustTextSize();
        adjustTextScale();

    }

    /**
     * Formats h:mm from seconds, except that under a minute the seconds go in the second field.
     * For example, 45 gives 0:45, 90 gives 0:01 and 3725 gives 1:02.
     */
    private void updateText()
    {
        int h, m;
        if (seconds < 60)
        {
            h = 0;
            m = seconds;
        }
        else
        {
            h = seconds / 3600;
            m = (seconds % 3600) / 60;
        }

        time = String.format(Locale.ENGLISH, "%d:%02d", h, m);
    }

    /**
     * Resets the scale to 1, measures, then stretches the text to textWidth. A 400 px measurement
     * against a 480 px target gives scale 1.2.
     */
    private void adjustTextScale()
    {
        textPaint.setTextScaleX(1.0f);
        Rect bounds = new Rect();

        textPaint.getTextBounds(time, 0, time.length(), bounds);
        int w = bounds.right - bounds.left;
        float xscale = textWidth / w;
        textPaint.setTextScaleX(xscale);
    }

    /**
     * Measures the glyph height at size 100 and scales from that. If the glyphs are 73 px tall and
     * textHeight is 306, the size becomes 306/73*70, about 293.
     */
    private void adjustTextSize()
    {
        textPaint.setTextSize(100);
        textPaint.setTextScaleX(1.0f);
        Rect bounds = new Rect();

        textPaint.getTextBounds(time, 0, time.length(), bounds);
        int h = bounds.bottom - bounds.top;
        float size = ((textHeight / h) * 70);
        textPaint.setTextSize(size);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        canvas.drawOval(boundingRectangle, circlePaint);

        for (int i = 0; i < segments.size(); i++)
        {
            if(i==currentSession-1)
            {
                Paint altBlur = new Paint(paintBlurs.get(i));
                Paint altLine = new Paint(paintLines.get(i));
                altBlur.setStrokeWidth(altBlur.getStrokeWidth()*4);
                altLine.setStrokeWidth(altLine.getStrokeWidth()*4);

                canvas.drawPath(segments.get(i), altBlur);
                canvas.drawPath(segments.get(i), altLine);
                
            }
            else
            {
                canvas.drawPath(segments.get(i), paintBlurs.get(i));
                canvas.drawPath(segments.get(i), paintLines.get(i));
            }
        }

        // Draw second hand
        if (currentSession != 0)
        {
            for (int i = 1; i < secCircles.size(); i++)
            {

                // In odd minutes the dots below seconds%60 are drawn; in even minutes the dots
                // above it are drawn. The ring therefore alternately fills and empties: 15 s shows
                // dots 16 to 59, and 75 s shows dots 1 to 14. Dot 0 is always drawn.
                if (((seconds / 60) % 2) > 0)
                {
                    if (i < (seconds % 60))
                        canvas.drawPath(secCircles.get(i), secCirclesPaint);
                }
                else
                {
                    if (i > (seconds % 60))
                        canvas.drawPath(secCircles.get(i), secCirclesPaint);
                }
            }
            canvas.drawPath(secCircles.get(0), secCirclesPaint);
        }


        // The baseline is lowered by a quarter of textHeight to roughly centre the glyphs
        // vertically.
        canvas.drawText(time, boundingRectangle.centerX(), boundingRectangle.centerY() + textHeight / 4, textPaint);

    }

    @Override
    public void setTime(int time)
    {
        seconds = time;
        updateText();
        adjustTextSize();
        adjustTextScale();
        invalidate();
    }

    @Override
    public void setSession(int session)
    {
        // The text does not depend on the session, so no re-measure is needed here.
        currentSession = session;
        invalidate();
    }

    @Override
    public void update(int time, int session)
    {
        seconds = time;
        currentSession = session;
        updateText();
        adjustTextSize();
        adjustTextScale();
        invalidate();
    }
}
