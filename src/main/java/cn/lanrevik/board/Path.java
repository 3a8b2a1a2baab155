/*
 * Renders one recorded drawing primitive onto an Android Canvas, choosing the shape from the
 * numeric type code: plain lines, rectangles, ovals, selection boxes with corner handles, and red
 * guide rectangles. Besides drawing, draw() writes shared state in BoardConst (editMode, seleRect,
 * cornerRects, caretAngle, bHasPrompt). drawButton() places a small button bar beside a rectangle
 * and stores the buttons' hit areas in delRect, copyRect and backspaceRect. The type 23 branch
 * reads the cornerRects that an earlier type 21 or 118 draw filled, so that draw must come first.
 */
package cn.lanrevik.board;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import cn.lanrevik.util.LanguageManager;

import java.util.ArrayList;

//#############################
//Draw classes
//#############################
public class Path {
	/**
	 * Selects the branch in draw(); types outside 8 to 30 also reset BoardConst.editMode to 0.
	 */
	public int             type;
	/**
	 * Red, green and blue in entries 0 to 2 and alpha in entry 3.
	 */
	public int             color[] = new int[4];
	/**
	 * Stroke width for ordinary shapes, but types 20, 21 and 118 read it as a flag or as a handle
	 * radius offset.
	 */
	public float           thickness;
	/**
	 * Endpoints or opposite corners; the type 20 and 23 branches overwrite these fields while
	 * drawing.
	 */
	public float           x1, y1, x2, y2;
	public boolean         lastInChain;
	/**
	 * Supplies viewportW and viewportH for button placement; the no-argument constructor leaves it
	 * null, so only paths built with the full constructor can reach drawButton().
	 */
	private SignatureView  signatureView;

	public Path() {
		type=0;
	}
	
	/**
	 * Copies the four colour entries instead of keeping the caller's array, so _color needs at
	 * least four elements and later changes to it do not affect this path.
	 */
	public Path(int _type, final int _color[], float _thickness, float _x1, float _y1, float _x2, float _y2, boolean _lastInChain, SignatureView _signatureView) {
		type = _type;
		color[0] = _color[0];
		color[1] = _color[1];
		color[2] = _color[2];
		color[3] = _color[3];
		thickness = _thickness;
		x1 = _x1;
		y1 = _y1;
		x2 = _x2;
		y2 = _y2;
		lastInChain = _lastInChain;
		signatureView=_signatureView;
	}

	/**
	 * Packs each consecutive pair of points into one segment for drawLines: n points give n-1
	 * segments of 4 floats, so 3 points give an 8-float array.
	 */
	public void myPolyline(final Canvas  canvas, final ArrayList<Point> pt, final Paint pt_paint) {
		if (pt.size()<2) 
			return;
		final float[] lines = new float[(pt.size() - 1) * 4];
		for (int i = 0; i < pt.size() - 1; i++) {
			lines[i * 4] = pt.get(i).x;
			lines[i * 4 + 1] = pt.get(i).y;
			lines[i * 4 + 2] = pt.get(i + 1).x;
			lines[i * 4 + 3] = pt.get(i + 1).y;
		}
		canvas.drawLines(lines, pt_paint);
	}

	/**
	 * Switches the caller's paint to FILL and leaves it that way; close() adds the edge from the
	 * last point back to the first.
	 */
	public void myPolygon(final Canvas  canvas, final ArrayList<Point> pt, final Paint pt_paint) {
		if (pt.size()<3) 
			return;
		pt_paint.setStyle(Paint.Style.FILL);
		final android.graphics.Path pathPoly = new android.graphics.Path();
		pathPoly.moveTo(pt.get(0).x, pt.get(0).y); // 此点为多边形的起点
		for (int i = 1; i < pt.size(); i++) {
			pathPoly.lineTo(pt.get(i).x, pt.get(i).y);
		}
		pathPoly.close(); // 封闭
		canvas.drawPath(pathPoly, pt_paint);
	}
	
