/*
 * Draws a connection map over the view's image: faded flags at each known location, a user marker
 * in a corner, and green curves from the user to a chosen relay and on to a second location. When
 * nothing is chosen it draws a globe instead. Positions from RelayMapLayout are laid out for a
 * 1280-pixel-wide view and scaled to the canvas width on every draw. setCountries and setPing
 * store state, reset any zoom and invalidate, and onDraw renders from that state. Touch goes
 * through a gesture detector that zooms, pans, switches pager pages or hides the map.
 */
package com.zaldarel.client.android.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.zaldarel.client.android.R;
import com.zaldarel.config.ServerLocation;

public class WorldMapImageView extends ImageView {

    /**
     * Shared by every instance, loaded on the first constructor call and indexed by CountryCode
     * ordinal.
     */
    private static Bitmap[] flagBitmaps = null;
    private static Bitmap userBitmap = null;
    private static Bitmap globeBitmap = null;
    private static final Paint antiAliasPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final int
            orangeColor = Color.parseColor("#ffff9800"),
            greenColor = Color.parseColor("#ff0f9d58"),
            darkGreenColor = Color.parseColor("#ff0b8043"),
            redColor = Color.parseColor("#ffff1744");
    /**
     * country is the relay drawn first and otherCountry the next hop when set; a null country
     * makes onDraw draw the globe.
     */
    private ServerLocation country;
    private ServerLocation otherCountry;
    /**
     * When false, setCountries also clears the ping label.
     */
    private boolean keepSelection = false;
    /**
     * 1 when not zoomed and 7 after a double tap. Marker sizes and stroke widths are divided by it
     * so they keep their on-screen size while the view is scaled. Example: at width 1280 the
     * stroke is 7 / 7 = 1 canvas pixel, which the 7x scale shows as 7.
     */
    float zoomScale = 1;
    private String pingText = null;
    private int ping = 0;
    GestureDetector gestureDetector;

