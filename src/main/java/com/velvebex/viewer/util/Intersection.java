package com.velvebex.viewer.util;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * Hit tests of the eraser, in page fractions.
 */
public class Intersection {

	/**
	 * True when segment a1-a2 and segment b1-b2 touch or cross.
	 */
	public static boolean FindSegmentsIntersection(PointF a1, PointF a2, PointF b1, PointF b2) {
		float d1 = cross(b1, b2, a1);
		float d2 = cross(b1, b2, a2);
		float d3 = cross(a1, a2, b1);
		float d4 = cross(a1, a2, b2);
		if (((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0))) return true;
		return (d1 == 0 && onSegment(b1, b2, a1)) || (d2 == 0 && onSegment(b1, b2, a2))
				|| (d3 == 0 && onSegment(a1, a2, b1)) || (d4 == 0 && onSegment(a1, a2, b2));
	}

	private static float cross(PointF o, PointF a, PointF b) {
		return (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x);
	}

	private static boolean onSegment(PointF a, PointF b, PointF p) {
		return Math.min(a.x, b.x) <= p.x && p.x <= Math.max(a.x, b.x) && Math.min(a.y, b.y) <= p.y && p.y <= Math.max(a.y, b.y);
	}

	/**
	 * The points where the line through p1 and p2 (only its segment when segmentOnly) meets the
	 * ellipse inscribed in bounds; empty, never null, when there are none.
	 */
	public static PointF[] FindEllipseSegmentIntersections(RectF bounds, PointF p1, PointF p2, boolean segmentOnly) {
		List<PointF> points = new ArrayList<PointF>();
		float rx = Math.abs(bounds.width()) / 2;
		float ry = Math.abs(bounds.height()) / 2;
		if (rx == 0 || ry == 0) return new PointF[0];
		// The ellipse is scaled to the unit circle around the origin.
		double x1 = (p1.x - bounds.centerX()) / rx;
		double y1 = (p1.y - bounds.centerY()) / ry;
		double dx = (p2.x - p1.x) / rx;
		double dy = (p2.y - p1.y) / ry;
		double a = dx * dx + dy * dy;
		double b = 2 * (x1 * dx + y1 * dy);
		double c = x1 * x1 + y1 * y1 - 1;
		double disc = b * b - 4 * a * c;
		if (a == 0 || disc < 0) return new PointF[0];
		double root = Math.sqrt(disc);
		double[] ts = disc == 0 ? new double[] { -b / (2 * a) } : new double[] { (-b - root) / (2 * a), (-b + root) / (2 * a) };
		for (double t : ts) {
			if (segmentOnly && (t < 0 || t > 1)) continue;
			points.add(new PointF((float) (p1.x + t * (p2.x - p1.x)), (float) (p1.y + t * (p2.y - p1.y))));
		}
		return points.toArray(new PointF[0]);
	}
}