	/**
	 * Places a bar of two or three 48-wide, 32-high buttons next to the given rectangle and
	 * records their hit rects in BoardConst. It tries below the rectangle first, then above, then
	 * beside it at mid-height.
	 */
	public void drawButton(final Canvas  canvas,float _x1,float _y1, float _x2, float _y2){
		float x, y;
		int nButtonCount=2;
        // A third (backspace) button appears only outside browse mode (4) when the current draw
        // type index is 0 or 9.
        if (BoardConst.editMode!=4 && (BoardConst.currentDrawTypeIndex==0||BoardConst.currentDrawTypeIndex==9))   //文本编辑模式
        	nButtonCount++;
        // Below needs 32 + iconSize free pixels; y becomes the bar's vertical centre. With _y2 =
        // 400 and iconSize 24, y = 440 and viewportH must be at least 456.
        if (_y2+32+BoardConst.iconSize<=signatureView.viewportH){ //中下位置
        	x=_x1 + ((_x2 - _x1) / 2);
        	y=_y2+16+BoardConst.iconSize;
        	if (y + 16 > signatureView.viewportH) {
        		y = signatureView.viewportH - 16;
            }
        }else if (_y1-32-BoardConst.iconSize>=0){ //中上位置
        	x=_x1+(_x2-_x1)/2;
        	y=_y1 - 16 - BoardConst.iconSize ;
            if (y<16)
				y= 16;
        }else{
        	// Neither fits, and y = 0 sends the next block to side placement; both other branches
        	// leave y at 16 or more.
        	x=0;
        	y=0;
        }

        if (y>0){
        	// Keeps the centre at least 42 from both viewport edges.
        	if (x<42){
        		x=42;
            }else if (x +32+10> signatureView.viewportW) {
        		x = signatureView.viewportW - 32-10;
            }
        }else{
        	// Beside: right of the rectangle if nButtonCount*42+2 fits past _x2, else left of it
        	// if that much fits before _x1, else centred on it.
        	if (_x2+nButtonCount*42+ 2 > signatureView.viewportW) {
        		if (_x1-nButtonCount*42-2>=0) {//最左位置
        			x=_x1-32-10-2;
            	}else{
            		x=_x1+(_x2-_x1)/2;
            	}
            }else{//最右位置
            	x=_x2+32+10+ 2;
            }
        	y = _y1 + ((_y2 - _y1) / 2);
        }
        
        Paint pt_paint = new Paint();
		pt_paint.setAntiAlias(true);
		pt_paint.setColor(Color.rgb(200, 200, 200));
		pt_paint.setAlpha(255);
		pt_paint.setStrokeWidth(1);
		pt_paint.setStrokeJoin(Paint.Join.ROUND);
		pt_paint.setStrokeCap(Paint.Cap.ROUND);
		pt_paint.setStyle(Paint.Style.FILL);
		pt_paint.setTextSize(16);
    	
    	int WT=32 + 16;
        if (BoardConst.editMode!=4){ //创建，修改模式
			// Moves x from the bar's centre to its left edge: with centre 200 the left edge is 152
			// for two buttons and 126 for three.
			if (nButtonCount == 2) {
				x = x - WT;
            }
			else if (nButtonCount == 3) {
				x = x - WT - 10 - 16;
            }
			
        	// The delete rect comes first and the copy rect follows it directly; both are 32 high
        	// around y.
        	BoardConst.delRect.left= (int) x;
        	BoardConst.delRect.top=(int) (y-16);
        	BoardConst.delRect.right=BoardConst.delRect.left+WT;
        	BoardConst.delRect.bottom=BoardConst.delRect.top+32;
            
        	BoardConst.copyRect.left = BoardConst.delRect.right ;
            BoardConst.copyRect.top = BoardConst.delRect.top ;
            BoardConst.copyRect.right=BoardConst.copyRect.left+WT;
            BoardConst.copyRect.bottom = BoardConst.delRect.bottom ;
            
            // x becomes the right end of the whole bar, so one background rect covers every
            // button.
            x= BoardConst.delRect.left+nButtonCount*WT;
            canvas.drawRect(BoardConst.delRect.left,BoardConst.delRect.top, x,BoardConst.delRect.bottom, pt_paint);

            pt_paint.setColor(Color.rgb(0, 0, 255)); //blue
            // Labels come from LanguageManager and sit with their baseline 9 px above the button
            // bottom.
            canvas.drawText(LanguageManager.getValue("drawButton"),BoardConst.delRect.left+9,BoardConst.delRect.bottom-9, pt_paint);
            canvas.drawText(LanguageManager.getValue("drawButton1"),BoardConst.copyRect.left + 9, BoardConst.copyRect.bottom -9, pt_paint);
            //复制
            pt_paint.setColor(Color.rgb(255, 255, 255));
            // A white vertical line separates the first two buttons.
            canvas.drawLine(BoardConst.copyRect.left , BoardConst.copyRect.top , BoardConst.copyRect.left , BoardConst.copyRect.bottom , pt_paint);

            if (nButtonCount == 3) {
            	BoardConst.backspaceRect.left = BoardConst.copyRect.right;
            	BoardConst.backspaceRect.top = BoardConst.copyRect.top ;
            	BoardConst.backspaceRect.right=BoardConst.backspaceRect.left+WT;
            	BoardConst.backspaceRect.bottom = BoardConst.delRect.bottom ;
                
                //画分隔竖线
                pt_paint.setColor(Color.rgb(255, 255, 255));
                canvas.drawLine(BoardConst.backspaceRect.left , BoardConst.backspaceRect.top , BoardConst.backspaceRect.left ,BoardConst.backspaceRect.bottom , pt_paint);

                //backspace
                pt_paint.setColor(Color.rgb(0, 0, 255));
                // Builds a backspace glyph from segments: two slanted lines form a left-pointing
                // tip, the next three outline a 16 by 14 box, and the last two draw an 8 by 8
                // cross inside it.
                x = BoardConst.backspaceRect.left + 20;
                y = BoardConst.backspaceRect.top + 10;
                canvas.drawLine(x, y, x - 6, y + 7, pt_paint);
                y = y + 14 ;
                canvas.drawLine(x - 6, y - 7, x, y, pt_paint);
                
                x = x + 16 ;
                canvas.drawLine(x - 16, y, x, y, pt_paint);
                
                canvas.drawLine(x, y , x, y - 14, pt_paint);
                
                canvas.drawLine(x, y - 14 , x - 16, y - 14, pt_paint);
                
                x = x - 13 ;
                y = y - 14 + 3;
                canvas.drawLine(x, y , x + 8, y + 8, pt_paint);
                canvas.drawLine(x, y + 8, x + 8, y, pt_paint);
           }
        }else{//浏览模式
        	// Browse mode shows only delete; copyRect is collapsed to an empty rect so it covers
        	// no area.
        	BoardConst.copyRect.left = 0;
            BoardConst.copyRect.top = 0;
            BoardConst.copyRect.right = 0;
            BoardConst.copyRect.bottom =0;
            // The delete rect runs from 16 left of x to 32 right of it.
            BoardConst.delRect.left =(int)(x-16);
            BoardConst.delRect.top =(int)(y-16);
            BoardConst.delRect.right=BoardConst.delRect.left+32+16;
            BoardConst.delRect.bottom=BoardConst.delRect.top+32;
            canvas.drawRect(BoardConst.delRect.left,BoardConst.delRect.top, BoardConst.delRect.right,BoardConst.delRect.bottom , pt_paint);
            pt_paint.setColor(Color.rgb(0, 0, 255)); //blue
            canvas.drawText("删除",BoardConst.delRect.left+9,BoardConst.delRect.bottom-9, pt_paint);
        }
	}

