/*
 * Draws an alphabetical index strip along the right edge of a ListView, plus a centered bubble
 * with the section under the finger, and jumps the list to that section while the user drags on
 * the strip. The host view must forward onSizeChanged, draw and onTouchEvent to this class, and
 * call show when the list scrolls. onSizeChanged builds indexRect, which both draw and touch
 * handling read. A four-value state (hidden, fading in, visible, fading out) drives a Handler that
 * repeats message 0 every 10 ms to ease scrollAlpha and invalidate the list. Section names and
 * positions come from the adapter's SectionIndexer, set in setAdapter.
 */
package com.brirodor.base.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

public class FastScroller {

    /**
     * Milliseconds the strip stays fully opaque after entering state 3 before the first fade-out
     * step runs.
     */
    private static final long FADING_DURATION = 3000;

    /** density of screen */
    private float density;

    /** scaled density of screen, used for text sizes */
    private float scaledDensity;

    /** 0:Hidden, 1:Fade in, 2:Visible, 3:Fade out */
    private int state = 0;

    /**
     * Section under the finger while dragging; -1 means none, and draw then skips the bubble.
     * ACTION_UP resets it to -1.
     */
    private int currentIndex = -1;

    /** true:scrolling, false:not scrolling */
    private boolean dragging = false;

    /** width of the view */
    private int viewWidth;

    /** height of the view */
    private int viewHeight;

    /** width of index area */
    private float indexWidth;

    /** padding in index area */
    private float padding;

    /** radius of effect rectangle like a bubble */
    private float radius;

    /** index area rectangle */
    private RectF indexRect;

    /** area of ListView */
    private ListView listView = null;

    /** SectionIndexer of Adapter */
    private SectionIndexer sectionIndexer = null;

    /** array of section names */
    private String[] sections = null;

    /** alpha of index text */
    private float scrollAlpha;

    /**
     * a handler for fade in/out
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Each message advances the animation by one step. Fade-in adds 20% of the remaining
            // gap, so alpha goes 0, 0.2, 0.36, 0.488 and passes 0.9 on the eleventh step, about
            // 110 ms. Fade-out removes 20% each step and drops below 0.1 after eleven steps too.
            switch (state) {
                case 1:// fade in
                    scrollAlpha += (1.0f - scrollAlpha) * 0.2;
                    if (scrollAlpha > 0.9) {
                        scrollAlpha = 1.0f;
                        setState(2);
                    }

                    listView.invalidate();

                    // This message is resent even after setState(2) cleared the queue. The next
                    // message therefore arrives in state 2 and moves to state 3, which schedules
                    // the fade-out after FADING_DURATION.
                    sendFadeMessage(10);
                    break;
                case 2:// start fading out
                    setState(3);
                    break;
                case 3:// fade out
                    scrollAlpha -= scrollAlpha * 0.2;
                    if (scrollAlpha < 0.1) {
                        scrollAlpha = 0.0f;
                        setState(0);
                    }

                    listView.invalidate();

                    // After setState(0) this last message lands in the default branch, which ends
                    // the loop.
                    sendFadeMessage(10);
                    break;
                default:
            }
        }
    };

    /**
     * Constructor
     *
     */
    public FastScroller(Context context, ListView listView) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        this.density = metrics.density;
        this.scaledDensity = metrics.scaledDensity;

        this.listView = listView;

        // The adapter is read only once here; if the list gets its adapter later, setAdapter must
        // be called again for sections to appear.
        setAdapter(listView.getAdapter());

