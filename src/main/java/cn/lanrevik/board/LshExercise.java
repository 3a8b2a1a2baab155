/*
 * Keeps one page's choice-exercise state: the answer string, the cursor index into it, the prompt
 * flag and the option box. init resets it according to the document type. isSelected turns a tap
 * in selectBox into adding, replacing or deleting one answer character through the board view.
 */
package cn.lanrevik.board;

import android.graphics.Rect;

// 定义选项题答案数据对应的类。
public class LshExercise
{
	public Rect selectBox = new Rect(0, 0, 0, 0); // 选择框（待选字符的外接矩形）
	public int answerIndex = -1; // 答案字符选项
	public String answers = ""; // 选择的答案选项
	public Point promptPt = new Point(0, 0);
	public boolean bPrompt = false; // 是否提示
	public int exerciseType = -1;
	/**
	 * Copied from BoardConst.boardView when the object is built, so a view set later is not seen
	 * here, and a null makes the text edits in isSelected throw.
	 */
	private SignatureView docView = BoardConst.boardView;

	//--------------------------------------------------
	// 函数：选择题码格的初始化
	//--------------------------------------------------
	public void init(BoardDoc doc)
	{
		answerIndex = -1; // 答案字符选项
		answers = ""; // 选择的答案选项
		// Document types 2, 4 and 5 start without the prompt; every other type shows it.
		if (doc.type == 2 || doc.type == 4 || doc.type == 5)
		{
			bPrompt = false;
		}
		else
		{
			bPrompt = true;// 出现提示文本。
		}
		promptPt.x = -1;
		promptPt.y = -1;
	}

	//---------------------------------------
	// 函数：是否指定选项题码格
	//---------------------------------------
	public boolean isSelectExercise()
	{
		if (exerciseType == 0 || exerciseType == 1 || exerciseType == 3)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	//---------------------------------------
	// 函数：是否选择到了选项框
	//---------------------------------------
	public boolean isSelected(float x, float y)
	{
		if (BoardConst.editMode != 14)
		{
			return false;
		}
		String sp = "ABCD";
		int idx = -1;
		boolean ret = false;
		boolean de = false;
		if (exerciseType == 1)
		{
			sp = "ABCDX";
		}
		else if (exerciseType == 3)
		{
			sp = "√×";
		}
		idx = sp.length();
		// Rows are equal slices of selectBox: a box 164 high with ABCD gives rows 41 high.
		int len = selectBox.height() / idx;
		int top = selectBox.top;
		int left = selectBox.left;
		int wd = selectBox.width();
		Point point = new Point(x, y);
		int ii = 0;
		for (; ii < idx; ii++)
		{
			Rect botRect = new Rect(left, top, left + wd, top + len);
			if (!botRect.contains((int) (point.x), (int) (point.y)))
			{
				top = top + len;
				continue;
			}
			de = sp.charAt(ii) == 'X' ? true : false; // 是否被点中的是删除框
			ret = true;
			break;
		}
		if (ret == true)
		{
			String ll = answers;
			boolean bExist = false;
			// A character already in answers is rejected, and answers stays unchanged.
			for (int i = 0; i < answers.length(); i++)
			{
				if (answers.charAt(i) == sp.charAt(ii))
				{
					bExist = true;
					break;
				}
			}
			if (bExist == true)
			{
				ret = false;
			}
			else if (de == true)//删除框已点中，删除当前答案字符。
			{
				if (answerIndex >= 0 && answerIndex < answers.length())
				{
					int x1 = selectBox.left + selectBox.width();
					int y1 = selectBox.top - 10;
					docView.deleText(x1, y1, 0);
					answers = answers.substring(0, answerIndex) + answers.substring(answerIndex + 1);
				}
				else
				{
					ret = false;
				}
			}
			else // 点中了做为答案的字符
			{
				if (answerIndex >= 0 && answerIndex < answers.length())
				{ // 替换原答案
					int x1 = selectBox.left + selectBox.width();
					int y1 = selectBox.top - 10;
					docView.deleText(x1, y1, 0);
					answers = answers.substring(0, answerIndex);
					answers = answers + sp.charAt(ii);
					// ll holds the answers from before the cut, so the tail after answerIndex is
					// restored from it.
					answers = answers + ll.substring(answerIndex + 1);
				}
				else
				{
					answers = answers + sp.charAt(ii);
				}
				// 以红色插入答案字符，之后恢复原颜色
				int[] rgbColor = { docView.currColor[0], docView.currColor[1], docView.currColor[2], docView.currColor[3] };
				docView.currColor[0] = 255;
				docView.currColor[1] = 0;
				docView.currColor[2] = 0;
				docView.currColor[3] = 255;
				docView.insertInputText(sp.charAt(ii));
				for (int i = 0; i < 4; i++)
				{
					docView.currColor[i] = rgbColor[i];
				}
			}
		}
		// Every call ends in edit mode 0 with the gesture reset; the display is refreshed only
		// when nothing was chosen.
		BoardConst.editMode = 0;
		docView.resetGesture();
		if (ret == false)
		{
			docView.refreshDisplayCanvas();
		}
		return ret;
	}

}