    public WorldMapImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new WorldMapGestureListener());
        loadBitmaps();
    }

    /**
     * Every CountryCode value needs a matching line here, or its slot stays null and drawing that
     * country fails.
     */
    private void loadBitmaps(){
        if (flagBitmaps == null){
            flagBitmaps = new Bitmap[CountryCode.values().length];
            Resources r = getContext().getResources();
            BitmapFactory.Options options = new BitmapFactory.Options();
            flagBitmaps[CountryCode.au.ordinal()] = BitmapFactory.decodeResource(r, R.drawable.au, options);
            flagBitmaps[CountryCode.br.ordinal()] = BitmapFactory.decodeResource(r, R.drawable.br, options);
            flagBitmaps[CountryCode.ca.ordinal()] = BitmapFactory.decodeResource(r, R.drawable.ca, options);
            flagBitmaps[CountryCode.de.ordinal()] = BitmapFactory.decodeResource(r, R.drawable.de, options);
            flagBitmaps[CountryCode.gb.ordinal()] = BitmapFactory.decodeResource(r, R.drawable.gb, options);
            flagBitmaps[CountryCode.hk.ordinal()] = BitmapFactory.decodeResource(r, R.drawable.hk, options);
            flagBitmaps[CountryCode.id.ordinal()] = BitmapFactory.decodeResource(r, R.drawable.id, options);
            flagBitmaps[CountryCode.in.ordinal()] = BitmapFactory.decodeResource(r, R.drawable.in, options);
            flagBitmaps[CountryCode.jp.ordinal()] = BitmapFactory.decodeResource(r, R.drawable.jp, options);
            flagBitmaps[CountryCode.kr.ordinal()] = BitmapFactory.decodeResource(r, R.drawable.kr, options);
            flagBitmaps[CountryCode.my.ordinal()] = BitmapFactory.decodeResource(r, R.drawable.my, options);
            flagBitmaps[CountryCode.nl.ordinal()] = BitmapFactory.decodeResource(r, R.drawable.nl, options);
            flagBitmaps[CountryCode.sg.ordinal()] = BitmapFactory.decodeResource(r, R.drawable.sg, options);
            flagBitmaps[CountryCode.us.ordinal()] = BitmapFactory.decodeResource(r, R.drawable.us, options);

            userBitmap = BitmapFactory.decodeResource(r, R.drawable.aauser, options);
            globeBitmap = BitmapFactory.decodeResource(r, R.drawable.aaglobe, options);
        }
    }

    /**
     * Strokes a quadratic curve from (x, y) to (tx, ty) that bends toward the control point (cx,
     * cy). dueto_another_connection switches to dashes of 10 on and 5 off.
     */
    private void drawCurve(float x,float  y,float  cx,float  cy,float  tx,float  ty,
                 float strokeWidth, int color, Canvas canvas, boolean dueto_another_connection){
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(strokeWidth);
        if (dueto_another_connection) {
            PathEffect effect = new DashPathEffect(new float[]{10, 5}, 0);
            p.setPathEffect(effect);
        }
        for (int i = 0; i<1 ; i++){
            Path path = new Path();
            path.moveTo(x, y);
            path.quadTo(cx, cy + ((float)i * strokeWidth), tx, ty);
            canvas.drawPath(path, p);
        }
    }

    private void drawCircleOutline(float centerX, float centerY, float radius, float strokeWidth, int color, Canvas canvas){
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(strokeWidth);
        canvas.drawCircle(centerX, centerY, radius, p);
    }

    /**
     * Flags use alpha 64 of 255 while a country is selected so the connection stands out. Each
     * location's country code must name a CountryCode value, or valueOf throws.
     */
    private void drawCountries(Canvas canvas) {
        Paint countryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (country != null) // fade other countries.
            countryPaint.setAlpha(64);

        int width = canvas.getWidth();
        float scale = (float)width / 1280f;
        for (ServerLocation location : RelayMapLayout.getLocationPoints().keySet()){
            RectF rect = RelayMapLayout.markerBoundsFor(location);
            scaleRect(rect, scale, zoomScale);
            Bitmap flagBitmap = flagBitmaps[CountryCode.valueOf(location.getCountryCode().toLowerCase()).ordinal()];
            canvas.drawBitmap(flagBitmap, new Rect(0, 0, flagBitmap.getWidth(), flagBitmap.getHeight()), rect, countryPaint);
        }
    }

    /**
     * Example: a rect spanning 100 to 140 at canvas width 640 scales by 0.5 to 50 to 70, with
     * center 60. With zoomScale 7 its width becomes 20 / 7, about 2.86, around 60, and the 7x view
     * scale draws that back as 20 pixels.
     */
    private void scaleRect(RectF rect, float imageScaleRatio, float zoomScale){
        // first, scale the coordinates, which are given for a 1280 wide view, to the current view.
        rect.left *= imageScaleRatio;
        rect.top *= imageScaleRatio;
        rect.right *= imageScaleRatio;
        rect.bottom *= imageScaleRatio;

        // now do zoom scale
        float width = rect.width() / zoomScale;
        float height = rect.height() / zoomScale;
        float cx = rect.centerX();
        float cy = rect.centerY();
        rect.left = cx - width / 2;
        rect.top = cy - height / 2;
        rect.right = cx + width / 2;
        rect.bottom = cy + height / 2;
    }


    /**
     * Uses the same corner box as the user marker, scaled for width but not for zoom.
     */
    private void drawGlobe(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        int width = canvas.getWidth();
        RectF globeRect = RelayMapLayout.cornerMarkerBounds();
        float imageScaleRatio = (float)width / 1280f;
        scaleRect(globeRect, imageScaleRatio, 1f);
        canvas.drawBitmap(globeBitmap, new Rect(0, 0, globeBitmap.getWidth(), globeBitmap.getHeight()), globeRect, paint);
    }

    /**
     * Resets zoom and scroll on the view with id imageViewworldmap, so the new selection is drawn
     * unzoomed.
     */
    public void setCountries(ServerLocation country, ServerLocation otherCountry, boolean keepSelection) {
        this.country = country;
        this.otherCountry = otherCountry;
        this.keepSelection = keepSelection;
        View view = this.getRootView().findViewById(R.id.imageViewworldmap);
        if (zoomScale != 1){
            zoomScale = 1;
            view.setScaleX(zoomScale);
            view.setScaleY(zoomScale);
            view.scrollTo(0, 0);
        }
        if (!keepSelection) {
            ping = 0;
            this.pingText = null;
        }
        view.invalidate();
    }

    /**
     * Stores the label drawn beside the user marker, and resets zoom the same way setCountries
     * does.
     */
    public void setPing(String pingText, int ping) {
        this.pingText = pingText;
        this.ping = ping;
        View view = this.getRootView().findViewById(R.id.imageViewworldmap);
        if (zoomScale != 1){
            zoomScale = 1;
            view.setScaleX(zoomScale);
            view.setScaleY(zoomScale);
            view.scrollTo(0, 0);
        }
        view.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawCountries(canvas); // background

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        int width = canvas.getWidth();
        float imageScaleRatio = (float)width / 1280f;
        // Example: width 640 gives a ratio of 0.5 and a stroke of 3.5 unzoomed, or 0.5 at zoom 7.
        float strokeWidth = 7f * imageScaleRatio / zoomScale;
        float markerSize = RelayMapLayout.getMarkerSize() * imageScaleRatio / zoomScale;

        if (country != null) { // draw the connection.
            RectF userRect = RelayMapLayout.cornerMarkerBounds();
            // Zoom 1 here means the user marker is not shrunk to offset the view's scale.
            scaleRect(userRect, imageScaleRatio, 1);

            RectF currentCountryRect = RelayMapLayout.markerBoundsFor(country);
            scaleRect(currentCountryRect, imageScaleRatio, zoomScale);

            RectF otherCountryRect = otherCountry != null ? RelayMapLayout.markerBoundsFor(otherCountry) : null;
            if (otherCountryRect != null)
                scaleRect(otherCountryRect, imageScaleRatio, zoomScale);

            // True when the relay lies right of the next hop. The first curve's control point is
            // then (user x, relay y); otherwise it is (relay x, user y).
            boolean hasOverlap = otherCountryRect != null && currentCountryRect.centerX() > otherCountryRect.centerX();
            float ox, oy, cx, cy;
            ox = userRect.centerX();
            oy = userRect.centerY();

            cx = hasOverlap ? ox : currentCountryRect.centerX();
            cy = hasOverlap ? currentCountryRect.centerY() : oy;
            drawCurve(ox, oy,
                    cx, cy,
                    currentCountryRect.centerX(), currentCountryRect.centerY(), strokeWidth, greenColor, canvas, false);

            if (otherCountryRect != null) {
                // Same location twice: a circle whose center is markerSize below the marker
                // center, so the circle's top touches that center.
                if (country.equals(otherCountry)) {
                    drawCircleOutline(currentCountryRect.centerX(), currentCountryRect.centerY() + markerSize, markerSize, strokeWidth, greenColor, canvas);
                } else  {
                    // The control point takes the larger y of the two ends. Its x is the relay's
                    // when the relay is higher on screen (smaller y), and the hop's otherwise.
                    float ox1 = currentCountryRect.centerX(),
                            oy1 = currentCountryRect.centerY(),
                            tx1 = otherCountryRect.centerX(),
                            ty1 = otherCountryRect.centerY(),
                            cx1 = oy1 < ty1 ? ox1 : tx1,
                            cy1 = Math.max(oy1, ty1);
                    drawCurve(ox1, oy1, cx1, cy1, tx1, ty1, strokeWidth, greenColor, canvas, false);
                }
            }

            // user
            canvas.drawBitmap(userBitmap, new Rect(0, 0, userBitmap.getWidth(), userBitmap.getHeight()), userRect, paint);

            // relay1
            Bitmap flagBitmap = flagBitmaps[CountryCode.valueOf(country.getCountryCode().toLowerCase()).ordinal()];
            // Drawn after the curves so the flag covers their ends.
            canvas.drawBitmap(flagBitmap, new Rect(0, 0, flagBitmap.getWidth(), flagBitmap.getHeight()), currentCountryRect, paint);

            //relay2
            if (otherCountryRect != null) {
                flagBitmap = flagBitmaps[CountryCode.valueOf(otherCountry.getCountryCode().toLowerCase()).ordinal()];
                canvas.drawBitmap(flagBitmap, new Rect(0, 0, flagBitmap.getWidth(), flagBitmap.getHeight()), otherCountryRect, paint);
            }
            // The ping handed in through setPing, beside the user's marker.
            if (pingText != null) {
                paint.setColor(darkGreenColor);
                // Multiplying by zoomScale cancels the zoom division, so the text is half the
                // unzoomed marker size.
                paint.setTextSize(markerSize * zoomScale / 2);
                paint.setTextAlign(Paint.Align.RIGHT);
                // Right-aligned at the marker's left edge with its baseline at the marker's
                // bottom, so the text ends just left of the marker.
                canvas.drawText(pingText, userRect.left, userRect.bottom, paint);
            }
        }
        else {
            drawGlobe(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    private class WorldMapGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down lets the detector go on to report fling, scroll and
            // double-tap events for this gesture.
            return true;
        }

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // An upward fling of more than 200 pixels, with vertical speed over twice the
            // horizontal, hides the map. Example: diffY -250, velocityY -1500 and velocityX 500
            // pass, since 1500 > 1000.
            int diffX = (int) (e2.getX() - e1.getX());
            int diffY = (int) (e2.getY() - e1.getY());

            if (diffY < -200 && Math.abs(velocityY) > Math.abs(velocityX) * 2){
                View view = WorldMapImageView.this.getRootView().findViewById(R.id.imageViewworldmap);
                view.setVisibility(View.GONE); // hide image view
                return true;
            }

            // Page flings act only when unzoomed: a left swipe selects page 1 and a right swipe
            // page 0. The method still returns false after switching.
            if (zoomScale == 1) {
                if (diffX < -200 && Math.abs(velocityX) > Math.abs(velocityY) * 2) { // scroll left (next page)
                    ViewPager viewPager = (ViewPager) WorldMapImageView.this.findViewById(R.id.imageViewworldmap).getRootView().findViewById(R.id.container);
                    viewPager.setCurrentItem(1);
                }
                if (diffX > 200 && Math.abs(velocityX) > Math.abs(velocityY) * 2) {
                    ViewPager viewPager = (ViewPager) WorldMapImageView.this.findViewById(R.id.imageViewworldmap).getRootView().findViewById(R.id.container);
                    viewPager.setCurrentItem(0);
                } // scroll right
            }

            return false;
		}

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Toggles between 1 and 7, pivoting on the tap point so that spot stays in place.
            if (zoomScale == 1)
                zoomScale = 7;
            else
                zoomScale = 1;
            View view = WorldMapImageView.this.findViewById(R.id.imageViewworldmap);
            view.setPivotX(e.getX());
            view.setPivotY(e.getY());
            view.setScaleX(zoomScale);
            view.setScaleY(zoomScale);
            // Unzooming also scrolls back to the origin, dropping any pan made in onScroll.
            if (zoomScale == 1)
                view.scrollTo(0, 0);
            view.invalidate();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Pans only while zoomed. The distances are the finger's movement since the last
            // scroll event, so scrollBy moves the content with the finger.
            if (zoomScale > 1){
                View view = WorldMapImageView.this.findViewById(R.id.imageViewworldmap);
                view.scrollBy((int)distanceX, (int)distanceY);
                return true;
            }
            return false;
        }

    }
}
