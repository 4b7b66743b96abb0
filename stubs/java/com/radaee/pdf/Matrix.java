/*
 * Stand-in for the PDF engine's matrix: maps a PDF point (x, y) to (sx * x + x0, sy * y + y0) in a bitmap.
 */
package com.radaee.pdf;

public class Matrix {
	final float sx, sy, x0, y0;

	public Matrix(float sx, float sy, float x0, float y0) {
		this.sx = sx;
		this.sy = sy;
		this.x0 = x0;
		this.y0 = y0;
	}

	public void Destroy() {
	}
}
