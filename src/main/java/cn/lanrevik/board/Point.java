/*
 * A stroke sample holding a position and a time, from which distanceTo and velocityFrom give the
 * gap and the speed between two samples.
 */
package cn.lanrevik.board;

// 笔迹采样点类
public class Point
{
	public float x, y;
	public long time; // 采样时间（PenBrush 中为点的序号）

	public Point(float x, float y)
	{
		this(x, y, 0);
	}

	public Point(float x, float y, long time)
	{
		this.x = x;
		this.y = y;
		this.time = time;
	}

	public void setX(float x)
	{
		this.x = x;
	}

	public void setY(float y)
	{
		this.y = y;
	}

	//---------------------------------------
	// 函数：两点间的直线距离
	//---------------------------------------
	public float distanceTo(Point point)
	{
		float dx = point.x - x;
		float dy = point.y - y;
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	//---------------------------------------
	// 函数：从起点到本点的速度（距离除以时间差，时间差至少按1计）
	//---------------------------------------
	public float velocityFrom(Point start)
	{
		// Equal or reversed times count as a difference of 1, so points 10 apart with the same
		// time give 10 rather than a division by zero.
		return distanceTo(start) / Math.max(1, time - start.time);
	}
}
