/*
 * Builds one grid from a comma-split record and answers touches on it. The constructor reads
 * twelve fixed fields, resolves an optional source grid among the document's loaded grids, then
 * reads sample points in x,y pairs, where a -999,-999 pair switches to per-type trailing data.
 * Pickup maps the first two points of the grid, or of its source, to the screen; for option grids
 * it splits that box into answer cells, opens a prompt box and sets edit mode 14 for
 * LshExercise.isSelected.
 */
package cn.lanrevik.board;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;

// 笔迹码格类
public class Grid
{
	public int type; // 码格的类型
	public ArrayList<Point> ptList = new ArrayList<Point>(); // 笔迹采样点集合
	public Point org; // 码格的原点
	public float fontSize; // 码格的原始字号
	public int[] color = new int[4]; // 笔迹颜色
	public float thickness; // 笔画宽度
	public String imgData = null; // 图模数据（仅图模码格使用）
	public int textAngle; // 字符串的转角
	public String keyCode = ""; // 指定选项题的答案码值
	public Grid sourGrid; // 如果当前码格是原文码格的拷贝格式，该变量指向原码格对象，否则为空值。
	public int gridIndex, pageIndex; // 本码格的自身索引和页索引


	//---------------------------------------
	// 函数：笔迹码格解析
	// 参数：
	//   doc – 码格所属的文档
	//   aLine[] – 以逗号为分隔符的的笔迹码格数据
	//   bookScale/x/y – 笔迹采样点由片上坐标系到平台坐标系之间的尺度换算因子和原点移动值
	//---------------------------------------
	public Grid(BoardDoc doc, String[] aLine, float bookScale, float x, float y)
	{
		// 12个属性项
		type = Integer.parseInt(aLine[1]);
		pageIndex = Integer.parseInt(aLine[2]);
		gridIndex = Integer.parseInt(aLine[3]);

		// The origin is scaled and shifted into platform coordinates. Sample points below are only
		// scaled, because they stay relative to org and pickup adds org back.
		float x0 = Float.parseFloat(aLine[4]) * bookScale + x;
		float y0 = Float.parseFloat(aLine[5]) * bookScale + y;
		org = new Point(x0, y0);

		fontSize = Float.parseFloat(aLine[6]) * bookScale;

		sourGrid=null;
		// A srcIndex of -1 means there is no source. The search starts at the position given by
		// the gridIndex of entry srcIndex, clamped to the list end, and walks back to the first
		// grid whose gridIndex equals srcIndex; with srcIndex 5 and four loaded grids it starts at
		// 3. If nothing matches, sourGrid stays null and this grid parses its own points.
		int srcIndex = Integer.parseInt(aLine[7]);
		if (srcIndex!=-1)
		{
			int ix = 0;
			if (srcIndex<doc.gridList.size())
			{
				ix=doc.gridList.get(srcIndex).gridIndex;
				ix = ix<doc.gridList.size() ? ix : doc.gridList.size()-1;
			}
			else
			{
				ix=doc.gridList.size()-1;
			}
			for (; ix>=0; ix--)
			{
				if (srcIndex!=doc.gridList.get(ix).gridIndex) continue;
				sourGrid=doc.gridList.get(ix);
				break;
			}	
		}
		
		color[0] = Integer.parseInt(aLine[8]);
		color[1] = Integer.parseInt(aLine[9]);
		color[2] = Integer.parseInt(aLine[10]);
		color[3] = (int)Float.parseFloat(aLine[11]);

		thickness = Float.parseFloat(aLine[12]);

		imgData = null;
		keyCode = "";
		textAngle = 0;
		
		if (sourGrid==null)
		{ // 解析笔迹码格数据
			// Points come in pairs from field 13, so an odd number of trailing fields throws on
			// aLine[ii+1].
			int ii=13;
			while (ii<aLine.length)
			{
				
				float x1 = Float.parseFloat(aLine[ii]);
				float y1=Float.parseFloat(aLine[ii+1]);
				Point pt = new Point(x1, y1);
			
				// The marker pair is itself added to ptList, unscaled, before the type checks.
				ptList.add(pt);
				if (pt.x==-999&&pt.y==-999)
				{
					if (type==53)
					{
				
						//图模码格：其余数据项合并为图模数据
						imgData=aLine[ii+2];
						// Every field after the marker, rejoined with commas, becomes imgData, and
						// parsing stops here.
						int jj=ii+3;
						while(jj<aLine.length)
						{
							imgData=imgData+","+aLine[jj];
							jj++;
						}
					
						return;
					}
					else if (type==55)
					{
						keyCode=aLine[ii+2]; // 指定选项码格的答案标志
						// These two characters map back to a comma and a bar.
						if ("¼".equals(keyCode)) keyCode=",";
						if ("½".equals(keyCode)) keyCode="|";

						
						textAngle=  Integer.parseInt(aLine[ii+3]); // 指定选项字符的转角
						LshExercise lshexercise = BoardConst.boardView.currBoardDoc.pageList.get(pageIndex).lshExercise;
						// 判断是否采用了选择识别字符的方式答题，若是补入识别后的字符
						if (lshexercise.isSelectExercise() && lshexercise.answers.length()<1 && hasAnswer())
						{							
							lshexercise.answers = lshexercise.answers + keyCode;
							lshexercise.bPrompt=false;	
						}
					
						return;
					}
					else if (type==5)
					{
							BoardConst.boardView.lshExercise.bPrompt=false;
					}
					else if (isSelectExercise())
					{
						// Types 56, 57 and 59 give exerciseType 0, 1 and 3, the values
						// LshExercise.isSelectExercise accepts.
						BoardConst.boardView.currBoardDoc.pageList.get(pageIndex).lshExercise.exerciseType=type-56;
					}
						
				} // if (pt.x==-999&&pt.y==-999)
				else
				{
					pt.setX(pt.x*bookScale);
					pt.setY(pt.y*bookScale);

				}
				ii=ii+2;
			} // while (ii<aLine.length)
		} // if (sourGrid==null)
		else
		{ // 处理码格拷贝数据
			// A copy grid reads no points of its own except for type 53, whose points are scaled
			// and offset into absolute coordinates instead of staying relative to org.
			if (type==53)
			{	
				//图模码格的采样点直接换算到平台坐标系
		
				int ii=13;
				while(ii<aLine.length)
				{
					Point pt=new Point(Float.parseFloat(aLine[ii])*bookScale+x,Float.parseFloat(aLine[ii+1])*bookScale+y);
					ptList.add(pt);
					ii=ii+2;
				}
			}
		}
		
	}
	
