/*
 * Places relay markers on a fixed map by mapping a country and region to a preset centre point,
 * and it gives the square bounds of a marker of MARKER_SIZE around that point. The table is filled
 * once, in the static block.
 */
package com.zaldarel.client.android.ui;

import android.graphics.PointF;
import android.graphics.RectF;

import com.zaldarel.client.android.GlobalState;
import com.zaldarel.config.ServerLocation;

import java.util.HashMap;
import java.util.Map;

public class RelayMapLayout {
	/**
	 * Keys are upper-cased country codes with a region code; lookups depend on ServerLocation's
	 * equals and hashCode matching these keys.
	 */
	private static Map<ServerLocation, PointF> LOCATION_POINTS = new HashMap<>();
	/**
	 * Fixed at class initialisation from GlobalState.isTablet.
	 */
	public static final float MARKER_SIZE = GlobalState.isTablet ? 48f:64f;
	/**
	 * Centre is (1280 − 1.5·size, size·2/3). With size 64 that is (1184, 42.67), so the bounds
	 * span 1152–1216 by 10.67–74.67; with 48 the centre is (1208, 32).
	 */
	public static RectF cornerMarkerBounds() {
		PointF center = new PointF(1280-(3*MARKER_SIZE/2), 2*MARKER_SIZE/3);
		return new RectF(center.x - (MARKER_SIZE/2), center.y - (MARKER_SIZE/2), center.x + (MARKER_SIZE/2), center.y + (MARKER_SIZE/2));
	}
	/**
	 * A location with no entry gets a square centred on the origin instead of null.
	 */
	public static RectF markerBoundsFor(ServerLocation location) {
		PointF center = LOCATION_POINTS.get(location);
		float markerSize = MARKER_SIZE;
		return center == null ? new RectF(-markerSize / 2, -markerSize / 2, markerSize / 2, markerSize / 2) : new RectF(center.x - (markerSize/2), center.y - (markerSize/2), center.x + (markerSize/2), center.y + (markerSize/2));
	}
	public static float getMarkerSize() {
		return MARKER_SIZE;
	}
	static {
		// Several countries have two regions, each with its own point; region 0 is used where a
		// country has a single point.
		LOCATION_POINTS.put(new ServerLocation(
				CountryCode.au.name().toUpperCase(), 6, null), new PointF(1143f, 573f));
		LOCATION_POINTS.put(new ServerLocation(
				CountryCode.br.name().toUpperCase(), 6, null), new PointF(435f, 530f));
		LOCATION_POINTS.put(new ServerLocation(
				CountryCode.ca.name().toUpperCase(), 4, null), new PointF(168f, 212f));
		LOCATION_POINTS.put(new ServerLocation(
				CountryCode.ca.name().toUpperCase(), 6, null), new PointF(324f, 242f));
		LOCATION_POINTS.put(new ServerLocation(
				CountryCode.de.name().toUpperCase(), 0, null), new PointF(646f, 209f));
		LOCATION_POINTS.put(new ServerLocation(
				CountryCode.gb.name().toUpperCase(), 0, null), new PointF(604f, 200f));
		LOCATION_POINTS.put(new ServerLocation(
				CountryCode.hk.name().toUpperCase(), 0, null), new PointF(1010f, 335f));
		LOCATION_POINTS.put(new ServerLocation(
				CountryCode.id.name().toUpperCase(), 0, null), new PointF(984f, 459f));
		LOCATION_POINTS.put(new ServerLocation(
				CountryCode.in.name().toUpperCase(), 4, null), new PointF(864f, 350f));
		LOCATION_POINTS.put(new ServerLocation(
				CountryCode.in.name().toUpperCase(), 8, null), new PointF(880f, 375f));
		LOCATION_POINTS.put(new ServerLocation(
				CountryCode.jp.name().toUpperCase(), 0, null), new PointF(1100f, 280f));
		LOCATION_POINTS.put(new ServerLocation(
				CountryCode.kr.name().toUpperCase(), 8, null), new PointF(1057f, 270f));
		LOCATION_POINTS.put(new ServerLocation(
				CountryCode.my.name().toUpperCase(), 0, null), new PointF(965f, 417f));
		LOCATION_POINTS.put(new ServerLocation(
				CountryCode.nl.name().toUpperCase(), 0, null), new PointF(625f, 198f));
		LOCATION_POINTS.put(new ServerLocation(
				CountryCode.sg.name().toUpperCase(), 0, null), new PointF(972f, 424f));
		LOCATION_POINTS.put(new ServerLocation(
				CountryCode.us.name().toUpperCase(), 4, null), new PointF(174f, 267f));
		LOCATION_POINTS.put(new ServerLocation(
				CountryCode.us.name().toUpperCase(), 6, null), new PointF(341f, 254f));
	}

	/**
	 * Returns the live map, not a copy, so changes made by callers also affect markerBoundsFor.
	 */
	public static Map<ServerLocation, PointF> getLocationPoints() {
		return LOCATION_POINTS;
	}

	public static PointF getMapCenter() {
		return new PointF(640f, 672f);
	}
}