        // Sizes are given in dp and converted to pixels: a 20 dp wide strip, inset 10 dp from the
        // view edges, with 5 dp of bubble padding.
        this.indexWidth = 20 * density;
        this.padding = 10 * density;
        this.radius = 5 * density;
    }

    /**
     * Is in index area?
     *
     */
    private boolean isInside(float x, float y) {
        // Only the left edge is tested on the x axis, so a touch to the right of the strip, within
        // the right padding, also counts as inside.
        return (x >= indexRect.left && y >= indexRect.top && y <= indexRect.top + indexRect.height());
    }

    /**
     * dispatches fade message
     *
     */
    private void sendFadeMessage(long delay) {
        // Removing pending messages first keeps a single animation tick in the queue, so repeated
        // calls never stack extra ticks and speed up the fade.
        handler.removeMessages(0);
        handler.sendEmptyMessageAtTime(0, SystemClock.uptimeMillis() + delay);
    }

    /**
     * get section index
     *
     */
    private int indexForY(float y) {
        if (sections == null || sections.length == 0) {
            return 0;
        }

        // Touches in the top or bottom padding clamp to the first or last section, keeping the
        // result within 0 to sections.length - 1.
        if (y < indexRect.top + padding) {
            return 0;
        }
        if (y >= indexRect.top + indexRect.height() - padding) {
            return sections.length - 1;
        }
        // Maps y to one of the equal slots between the top and bottom padding. Example: density 1
        // and view height 500 give a strip from 10 to 490 with 460 px of slots. With 27 sections
        // each slot is about 17.04 px, so y = 100 gives (100 - 20) / 17.04 = 4.
        return (int) ((y - indexRect.top - padding) / ((indexRect.height() - padding * 2) / sections.length));
    }

    /**
     * set current state of fast scroller.
     *
     */
    private void setState(int nextState) {
        // Out-of-range values are ignored, leaving the current state and any queued message
        // untouched.
        if (nextState < 0 || nextState > 3) {
            return;
        }

        state = nextState;
        switch (state) {
            case 0:
                // Hidden and held-visible states clear the queue so that no tick changes the
                // alpha.
                handler.removeMessages(0);
                break;
            case 1:// fade in
                scrollAlpha = 0;
                sendFadeMessage(0);
                break;
            case 2:// stay visible
                handler.removeMessages(0);
                break;
            case 3:// fade out after FADING_DURATION milliseconds
                // Alpha is reset to full, so a fade-out restarted from show jumps back to opaque
                // and waits the whole delay again.
                scrollAlpha = 1.0f;
                sendFadeMessage(FADING_DURATION);
                break;
            default:
        }
    }

    /**
     * draws the index area, the floating section name and the section names
     *
     */
    public void draw(Canvas canvas) {
        // Once state leaves 0, indexRect must already exist, which requires onSizeChanged to have
        // run.
        if (state == 0) {
            return;
        }

        // index area rectangle
        Paint indexPaint = new Paint();
        indexPaint.setColor(Color.BLACK);
        // The strip background reaches at most 64 of 255 alpha, scaled by scrollAlpha.
        indexPaint.setAlpha((int) (64 * scrollAlpha));
        indexPaint.setAntiAlias(true);
        canvas.drawRoundRect(indexRect, 5 * density, 5 * density, indexPaint);

        if (sections == null || sections.length <= 0) {
            return;
        }

        // for floating section name
        if (currentIndex >= 0) {
            // The bubble's opacity is fixed at 96 and does not follow scrollAlpha.
            Paint rectPaint = new Paint();
            rectPaint.setColor(Color.BLACK);
            rectPaint.setAlpha(96);
            rectPaint.setAntiAlias(true);
            rectPaint.setShadowLayer(3, 0, 0, Color.argb(64, 0, 0, 0));

            Paint textPaint = new Paint();
            textPaint.setColor(Color.WHITE);
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(50 * scaledDensity);

            float textWidth = textPaint.measureText(sections[currentIndex]);
            // The bubble is a square whose side is the 50 sp text height plus radius on each side,
            // centered in the view. The text width only shifts the letter horizontally; it does
            // not widen the bubble.
            float rectHeight = (radius * 2) + textPaint.descent() - textPaint.ascent();
            RectF bgRect = new RectF((viewWidth - rectHeight) / 2, (viewHeight - rectHeight) / 2, (viewWidth - rectHeight) / 2 + rectHeight,
                    (viewHeight - rectHeight) / 2 + rectHeight);
            canvas.drawRoundRect(bgRect, 5 * density, 5 * density, rectPaint);

            // The baseline is the bubble top plus radius minus the negative ascent, which puts the
            // glyph top radius below the edge. The -1 and +1 nudge the text by one pixel.
            canvas.drawText(sections[currentIndex], bgRect.left + (rectHeight - textWidth) / 2 - 1, bgRect.top + radius - textPaint.ascent() + 1, textPaint);
        }

        // section names in index area
        Paint sectionPaint = new Paint();
        sectionPaint.setColor(Color.WHITE);
        sectionPaint.setAlpha((int) (255 * scrollAlpha));
        sectionPaint.setAntiAlias(true);
        sectionPaint.setTextSize(12 * scaledDensity);

        // The slot height is the same as in indexForY, so each drawn letter sits over the y range
        // that selects it.
        float sectionHeight = (indexRect.height() - padding * 2) / sections.length;
        // Half of the spare slot height goes above the text; subtracting ascent then moves from
        // the text top to the baseline.
        float paddingTop = (sectionHeight - (sectionPaint.descent() - sectionPaint.ascent())) / 2;
        for (int i = 0; i < sections.length; i++) {
            float paddingLeft = (indexWidth - sectionPaint.measureText(sections[i])) / 2;
            canvas.drawText(sections[i], indexRect.left + paddingLeft, indexRect.top + padding + (sectionHeight * i) + paddingTop - sectionPaint.ascent(), sectionPaint);
        }
    }

    /**
     * starts fading out if the scroller is held visible
     *
     */
    public void onHoldEnd() {
        // Only a held-visible strip starts fading; in every other state this does nothing.
        if (state == 2) {
            setState(3);
        }
    }

    /**
     * updates the view size and the index area
     *
     */
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        viewWidth = w;
        viewHeight = h;

        // The strip spans the full height minus padding at top and bottom and is inset by padding
        // from the right edge.
        indexRect = new RectF(w - padding - indexWidth, padding, w - padding, h - padding);
    }

    /**
     * touch event handler
     *
     */
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A down event is claimed only when the strip is showing and hit. Moving to state
                // 2 cancels any pending fade, so the strip stays visible while held.
                if (state != 0 && isInside(ev.getX(), ev.getY())) {
                    setState(2);
                    dragging = true;
                    currentIndex = indexForY(ev.getY());
                    // Jumps the list to the first item of the touched section, using the adapter's
                    // getPositionForSection.
                    listView.setSelection(sectionIndexer.getPositionForSection(currentIndex));
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    if (isInside(ev.getX(), ev.getY())) {
                        currentIndex = indexForY(ev.getY());
                        listView.setSelection(sectionIndexer.getPositionForSection(currentIndex));
                    }
                    // Moves during a drag are consumed even outside the strip; the section only
                    // changes while the finger is over it.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    currentIndex = -1;
                }
                // This runs on every up event, so lifting the finger after holding the strip
                // starts the fade.
                onHoldEnd();
                return false;
        }

        return false;
    }

    /**
     * takes the sections from the adapter if it is a SectionIndexer
     *
     */
    public void setAdapter(Adapter adapter) {
        // An adapter that is not a SectionIndexer leaves the previous sections in place. The cast
        // needs getSections to return an actual String[].
        if (adapter instanceof SectionIndexer) {
            sectionIndexer = (SectionIndexer) adapter;
            sections = (String[]) sectionIndexer.getSections();
        }
    }

    /**
     * Display the fast scroller and setup timer to make it disappear.
     */
    public void show() {
        // A hidden strip fades in, and one already fading out is reset to opaque with its delay
        // restarted. States 1 and 2 are left as they are.
        if (state == 0) {
            setState(1);
        } else if (state == 3) {
            setState(3);
        }
    }
}
