/*
 * A page is a rectangle in document coordinates with its own exercise answer state; pickup
 * truncates the point to ints and tests it against that rectangle.
 */
package cn.lanrevik.board;

import android.graphics.Rect;

// 页组织类
public class GridPage
{
	public Rect pageRect=null;  //页框区的坐标系
	public LshExercise lshExercise; // 选择题答案数据
	
	public GridPage(int left, int top, int right, int bottom)   //构造函数
	{
		pageRect=new Rect(left,top,right,bottom);
		lshExercise = new LshExercise(); // 选择题答案
	}

	//---------------------------------------
	// 函数：拾取处理（检测触点是否落在本页内）
	//---------------------------------------
	public boolean pickup(float x, float y)
	{		
		return pageRect.contains((int) x, (int) y);
	}
	
}
