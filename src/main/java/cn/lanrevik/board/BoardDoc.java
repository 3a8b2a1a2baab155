/*
 * Holds a document's grids and its pages, with the pages stacked vertically in one coordinate
 * space, plus the active page index. Touch picking tries the grids in list order. Page insertion
 * keeps page rectangles, grid positions and grid page indexes in step.
 */
package cn.lanrevik.board;

import java.util.ArrayList;

// 定义笔迹文档的类。
public class BoardDoc
{
	
	/* 文档级的特性 */
	public int type = -1; // 文档类型
	public ArrayList<Grid> gridList = new ArrayList<Grid>(); // 笔迹码格的列表
	
	/* 页面的特性 */
	public ArrayList<GridPage> pageList=new ArrayList<GridPage>();  // 页的说明列表
	public int pageIndex=0;  // 当前活动页索引

	public BoardDoc(int aType) 
	{
		type=aType;
	}
	
	//---------------------------------------
	// 函数：获取当前页
	//---------------------------------------
	public GridPage getCurrPage()
	{
		// Throws if pageIndex lies outside pageList.
		return pageList.get(pageIndex);
	}

	//---------------------------------------
	// 函数：获取页Rect在指定区域中显示剪切高度
	// top，原指定区域的上坐标位置
	//---------------------------------------
	public int getClipHeight(int top, int clipHeight)
	{
		// Only display mode 1 clips. With the current page at top 720 and height 720, a top of
		// 1000 and clipHeight of 540 give 440, and the result turns zero or negative once top is
		// past the page bottom. Other modes return clipHeight unchanged.
		if (BoardConst.displayMode == 1)
		{
			GridPage pg = getCurrPage();
			int h = pg.pageRect.height() + pg.pageRect.top - top;
			clipHeight = (h < clipHeight) ?  h : clipHeight;

		}
		return clipHeight ;	
	}

	//---------------------------------------
	// 函数：拾取处理（检测触点是否在文档内）
	//---------------------------------------
	public boolean pickup(float x, float y)
	{
		if (type==2)
		{
			return false;
		}
		// Clears the prompt flag of the board view's current exercise before any grid is tested;
		// type 2 documents return earlier and leave it as it was.
		BoardConst.boardView.lshExercise.bPrompt=false;
		for (int ii=0; ii<gridList.size(); ii++)
		{
			if (gridList.get(ii).pickup(x,y))
			{
				return true;
			}
		}
		return false;
	}


	//------------------------------------------
	// 函数：在指定位置插入页
	//------------------------------------------
	public void insertPage(int pageIndex, int pageHeight)
	{
		int subHeight = 0;
		if (pageIndex>0)
		{
			// The new page starts at the previous page's bottom, or at 0 for index 0. Its width is
			// taken from page 0, so pageList must not be empty.
			subHeight = pageList.get(pageIndex-1).pageRect.top+pageList.get(pageIndex-1).pageRect.height();
		}
		int pageWidth = pageList.get(0).pageRect.width();
		GridPage pageItem = new GridPage(0, subHeight, pageWidth, subHeight + pageHeight);
		pageItem.lshExercise.init(this);
		pageList.add(pageIndex, pageItem);
	
		// Later pages, and grids on the pages from pageIndex on, move down by pageHeight; those
		// grids' page indexes go up by one.
		for (int ix = pageIndex+1;  ix < pageList.size(); ix++)  
		{
			pageList.get(ix).pageRect.offset(0, pageHeight);
		}
		for (int ix = 0;  ix < gridList.size(); ix++)
		{
			Grid g = gridList.get(ix);
			if (g.pageIndex>=pageIndex)
			{
				g.org.y=g.org.y+pageHeight;
				g.pageIndex++;
			}
		}
	}
	
	
}
