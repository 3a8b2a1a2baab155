/*
 * Robolectric tests of SignatureView embedded the way the program embeds it. Before each test, the
 * static BoardConst state is reset, the board is built in an activity, and each outgoing message
 * is recorded after its first '|'. Helpers synthesize finger events on a clock that advances 20 ms
 * per event, build one-finger strokes and two-finger gestures, and test pixels for ink. Each test
 * feeds text messages through onDrawBoardMessage or touches, then checks rendered pixels from
 * saveAsBitmap or getBitmap and the recorded messages.
 */
package cn.lanrevik.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Base64;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureViewTest {
	SignatureView board;
	/**
	 * Synchronized because messages can be added while the test thread polls the list's size, as
	 * the text-input test does.
	 */
	List<String> sent = Collections.synchronizedList(new ArrayList<>());
	int closed = 0;
	/**
	 * Event time in ms, shared by every touch of a test; touch adds 20 before each event.
	 */
	long time = 0;

	// A host that embeds the board as the program does: in a parent layout, with a MessageCallback
	@Before
	public void embedBoard() {
		// BoardConst's fields are static and outlive each test, so the mode, draw type and button
		// rectangles are reset before a new board is built.
		BoardConst.editMode = 0;
		BoardConst.currentDrawTypeIndex = 1;
		BoardConst.cornerRects.clear();
		BoardConst.delRect.setEmpty();
		BoardConst.copyRect.setEmpty();
		BoardConst.backspaceRect.setEmpty();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout parent = new FrameLayout(host);
		board = new SignatureView(host);
		parent.addView(board);
		host.setContentView(parent);
		board.initBoard();
		board.setMessageCallback(new SignatureView.MessageCallback() {
			public void sendDrawMessage(String message) {
				// Only the part after the first '|' is kept, so assertions compare message bodies.
				sent.add(message.substring(message.indexOf('|') + 1));
			}

			public void closeScreenWrite() {
				closed++;
			}

			public void screenWriteClick() {
			}
		});
	}

	void touch(int action, float... xy) {
		// xy holds x, y pairs, one per pointer, and pointer i gets id i.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		time += 20;
		board.dispatchTouchEvent(MotionEvent.obtain(0, time, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	// one finger: down at the first point, through the others, up at the last
	void stroke(float... xy) {
		touch(MotionEvent.ACTION_DOWN, xy[0], xy[1]);
		for (int i = 2; i < xy.length; i += 2)
			touch(MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
		touch(MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
	}

	// two fingers A and B, from their first to their second places
	void gesture(float ax0, float ay0, float bx0, float by0, float ax1, float ay1, float bx1, float by1) {
		// Pointer index 1, shifted into the action's index bits, marks the second finger as the
		// one going down or up.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(MotionEvent.ACTION_DOWN, ax0, ay0);
		touch(MotionEvent.ACTION_POINTER_DOWN | second, ax0, ay0, bx0, by0);
		touch(MotionEvent.ACTION_MOVE, ax1, ay1, bx1, by1);
		touch(MotionEvent.ACTION_POINTER_UP | second, ax1, ay1, bx1, by1);
		touch(MotionEvent.ACTION_UP, ax1, ay1);
	}

	static boolean ink(Bitmap bitmap, int x, int y) {
		int pixel = bitmap.getPixel(x, y);
		// Transparent and pure white pixels both count as blank.
		return Color.alpha(pixel) > 0 && pixel != Color.WHITE;
	}

	static boolean inkIn(Bitmap bitmap, int left, int top, int right, int bottom) {
		for (int x = left; x < right; x++) {
			for (int y = top; y < bottom; y++) {
				if (ink(bitmap, x, y))
					return true;
			}
		}
		return false;
	}

	// a 40 x 40 picture of one colour
	static String pngDataUrl(int color) {
		Bitmap image = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		image.eraseColor(color);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.PNG, 100, png);
		// A data URL of the form MyConvert.String2Bitmap reads after its comma.
		return "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
	}

	@Test
	public void gridMessagesOfEachTypeDrawWhereTheySay() {
		// 1024 x 768 shown at 960 x 720: scale 0.9375
		board.onDrawBoardMessage("21|1024|768|0|0|0|1|0|0|1024|768");
		board.onDrawBoardMessage("11,1,0,0,100,100,20,-1,0,0,255,255,3,0,0,40,0,80,0,120,0,160,0,200,0,-999,-999"
				+ "|12,2,0,1,100,400,20,-1,255,0,0,255,4,0,0,600,0"
				+ "|13,4,0,2,200,200,20,-1,0,255,0,255,4,0,0,200,100"
				+ "|14,53,0,3,500,400,20,-1,0,0,0,255,1,0,0,100,100,-999,-999," + pngDataUrl(Color.BLUE));
		Bitmap shown = board.saveAsBitmap();
		// Screen positions are source positions times 0.9375, so the first stroke at source y 100
		// inks near y 94 and leaves y 110 blank.
		assertTrue(ink(shown, 150, 94));
		assertFalse(ink(shown, 150, 110));
		// Source y 400 shows at screen y 375.
		assertEquals(Color.RED, shown.getPixel(300, 375));
		assertTrue(ink(shown, 281, 188));
		assertFalse(ink(shown, 281, 234));
		assertEquals(Color.BLUE, shown.getPixel(510, 420));
		assertEquals(Color.BLUE, shown.getPixel(560, 466));
		assertFalse(ink(shown, 580, 420));

		// After this deletion no grid is left, and the clear that follows removes the red where
		// the line was.
		board.onDrawBoardMessage("15,114");
		assertEquals(0, board.currBoardDoc.gridList.size());
		board.onDrawBoardMessage("16,108,0,0,1024,768,1");
		assertFalse(ink(board.saveAsBitmap(), 300, 375));
	}

	@Test
	public void eachPageShowsItsGridsWhenMovedTo() {
		board.onDrawBoardMessage("21|1024|1536|0|0|0|2|0|0|1024|768|0|768|1024|768");
		board.onDrawBoardMessage("11,2,0,0,100,200,20,-1,255,0,0,255,4,0,0,600,0");
		// Source y 200 shows at screen y 187.
		assertEquals(Color.RED, board.saveAsBitmap().getPixel(300, 187));
		board.onDrawBoardMessage("13,106,0,768,1,1");
		// a grid sent while page 1 is shown, after a 121 in the same message
		board.onDrawBoardMessage("15,121|16,2,1,1,100,900,20,-1,0,0,255,255,4,0,0,600,0");
		Bitmap page2 = board.saveAsBitmap();
		// On page 1, source y 900 is 132 below the page top at 768, and 132 * 0.9375 shows at
		// about 123; page 0's red at 187 is no longer shown.
		assertEquals(Color.BLUE, page2.getPixel(300, 123));
		assertFalse(ink(page2, 300, 187));
		board.onDrawBoardMessage("17,100,2,768");
		// The page at source y 1536 to 2304 spans screen y 1440 to 2160 at 0.9375.
		assertEquals(new android.graphics.Rect(0, 1440, 960, 2160), board.currBoardDoc.pageList.get(2).pageRect);
		// a page put in front of the first moves that page's grids down with it
		board.onDrawBoardMessage("18,100,0,768");
		assertFalse(ink(board.saveAsBitmap(), 300, 187));
		assertEquals(1, board.currBoardDoc.gridList.get(0).pageIndex);
		board.onDrawBoardMessage("19,106,0,768,1,1");
		assertEquals(Color.RED, board.saveAsBitmap().getPixel(300, 187));
	}

	@Test
	public void aPenStrokeIsDrawnAndSentInSourceCoordinates() {
		board.onDrawBoardMessage("21|1024|768|0|0|0|1|0|0|1024|768");
		// Screen points are divided by 0.9375 to give source points: (300, 500) becomes 320.00,
		// 533.33, and each later point follows the same way.
		stroke(300, 500, 330, 510, 360, 520, 390, 530, 420, 540, 450, 550, 480, 560);
		assertTrue(ink(board.saveAsBitmap(), 390, 530));
		assertEquals(Arrays.asList("199", "1,0,0,0,255,1.0,320.00,533.33,352.00,544.00,384.00,554.67,416.00,565.33,"
				+ "448.00,576.00,480.00,586.67,512.00,597.33,-999,-999"), sent);
		// Draw type 5 turns a tap into a 60 message whose two points both repeat the tap, 600 /
		// 0.9375 = 640.
		board.setDrawTypeIndex(5);
		stroke(600, 600, 600, 600);
		assertEquals("60,0,0,0,255,0.0,640.00,640.00,640.00,640.00,1", sent.get(sent.size() - 1));
	}

	@Test
	public void documentImageShowsOnlyWhileTheDocumentIsVisible() {
		board.onDrawBoardMessage("21|1024|768|0|0|0|1|0|0|1024|768");
		Bitmap image = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.GREEN);
		board.setDocmentImage(image);
		// The document image fills the centre pixel until the document is hidden; drawBitmap draws
		// onto the board's own bitmap instead.
		assertEquals(Color.GREEN, board.saveAsBitmap().getPixel(480, 360));
		assertTrue(board.setDocumentVisible(false));
		assertEquals(Color.WHITE, board.saveAsBitmap().getPixel(480, 360));
		board.drawBitmap(image);
		assertEquals(Color.GREEN, board.getBitmap().getPixel(480, 360));
	}

	@Test
	public void boneStrokeNarrowsAsThePenSpeedsUp() {
		Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		// Static, so it is reset here to keep earlier strokes from carrying into this one.
		BoardConst.preBoneWidth = 0;
		ArrayList<Point> points = new ArrayList<>(Arrays.asList(new Point(10, 50), new Point(20, 50), new Point(45, 50),
				new Point(80, 50), new Point(140, 50)));
		BoardConst.DrawBoneStroke(new Canvas(bitmap), points, new int[] {0, 0, 0}, 8);
		long[] widths = new long[4];
		// One column inside each of the four segments.
		int[] columns = {15, 32, 62, 110};
		for (int i = 0; i < 4; i++) {
			int ink = 0;
			for (int y = 0; y < 100; y++)
				ink += Color.alpha(bitmap.getPixel(columns[i], y));
			// The alpha summed down a column and divided by 255 gives the stroke's width in
			// pixels, antialiased edges included.
			widths[i] = Math.round(ink / 255.0);
		}
		assertEquals("[8, 7, 6, 5]", Arrays.toString(widths));
	}

	@Test
	public void optionExerciseShowsThePromptAndTheChoicesAndSendsTheChosenLetterInRed() {
		board.onDrawBoardMessage("21|960|720|0|0|0|1|0|0|960|720");
		board.onDrawBoardMessage("11,57,0,0,100,300,20,-1,0,0,0,255,1,0,0,400,40,-999,-999");
		assertTrue(board.lshExercise.bPrompt);
		assertTrue(ink(board.saveAsBitmap(), 500, 320));
		assertTrue(inkIn(board.getBitmap(), 205, 305, 285, 330));
		stroke(200, 320, 200, 320);
		// A tap on the prompt switches to edit mode 14, in which the following taps at y 395 and y
		// 515 choose a letter and delete it.
		assertEquals(14, BoardConst.editMode);
		assertEquals(76, Color.alpha(board.getBitmap().getPixel(190, 335)));
		assertEquals(Color.WHITE, board.getBitmap().getPixel(181, 345));
		stroke(190, 395, 190, 395);
		// The chosen letter B is sent in red and stored as the answer, while the board's own
		// colour stays black.
		assertEquals("111,B,255,0,0,255,1.0,0,0", sent.get(sent.size() - 1));
		assertEquals("B", board.lshExercise.answers);
		assertEquals(0, board.currColor[0]);
		stroke(200, 320, 200, 320);
		stroke(190, 515, 190, 515);
		// The tap at y 515 removes the letter again and sends 110.
		assertEquals("110", sent.get(sent.size() - 1));
		assertEquals("", board.lshExercise.answers);
		// before any answer cell is chosen, a letter goes at the end and X has nothing to delete
		board.lshExercise.init(board.currBoardDoc);
		// Mode 14 is set by hand before each tap, as a tap on the prompt would set it.
		BoardConst.editMode = 14;
		stroke(190, 395, 190, 395);
		BoardConst.editMode = 14;
		stroke(190, 515, 190, 515);
		assertEquals("B", board.lshExercise.answers);
	}

	@Test
	public void theButtonBarOfALowSelectionSitsAboveIt() {
		board.onDrawBoardMessage("21|960|720|0|0|0|1|0|0|960|720");
		// The button bar must fit between the top of the board and y 640, above the selection.
		board.onDrawBoardMessage("11,21,0,0,0,255,1,100,640,400,700,1");
		assertTrue(BoardConst.delRect.toString(), BoardConst.delRect.bottom <= 640 && BoardConst.delRect.top >= 0);
	}

	@Test
	public void aSelectionOfAWideSourceIsHitOnlyInsideIt() {
		// 1280 x 720 shown at 960 x 540, 90 below the top
		board.onDrawBoardMessage("21|1280|720|0|0|0|1|0|0|1280|720");
		board.onDrawBoardMessage("11,20,1,100,100,400,200,4,100,100,500,100,500,300,100,300");
		// The tap is source x 200 / 0.75 = 266.67 and source y (360 - 90) / 0.75 = 360, outside
		// the selection, so the board stays in mode 0 and draws a pen stroke.
		stroke(200, 360, 200, 360);
		assertEquals(0, BoardConst.editMode);
		assertTrue(sent.get(sent.size() - 1), sent.get(sent.size() - 1).startsWith("1,0,0,0,255,1.0,266.67,360.00,"));
	}

	@Test
	public void textInputPromptsAreDashedFramesAroundTheirHints() {
		board.onDrawBoardMessage("21|960|720|0|0|0|1|0|0|960|720");
		board.setDocumentVisible(false);
		board.setDrawTypeIndex(0);
		// Draw type 0 shows dashed frames near the top and across the middle that are empty
		// inside; type 9 shows one at the right.
		assertTrue(inkIn(board.getBitmap(), 230, 8, 410, 12));
		assertFalse(ink(board.getBitmap(), 350, 55));
		assertTrue(inkIn(board.getBitmap(), 140, 215, 780, 220));
		assertFalse(ink(board.getBitmap(), 600, 300));
		board.setDrawTypeIndex(9);
		assertTrue(inkIn(board.getBitmap(), 845, 205, 910, 211));
		assertFalse(ink(board.getBitmap(), 860, 450));
	}

	@Test
	public void twoFingersMoveZoomOrFocusTheBoard() {
		board.onDrawBoardMessage("21|960|720|0|0|0|1|0|0|960|720");
		board.setDocumentVisible(false);
		// Each gesture's last message tells what it did. Both fingers moving down 60 pans by 60,
		// spreading zooms in, and pinching back zooms out. A small wobble sends a 120 message, and
		// one finger moving alone sends only 199.
		gesture(300, 300, 500, 300, 300, 360, 500, 360);
		assertEquals("106,0.00,60.00", sent.get(sent.size() - 1));
		gesture(300, 300, 500, 300, 240, 300, 560, 300);
		assertEquals("104,2.0,300.00,300.00", sent.get(sent.size() - 1));
		gesture(240, 300, 560, 300, 300, 300, 500, 300);
		assertEquals("105,1.0,300.00,300.00", sent.get(sent.size() - 1));
		gesture(300, 300, 500, 300, 302, 303, 498, 301);
		assertEquals("120,200,100,600,500", sent.get(sent.size() - 1));
		gesture(300, 300, 500, 300, 300, 300, 525, 300);
		assertEquals("199", sent.get(sent.size() - 1));
	}

	@Test
	public void anAutoLineIsSentStraightenedWhateverWasDrawnBefore() {
		board.onDrawBoardMessage("21|960|720|0|0|0|1|0|0|960|720");
		board.setDrawTypeIndex(7);
		List<List<String>> lines = new ArrayList<>();
		for (int size : new int[] {600, 20}) {
			// An L-shaped stroke of size 600 or of size 20 comes before each line, and the auto
			// line must come out the same after either.
			stroke(10, 10, 10 + size, 10, 10 + size, 10 + size);
			sent.clear();
			// A wavy horizontal run and then a wavy vertical one are sent as two straight lines,
			// from 100,400 to 200,400 and on to 200,460.
			stroke(100, 400, 125, 402, 150, 399, 175, 403, 200, 400, 200, 420, 201, 440, 199, 460);
			lines.add(new ArrayList<>(sent));
		}
		assertEquals(lines.get(0), lines.get(1));
		assertEquals("[199, 50,0,0,0,255,1.0,100.00,400.00,200.00,400.00,0, 50,0,0,0,255,1.0,200.00,400.00,200.00,460.00,1]",
				lines.get(0).toString());
	}

	@Test
	public void textInputWindowSendsHandwritingAfterThePenUpTimeAndClosesByItsIcon() throws Exception {
		board.onDrawBoardMessage("21|960|720|0|0|0|1|0|0|960|720");
		board.setDocumentVisible(false);
		board.setDrawTypeIndex(0);
		assertTrue(inkIn(board.getBitmap(), 230, 8, 410, 70));
		stroke(300, 300, 330, 310, 360, 330, 390, 360);
		assertEquals("[199]", sent.toString());
		// Nothing more is sent until the pen-up time has passed; then the handwriting (type 5) and
		// a 107 follow within about two seconds.
		Thread.sleep((long) (BoardConst.boardParams_penUpTime * 1000) - 200);
		assertEquals("[199]", sent.toString());
		for (int i = 0; i < 100 && sent.size() < 3; i++)
			Thread.sleep(20);
		assertEquals(3, sent.size());
		assertTrue(sent.get(1), sent.get(1).startsWith("5,0,0,0,255,1.0,300.00,300.00,"));
		assertEquals("107", sent.get(2));

		board.onDrawBoardMessage("11,21,0,0,0,255,0,300,300,500,340,1");
		// A tap at the centre of the selection's backspace button sends 110.
		stroke(BoardConst.backspaceRect.centerX(), BoardConst.backspaceRect.centerY(), BoardConst.backspaceRect.centerX(), BoardConst.backspaceRect.centerY());
		assertEquals("110", sent.get(sent.size() - 1));
		// once the selection is gone, a tap where its backspace button was places the caret
		int n = sent.size();
		stroke(700, 600, 700, 600);
		for (int i = 0; i < 200 && sent.size() < n + 2; i++)
			Thread.sleep(20);
		// After a tap elsewhere, this tap at the old button's place is sent as a one-pixel caret
		// line from 446,384 to 447,385.
		stroke(446, 384, 446, 384);
		for (int i = 0; i < 200 && sent.size() < n + 4; i++)
			Thread.sleep(20);
		assertEquals("60,0,0,0,255,1.0,446.00,384.00,447.00,385.00,1", sent.get(n + 3));
		// The icon at the top right closes the window and returns to draw type 1.
		stroke(950, 10, 950, 10);
		assertEquals(1, closed);
		assertEquals(1, BoardConst.currentDrawTypeIndex);
	}
}
