/*
 * Holds the board's shared static state (edit mode, selection and icon rectangles, caret and
 * viewport sizes, tool index, timing parameters, the board view reference) and draws a
 * variable-width stroke. DrawBoneStroke reads and writes preBoneWidth, so the width chosen for one
 * segment carries into the next segment and into the next call.
 */
package cn.lanrevik.board;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;

// 定义和白板应用有关的常量和静态变量的类。
public class BoardConst
{
	/**
	 * Grid.pickup sets this to 14 when an option prompt opens; LshExercise.isSelected acts only in
	 * mode 14 and then sets it back to 0.
	 */
	public static int editMode = 0; // 编辑模式
	public static RectF seleRect = new RectF(0, 0, 0, 0); // 圈选框
	public static Rect delRect = new Rect(0, 0, 0, 0); // 橡皮擦图标区域
	public static Rect copyRect = new Rect(0, 0, 0, 0); // 复制图标区域
	public static Rect backspaceRect = new Rect(0, 0, 0, 0); // 输入草稿光标左端的回退删除图标
	public static ArrayList<Rect> cornerRects = new ArrayList<Rect>(); // 圈选框4个角上的图标区域
	public static int caretH = 24; // 插入文本或公式时的输入草稿的光标高度
	public static int caretAngle = 0; // 插入文本或公式时的输入草稿的光标放置角度

	public static int defaultViewportW = 720; // 可显示内容的默认宽度
	public static int defaultViewportH = 540; // 可显示内容的默认高度
	public static int drawContainerW = 960; // 习题练习页堆内部画布的宽度
	public static int drawContainerH = 720; // 习题练习页堆内部画布的高度

	public static final int BONEMIN = 3; // 书写笔画最小宽度（像素）

	public static int currentDrawTypeIndex = 1; // 用户当前操作所对应的工具索引
	public static boolean[] bHasPrompt = {false, false, false}; // 提示状态标志
	/**
	 * DrawBoneStroke never resets this; a value of zero means there is no previous segment and
	 * turns off the width smoothing.
	 */
	public static float preBoneWidth = 0;// 前一次手写笔画的宽度
	public static float LENMIN = 10; // 笔迹宽度下限
	public static float LENMAX = 30;// 笔迹宽度上限
	public static float lenLimit = LENMIN; // 手写笔迹宽度
	public static float angleLimit = LENMAX; //创建新笔迹的方向偏离上一笔迹的角度

	/**
	 * Grid, BoardDoc and LshExercise use this without null checks, and LshExercise copies it when
	 * constructed.
	 */
	public static SignatureView boardView = null; // 应用界面的书写板视图

	public static int iconSize = 28; // 圈选框角上图标区域的边长，随 viewportScale 缩放
	public static int iconHalfSize = 14; // 角上图标区域边长的一半

	public static int boardParams_screen=0; // 全局参数：白板屏幕区域分布模式
	public static int boardParams_switch=0;// 全局参数：是否采用计时方式检测手写文本的完整性
	public static double boardParams_switchTime=6.0; // 采用时间检测方式切换时的等待时间间隔
	public static double boardParams_penUpTime=0.6; // 在非时间检测方式切换时，抬笔后的等待时间。

	// 白板形态设定
	public static int displayMode = 1;


	//---------------------------------------
	// 函数：画伸缩的笔画
	// 说明：根据笔迹采样的点集合，以不同宽度的线段单元连接起来构成伸缩的笔迹。
	//---------------------------------------
	public static void DrawBoneStroke(Canvas cav, ArrayList<Point> aPtList, int rgbColor[], float strokeWidth)
	{
		// A single point has no segment to draw.
		if (aPtList.size()<2)
		{
			return;
		}
		float newWidth = -1;
		int ii;

		int N = aPtList.size();
		Paint ptPaint = new Paint();
		ptPaint.setAntiAlias(true);
		ptPaint.setStrokeJoin(Paint.Join.ROUND);
		ptPaint.setStrokeCap(Paint.Cap.ROUND);
		ptPaint.setColor(Color.rgb(rgbColor[0], rgbColor[1], rgbColor[2]));
		ptPaint.setAlpha(255);
		ptPaint.setStyle(Paint.Style.STROKE);

		for (ii=0; ii<N-1; ii++)
		{
			float dx=aPtList.get(ii).x-aPtList.get(ii+1).x;
			float dy=aPtList.get(ii).y-aPtList.get(ii+1).y;
			float len=1;
			if (dx==0) 
			{
				len=dy==0 ? 0 : Math.abs(dy);
			}
			else if (dy==0)
			{
				len = Math.abs(dx);
			}
			else
			{
				len= (float) Math.sqrt(dx*dx+dy*dy);
			}
			// Width falls as a segment gets longer. A len of 45 gives 3, and a len of 25 gives 5,
			// or 4 when strokeWidth is 4. A len of 10 with strokeWidth 8 keeps 8, and a
			// strokeWidth of 3 or less gives 3 for any len up to 55.
			newWidth = 5;
			if (len>55) newWidth=2;
			else if(len>40 ||strokeWidth<=3) newWidth=3;
			else if(len>30 ||strokeWidth<=4) newWidth=4;
			else if(len>20 ||strokeWidth<=5) newWidth=5;
			else newWidth = strokeWidth;
			
			// Limits each change from the previous width to one pixel: preBoneWidth 3 with
			// newWidth 8 (strokeWidth 8) becomes 4, and a drop from 6 to 2 becomes 5.
			if (BoardConst.preBoneWidth!=0 )
			{
				if(newWidth-preBoneWidth>1)
				{
					newWidth=preBoneWidth<strokeWidth ? preBoneWidth+1 : strokeWidth;
				}
				else if (preBoneWidth-newWidth>1)
				{
					newWidth=preBoneWidth>2 ? preBoneWidth-1 : 2;
				}
			}
			
			// Zero-length segments are not drawn, but their width still becomes preBoneWidth
			// below.
			if(len>0)
			{
				ptPaint.setStrokeWidth(newWidth);
				cav.drawLine(aPtList.get(ii).x, aPtList.get(ii).y, aPtList.get(ii+1).x, aPtList.get(ii+1).y, ptPaint);
			}
			BoardConst.preBoneWidth = newWidth;
		}
		
	}
	
}
