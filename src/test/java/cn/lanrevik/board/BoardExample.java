package cn.lanrevik.board;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// The board example: a host that embeds SignatureView under Robolectric (its Android host here).
// Run: mvn -B -ntp -q test -Dtest=BoardExample
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardExample {

	@Test
	public void run() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout parent = new FrameLayout(host);
		SignatureView board = new SignatureView(host);
		parent.addView(board, new FrameLayout.LayoutParams(960, 720));
		host.setContentView(parent);
		board.setMessageCallback(new SignatureView.MessageCallback() {
			public void sendDrawMessage(String message) {
				System.out.println("board sends: " + message);
			}

			public void closeScreenWrite() {
				System.out.println("board closes the text-input window");
			}

			public void screenWriteClick() {
				System.out.println("board asks for the text-input window");
			}
		});

		// a 1024 x 768 document of one page, then a blue stroke, a red line and a green character
		board.onDrawBoardMessage("21|1024|768|0|0|0|1|0|0|1024|768");
		board.onDrawBoardMessage("11,1,0,0,100,100,20,-1,0,0,255,255,3,0,0,40,10,80,30,120,60,160,100,200,150,-999,-999");
		board.onDrawBoardMessage("12,2,0,1,100,400,20,-1,255,0,0,255,4,0,0,600,0");
		board.onDrawBoardMessage("13,55,0,2,700,100,96,-1,0,160,0,255,1,0,0,-999,-999,A,0");

		// a pen stroke, from (300, 500) to the right and down
		long down = SystemClock.uptimeMillis();
		board.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 300, 500, 0));
		for (int i = 1; i <= 10; i++) {
			board.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, 300 + i * 30, 500 + i * 10, 0));
		}
		board.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, 600, 600, 0));

		File png = new File("target/board-example.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			board.saveAsBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("board image: " + png);
	}
}
