/*
 * Draws a pen stroke piece by piece as cubic Bézier curves. The constructor takes four sample
 * points and precomputes nextStartPoint, the curve's point at t = 1/3. draw traces the curve up to
 * that point, or to the end point once the pen is up, in short lines whose width moves linearly
 * from startWidth to endWidth.
 */
package cn.lanrevik.board;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

// 三次贝塞尔曲线类：PenBrush 以四个采样点为一段，逐点滑动画出笔迹
public class Bezier
{
	private Point startPoint, control1, control2, endPoint;
	public Point nextStartPoint; // 下一段曲线的起点（曲线上走过一段的位置）
	public boolean mIsMouseUp; // 抬笔时画到终点
	public float mStartWidth, mEndWidth;
	private int mColor = Color.BLACK;

	private static final float NEXT_T = 1.0f / 3; // 四个点之间有三段，滑动一个点即走过一段

	public Bezier(Point start, Point control1, Point control2, Point end, boolean isMouseUp)
	{
		this.startPoint = start;
		this.control1 = control1;
		this.control2 = control2;
		this.endPoint = end;
		this.mIsMouseUp = isMouseUp;
		nextStartPoint = pointAt(NEXT_T);
		nextStartPoint.time = start.time + (end.time - start.time) / 3;
	}

	public void setColor(int[] rgba)
	{
		mColor = Color.argb(rgba[3], rgba[0], rgba[1], rgba[2]);
	}

	//---------------------------------------
	// 函数：曲线参数t处的点
	//---------------------------------------
	private Point pointAt(float t)
	{
		float u = 1 - t;
		// Bernstein weights, which always sum to 1; at t = 1/3 they are 8/27, 12/27, 6/27 and
		// 1/27.
		float a = u * u * u, b = 3 * u * u * t, c = 3 * u * t * t, d = t * t * t;
		return new Point(a * startPoint.x + b * control1.x + c * control2.x + d * endPoint.x,
				a * startPoint.y + b * control1.y + c * control2.y + d * endPoint.y);
	}

	//---------------------------------------
	// 函数：画曲线（宽度由startWidth渐变到endWidth），返回停笔处的宽度
	//---------------------------------------
	public float draw(Canvas canvas, Paint paint, float startWidth, float endWidth)
	{
		mStartWidth = startWidth;
		mEndWidth = endWidth;
		float endT = mIsMouseUp ? 1 : NEXT_T;
		Point end = mIsMouseUp ? endPoint : nextStartPoint;
		float length = startPoint.distanceTo(control1) + control1.distanceTo(control2) + control2.distanceTo(endPoint);
		// The control polygon is never shorter than the curve, so this gives about one line per
		// pixel: with the pen up and a length of 90, there are 90 steps. The minimum of one step
		// keeps a zero-length curve drawn.
		int steps = Math.max(1, (int) Math.ceil(length * endT));
		paint.setColor(mColor);
		Point last = startPoint;
		for (int i = 1; i <= steps; i++)
		{
			Point pt = (i == steps) ? end : pointAt(endT * i / steps);
			paint.setStrokeWidth(startWidth + (endWidth - startWidth) * i / steps);
			canvas.drawLine(last.x, last.y, pt.x, pt.y, paint);
			last = pt;
		}
		return endWidth;
	}
}