	//---------------------------------------
	// 函数：判断当前码格是否有效答案标识
	//---------------------------------------
	public boolean hasAnswer()
	{
		// Type 55 keys count as answers unless they are one of the three listed characters or a
		// space.
		if (this.type==55 && !"答".equals(keyCode)&&!"案".equals(keyCode)&&!"：".equals(keyCode)&&!" ".equals(keyCode))
		{
			return true;
		}
		else
		{
			return false;			
		}
	}

	//---------------------------------------
	// 函数：判断当前码格是否指定选项码格
	//---------------------------------------
	public boolean isSelectExercise()
	{
		if (this.type==56||this.type==57||this.type==59)
		{
			return true;		
		}
		else
		{
			return false;			
		}
	}

	//---------------------------------------
	// 函数：判断当前码格是否文本编辑码格
	//---------------------------------------
	public boolean isRichEdit()
	{
		if (this.type==6 || (this.type>=56&&this.type<=59))
		{	
			return true;
		
		}
		else
		{
			return false;			
		}
	}

	//---------------------------------------
	// 拾取检测
	//---------------------------------------
	public boolean pickup(float x, float y)
	{
		ArrayList<Point> ptArray = new ArrayList<Point>();

		if (isRichEdit())
		{
			if (sourGrid==null)
			{
				for (int ii=0; ii<ptList.size(); ii++)
				{
					ptArray.add(ptList.get(ii));
				}
			}
			else
			{
				for (int ii=0; ii<sourGrid.ptList.size(); ii++)
				{
					ptArray.add(sourGrid.ptList.get(ii));
				}
			}
			// The first two points are opposite corners, mapped as (org + point) * zoomRate minus
			// the viewport origin. At least two points are needed, and if the first point is not
			// above-left of the second the box contains nothing.
			float x1 = (-BoardConst.boardView.viewportOx + (this.org.x+ptArray.get(0).x)*BoardConst.boardView.zoomRate);
			float y1 = (-BoardConst.boardView.viewportOy + (this.org.y+ptArray.get(0).y)*BoardConst.boardView.zoomRate);
			float x2 = (-BoardConst.boardView.viewportOx+(this.org.x+ptArray.get(1).x)*BoardConst.boardView.zoomRate);
			float y2 = (-BoardConst.boardView.viewportOy+(this.org.y+ptArray.get(1).y)*BoardConst.boardView.zoomRate);
			Rect botRect = new Rect((int)x1, (int)y1, (int)x2, (int)y2);
			Point point=new Point(x, y);
			if (!botRect.contains((int)(point.x), (int)(point.y)))
			{
				return false;
			}
			if (this.type==56||this.type==57||this.type==59)
			{	
				// Cells start scale*80 right of the box's left edge. Type 57 splits the rest into
				// four cells, the others into one; at scale 1 with x1 100 and x2 500, the cells
				// are 80 wide from 180.
				x1 = x1 + BoardConst.boardView.viewportScale*54 + BoardConst.boardView.viewportScale*32 - BoardConst.boardView.viewportScale*6;
			
				int ix = (this.type==57) ? 4 : 1;
				int len = (int) ((x2-x1)/ix);
				for (int ii = 0; ii<ix; ii++)
				{
					botRect = new Rect((int)x1, (int)y1, (int)x1 + len, (int)y2);
					if (!botRect.contains((int)(point.x), (int)(point.y)))
					{
						x1=x1+len;
						continue;
					}
				
					Canvas cv = BoardConst.boardView.getCanvas(1);
					Paint p=new Paint();						
					p.setStrokeWidth(1);
					p.setStyle(Paint.Style.FILL);
					p.setColor(Color.rgb(100, 170, 230));					
					p.setAlpha(76);
					cv.drawRect(x1, y1, x1 + len, y2, p);						
				
					 //---------------------------------------------------------------
				 	ArrayList<String> aListItem = new ArrayList<String>();
				 	if (this.type==59)
					{
					
				 			aListItem.add(" √ ");
				 			aListItem.add(" × ");
					}
				 	else if (this.type==56)
					{
				 			aListItem.add(" A ");
				 			aListItem.add(" B ");
				 			aListItem.add(" C ");
				 			aListItem.add(" D ");
					}
				 	else
					{
				 			aListItem.add(" A ");
				 			aListItem.add(" B ");
				 			aListItem.add(" C ");
				 			aListItem.add(" D ");
				 			aListItem.add(" x ");
				 	}
		 			
					int textSize = (int) (BoardConst.boardView.viewportScale*16);
		 			int autoTextWidth = textSize*2;					 				 
					int autoTextHeight = (textSize+20)*aListItem.size()+20;
					int [] mark = new int[2];
					mark[0] = 5;
					mark[1] = 5;
					// At scale 1 textSize is 16, so the box is 32 wide and, for four options,
					// 36*4+20 = 164 tall. It sits under the grid, starting at the hit cell's left
					// edge.
					BoardConst.boardView.drawPromptBox(1, mark, (int) x1, (int)(y1+(int)(y2-y1)), (float)autoTextWidth, autoTextHeight, aListItem);
					// ---------------------------------------------------------------

					int idx = BoardConst.boardView.currBoardDoc.pageIndex;
					BoardConst.boardView.lshExercise=BoardConst.boardView.currBoardDoc.pageList.get(idx).lshExercise;
							
					// The cell index becomes answerIndex; a cell past the end of answers points at
					// the end, so the choice is appended.
					if (ii>=BoardConst.boardView.lshExercise.answers.length())
					{
						BoardConst.boardView.lshExercise.answerIndex= BoardConst.boardView.lshExercise.answers.length();
						
					}
					else
					{
						BoardConst.boardView.lshExercise.answerIndex=ii;
					}
							
					// selectBox matches the prompt box so that LshExercise.isSelected can split it
					// into equal option rows.
					BoardConst.boardView.lshExercise.selectBox.set((int)x1, (int)(y1+(int)(y2-y1)), (int)x1 + autoTextWidth, (int)(y1+(int)(y2-y1)) + autoTextHeight);
					BoardConst.editMode = 14;
				
					BoardConst.boardView.locateClick(60, x1+autoTextWidth-5, y, x1+autoTextWidth-5, y,0);	

					break;		
				}
			}
		
			// Returns true for any touch inside the box, even one that misses every cell.
			return true;
			
		}
		return false;
	}

}