	public void draw(final Canvas  canvas) {
		// Any primitive outside types 8 to 30 clears edit mode, so an ordinary stroke drawn after
		// a selection ends that mode.
		if (type >= 8 && type <= 30) {
			//
		} else {
			BoardConst.editMode = 0;
		}
		// The paint is built fresh from color and thickness on each call; individual branches
		// override it.
		final Paint pt_paint = new Paint();
		pt_paint.setAntiAlias(true);
		pt_paint.setColor(Color.rgb(color[0], color[1], color[2]));
		pt_paint.setAlpha(color[3]);
		pt_paint.setStrokeWidth(thickness);
		pt_paint.setStrokeJoin(Paint.Join.ROUND);
		pt_paint.setStrokeCap(Paint.Cap.ROUND);
		pt_paint.setStyle(Paint.Style.STROKE);
		if(type==2)
			canvas.drawLine(x1,  y1,  x2,  y2,  pt_paint);
		else if(type==1 || type==5 || type==50 || type==51)
			canvas.drawLine(x1,  y1,  x2,  y2,  pt_paint);
		else if(type==3){
	    	// A rectangle with zero width or height is drawn as a line.
	    	if(x1==x2||y1==y2){
	    		canvas.drawLine(x1,  y1,  x2,  y2,  pt_paint);
	    	}else{
				canvas.drawRect(x1,  y1,  x2,  y2, pt_paint);
	    	}
		}else if(type==4)
			canvas.drawOval(new RectF(x1,  y1,  x2,  y2), pt_paint);
		else if(type==8 || type==9){
			// Types 8 and 9 get a translucent grey fill regardless of color.
			pt_paint.setColor(Color.rgb(192, 192, 192));
			pt_paint.setAlpha(128);
			pt_paint.setStyle(Paint.Style.FILL_AND_STROKE);
			canvas.drawRect(x1,  y1,  x2,  y2, pt_paint);
			// In browse mode there is no dashed border and there are no handles; only type 9 gets
			// the button bar.
			if (BoardConst.editMode==4){ //浏览模式
				if (this.type==9){
					drawButton(canvas,x1,y1,x2,y2);
				}
			}else{
				pt_paint.setColor(Color.DKGRAY);
				pt_paint.setAlpha(128);
				pt_paint.setStrokeWidth(2);
				pt_paint.setStyle(Paint.Style.FILL_AND_STROKE);
				// The path effect is cleared after the border so the handle squares below are
				// drawn solid.
				pt_paint.setPathEffect(new DashPathEffect(new float[]{5, 5, 5, 5}, 1));
				canvas.drawRect(x1,  y1,  x2,  y2, pt_paint);
				pt_paint.setPathEffect(null);
				if (this.type==9){
					// Type 9 becomes the active selection: edit mode 1, seleRect from the
					// truncated coordinates, and then the button bar. cornerRects is emptied but
					// not refilled here.
					BoardConst.editMode = 1;
					BoardConst.seleRect.left = (int) x1;
					BoardConst.seleRect.top = (int) y1;
					BoardConst.seleRect.right = (int) x2;
					BoardConst.seleRect.bottom = (int) y2;

					drawButton(canvas, x1, y1, x2, y2);
					BoardConst.cornerRects.clear();

					pt_paint.setColor(Color.rgb(255, 255, 255));
					pt_paint.setAlpha(255);
					pt_paint.setStyle(Paint.Style.FILL);
					// Four 6 by 6 squares on the corners, filled white first and then outlined in
					// dark grey.
					canvas.drawRect(x1-3, y1-3, x1+3, y1+3, pt_paint);
					canvas.drawRect(x1-3,y2-3, x1+3,y2+3 , pt_paint);
					canvas.drawRect(x2-3, y2-3,x2+3,y2+3 , pt_paint);
					canvas.drawRect(x2-3, y1-3, x2+3, y1+3, pt_paint);
					pt_paint.setStyle(Paint.Style.STROKE);
					pt_paint.setColor(Color.DKGRAY);
					canvas.drawRect(x1-3, y1-3, x1+3, y1+3, pt_paint);
					canvas.drawRect(x1-3,y2-3, x1+3,y2+3 , pt_paint);
					canvas.drawRect(x2-3, y2-3,x2+3,y2+3 , pt_paint);
					canvas.drawRect(x2-3, y1-3, x2+3, y1+3, pt_paint);
				}
			}
		}else if(type==10 || type==11){
			// Ignores this path's own coordinates and outlines the shared seleRect.
			canvas.drawRect(BoardConst.seleRect, pt_paint);
		}else if(type==20){
			pt_paint.setColor(Color.DKGRAY);
			pt_paint.setAlpha(255);
			pt_paint.setStrokeWidth(2);
			// Thickness 0 marks the two endpoints with 5 by 5 squares. Otherwise a dot goes on
			// each handle centre, and x1 and y1 keep the last centre, which the button bar then
			// uses.
			if (thickness==0){
				pt_paint.setStrokeWidth(2);
				canvas.drawRect(x1, y1, x1+5, y1+5, pt_paint);
				canvas.drawRect(x2, y2, x2+5, y2+5, pt_paint);
			}else{
				//在各个角的手柄中心画圆点
				for (int i = 0; i < BoardConst.cornerRects.size(); i++){
					x1 = BoardConst.cornerRects.get(i).left + BoardConst.iconHalfSize;
					y1 = BoardConst.cornerRects.get(i).top + BoardConst.iconHalfSize;
					canvas.drawCircle(x1, y1, 5, pt_paint);
				}
			}
			BoardConst.editMode = 1;
			drawButton(canvas, x1, y1, x2, y2);
       }else if(type==21 || type==118){
           // cornerRects is rebuilt in the order top-left, bottom-left, bottom-right, top-right;
           // type 23 follows that order.
           BoardConst.cornerRects.clear();
           pt_paint.setStrokeWidth(1);
           float rx;
           // A thickness of 0 or less is a flag: -2 sets caretAngle 90, 0 sets it to 0, and other
           // negative values leave it. Each of these draws a dashed grey frame with radius 3. A
           // positive thickness gives radius thickness+3, for example 5 for thickness 2, and no
           // frame.
           if (thickness <= 0) {
               if (thickness == -2) {
            	   BoardConst.caretAngle = 90;
               } else if (thickness == 0) {
            	   BoardConst.caretAngle = 0;
               }
               pt_paint.setColor(Color.rgb(160, 160, 160));
               pt_paint.setAlpha(255);
               pt_paint.setPathEffect(new DashPathEffect(new float[]{5, 5, 5, 5}, 1));
               canvas.drawRect(x1,  y1, x2, y2, pt_paint);
               pt_paint.setPathEffect(null);
               // Only the values 0 and -2 mark a prompt, in bHasPrompt[0] for draw type index 0 or
               // bHasPrompt[1] for index 9.
               if ((thickness == 0) || (thickness == -2)) {
                   if (BoardConst.currentDrawTypeIndex ==0) {
                	   BoardConst.bHasPrompt[0] = true;
                   }
                   else if (BoardConst.currentDrawTypeIndex == 9) {
                	   BoardConst.bHasPrompt[1] = true;
                   }
               }
               rx = 3;
           } else {
               rx = (thickness + 3);//计算半径
           }
           pt_paint.setStrokeWidth(1);
           pt_paint.setColor(Color.DKGRAY);
           pt_paint.setAlpha(255);
           canvas.drawCircle(x1,  y1,  rx, pt_paint);
           canvas.drawCircle(x1,  y2,  rx, pt_paint);
           canvas.drawCircle(x2,  y2,  rx, pt_paint);
           canvas.drawCircle(x2,  y1,  rx, pt_paint);
           //左上角坐标位置
           int left = (int) (x1 - BoardConst.iconHalfSize);
           int top = (int) (y1 - BoardConst.iconHalfSize);
           Rect r1 = new Rect(left, top, left + BoardConst.iconSize, top + BoardConst.iconSize);
           BoardConst.cornerRects.add(r1);
           //左下角坐标位置
           left = (int) (x1 - BoardConst.iconHalfSize);
           top = (int) (y2 - BoardConst.iconHalfSize);
           r1 = new Rect(left, top, left + BoardConst.iconSize, top + BoardConst.iconSize);
           BoardConst.cornerRects.add(r1);
           //右下角坐标位置
           left = (int) (x2 - BoardConst.iconHalfSize);
           top = (int) (y2 - BoardConst.iconHalfSize);
           r1= new Rect(left, top, left + BoardConst.iconSize, top + BoardConst.iconSize);
           BoardConst.cornerRects.add(r1);
           //右上角坐标位置
           left = (int) (x2 - BoardConst.iconHalfSize);
           top = (int) (y1 - BoardConst.iconHalfSize);
           r1 = new Rect(left, top, left + BoardConst.iconSize, top + BoardConst.iconSize);
           BoardConst.cornerRects.add(r1);
           
           BoardConst.seleRect.left = (int) x1;
           BoardConst.seleRect.top = (int) y1;
           BoardConst.seleRect.right = (int) x2;
           BoardConst.seleRect.bottom = (int) y2;

           // Type 118 draws the frame and registers the handles but shows no button bar.
           if (this.type == 21) {
               drawButton(canvas, x1, y1, x2, y2);
           }
		}else if(type==23){
			//依次连接各个角手柄的中心
			pt_paint.setColor(Color.rgb(255, 0, 0));
			pt_paint.setAlpha(255);
			pt_paint.setStrokeWidth(1);
			// cornerRects needs at least one entry or get(0) throws. Handle centres are joined in
			// list order without closing the shape, so four handles give three red sides, and this
			// path's fields end at the last centre.
			x1 = BoardConst.cornerRects.get(0).left + BoardConst.iconHalfSize;
			y1 = BoardConst.cornerRects.get(0).top + BoardConst.iconHalfSize;
			for (int i = 1; i < BoardConst.cornerRects.size(); i++){
				x2 = BoardConst.cornerRects.get(i).left + BoardConst.iconHalfSize;
				y2 = BoardConst.cornerRects.get(i).top + BoardConst.iconHalfSize;
				canvas.drawLine(x1, y1, x2, y2, pt_paint);
				x1 = x2;
				y1 = y2;
			}
		}else if(type==24 || type==25 || type==27){
			pt_paint.setColor(Color.rgb(255, 0, 0));
			pt_paint.setAlpha(255);
			canvas.drawRect(x1,  y1,  x2,  y2, pt_paint);
		}else if(type==26){
			pt_paint.setColor(Color.rgb(255, 0, 0));
			pt_paint.setAlpha(255);
			// The dash is not cleared afterwards, which is harmless because the paint is local to
			// this call.
			pt_paint.setPathEffect(new DashPathEffect(new float[]{5, 5, 5, 5}, 1));
			canvas.drawRect(x1,  y1,  x2,  y2, pt_paint);
		}
	}
				
}
