/*
 * Turns touch input on a shared drawing board into text messages, and renders board state that
 * comes back as text. Touches go through onTouchEvent to the down, move and up handlers, which
 * build Path segments (smoothed, or batched by PenBrush and the pen timer) and encode them as
 * "id|type,fields" strings for MessageCallback. onDrawBoardMessage parses incoming records into
 * BoardDoc grids and previews, which drawGrid paints. doDraw stacks three bitmaps: server image
 * and background at document size, cropped by the viewport origin, and a viewport-sized overlay
 * that refreshDisplayCanvas rebuilds. A prefix-"2" message must run initBoardDoc first, because
 * touches and other records are ignored until isStarted is set; timer threads share these fields
 * with the UI thread.
 */
package cn.lanrevik.board;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import cn.lanrevik.util.LanguageManager;
import cn.lanrevik.util.MyConvert;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as its own SurfaceHolder callback in the constructor; surfaceCreated is the
 * only callback with a body, and it starts the caret blinking.
 */
public class SignatureView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Document-sized layer drawn first, under the background layer, in doDraw; drawGrid paints
     * image grids (type 53) here whatever layer it was asked to use.
     */
    public Canvas serverImageCanvas = null;
    public Bitmap serverImageBitmap = null;

    /**
     * Document-sized layer holding committed grids and strokes drawn with source 0; updateRect
     * punches transparent holes in it, and doDraw crops it by the viewport origin.
     */
    public Canvas backgroundCanvas = null;
    public Bitmap backgroundBitmap = null;

    /**
     * Viewport-sized overlay for previews, prompts, caret erasing and live pen strokes; doDraw
     * paints it at (0,0) above the other layers, so viewportOx/Oy never offset it.
     */
    public Canvas displayCanvas = null;
    public Bitmap displayBitmap = null;

    /**
     * onMeasure sets these to an inverted box, top-left at the measured size and bottom-right at
     * the origin; otherwise they are only returned by the getters.
     */
    private Point cropTopLeft;
    private Point cropBotRight;

    /**
     * clear() resets this to true, and it turns false once drawBitmap or a PenBrush curve has
     * drawn something; read through isEmpty().
     */
    boolean empty;

    /**
     * Documents created by initBoardDoc; message 121 switches currBoardDoc back to the first
     * entry.
     */
    private ArrayList<BoardDoc> boardDocList = new ArrayList<>();
    public BoardDoc currBoardDoc = null;
    /**
     * Only round-trips through onSaveInstanceState and onRestoreInstanceState.
     */
    private int stateToSave;
    /**
     * Set by the first prefix-"2" board message; until then onTouchEvent swallows touches and
     * other message prefixes are skipped.
     */
    private boolean isStarted = false;
    /**
     * Sequence number placed before the '|' of every outgoing message and incremented after each
     * send, so ids rise by one per message.
     */
    private int nextMsgId = 1;
    /**
     * One-shot timer that flushes myPenBrush.penPaths after a pause; canvasDownHandler cancels it,
     * so a new stroke started in time joins the same batch.
     */
    private Timer penTimer = null;
    /**
     * True only while a single-finger touch is in progress; a second pointer clears it, which
     * routes later moves and the final lift into the gesture branches.
     */
    private boolean mouseDown = false;
    private float currentMouseX = 0, currentMouseY = 0;
    /**
     * Touch mode counter: -1 when idle, 1 after ACTION_DOWN, plus one for each extra pointer added
     * before the gesture is finished; values above 1 mean a multi-finger gesture.
     */
    private int gestureType = -1;

    /**
     * Start/current point pairs per pointer: index 2k is where pointer k went down and 2k+1 is its
     * latest position.
     */
    private Point[] gesturePt = new Point[20];
    /**
     * Movement thresholds in view pixels; initBoardDoc rescales them to 6 and 16 times
     * viewportScale.
     */
    private int caretZERO = 6;
    private int ZERO = 16;
    private boolean isCaretLocate = true;
    /**
     * Distance a single finger must move on either axis before it counts as a drag. It drops to 1
     * once drawing starts, so every later move counts, and canvasUpHandler treats a value still at
     * ZERO or above as a tap.
     */
    private int logicZero = ZERO;
    /**
     * Set when the first drag begins or a pointer lifts; after that, extra pointers no longer
     * raise gestureType.
     */
    private boolean isGestureFinish = false;

    /**
     * Zoom step. zoomDraw only moves it among the values 1, 2, 3 and 4, and board messages may
     * also set it. Grid coordinates and document bitmap sizes are multiplied by it.
     */
    public float zoomRate = 1;
    /**
     * viewportOx/Oy is the top-left of the visible area inside the document bitmaps; viewportW/H
     * is the display size, which initBoardDoc replaces.
     */
    public int viewportOx = 0, viewportOy = 0;
    public int viewportW = 720, viewportH = 540;
    /**
     * Letterbox offset and scale between sender coordinates and view pixels: view = source *
     * viewportScale + viewportLeft (or viewportTop), and outgoing messages apply the inverse.
     */
    private float viewportLeft = 0, viewportTop = 0;
    public float viewportScale = 1;
    /**
     * When 1, a page message (100) scrolls viewportOy to the new page's top.
     */
    public int displayMode = 1;

    private Timer caretTimer = null;
    /**
     * Caret phase toggled by showCaret; true means a black caret is currently on screen.
     */
    private boolean isCaretShow = false;
    /**
     * Set by the caret timer and consumed by the next doDraw, so the caret toggles once per timer
     * tick rather than on every redraw.
     */
    private boolean bUpdateCaret = false;
    private int caretW = 2;
    /**
     * Caret position in view pixels, set from message 109; 720 / 2 - 110 gives 250 before any
     * board is initialised.
     */
    private int caretOx = viewportW / 2 - 110, caretOy = 10;

    /**
     * True while handwriting in the pen window; while it is set, the caret timer skips blinking
     * and resets the caret phase.
     */
    public boolean bScreenWrite = false;

    /**
     * Index into BoardConst.cornerRects of the handle being dragged in edit mode 10; -1 when none
     * is.
     */
    private int cornerIndex = -1;
    /**
     * 20 x 20 hit area in the top-right corner; a tap there closes the pen window. initBoardDoc
     * moves it to the new viewport width.
     */
    private Rect closeIconRect = new Rect(viewportW - 20, 0, viewportW, 20);
    private boolean erasePause = false;
    /**
     * 1 while a text draw type (index 0 or 9) has the pen window open; getDrawId then maps those
     * indices to handwriting id 5.
     */
    private int penWindowFlag = 0;
    /**
     * bResetPrompt arms a single re-evaluation of the prompt flags after the document is hidden;
     * bOpPrompt records whether the centred instruction box is showing.
     */
    private boolean bResetPrompt = true;
    private boolean bOpPrompt = false;
    private MessageCallback messageCallback;
    /**
     * Current stroke width and RGBA colour (each 0-255) used for new paths; drawGrid overwrites
     * both temporarily and then restores them.
     */
    public float currThickness = 1;
    public int[] currColor = {0, 0, 0, 255};

    /**
     * Transient shapes that every refreshDisplayCanvas redraws on the overlay. A non-empty list
     * means a selection or preview is active, which makes canvasDownHandler hit-test its icons and
     * handles.
     */
    private ArrayList<Path> previewPaths = new ArrayList<>();

    /**
     * Count of locally sent strokes still awaiting their echo; each echoed grid with prefix "1"
     * consumes one and skips the full overlay refresh.
     */
    private int nSendByMe = 0;

    private Timer focusTimer = null;
    /**
     * Brush for live input: it invalidates the view as it draws and drops points closer than 1
     * pixel.
     */
    private PenBrush myPenBrush = new PenBrush(true, 1);

    /**
     * Optional page image drawn under everything; doDraw rescales it and stores the result once,
     * so later frames skip the scaling.
     */
    private Bitmap documentImage = null;
    private boolean documentVisible = true;
    public LshExercise lshExercise = null;

    public SignatureView(Context context) {
        this(context, null);
    }

    public SignatureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SignatureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setFocusable(true);

        // penPaint is shared: PenBrush.addBezier strokes with it and updateRect borrows it to
        // clear rectangles, so its style and xfermode must be restored after any temporary change.
        penPaint = new Paint();
        penPaint.setAntiAlias(true);
        penPaint.setColor(Color.BLACK);
        penPaint.setStrokeWidth(5);
        penPaint.setStrokeJoin(Paint.Join.ROUND);
        penPaint.setStrokeCap(Paint.Cap.ROUND);

        penPaint.setStyle(Paint.Style.STROKE);

        currentX = Float.NaN;
        currentY = Float.NaN;

        this.empty = true;

        // Field initialisers run before this body, so myPenBrush already exists and its default
        // width of 1.0 is read here.
        strokeWidth = myPenBrush.STROKE_WIDTH;
        desiredDash = 10.0f;

        borderPaint = new Paint();
        borderPaint.setColor(Color.BLACK);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(strokeWidth);

        // Publishes this view through a static BoardConst field so other code can reach it.
        BoardConst.boardView = this;
        getHolder().addCallback(this);
        // Places the surface above its window so the drawing is not hidden behind it.
        setZOrderOnTop(true);
    }

    /**
     * Clears the first three prompt flags so each hint can be shown again.
     */
    public void initBoard() {
        for (int i = 0; i < 3; i++) {
            BoardConst.bHasPrompt[i] = false;
        }
    }

    /**
     * Returns the layer canvas for a source id: 0 background, 1 display, 2 server image; any other
     * id yields null. A missing layer is created at viewport size, which is smaller than the
     * document-sized layers that setCanvasSize builds.
     */
    public Canvas getCanvas(int cmd) {
        Canvas cv = null;
        switch (cmd) {
            case 2: {
                if (serverImageBitmap == null) {
                    serverImageBitmap = Bitmap.createBitmap(viewportW, viewportH, Bitmap.Config.ARGB_8888);
                    serverImageCanvas = new Canvas(serverImageBitmap);
                }
                cv = serverImageCanvas;
                break;
            }
            case 0: {
                if (backgroundBitmap == null) {
                    backgroundBitmap = Bitmap.createBitmap(viewportW, viewportH, Bitmap.Config.ARGB_8888);
                    backgroundCanvas = new Canvas(backgroundBitmap);
                }
                cv = backgroundCanvas;
                break;
            }
            case 1: {
                if (displayBitmap == null) {
                    displayBitmap = Bitmap.createBitmap(viewportW, viewportH, Bitmap.Config.ARGB_8888);
                    displayCanvas = new Canvas(displayBitmap);
                }
                cv = displayCanvas;
                break;
            }
        }
        return cv;
    }

    /**
     * Wipes the overlay only; the background and server layers keep their content. Does nothing
     * before the overlay exists.
     */
    public void clear() {
        if (displayCanvas == null) {
            return;
        }
        displayCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        empty = true;
        bUpdateCaret = false;
        postInvalidate();
    }

    /**
     * Erases part of the background layer: null clears all of it, otherwise only the rectangle
     * becomes transparent. Does nothing before the layer exists.
     */
    public void updateRect(Rect rect) {
        if (backgroundCanvas == null) {
            return;
        }
        if (rect == null) {
            backgroundCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        } else {
            // CLEAR with FILL makes the rectangle transparent; the stroke style and the previous
            // xfermode are then put back, because PenBrush draws with this same paint.
            Xfermode currentXfermode = penPaint.getXfermode();
            penPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

            penPaint.setStyle(Paint.Style.FILL);
            backgroundCanvas.drawRect(rect, penPaint);
            penPaint.setStyle(Paint.Style.STROKE);

            penPaint.setXfermode(currentXfermode);
        }
    }

    /**
     * Draws the dashed input hint on the overlay while the pen window flag is 1; the hint appears
     * only when noGridDraw ends at 1.
     */
    public void drawPenWindow() {
        if (penWindowFlag == 0 || displayCanvas == null) {
            return;
        }
        int px = viewportW / 2;
        int noGridDraw = 0;

        // noGridDraw becomes 2 when the hint for the current text direction was already shown;
        // otherwise the grid scan below counts text grids (types 5 and 55).
        if (currBoardDoc != null) {
            boolean bNoUseGrid = false;
            if (BoardConst.currentDrawTypeIndex == 0) {
                bNoUseGrid = BoardConst.bHasPrompt[0];
            } else {
                bNoUseGrid = BoardConst.bHasPrompt[1];
            }
            if (bNoUseGrid) {
                noGridDraw = 2;
            }

            // The first text grid raises the count to 1; a second one, or a first one that already
            // has points, pushes it past 1 and stops the scan. Example: a single empty type-5 grid
            // leaves 1, so the hint stays possible.
            if (noGridDraw == 0) {
                for (int i = 0; i < currBoardDoc.gridList.size(); i++) {
                    if ((currBoardDoc.gridList.get(i).type == 5 || currBoardDoc.gridList.get(i).type == 55)) {
                        if (++noGridDraw > 1 || currBoardDoc.gridList.get(i).ptList.size() > 0) {
                            noGridDraw++;
                            break;
                        }
                    }
                }
            }
            // With at most one empty text grid, the hint shows only for document type 0, the
            // centred prompt (slot 2) is marked as shown and previews are dropped; otherwise there
            // is no hint. Without a document noGridDraw stays 0.
            if (noGridDraw <= 1) {
                if (currBoardDoc.type == 0) {
                    noGridDraw = 1;
                } else {
                    noGridDraw = 0;
                }
                if (!BoardConst.bHasPrompt[2]) {
                    BoardConst.bHasPrompt[2] = true;
                }
                if (previewPaths.size() > 0) {
                    previewPaths.clear();
                }
            } else {
                noGridDraw = 0;
            }
        }

        Paint paint = new Paint();
        if (penWindowFlag == 1) {
            // Horizontal hint for draw type 0, vertical hint otherwise.
            String cn = LanguageManager.getValue("drawHint");
            if (BoardConst.currentDrawTypeIndex == 0) {
                if (noGridDraw == 1) {
                    // The text sits 18 px below the caret, or at a fixed spot when the caret is
                    // vertical. The box starts 20 px up and left of the text and is 16 px per
                    // character plus 50 wide. Example: a 4-character hint gives a 114 x 60 box.
                    int drawX = caretOx;
                    int drawY = caretOy + 18;
                    if (BoardConst.caretAngle == 90) {
                        drawX = viewportW / 2 - 110;
                        drawY = 28;
                    }
                    paint.setStrokeWidth(1);
                    paint.setColor(Color.rgb(173, 180, 187));
                    paint.setAlpha(255);
                    paint.setTextSize(16);
                    displayCanvas.drawText(cn, drawX, drawY, paint);

                    int x = drawX - 20;
                    int y = drawY - 20;
                    int w = 16 * cn.length() + 50;
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setPathEffect(new DashPathEffect(new float[]{5, 5, 5, 5}, 1));
                    displayCanvas.drawRect(x, y, x + w, y + 60, paint);

                    // Leaves exactly one fresh Path in previewPaths, so later refreshes take the
                    // preview branch instead of zeroing the shared icon rectangles.
                    Path path = new Path();
                    previewPaths.clear();
                    previewPaths.add(path);
                }
            } else {
                if (noGridDraw == 1) {
                    // Vertical hint: one character per 18 px row inside a 60 x 274 box, centred
                    // vertically at the right edge, or placed by the caret when the caret is
                    // vertical. Example: viewportH 540 puts y at 133.
                    int x = viewportW - 60 - 18;
                    int y = (viewportH - 274) / 2;
                    if (BoardConst.caretAngle == 90) {
                        x = caretOx - 18;
                        y = caretOy;
                    }
                    paint.setStrokeWidth(1);
                    paint.setColor(Color.rgb(173, 180, 187));
                    paint.setAlpha(255);
                    paint.setTextSize(16);
                    int rx = x - 60 + 25;
                    int ry = y - 15;
                    int drawY = y + 20;
                    for (int i = 0; i < cn.length(); i++) {
                        String text = cn.substring(i, i + 1);
                        displayCanvas.drawText(text, x, drawY, paint);
                        drawY += 18;
                    }
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setPathEffect(new DashPathEffect(new float[]{5, 5, 5, 5}, 1));
                    displayCanvas.drawRect(rx, ry, rx + 60, ry + 274, paint);
                }
            }
        }
    }

    /**
     * Rebuilds the overlay from scratch: previews, prompt decisions, the exercise hint and the
     * pen-window hint, then requests a redraw. It ends with postInvalidate, so timer threads can
     * call it.
     */
    public void refreshDisplayCanvas() {
        if (displayCanvas != null) {
            displayCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        } else {
            // Creates the overlay lazily at viewport size if setCanvasSize has not run.
            if (displayBitmap == null) {
                displayBitmap = Bitmap.createBitmap(viewportW, viewportH, Bitmap.Config.ARGB_8888);
            }
            displayCanvas = new Canvas(displayBitmap);
        }
        // Drawing stops at the first null entry.
        if (previewPaths.size() > 0) {
            for (int i = 0; i < previewPaths.size(); i++) {
                Path path = previewPaths.get(i);
                if (path == null) {
                    break;
                }
                path.draw(displayCanvas);
            }
        } else {
            // With no preview, the shared delete, copy and backspace hit areas are zeroed, so taps
            // cannot land on icons that are no longer shown.
            BoardConst.delRect.left = 0;
            BoardConst.delRect.top = 0;
            BoardConst.delRect.right = 0;
            BoardConst.delRect.bottom = 0;
            BoardConst.copyRect.left = 0;
            BoardConst.copyRect.top = 0;
            BoardConst.copyRect.right = 0;
            BoardConst.copyRect.bottom = 0;
            BoardConst.backspaceRect.setEmpty();
        }

        // While the document image is shown, every prompt flag is set so no prompt is drawn, and
        // the next hide triggers one fresh evaluation.
        if (documentVisible) {
            bResetPrompt = true;
            for (int i = 0; i < BoardConst.bHasPrompt.length; i++) {
                BoardConst.bHasPrompt[i] = true;
            }
        } else {
            // After a hide, prompts are re-enabled only when the document has no grids or only
            // type-6 grids; slot 2 stays set while the pen window is open. bResetPrompt then
            // blocks this until the document is shown again.
            if (bResetPrompt) {
                boolean flag = false;
                if (currBoardDoc == null || currBoardDoc.gridList.size() == 0) {
                    flag = true;
                } else {
                    flag = true;
                    for (int i = 0; i < currBoardDoc.gridList.size(); i++) {
                        if (currBoardDoc.gridList.get(i).type != 6) {
                            flag = false;
                            break;
                        }
                    }
                }

                if (flag) {
                    for (int i = 0; i < BoardConst.bHasPrompt.length; i++) {
                        if (i == 2) {
                            if (penWindowFlag <= 0) {
                                BoardConst.bHasPrompt[i] = false;
                            }
                        } else {
                            BoardConst.bHasPrompt[i] = false;
                        }
                    }
                } else {
                    for (int i = 0; i < BoardConst.bHasPrompt.length; i++) {
                        BoardConst.bHasPrompt[i] = true;
                    }
                }
            }
            bResetPrompt = false;
        }

        // The centred five-line prompt is drawn at most once per cleared flag: the flag is set
        // before drawing, and the next refresh clears the overlay without drawing it again.
        if (!BoardConst.bHasPrompt[2]) {
            BoardConst.bHasPrompt[2] = true;

            if (currBoardDoc == null) {
                bOpPrompt = true;
            } else {
                if (currBoardDoc.gridList.size() == 0) {
                    bOpPrompt = true;
                } else {
                    bOpPrompt = true;
                    for (int i = 0; i < currBoardDoc.gridList.size(); i++) {
                        if (currBoardDoc.gridList.get(i).type != 6) {
                            bOpPrompt = false;
                            break;
                        }
                    }
                }
            }

            if (bOpPrompt) {
                //----绘制提示框----
                Paint paint = new Paint();
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setStrokeWidth(1);
                paint.setColor(Color.rgb(173, 180, 187));
                paint.setAlpha(255);
                paint.setTextSize(18);
                //----绘制文字----
                int x = (viewportW - 634) / 2;
                // Lines are 38 px apart, so after four steps y is 152 below the first baseline;
                // subtracting 190 puts the 634 x 210 frame 38 px above that baseline and 20 px to
                // the left. Example: viewportW 720 and viewportH 540 give the first baseline at
                // (43, 165) and the frame at (23, 127).
                int y = (viewportH - 210) / 2;
                String text = LanguageManager.getValue("drawPromptLine1");
                displayCanvas.drawText(text, x, y, paint);
                y += 38;
                text = LanguageManager.getValue("drawPromptLine2");
                displayCanvas.drawText(text, x, y, paint);
                y += 38;
                text = LanguageManager.getValue("drawPromptLine3");
                displayCanvas.drawText(text, x, y, paint);
                y += 38;
                text = LanguageManager.getValue("drawPromptLine4");
                displayCanvas.drawText(text, x, y, paint);
                y += 38;
                text = LanguageManager.getValue("drawPromptLine5");
                displayCanvas.drawText(text, x, y, paint);

                x -= 20;
                y -= 190;
                paint.setStyle(Paint.Style.STROKE);
                paint.setPathEffect(new DashPathEffect(new float[]{5, 5, 5, 5}, 1));
                displayCanvas.drawRect(x, y, x + 634, y + 210, paint);
            }
        }
        //----画提示框----
        if (lshExercise != null && lshExercise.bPrompt && lshExercise.promptPt.x >= 0) {
            // Exercise hint: the font is 16 px times viewportScale and the box is sized to the
            // text (4 characters at 16 px give width 84). Type 2 makes drawPromptBox draw grey
            // text with no frame. promptPt.x below 0 means drawGrid has not placed the hint yet.
            int fontSize = (int) (16 * viewportScale);
            String text = "";
            if (lshExercise.exerciseType == 0 || lshExercise.exerciseType == 1 || lshExercise.exerciseType == 3) {
                text = "点击选择";
            } else if (lshExercise.exerciseType == 2) {
                text = "点击输入";
            } else {
                text = "点击";
            }
            int w = text.length() * fontSize + 20;
            int h = fontSize + 20;
            ArrayList<String> messages = new ArrayList<String>();
            messages.add(text);
            drawPromptBox(2, new int[]{5, 5}, lshExercise.promptPt.x, lshExercise.promptPt.y, w, h, messages);
        }
        //----画笔窗口----
        drawPenWindow();

        // Cleared so the redraw that follows does not toggle the caret.
        bUpdateCaret = false;
        this.postInvalidate();
    }

    /**
     * Replaces the overlay with the bitmap scaled to fit and centred, keeping its aspect ratio; a
     * null bitmap or a zero-sized overlay just leaves the overlay cleared.
     */
    public void drawBitmap(Bitmap bitmap) {
        clear();
        if (bitmap != null && displayCanvas != null && displayCanvas.getWidth() != 0 && displayCanvas.getHeight() != 0) {
            Matrix matrix = new Matrix();
            RectF src_rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            RectF dst_rect = new RectF(0, 0, displayCanvas.getWidth(), displayCanvas.getHeight());
            matrix.setRectToRect(src_rect, dst_rect, Matrix.ScaleToFit.CENTER);
            displayCanvas.drawBitmap(bitmap, matrix, null);
            empty = false;
        }
        invalidate();
    }

    public boolean isEmpty() {
        return empty;
    }

    public Bitmap getBitmap() {
        return displayBitmap;
    }

    /**
     * Renders all layers onto an opaque white bitmap of viewport size.
     */
    public Bitmap saveAsBitmap() {
        Bitmap newBitmap = Bitmap.createBitmap(viewportW, viewportH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawColor(Color.WHITE);
        doDraw(canvas);
        canvas.save();
        canvas.restore();
        return newBitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        doDraw(canvas);
    }

    /**
     * Composites the layers in stacking order: document image, server image, background, caret,
     * then the overlay, each painting over the ones before it.
     */
    private void doDraw(Canvas canvas) {
        int imageW = 0, imageH = 0;
        if (documentVisible && documentImage != null) {
            imageW = documentImage.getWidth();
            imageH = documentImage.getHeight();
            // Scale that fits the image inside the viewport; anything more than 1% off is applied
            // and stored, so the scaling happens once. Example: a 1440 x 1080 image in 720 x 540
            // scales by 0.5 to 720 x 540 at (0, 0).
            float scale = Math.min(viewportW / (float) (imageW), viewportH / (float) (imageH));
            if (scale > 1.01 || scale < 0.99) {
                imageW *= scale;
                imageH *= scale;
                documentImage = MyConvert.BitmapScale(documentImage, scale);
            }
            float x = (viewportW - imageW) / 2.0f;
            float y = (viewportH - imageH) / 2.0f;
            // Centring offsets of one pixel or less snap to zero.
            if (x <= 1) {
                x = 0;
            }
            if (y <= 1) {
                y = 0;
            }
            canvas.drawBitmap(documentImage, x, y, null);
        }

        int drawH = viewportH;
        if (currBoardDoc != null) {
            // The document can end above the bottom of the viewport, so its clip height limits how
            // many rows are copied.
            drawH = currBoardDoc.getClipHeight(viewportOy, viewportH);
        }

        // Copies the visible window of the document-sized layers. Example: viewportOy 540 with
        // drawH 540 shows rows 540-1079 at the top of the view.
        Rect src_rect = new Rect(viewportOx, viewportOy, viewportOx + viewportW, viewportOy + drawH);
        Rect dst_rect = new Rect(0, 0, viewportW, drawH);
        if (serverImageBitmap != null) {
            canvas.drawBitmap(serverImageBitmap, src_rect, dst_rect, null);
        }

        if (backgroundBitmap != null) {
            canvas.drawBitmap(backgroundBitmap, src_rect, dst_rect, null);
        }

        // The caret is drawn between the background and the overlay, and only on frames requested
        // by the caret timer.
        if (bUpdateCaret) {
            showCaret(canvas);
            bUpdateCaret = false;
        }

        if (displayBitmap != null) {
            canvas.drawBitmap(displayBitmap, 0, 0, null);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the spec sizes as given, whatever the measure mode.
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        cropTopLeft = new Point(width, height);
        cropBotRight = new Point(0.0F, 0.0F);
        setMeasuredDimension(width, height);
    }

    /**
     * Sends one segment as its own message, "id|type,r,g,b,a,thickness,x1,y1,x2,y2,last", with
     * points converted back to sender coordinates. Example: id 7, type 22, opaque black, thickness
     * 1, points (110, 20)-(210, 70), viewportLeft 10, viewportTop 0 and scale 2 give
     * "7|22,0,0,0,255,1.0,50.00,10.00,100.00,35.00,0".
     */
    private void pushPath(Path path) {
        //----发送消息----
        float x1 = (path.x1 - viewportLeft) / viewportScale;
        float y1 = (path.y1 - viewportTop) / viewportScale;
        float x2 = (path.x2 - viewportLeft) / viewportScale;
        float y2 = (path.y2 - viewportTop) / viewportScale;
        String value = String.valueOf(nextMsgId);
        value += "|";
        value += path.type;
        value += ",";
        value += path.color[0];
        value += ",";
        value += path.color[1];
        value += ",";
        value += path.color[2];
        value += ",";
        value += path.color[3];
        value += ",";
        value += path.thickness;
        value += ",";
        value += String.format("%.2f", x1);
        value += ",";
        value += String.format("%.2f", y1);
        value += ",";
        value += String.format("%.2f", x2);
        value += ",";
        value += String.format("%.2f", y2);
        value += ",";
        value += (path.lastInChain ? 1 : 0);
        nextMsgId++;
        sendDrawMessage(value);
    }

    /**
     * Sends a batch of segments. Types 1 and 5 are packed into one message: the header (alpha
     * forced to 255), the first start point, then each end point, with "-999,-999" after every
     * chain end followed by the next chain's start point; the list is then cleared. Other types go
     * out as one message per segment through pushPath, and the list is left intact.
     */
    private void sendPaths(ArrayList<Path> paths) {
        if (paths.size() <= 0) {
            return;
        }
        int nType = paths.get(0).type;
        if (nType == 1 || nType == 5) {
            float x1, y1, x2, y2;
            String value = String.valueOf(nextMsgId);
            value += "|";
            value += paths.get(0).type;
            value += ",";
            value += paths.get(0).color[0];
            value += ",";
            value += paths.get(0).color[1];
            value += ",";
            value += paths.get(0).color[2];
            value += ",";
            value += 255;
            value += ",";
            value += paths.get(0).thickness;
            x1 = (paths.get(0).x1 - viewportLeft) / viewportScale;
            y1 = (paths.get(0).y1 - viewportTop) / viewportScale;
            value += ",";
            value += String.format("%.2f", x1);
            value += ",";
            value += String.format("%.2f", y1);

            // Example: chains (0,0)-(1,1) and (5,5)-(6,6), both marked last, at scale 1 with no
            // offset, append 0.00,0.00,1.00,1.00,-999,-999,5.00,5.00,6.00,6.00,-999,-999.
            for (int i = 0; i < paths.size(); i++) {
                x2 = (paths.get(i).x2 - viewportLeft) / viewportScale;
                y2 = (paths.get(i).y2 - viewportTop) / viewportScale;
                String value2 = String.format("%.2f", x2);
                value2 += ",";
                value2 += String.format("%.2f", y2);
                value += ",";
                value += value2;

                if (paths.get(i).lastInChain) {
                    value2 = "-999,-999";
                    value += ",";
                    value += value2;

                    if (i < paths.size() - 1) {
                        x1 = (paths.get(i + 1).x1 - viewportLeft) / viewportScale;
                        y1 = (paths.get(i + 1).y1 - viewportTop) / viewportScale;
                        value2 = String.format("%.2f", x1);
                        value2 += ",";
                        value2 += String.format("%.2f", y1);
                        value += ",";
                        value += value2;
                    }
                }
            }
            sendDrawMessage(value);
            nextMsgId++;
            // Counts the stroke so its echoed grid does not force a full overlay refresh.
            nSendByMe++;

            paths.clear();
        } else {
            for (int i = 0; i < paths.size(); i++) {
                pushPath(paths.get(i));
            }
        }
    }

    /**
     * Schedules a single delayed flush of the pen batch on a Timer thread; the task cancels its
     * own timer, so the 50-second period never repeats.
     */
    private void startPenTimer(int nInterval) {
        penTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (myPenBrush.penPaths.size() > 0) {
                    // Type-50 chains become one chain: only the final segment keeps lastInChain.
                    if (myPenBrush.penPaths.get(0).type == 50) {
                        for (int i = 0; i < myPenBrush.penPaths.size() - 1; i++) {
                            myPenBrush.penPaths.get(i).lastInChain = false;
                        }
                        sendPaths(myPenBrush.penPaths);
                        myPenBrush.penPaths.clear();
                        logicZero = ZERO;
                    } else {
                        boolean bSendMsg = true;
                        // A tiny stroke is sent as a single type-60 click instead of ink, with
                        // thickness 2 for draw type 9 and 1 otherwise, and it ends the touch
                        // state.
                        if (isDot(myPenBrush.penPaths)) {
                            myPenBrush.penPaths.get(0).type = 60;
                            myPenBrush.penPaths.get(0).lastInChain = true;
                            if (BoardConst.currentDrawTypeIndex == 9) {
                                myPenBrush.penPaths.get(0).thickness = 2;
                            } else {
                                myPenBrush.penPaths.get(0).thickness = 1;
                            }
                            pushPath(myPenBrush.penPaths.get(0));
                            myPenBrush.penPaths.clear();
                            BoardConst.editMode = 0;
                            logicZero = ZERO;
                            mouseDown = false;
                            bSendMsg = false;
                        } else {
                            bSendMsg = true;
                            sendPaths(myPenBrush.penPaths);
                        }
                        // Message 107 follows every flushed ink batch that is not a dot.
                        if (bSendMsg) {
                            String value = String.valueOf(nextMsgId);
                            value += "|107";
                            sendDrawMessage(value);
                            nextMsgId++;
                        }
                    }
                    bScreenWrite = false;
                }

                if (penTimer != null) {
                    penTimer.cancel();
                    penTimer = null;
                }
            }
        };
        penTimer.schedule(task, nInterval, 50000);
    }

    /**
     * Toggles the caret: when it is showing, a white line is drawn over it; otherwise a black line
     * is drawn. The line runs down caretH pixels, or left caretH pixels when caretAngle is 90.
     */
    private void showCaret(Canvas canvas) {
        int pointX = caretOx;
        int pointY = caretOy;
        int endPointX = pointX;
        int endPointY = pointY + BoardConst.caretH;
        if (BoardConst.caretAngle == 90) {
            endPointX = pointX - BoardConst.caretH;
            endPointY = pointY;
        }
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);

        if (isCaretShow) {
            paint.setColor(Color.rgb(255, 255, 255));
            paint.setAlpha(255);
            canvas.drawLine(pointX, pointY, endPointX, endPointY, paint);

            isCaretShow = false;
        } else {
            paint.setColor(Color.rgb(0, 0, 0));
            paint.setAlpha(255);

            isCaretShow = true;
        }
        canvas.drawLine(pointX, pointY, endPointX, endPointY, paint);
    }

    /**
     * Every 500 ms, marks the caret for toggling and invalidates only its small rectangle, widened
     * by 2 px on each side. Example: a caret at (250, 10) with height 20 invalidates (248,
     * 8)-(252, 32). Ticks during handwriting only reset the phase.
     */
    private void startCaretTimer() {
        caretTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (bScreenWrite) {
                    isCaretShow = false;
                    return;
                }
                bUpdateCaret = true;
                int left, top, right, bottom;

                if (BoardConst.caretAngle == 90) {
                    right = caretOx + 2;
                    left = right - BoardConst.caretH - 4;
                    top = caretOy - 2;
                    bottom = top + 4;
                } else {
                    int offset = 2;
                    left = caretOx - offset;
                    top = caretOy - offset;
                    right = left + offset + offset;
                    bottom = top + BoardConst.caretH + offset + offset;
                }
                postInvalidate(left, top, right, bottom);
            }
        };
        caretTimer.schedule(task, 0, 500);
    }

    /**
     * Maps a draw-type index to the path type that is sent: 5→8, 6→22, 7→50, 8→51, and 0 or 9→5
     * while the pen window is open; other indices pass through unchanged.
     */
    private int getDrawId(int index) {
        int drawId = index;
        switch (index) {
            case 0:
            case 9:
                if (penWindowFlag > 0) {
                    drawId = 5;
                }
                break;
            case 5:
                drawId = 8;
                break;
            case 6:
                drawId = 22;
                break;
            case 7:
                drawId = 50;
                break;
            case 8:
                drawId = 51;
                break;
        }

        return drawId;
    }

    /**
     * Treats a stroke as a dot when it has fewer than 6 segments, every point stays within 9 px of
     * the first start point on both axes, and the first lastInChain flag is on the final segment.
     * An empty list counts as a dot; 6 or more segments never do.
     */
    private boolean isDot(ArrayList<Path> paths) {
        boolean bDot = false;
        Path firstPath = null;

        if (paths.size() <= 0) {
            bDot = true;
        } else {
            if (paths.size() < 6) {
                firstPath = paths.get(0);
                for (int i = 0; i < paths.size(); i++) {
                    Path secondPath = paths.get(i);
                    if (i == 0) {
                        if (Math.abs(secondPath.x2 - firstPath.x1) > 9.0 || Math.abs(secondPath.y2 - firstPath.y1) > 9.0) {
                            bDot = false;
                            break;
                        }
                    } else {
                        if (Math.abs(secondPath.x1 - firstPath.x1) > 9.0 || Math.abs(secondPath.y1 - firstPath.y1) > 9.0) {
                            bDot = false;
                            break;
                        }
                    }
                    // A chain that ends before the final segment means more than one stroke, so
                    // bDot stays false.
                    if (secondPath.lastInChain) {
                        if (i == paths.size() - 1) {
                            bDot = true;
                        }
                        break;
                    }
                }
            }
        }

        return bDot;
    }

    /**
     * Steps zoomRate one level in (flag 1) or out (flag -1) and sends "id|104,rate,x,y" or
     * "id|105,…". In a multi-finger gesture the anchor is finger 0's start point when zooming in
     * and its latest point when zooming out; otherwise it is (0,0). When no step is possible,
     * message 198 is sent instead.
     */
    private void zoomDraw(int flag) {
        float[] arrRate = new float[]{1, 2, 3, 4};
        boolean bOK = false;
        int msgType = 104;
        String value = String.valueOf(nextMsgId) + "|";
        float toX = 0, toY = 0;
        if (flag == 1) {
            if (zoomRate < arrRate[arrRate.length - 1]) {
                if (gestureType > 1) {
                    toX = gesturePt[0].x;
                    toY = gesturePt[0].y;
                }
                for (int i = 0; i < arrRate.length; i++) {
                    // Exact float comparison: a rate set from a message that is not one of these
                    // four values matches nothing, so no step happens. Example: rate 2 zooming in
                    // becomes 3.
                    if (zoomRate == arrRate[i] && i < arrRate.length - 1) {
                        zoomRate = arrRate[i + 1];
                        bOK = true;
                        break;
                    }
                }
            }
        } else if (flag == -1) {
            msgType = 105;
            if (zoomRate > arrRate[0]) {
                if (gestureType > 1) {
                    toX = gesturePt[1].x;
                    toY = gesturePt[1].y;
                }
                for (int i = 0; i < arrRate.length; i++) {
                    if (zoomRate == arrRate[i] && i > 0) {
                        zoomRate = arrRate[i - 1];
                        bOK = true;
                        break;
                    }
                }
            }
        }

        if (bOK) {
            value += msgType;
            value += ",";
            value += zoomRate;
            value += ",";
            value += String.format("%.2f", toX);
            value += ",";
            value += String.format("%.2f", toY);
            sendDrawMessage(value);
            nextMsgId++;
        } else {
            value += "198";
            sendDrawMessage(value);
            nextMsgId++;
        }
    }

    /**
     * Sends a pan as "id|106,dx,dy" in sender units. Example: a 60 px drag at scale 2 sends 30.00.
     */
    private void moveDraw(float moveX, float moveY) {
        String value = String.valueOf(nextMsgId) + "|";
        value += "106";
        value += ",";
        moveX /= viewportScale;
        moveY /= viewportScale;
        value += String.format("%.2f", moveX);
        value += ",";
        value += String.format("%.2f", moveY);
        nextMsgId++;
        sendDrawMessage(value);
    }

    /**
     * Signed turn from a to b, folded into [-180, 180]. Example: a at 170 and b at -170 give -340,
     * which is returned as 20.
     */
    private float getDelA(PenStroke a, PenStroke b) {
        float delA = b.angle - a.angle;
        if (delA > 180.0) {
            delA = delA - 360.0f;
        } else if (delA < -180.0) {
            delA = delA + 360.0f;
        }
        return delA;
    }

    /**
     * Removes short zig-zags. It slides a window over three consecutive segments; when the middle
     * one is at most 30 px and both turns go the same way, the middle is merged into a neighbour,
     * provided the merged line stays within angleLimit of that neighbour and the remaining turn is
     * under 160 degrees. Lists of 2 or fewer segments are returned as they are; merged Path
     * objects are edited in place.
     */
    private ArrayList<Path> cutTurnLine(ArrayList<Path> paths) {
        if (paths.size() <= 2) {
            return paths;
        }
        ArrayList<Path> pathsOut = new ArrayList<Path>();
        ArrayList<PenStroke> penStrokes = new ArrayList<PenStroke>();
        int nLast = paths.size() - 2;
        int i = 0;
        while (i < nLast) {
            penStrokes.clear();
            for (int j = 0; j < 3; j++) {
                penStrokes.add(new PenStroke(paths.get(i + j).x1, paths.get(i + j).y1, paths.get(i + j).x2, paths.get(i + j).y2));
            }
            float delA1 = getDelA(penStrokes.get(0), penStrokes.get(1));
            float delA2 = getDelA(penStrokes.get(1), penStrokes.get(2));
            int flag = 0;
            if (penStrokes.get(1).len <= 30 && isSameClockwise(delA1, delA2)) {
                PenStroke penStroke = new PenStroke(penStrokes.get(0).x1, penStrokes.get(0).y1, penStrokes.get(1).x2, penStrokes.get(1).y2);
                float delA = Math.abs(getDelA(penStroke, penStrokes.get(0)));
                delA2 = getDelA(penStroke, penStrokes.get(2));
                delA1 = getDelA(penStrokes.get(1), penStrokes.get(2));
                if (delA <= BoardConst.angleLimit && isSameClockwise(delA2, delA1) && Math.abs(delA2) < 160) {
                    flag = 1;
                } else {
                    penStroke = new PenStroke(penStrokes.get(1).x1, penStrokes.get(1).y1, penStrokes.get(2).x2, penStrokes.get(2).y2);
                    delA = Math.abs(getDelA(penStroke, penStrokes.get(2)));
                    delA1 = getDelA(penStrokes.get(0), penStroke);
                    delA2 = getDelA(penStrokes.get(1), penStrokes.get(2));
                    if (delA <= BoardConst.angleLimit && isSameClockwise(delA1, delA2) && Math.abs(delA1) < 160) {
                        flag = 2;
                    }
                }
            }

            // flag 1: the first segment absorbs the middle one, and the third is examined next.
            // flag 2: the first segment is kept and the third is stretched back to start where the
            // first ends, dropping the middle.
            if (flag == 1) {
                Path path = paths.get(i);
                path.x2 = penStrokes.get(1).x2;
                path.y2 = penStrokes.get(1).y2;
                pathsOut.add(path);
                i += 2;
            } else if (flag == 2) {
                i += 2;
                pathsOut.add(paths.get(i - 2));
                Path path = paths.get(i);
                path.x1 = penStrokes.get(0).x2;
                path.y1 = penStrokes.get(0).y2;
            } else {
                pathsOut.add(paths.get(i));
                i++;
            }
        }
        // Segments past the last full window are copied unchanged.
        for (; i < paths.size(); i++) {
            pathsOut.add(paths.get(i));
        }
        return pathsOut;
    }

    /**
     * Replaces runs of small segments with straight pieces whose chords exceed lenLimit, starting
     * a new piece wherever the direction turns by more than angleLimit. The input must not be
     * empty, and its Path objects are reused as the output pieces.
     */
    private ArrayList<Path> smoothLines(ArrayList<Path> paths) {
        ArrayList<Path> pathsOut = new ArrayList<Path>();
        PenStroke penStroke1 = null, penStroke0 = null;
        Path path = paths.get(0);
        int i = 0;
        // Finds the first chord from the stroke's start that is longer than lenLimit; if none is,
        // the loop below is skipped and the first path covers the whole stroke.
        for (i = 0; i < paths.size(); i++) {
            penStroke0 = new PenStroke(paths.get(0).x1, paths.get(0).y1, paths.get(i).x2, paths.get(i).y2);
            if (penStroke0.len > BoardConst.lenLimit) {
                i++;
                break;
            }
        }

        path.x2 = penStroke0.x2;
        path.y2 = penStroke0.y2;
        while (i < paths.size()) {
            boolean bTail;
            if (penStroke0.len <= BoardConst.lenLimit) {
                bTail = true;
            } else {
                int nSaved = i;
                int nStart = nSaved;
                // Grows a chord from nStart until it exceeds lenLimit. If its direction differs
                // from the current piece by more than angleLimit, a corner is found; otherwise
                // nStart moves one segment on and the scan restarts. Running out of segments
                // restores i.
                while (true) {
                    if (i >= paths.size()) {
                        i = nSaved;
                        break;
                    }
                    penStroke1 = new PenStroke(paths.get(nStart).x1, paths.get(nStart).y1, paths.get(i).x2, paths.get(i).y2);
                    if (penStroke1.len > BoardConst.lenLimit) {
                        float delA = Math.abs(getDelA(penStroke0, penStroke1));
                        if (delA > BoardConst.angleLimit) {
                            //----在拐点附近寻找角度变化最大的位置----
                            int nEnd = nStart + 1;
                            // Tries start points a few pixels past nStart (more than 2 and less
                            // than lenLimit on one axis). A chord from such a point that turns
                            // further from the current piece becomes the new corner, and the scan
                            // resumes after it; a turn no larger stops the search.
                            int myLast = nEnd;
                            int nCorner = i;
                            for (; nEnd < i; nEnd++) {
                                float delX = Math.abs(paths.get(nEnd).x1 - paths.get(nStart).x1);
                                float delY = Math.abs(paths.get(nEnd).y1 - paths.get(nStart).y1);
                                if ((delX > 2 && delX < BoardConst.lenLimit) || (delY > 2 && delY < BoardConst.lenLimit)) {
                                    int k = nEnd;
                                    PenStroke penStroke2 = null;
                                    while (k < paths.size()) {
                                        penStroke2 = new PenStroke(paths.get(nEnd).x1, paths.get(nEnd).y1, paths.get(k).x2, paths.get(k).y2);
                                        if (penStroke2.len <= BoardConst.lenLimit) {
                                            k++;
                                            continue;
                                        }
                                        float delAA = Math.abs(getDelA(penStroke0, penStroke2));
                                        if (delAA <= delA) {
                                            nEnd = paths.size();
                                        } else {
                                            nCorner = k;
                                            penStroke1 = penStroke2;
                                            delA = delAA;
                                            nEnd = myLast;
                                            myLast++;
                                        }
                                        break;
                                    }
                                    if (penStroke2.len <= BoardConst.lenLimit) {
                                        break;
                                    }
                                }
                            }
                            //----生成线段----
                            path.x2 = penStroke1.x1;
                            path.y2 = penStroke1.y1;
                            pathsOut.add(path);
                            //----新的线----
                            path = paths.get(nCorner);
                            // The Path at the corner is reused as the next piece, starting where
                            // the previous piece now ends.
                            path.x1 = penStroke1.x1;
                            path.x2 = penStroke1.x2;
                            path.y1 = penStroke1.y1;
                            path.y2 = penStroke1.y2;
                            penStroke0 = penStroke1;
                            i = nCorner;
                            break;
                        }
                        penStroke1.len = 0;
                        nSaved = i;
                        i = nStart;
                        nStart++;
                    }
                    i++;
                }

                // A last chord no longer than lenLimit means the remainder is a tail, which is
                // folded into the current piece.
                bTail = penStroke1.len <= BoardConst.lenLimit;
            }

            if (!bTail) {
                i++;
                continue;
            }
            // The tail is absorbed: the current piece is extended to the stroke's last point and
            // the loop ends.
            int myLast = paths.size() - 1;
            path.x2 = paths.get(myLast).x2;
            path.y2 = paths.get(myLast).y2;
            pathsOut.add(path);
            path = null;
            break;
        }

        if (path != null) {
            pathsOut.add(path);
        }
        return pathsOut;
    }

    /**
     * Cleans up an auto-line stroke: it sets BoardConst.lenLimit from the stroke's size, merges
     * segments twice, removes zig-zags, then straightens pieces that are near an axis. smoothLines
     * and cutTurnLine read the static limit, so it must be set first.
     */
    private ArrayList<Path> smoothPaths(ArrayList<Path> paths) {
        if (paths.size() <= 1) {
            return paths;
        }
        ArrayList<Path> pathsOut;
        float minX = 0, minY = 0, maxX = 0, maxY = 0;
        // Bounding box of the first start point and every end point.
        for (int i = 0; i < paths.size(); i++) {
            if (i == 0) {
                minX = Math.min(paths.get(i).x1, paths.get(i).x2);
                maxX = Math.max(paths.get(i).x1, paths.get(i).x2);
                minY = Math.min(paths.get(i).y1, paths.get(i).y2);
                maxY = Math.max(paths.get(i).y1, paths.get(i).y2);
            } else {
                minX = Math.min(minX, paths.get(i).x2);
                maxX = Math.max(maxX, paths.get(i).x2);
                minY = Math.min(minY, paths.get(i).y2);
                maxY = Math.max(maxY, paths.get(i).y2);
            }
        }
        float offX = maxX - minX;
        float offY = maxY - minY;
        // lenLimit is a tenth of the box diagonal, clamped to [LENMIN, LENMAX]. Example: a 300 x
        // 400 box gives 50 when that value lies inside the limits.
        float lenTemp = (float) Math.sqrt(offX * offX + offY * offY) / 10.0F;
        if (lenTemp < BoardConst.LENMIN) {
            BoardConst.lenLimit = BoardConst.LENMIN;
        } else if (lenTemp > BoardConst.LENMAX) {
            BoardConst.lenLimit = BoardConst.LENMAX;
        } else {
            BoardConst.lenLimit = lenTemp;
        }
        pathsOut = smoothLines(paths);
        pathsOut = smoothLines(pathsOut);
        pathsOut = cutTurnLine(pathsOut);
        PenStroke penStroke0;
        for (int i = 0; i < pathsOut.size(); i++) {
            // Only the final piece ends the chain.
            if (i < pathsOut.size() - 1) {
                pathsOut.get(i).lastInChain = false;
            } else {
                pathsOut.get(i).lastInChain = true;
            }

            penStroke0 = new PenStroke(pathsOut.get(i).x1, pathsOut.get(i).y1, pathsOut.get(i).x2, pathsOut.get(i).y2);
            // Pieces longer than lenLimit that lie within 10 degrees of vertical or horizontal are
            // made exactly so, and the next piece's start moves with them to stay joined. Example:
            // an angle of 84 snaps to vertical.
            if (penStroke0.len > BoardConst.lenLimit) {
                float delA = Math.abs(penStroke0.angle);
                //----如果线段接近垂直，则转变成垂直----
                if (Math.abs(delA - 90) <= 10) {
                    pathsOut.get(i).x2 = pathsOut.get(i).x1;
                    if (i < pathsOut.size() - 1) {
                        pathsOut.get(i + 1).x1 = pathsOut.get(i).x2;
                    }
                    //----如果线段接近水平，则转变成水平----
                } else if (Math.abs(delA - 180) <= 10 || delA <= 10) {
                    pathsOut.get(i).y2 = pathsOut.get(i).y1;
                    if (i < pathsOut.size() - 1) {
                        pathsOut.get(i + 1).y1 = pathsOut.get(i).y2;
                    }
                }
            }
        }
        return pathsOut;
    }

    /**
     * Handles a finger going down. The highest-index pointer's position seeds both its start and
     * current gesture slots. Only a first finger starts a drawing touch; that touch sends message
     * 199 and then decides, from previews, edit mode and draw type, what the drag will do.
     */
    private void canvasDownHandler(MotionEvent motionEvent) {
        // A new touch cancels the pending pen flush, so handwriting resumed in time stays in the
        // same batch.
        if (penTimer != null) {
            penTimer.cancel();
            penTimer = null;
        }

        int count = motionEvent.getPointerCount();
        float toX = motionEvent.getX(count - 1);
        float toY = motionEvent.getY(count - 1);

        currentMouseX = toX;
        currentMouseY = toY;
        for (int i = 0; i < 2; i++) {
            Point pt = new Point(toX, toY);
            gesturePt[(count - 1) * 2 + i] = pt;
        }

        if (count > 1) {
            mouseDown = false;
        } else {
            mouseDown = true;
            logicZero = ZERO;
            isCaretLocate = true;
        }

        if (mouseDown) {
            String value = String.valueOf(nextMsgId);
            value += "|";
            value += "199";
            sendDrawMessage(value);
            nextMsgId++;

            boolean bCloseWindow = true;
            // With a preview showing, the touch is hit-tested in order: the copy icon (mode 9,
            // where the drag starts at once and the point shifts 30 px up and left), the delete
            // icon (8), backspace (13), then corner handles unless text selection (mode 4) is
            // active.
            if (previewPaths.size() > 0) {
                Point point = new Point(currentMouseX, currentMouseY);
                if (BoardConst.copyRect.contains((int) point.x, (int) point.y)) {
                    BoardConst.editMode = 9;
                    bCloseWindow = false;
                    logicZero = 1;
                    currentMouseX -= 30;
                    currentMouseY -= 30;
                } else if (BoardConst.delRect.contains((int) point.x, (int) point.y)) {
                    BoardConst.editMode = 8;
                    bCloseWindow = false;
                } else if (BoardConst.backspaceRect.contains((int) point.x, (int) point.y)) {
                    BoardConst.editMode = 13;
                    bCloseWindow = false;
                } else if (BoardConst.editMode != 4) {
                    int i = 0;
                    for (; i < BoardConst.cornerRects.size(); i++) {
                        if (!BoardConst.cornerRects.get(i).contains((int) point.x, (int) point.y)) {
                            continue;
                        }
                        //----选中触摸后的框准备变形----
                        if (previewPaths.get(0).type == 20) {
                            // Type-20 previews are reshaped freely (mode 10), and the other
                            // tracked corner becomes the fixed point.
                            BoardConst.editMode = 10;
                            cornerIndex = i;
                            //----固定矩形赋值----
                            if (i == 0) {
                                BoardConst.seleRect.left = BoardConst.cornerRects.get(1).left + BoardConst.iconHalfSize;
                                BoardConst.seleRect.top = BoardConst.cornerRects.get(1).top + BoardConst.iconHalfSize;
                            } else {
                                BoardConst.seleRect.left = BoardConst.cornerRects.get(0).left + BoardConst.iconHalfSize;
                                BoardConst.seleRect.top = BoardConst.cornerRects.get(0).top + BoardConst.iconHalfSize;
                            }
                        } else {
                            // For other previews, mode 1 becomes 2, a thickness other than 0 and
                            // -2 gives 11, and anything else gives 12. Handle 2 wins when it
                            // overlaps the handle that was hit.
                            if (BoardConst.editMode == 1) {
                                BoardConst.editMode = 2;
                            } else if (previewPaths.get(0).thickness != 0 && previewPaths.get(0).thickness != -2) {
                                BoardConst.editMode = 11;
                            } else {
                                BoardConst.editMode = 12;
                            }

                            if (i != 2 && BoardConst.cornerRects.size() == 4 && BoardConst.cornerRects.get(2).contains((int) point.x, (int) point.y)) {
                                i = 2;
                            }
                            //----固定矩形赋值----
                            if (i == 0) {
                                // The opposite handle (0↔2, 1↔3) becomes left/top and the touched
                                // one becomes right/bottom, each taken at its handle centre.
                                BoardConst.seleRect.left = BoardConst.cornerRects.get(2).left + BoardConst.iconHalfSize;
                                BoardConst.seleRect.top = BoardConst.cornerRects.get(2).top + BoardConst.iconHalfSize;
                                BoardConst.seleRect.right = BoardConst.cornerRects.get(0).left + BoardConst.iconHalfSize;
                                BoardConst.seleRect.bottom = BoardConst.cornerRects.get(0).top + BoardConst.iconHalfSize;
                            } else if (i == 1) {
                                BoardConst.seleRect.left = BoardConst.cornerRects.get(3).left + BoardConst.iconHalfSize;
                                BoardConst.seleRect.top = BoardConst.cornerRects.get(3).top + BoardConst.iconHalfSize;
                                BoardConst.seleRect.right = BoardConst.cornerRects.get(1).left + BoardConst.iconHalfSize;
                                BoardConst.seleRect.bottom = BoardConst.cornerRects.get(1).top + BoardConst.iconHalfSize;
                            } else if (i == 2) {
                                BoardConst.seleRect.left = BoardConst.cornerRects.get(0).left + BoardConst.iconHalfSize;
                                BoardConst.seleRect.top = BoardConst.cornerRects.get(0).top + BoardConst.iconHalfSize;
                                BoardConst.seleRect.right = BoardConst.cornerRects.get(2).left + BoardConst.iconHalfSize;
                                BoardConst.seleRect.bottom = BoardConst.cornerRects.get(2).top + BoardConst.iconHalfSize;
                            } else {
                                BoardConst.seleRect.left = BoardConst.cornerRects.get(1).left + BoardConst.iconHalfSize;
                                BoardConst.seleRect.top = BoardConst.cornerRects.get(1).top + BoardConst.iconHalfSize;
                                BoardConst.seleRect.right = BoardConst.cornerRects.get(3).left + BoardConst.iconHalfSize;
                                BoardConst.seleRect.bottom = BoardConst.cornerRects.get(3).top + BoardConst.iconHalfSize;
                            }
                        }
                        break;
                    }
                    // If no handle was hit, a touch outside the selection clears it and a touch
                    // inside starts a move (mode 8).
                    if (i >= BoardConst.cornerRects.size()) {
                        if (!BoardConst.seleRect.contains((int) point.x, (int) point.y)) {
                            BoardConst.editMode = 0;
                            previewPaths.clear();
                            refreshDisplayCanvas();
                            bCloseWindow = true;
                        } else {
                            BoardConst.editMode = 8;
                            bCloseWindow = false;
                        }
                    } else {
                        bCloseWindow = false;
                    }
                } else {
                    bCloseWindow = false;
                }
            }

            // The touch was not used by the preview. With the pen window open it starts
            // handwriting, continuing at once if strokes are pending. In text-selection mode the
            // delete and copy icons give modes 5 and 6, and anywhere else drops the selection.
            // Draw id 8 switches mode 0 to -1.
            if (bCloseWindow) {
                if (penWindowFlag > 0) {
                    bScreenWrite = true;
                    if (myPenBrush.penPaths.size() > 0) {
                        logicZero = 1;
                    }
                } else {
                    boolean bClearPreview = false;
                    if (BoardConst.editMode == 4) {
                        Point point = new Point(currentMouseX, currentMouseY);
                        if (BoardConst.delRect.contains((int) point.x, (int) point.y)) {
                            BoardConst.editMode = 5;
                        } else if (!BoardConst.copyRect.contains((int) point.x, (int) point.y)) {
                            bClearPreview = true;
                        } else {
                            BoardConst.editMode = 6;
                        }
                    } else {//绘点
                        if (BoardConst.editMode == 0 && getDrawId(BoardConst.currentDrawTypeIndex) == 8) {
                            BoardConst.editMode = -1;
                        }
                    }

                    if (bClearPreview && previewPaths.size() > 0) {
                        previewPaths.clear();
                        refreshDisplayCanvas();
                        if (getDrawId(BoardConst.currentDrawTypeIndex) == 8) {
                            BoardConst.editMode = -1;
                        }
                    }
                }
            }

            erasePause = false;
            //----准备绘图----
            int drawId = getDrawId(BoardConst.currentDrawTypeIndex);
            // Per-tool start: 2 previews a red rubber line from the last pen segment to the
            // finger, 1 starts freehand ink and dismisses the centred prompt, and 5 starts
            // handwriting and marks both text hints as seen. Ink starts only in edit mode 0.
            switch (drawId) {
                case 2: {
                    int nCount = myPenBrush.penPaths.size();
                    if (nCount > 0) {
                        logicZero = 1;
                        currentMouseX = myPenBrush.penPaths.get(nCount - 1).x2;
                        currentMouseY = myPenBrush.penPaths.get(nCount - 1).y2;
                        int[] color = {255, 0, 0, 255};
                        float thick = currThickness;
                        Path path = new Path(drawId, color, thick, currentMouseX, currentMouseY, toX, toY, false, SignatureView.this);

                        previewPaths.clear();
                        previewPaths.add(path);
                        refreshDisplayCanvas();
                    }
                    break;
                }
                case 1: {
                    if (bOpPrompt) {
                        bOpPrompt = false;
                        refreshDisplayCanvas();
                    }
                    if (BoardConst.editMode == 0) {
                        myPenBrush.initParams(1);
                        myPenBrush.addPoint(new Point(motionEvent.getX(), motionEvent.getY(), motionEvent.getEventTime()), 1, false);
                    }
                    break;
                }
                case 5: {
                    if (!BoardConst.bHasPrompt[0] && !BoardConst.bHasPrompt[1]) {
                        BoardConst.bHasPrompt[0] = true;
                        BoardConst.bHasPrompt[1] = true;
                        refreshDisplayCanvas();
                    }
                    if (BoardConst.editMode == 0) {
                        myPenBrush.initParams(5);
                        myPenBrush.addPoint(new Point(motionEvent.getX(), motionEvent.getY(), motionEvent.getEventTime()), 1, false);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Handles finger movement, updating every pointer's current slot first. With one finger down,
     * moves below logicZero are buffered in pointTemp. The first larger move starts the drag and
     * picks an id from edit mode and draw type; each later move then extends ink, drags a
     * selection or updates a preview.
     */
    private void canvasMoveHandler(MotionEvent motionEvent) {
        int drawId;
        int nCount = motionEvent.getPointerCount();
        float toX = motionEvent.getX(0);
        float toY = motionEvent.getY(0);
        for (int i = 0; i < nCount; i++) {
            gesturePt[i * 2 + 1].x = motionEvent.getX(i);
            gesturePt[i * 2 + 1].y = motionEvent.getY(i);
        }
        if (!mouseDown) {
            currentMouseX = toX;
            currentMouseY = toY;
        } else {
            if (gestureType == 1) {
                //提前获取坐标点
                if (!isGestureFinish) {
                    currentMouseX = gesturePt[0].x;
                    currentMouseY = gesturePt[0].y;
                }
                // Distance is measured from the down point until the drag starts, and from the
                // last handled point after that.
                float delX = Math.abs(currentMouseX - toX);
                float delY = Math.abs(currentMouseY - toY);
                float thick = 1;
                if (delX > logicZero || delY > logicZero) {
                    //----启动画笔或快速定位----
                    logicZero = 1;
                    isCaretLocate = false;
                    isGestureFinish = true;
                    drawId = getDrawId(BoardConst.currentDrawTypeIndex);
                    // Edit modes override the tool: 8 and 9 move the selection box (10), 10 drags
                    // a handle (23), 11 and 1 resize (24), 12 resizes while keeping proportions
                    // (25), and an open pen window forces handwriting.
                    if (BoardConst.editMode == 8 || BoardConst.editMode == 9) {
                        float panX = toX - currentMouseX;
                        float panY = toY - currentMouseY;
                        BoardConst.seleRect.left = BoardConst.seleRect.left + panX;
                        BoardConst.seleRect.top = BoardConst.seleRect.top + panY;
                        BoardConst.seleRect.right = BoardConst.seleRect.right + panX;
                        BoardConst.seleRect.bottom = BoardConst.seleRect.bottom + panY;
                        drawId = 10;
                    } else if (BoardConst.editMode == 10) {
                        drawId = 23;
                    } else if (BoardConst.editMode == 11 || BoardConst.editMode == 1) {
                        drawId = 24;
                    } else if (BoardConst.editMode == 12) {
                        drawId = 25;
                    } else if (penWindowFlag > 0) {
                        drawId = 5;
                    }

                    switch (drawId) {
                        case 1:
                        case 5:
                            // Points buffered below the threshold are replayed first, so the ink
                            // starts where the finger went down.
                            if (myPenBrush.pointTemp.size() > 0) {
                                for (int i = 0; i < myPenBrush.pointTemp.size(); i++) {
                                    myPenBrush.addPoint(myPenBrush.pointTemp.get(i), 1, false);
                                }
                                myPenBrush.pointTemp.clear();
                            }
                            myPenBrush.addPoint(new Point(motionEvent.getX(), motionEvent.getY(), motionEvent.getEventTime()), 1, false);
                            currentMouseX = toX;
                            currentMouseY = toY;
                            break;
                        case 7:
                            break;
                        case 10: {
                            previewPaths.clear();
                            // A moved copy preview is shown only while a copy icon area exists.
                            if (BoardConst.copyRect.width() > 0) {
                                Path path = new Path(drawId, currColor, 1, currentMouseX, currentMouseY, toX, toY, false, SignatureView.this);
                                previewPaths.add(path);
                            }
                            currentMouseX = toX;
                            currentMouseY = toY;
                            refreshDisplayCanvas();
                            break;
                        }
                        case 50:
                        case 51: {
                            // Auto-line segments are collected for smoothing at lift, and
                            // meanwhile drawn straight onto the overlay.
                            Path path = new Path(drawId, currColor, currThickness, currentMouseX, currentMouseY, toX, toY, false, SignatureView.this);
                            myPenBrush.penPaths.add(path);
                            path.draw(displayCanvas);
                            this.invalidate();

                            currentMouseX = toX;
                            currentMouseY = toY;
                            break;
                        }
                        case 22: {
                            // Eraser: the swept segment is previewed and sent on every move.
                            if (!erasePause) {
                                Path path = new Path(getDrawId(BoardConst.currentDrawTypeIndex), currColor, currThickness, currentMouseX, currentMouseY, toX, toY, false, SignatureView.this);
                                previewPaths.clear();
                                previewPaths.add(path);
                                pushPath(path);
                            }
                            currentMouseX = toX;
                            currentMouseY = toY;
                            break;
                        }
                        case 23:
                        case 24:
                        case 25: {
                            float endX;
                            float endY;
                            if (drawId == 25) {
                                // Proportional resize: the finger's offset along one axis (x when
                                // the caret is vertical, y otherwise) is pushed out to at least 12
                                // * viewportScale + 1 px. The other axis follows the box's aspect
                                // ratio; if that is still under the minimum, the box keeps its
                                // last corner. Example: box (0,0)-(100,50) at scale 1 with the
                                // finger at y 80 gives offset 80 and width 160.
                                int size = (int) (12 * viewportScale);
                                size += 1;
                                if (BoardConst.caretAngle == 90) {
                                    float offsetX = toX - BoardConst.seleRect.left;
                                    if (Math.abs(offsetX) < size) {
                                        //----使得最小的差距固定为标准尺寸----
                                        if (offsetX >= 0) {
                                            offsetX = size;
                                            endX = BoardConst.seleRect.left + offsetX;
                                        } else {
                                            offsetX = -size;
                                            endX = BoardConst.seleRect.left - offsetX;
                                        }
                                    } else {
                                        endX = toX;
                                    }
                                    float offsetY = Math.abs(BoardConst.seleRect.height() * offsetX / BoardConst.seleRect.width());
                                    if (offsetY >= size) {
                                        if (BoardConst.seleRect.height() < 0) {
                                            offsetY = -offsetY;
                                        }
                                        endY = BoardConst.seleRect.top + offsetY;

                                        BoardConst.seleRect.right = BoardConst.seleRect.left + offsetX;
                                        BoardConst.seleRect.bottom = BoardConst.seleRect.top + offsetY;
                                    } else {
                                        endX = BoardConst.seleRect.right;
                                        endY = BoardConst.seleRect.bottom;
                                    }
                                } else {
                                    float offsetY = (int) (toY - BoardConst.seleRect.top);
                                    if (Math.abs(offsetY) < size) {
                                        if (offsetY >= 0) {
                                            offsetY = size;
                                            endY = BoardConst.seleRect.top + offsetY;
                                        } else {
                                            offsetY = -size;
                                            endY = BoardConst.seleRect.top - offsetY;
                                        }
                                    } else {
                                        endY = toY;
                                    }
                                    float offsetX = Math.abs(BoardConst.seleRect.width() * offsetY / BoardConst.seleRect.height());
                                    if (offsetX >= size) {
                                        if (BoardConst.seleRect.width() < 0) {
                                            offsetX = -offsetX;
                                        }
                                        endX = BoardConst.seleRect.left + offsetX;

                                        BoardConst.seleRect.right = BoardConst.seleRect.left + offsetX;
                                        BoardConst.seleRect.bottom = BoardConst.seleRect.top + offsetY;
                                    } else {
                                        endX = BoardConst.seleRect.right;
                                        endY = BoardConst.seleRect.bottom;
                                    }
                                }
                                thick = 1;
                            } else if (drawId == 23) {
                                //----拖动折线的角点，靠近相邻角点时吸附----
                                BoardConst.cornerRects.get(cornerIndex).left = (int) toX - BoardConst.iconHalfSize;
                                BoardConst.cornerRects.get(cornerIndex).top = (int) toY - BoardConst.iconHalfSize;
                                int prevIndex = cornerIndex - 1;
                                int nextIndex = cornerIndex + 1;
                                boolean bSnap;
                                // A closed outline (thickness 3) keeps its first and last handles
                                // together and looks past them for neighbours; other outlines with
                                // more than two handles wrap around. The dragged handle snaps onto
                                // a neighbour that lies within iconHalfSize.
                                if (previewPaths.get(0).thickness == 3) {
                                    if (cornerIndex == 0) {
                                        BoardConst.cornerRects.get(BoardConst.cornerRects.size() - 1).left = BoardConst.cornerRects.get(0).left;
                                        BoardConst.cornerRects.get(BoardConst.cornerRects.size() - 1).top = BoardConst.cornerRects.get(0).top;
                                        prevIndex = BoardConst.cornerRects.size() - 2;
                                    } else if (cornerIndex == BoardConst.cornerRects.size() - 1) {
                                        BoardConst.cornerRects.get(0).left = BoardConst.cornerRects.get(cornerIndex).left;
                                        BoardConst.cornerRects.get(0).top = BoardConst.cornerRects.get(cornerIndex).top;
                                        nextIndex = 1;
                                    }
                                    bSnap = BoardConst.cornerRects.size() > 4;
                                    thick = 3;
                                } else if (BoardConst.cornerRects.size() > 2) {
                                    bSnap = true;
                                    if (cornerIndex == 0) {
                                        prevIndex = BoardConst.cornerRects.size() - 1;
                                    } else if (cornerIndex == BoardConst.cornerRects.size() - 1) {
                                        nextIndex = 0;
                                    }
                                } else {
                                    bSnap = false;
                                }
                                if (bSnap) {
                                    Rect corner = BoardConst.cornerRects.get(cornerIndex);
                                    Rect prevCorner = BoardConst.cornerRects.get(prevIndex);
                                    Rect nextCorner = BoardConst.cornerRects.get(nextIndex);
                                    if (Math.abs(corner.left - prevCorner.left) <= BoardConst.iconHalfSize
                                            && Math.abs(corner.top - prevCorner.top) <= BoardConst.iconHalfSize) {
                                        corner.left = prevCorner.left;
                                        corner.top = prevCorner.top;
                                    } else if (Math.abs(corner.left - nextCorner.left) <= BoardConst.iconHalfSize
                                            && Math.abs(corner.top - nextCorner.top) <= BoardConst.iconHalfSize) {
                                        corner.left = nextCorner.left;
                                        corner.top = nextCorner.top;
                                    }
                                }
                                endX = toX;
                                endY = toY;
                            } else {
                                endX = toX;
                                endY = toY;
                                thick = 1;
                            }

                            int insertAt;
                            // A remote shape preview (type 21 or 118 with thickness at most 0)
                            // outside edit mode 1 stays at index 0, retyped to 26, and the new
                            // outline goes after it; otherwise the outline takes index 0.
                            if (previewPaths.size() <= 1) {
                                if (previewPaths.size() <= 0 || (previewPaths.get(0).type != 21
                                        && previewPaths.get(0).type != 118
                                        || previewPaths.get(0).thickness > 0)
                                        && BoardConst.editMode != 1) {
                                    insertAt = 0;
                                } else {
                                    previewPaths.get(0).type = 26;
                                    insertAt = 1;
                                }
                            } else {
                                insertAt = 1;
                            }
                            Path path = new Path(drawId, currColor, thick, BoardConst.seleRect.left, BoardConst.seleRect.top, endX, endY, false, SignatureView.this);
                            previewPaths.add(insertAt, path);
                            for (int i = insertAt + 1; i < previewPaths.size(); i++) {
                                previewPaths.remove(i);
                            }

                            currentMouseX = toX;
                            currentMouseY = toY;
                            refreshDisplayCanvas();
                            break;
                        }
                        default:
                            if (BoardConst.editMode == -1) {//文字
                                // Edit mode -1 sends one zero-length type-8 path at the anchor,
                                // once per touch, because the path stays in previewPaths.
                                if (previewPaths.size() < 1) {
                                    Path path = new Path(8, currColor, currThickness, currentMouseX, currentMouseY, currentMouseX, currentMouseY, false, SignatureView.this);
                                    previewPaths.add(path);
                                    pushPath(path);
                                }
                            } else {
                                if (BoardConst.editMode != 4) {
                                    float lineThick = currThickness;
                                    int[] color = new int[4];
                                    for (int i = 0; i < 4; i++) {
                                        color[i] = currColor[i];
                                    }
                                    // Red rubber line drawn from the end of the pending pen batch.
                                    if (drawId == 2) {
                                        color[0] = 255;
                                        color[1] = 0;
                                        color[2] = 0;
                                        color[3] = 255;
                                        int nPaths = myPenBrush.penPaths.size();
                                        if (nPaths > 0) {
                                            currentMouseX = myPenBrush.penPaths.get(nPaths - 1).x2;
                                            currentMouseY = myPenBrush.penPaths.get(nPaths - 1).y2;
                                        }
                                    }
                                    int pathType;
                                    // Edit modes 2 and above show a black type-10 box being moved,
                                    // and each step's delta shifts seleRect.
                                    if (BoardConst.editMode >= 2) {
                                        color[0] = 0;
                                        color[1] = 0;
                                        color[2] = 0;
                                        color[3] = 255;

                                        BoardConst.seleRect.left += toX - currentMouseX;
                                        BoardConst.seleRect.top += toY - currentMouseY;

                                        lineThick = 1;
                                        pathType = 10;
                                    } else {
                                        pathType = getDrawId(BoardConst.currentDrawTypeIndex);
                                    }
                                    Path path = new Path(pathType, color, lineThick, currentMouseX, currentMouseY, toX, toY, false, SignatureView.this);
                                    previewPaths.clear();
                                    previewPaths.add(path);
                                    if (BoardConst.editMode >= 2) {
                                        //----使得修改位置一直在进展----
                                        currentMouseX = toX;
                                        currentMouseY = toY;
                                    }
                                    refreshDisplayCanvas();
                                } else {
                                    // In text-selection mode the selection is streamed to the
                                    // board as the finger moves.
                                    selectText(currentMouseX, currentMouseY, toX, toY, false);
                                    previewPaths.clear();
                                }
                            }
                            break;
                    }

                    if (myPenBrush.pointTemp.size() > 0) {
                        myPenBrush.pointTemp.clear();
                    }
                } else {
                    // Below the threshold, a move past caretZERO marks the touch as more than a
                    // caret tap, and moves larger than 1 px are buffered.
                    if (delX > caretZERO || delY > caretZERO) {
                        isCaretLocate = false;
                    }
                    if (delX > 1 || delY > 1) {
                        myPenBrush.pointTemp.add(new Point(motionEvent.getX(), motionEvent.getY(), motionEvent.getEventTime()));
                    }
                }
            } else {//2指以上
                // Multi-finger moves only track the first pointer; the gesture is decided at lift.
                currentMouseX = toX;
                currentMouseY = toY;
            }
        }
    }

    /**
     * Handles lift or cancel. Previews are dropped except in backspace mode, and erase gestures
     * finish in isEraseMove. A multi-finger gesture is classified as pan, pinch or focus when its
     * last finger lifts; a single-finger touch either completes its drag or is sent as a tap.
     */
    private void canvasUpHandler(MotionEvent motionEvent) {
        boolean bFlag = false;
        if (previewPaths.size() > 0 && BoardConst.editMode != 13) {
            previewPaths.clear();
            if (BoardConst.editMode == 1) {
                BoardConst.editMode = 0;
            }
        }
        if (BoardConst.editMode == -1) {//文字
            BoardConst.editMode = 0;
        }

        if (motionEvent.getPointerCount() == 1) {
            if (isEraseMove(motionEvent, true)) {
                return;
            }
        }

        if (gestureType > 1) {
            mouseDown = false;
            int nCount = motionEvent.getPointerCount();
            float toX = motionEvent.getX(nCount - 1);
            float toY = motionEvent.getY(nCount - 1);
            Point endPoint = new Point(toX, toY);

            if (nCount == 1) {//手势结束
                // Uses the start and latest points of fingers 0 and 1: offX/offY hold each
                // finger's travel, and delX ends up as the change in distance between the two
                // fingers.
                float[] offX = new float[2];
                float[] offY = new float[2];
                float[] lens = new float[2];
                offX[0] = gesturePt[1].x - gesturePt[0].x;
                offY[0] = gesturePt[1].y - gesturePt[0].y;
                offX[1] = gesturePt[3].x - gesturePt[2].x;
                offY[1] = gesturePt[3].y - gesturePt[2].y;
                //----求距离----
                float delX = gesturePt[2].x - gesturePt[0].x;
                float delY = gesturePt[2].y - gesturePt[0].y;
                lens[0] = (float) Math.sqrt(delX * delX + delY * delY);
                delX = gesturePt[3].x - gesturePt[1].x;
                delY = gesturePt[3].y - gesturePt[1].y;
                lens[1] = (float) Math.sqrt(delX * delX + delY * delY);
                delX = lens[1] - lens[0];

                // nA1 is the finger that travelled further on its main axis, and nA2 is the other.
                int nA1 = 0, nA2 = 1;
                float fA = Math.max(Math.abs(offX[0]), Math.abs(offY[0]));
                float fB = Math.max(Math.abs(offX[1]), Math.abs(offY[1]));

                if (fA < fB) {
                    nA1 = 1;
                    nA2 = 0;
                }

                int nOff = 30;
                // With at least 30 px of travel, both fingers moving the same way on the main axis
                // pans (locked to that axis unless zoomed with the document hidden), while
                // opposite directions mark a pinch.
                if (Math.abs(offY[nA1]) >= nOff || Math.abs(offX[nA1]) >= nOff) {
                    if (Math.abs(offY[nA1]) > Math.abs(offX[nA1])) {
                        if (Math.abs(offY[nA2]) >= nOff) {
                            if (isSameSign(offY[0], offY[1])) {
                                if (gestureType > 1) {
                                    if (zoomRate > 1 && !documentVisible) {
                                        moveDraw(offX[nA1], offY[nA1]);
                                    } else {
                                        moveDraw(0, offY[nA1]);
                                    }
                                }
                            } else {
                                bFlag = true;
                            }
                        }
                    } else {
                        if (Math.abs(offX[nA2]) >= nOff) {
                            if (isSameSign(offX[0], offX[1])) {
                                if (gestureType > 1) {
                                    if (zoomRate > 1 && !documentVisible) {
                                        moveDraw(offX[nA1], offY[nA1]);
                                    } else {
                                        moveDraw(offX[nA1], 0);
                                    }
                                }
                            } else {
                                bFlag = true;
                            }
                        }
                    }

                    // Pinch zoom needs exactly two fingers, the document hidden and a screen mode
                    // other than 1. Example: fingers going from 100 to 200 px apart give +100,
                    // which zooms in.
                    if (bFlag && (gestureType == 2 && !documentVisible)) {
                        //----缩放操作----
                        if (BoardConst.boardParams_screen != 1) {
                            if (delX > 0) {
                                zoomDraw(1);
                            } else if (delX < 0) {
                                zoomDraw(-1);
                            }
                        }
                    }
                } else {
                    //----两指几乎未移动，发送聚焦区域----
                    nOff = 10;
                    // If both fingers stayed nearly still (within 10 px times scale), message 120
                    // is sent with a square around the midpoint of their start points, whose
                    // half-side is the larger gap between them. Example: starts at (100,100) and
                    // (160,120), scale 1 and no offsets give "id|120,70,50,190,170".
                    if (fA <= nOff * viewportScale && fB <= nOff * viewportScale && gestureType >= 2) {
                        float width = gesturePt[2].x - gesturePt[0].x;
                        float height = gesturePt[2].y - gesturePt[0].y;
                        float x = gesturePt[0].x + width / 2;
                        float y = gesturePt[0].y + height / 2;
                        float offset = Math.max(Math.abs(width), Math.abs(height));
                        String strMsg = String.valueOf(nextMsgId) + "|" + "120";
                        strMsg += ",";
                        strMsg += (int) ((x - offset - viewportLeft) / viewportScale);
                        strMsg += ",";
                        strMsg += (int) ((y - offset - viewportTop) / viewportScale);
                        strMsg += ",";
                        strMsg += (int) ((x + offset - viewportLeft) / viewportScale);
                        strMsg += ",";
                        strMsg += (int) ((y + offset - viewportTop) / viewportScale);
                        sendDrawMessage(strMsg);
                        nextMsgId++;
                    }
                }
                gestureType = -1;
            }
        } else if (mouseDown) {//一根手指
            float toX = motionEvent.getX(0);
            float toY = motionEvent.getY(0);
            int drawId = getDrawId(BoardConst.currentDrawTypeIndex);
            bFlag = false;

            // logicZero still at ZERO means the finger never passed the drag threshold. The touch
            // is handled as a tap, unless it is a freehand tap that missed every grid.
            if (logicZero >= ZERO) {
                if (BoardConst.editMode == 14) {//选择题选项
                    lshExercise.isSelected(toX, toY);
                    return;
                }
                if (drawId == 8) {//点击
                    lshExercise.bPrompt = false;
                } else if (currBoardDoc.pickup(toX, toY)) {
                    if (BoardConst.editMode == 14) {
                        resetGesture();
                        return;
                    }
                    screenWriteClick();
                } else if (drawId == 1) {
                    bFlag = true;
                }
            } else {
                bFlag = true;
            }

            // Drag completion: edit modes override the tool, in this order, before the per-id
            // switch.
            if (bFlag) {
                if (BoardConst.editMode == 8) {
                    drawId = 10;
                } else if (BoardConst.editMode == 9 || BoardConst.editMode == 2) {
                    drawId = 11;
                } else if (BoardConst.editMode == 10
                        || BoardConst.editMode == 11
                        || BoardConst.editMode == 12) {
                    drawId = 23;
                } else if (penWindowFlag > 0) {
                    drawId = 5;
                } else if (BoardConst.editMode == 4) {
                    drawId = 14;
                } else if (BoardConst.editMode == 5) {//删除
                    drawId = 12;
                } else if (BoardConst.editMode == 6) {//粘贴
                    drawId = 13;
                }

                switch (drawId) {
                    case 1:
                    case 5: {
                        if (myPenBrush.pointTemp.size() > 0) {
                            for (int i = 0; i < myPenBrush.pointTemp.size(); i++) {
                                myPenBrush.addPoint(myPenBrush.pointTemp.get(i), 1, false);
                            }
                            myPenBrush.pointTemp.clear();
                        }
                        // The lift point is added as pen-up. Handwriting waits before flushing
                        // (400 ms after a dot, otherwise boardParams_penUpTime seconds), so
                        // further strokes can join the batch. Freehand sends at once, or sends
                        // message 198 if only one point was collected. clear() keeps penPaths for
                        // the sender.
                        myPenBrush.addPoint(new Point(toX, toY, motionEvent.getEventTime()), 1, true);
                        if (drawId == 5) {
                            boolean bMaybeDot = isDot(myPenBrush.penPaths);
                            if (bMaybeDot) {
                                startPenTimer(400);
                            } else {
                                startPenTimer((int) (BoardConst.boardParams_penUpTime * 1000));
                            }
                        } else {
                            if (myPenBrush.points.size() > 1) {
                                sendPaths(myPenBrush.penPaths);
                            } else {
                                String value = String.valueOf(nextMsgId);
                                value += "|";
                                value += "198";
                                sendDrawMessage(value);
                                nextMsgId++;
                            }
                        }
                        myPenBrush.clear();
                        break;
                    }
                    case 2: {//折线
                        // Polyline: each tap-drag adds a committed type-50 segment and restarts a
                        // 500 ms flush.
                        Path path = new Path(50, currColor, currThickness, currentMouseX, currentMouseY, toX, toY, true, SignatureView.this);
                        path.draw(backgroundCanvas);
                        invalidate();
                        myPenBrush.penPaths.add(path);
                        startPenTimer(500);
                        break;
                    }
                    case 3:
                    case 4:
                    case 6: {
                        // These shapes are drawn on the background and sent immediately; nSendByMe
                        // stops their echo from forcing a refresh.
                        Path path = new Path(drawId, currColor, currThickness, currentMouseX, currentMouseY, toX, toY, true, SignatureView.this);
                        path.draw(backgroundCanvas);
                        nSendByMe++;
                        pushPath(path);
                        previewPaths.clear();
                        refreshDisplayCanvas();
                        break;
                    }
                    case 7:
                        moveDraw(toX - currentMouseX, toY - currentMouseY);
                        break;
                    case 8:
                        selectText(currentMouseX, currentMouseY, toX, toY, true);
                        previewPaths.clear();
                        refreshDisplayCanvas();
                        break;
                    case 10:
                    case 11:
                    case 12:
                    case 13: {
                        float endX;
                        float endY;
                        // Box finalisation. In mode 2 the box is normalised by min/max into type
                        // 27: for example, corner (50,80) and finger (20,120) give
                        // (20,80)-(50,120). Moves add the last step and end at the box's new
                        // top-left.
                        if (drawId != 10 && drawId != 11) {
                            endY = toY;
                            endX = toX;
                        } else if (BoardConst.editMode == 2) {
                            currentMouseX = Math.min(BoardConst.seleRect.left, toX);
                            currentMouseY = Math.min(BoardConst.seleRect.top, toY);
                            endX = Math.max(BoardConst.seleRect.left, toX);
                            endY = Math.max(BoardConst.seleRect.top, toY);
                            drawId = 27;
                        } else {
                            BoardConst.seleRect.left += toX - currentMouseX;
                            BoardConst.seleRect.top += toY - currentMouseY;
                            endX = BoardConst.seleRect.left;
                            endY = BoardConst.seleRect.top;
                        }
                        Path path = new Path(drawId, currColor, currThickness, currentMouseX, currentMouseY, endX, endY, true, SignatureView.this);
                        // The preview is kept only while a copy area exists.
                        if (BoardConst.copyRect.width() > 0) {
                            previewPaths.add(path);
                        } else {
                            previewPaths.clear();
                        }
                        pushPath(path);
                        refreshDisplayCanvas();
                        BoardConst.editMode = 0;
                        break;
                    }
                    case 14:
                        pushPath(new Path(8, currColor, currThickness, currentMouseX, currentMouseY, toX, toY, true, SignatureView.this));
                        break;
                    case 22: {
                        Path path = new Path(getDrawId(BoardConst.currentDrawTypeIndex), currColor, currThickness, currentMouseX, currentMouseY, toX, toY, true, SignatureView.this);
                        previewPaths.add(path);
                        pushPath(path);
                        erasePause = false;
                        break;
                    }
                    case 23: {
                        // Handle edits: mode 12 sends one proportional type-24 box, swapping the
                        // roles of width and height when the caret is vertical, and mode 11 sends
                        // one type-23 line. Other modes send the whole handle outline, one segment
                        // per pair of neighbouring handle centres, with the last one flagged.
                        currentMouseX = BoardConst.seleRect.left;
                        currentMouseY = BoardConst.seleRect.top;
                        float endX;
                        float endY;
                        int pathType;
                        if (BoardConst.editMode == 12) {
                            float baseY;
                            float height;
                            if (BoardConst.caretAngle == 90) {
                                if (toX >= BoardConst.seleRect.left) {
                                    currentMouseX = toX;
                                }
                                if (toY <= BoardConst.seleRect.top) {
                                    currentMouseY = toY;
                                }
                                endX = currentMouseX + Math.abs(BoardConst.seleRect.height());
                                baseY = currentMouseY;
                                height = Math.abs(BoardConst.seleRect.width());
                            } else {
                                endX = BoardConst.seleRect.left + BoardConst.seleRect.width();
                                baseY = BoardConst.seleRect.top;
                                height = BoardConst.seleRect.height();
                            }
                            endY = baseY + height;
                            pathType = 24;
                        } else {
                            endY = toY;
                            endX = toX;
                            pathType = 23;
                        }

                        if (BoardConst.editMode != 11 && BoardConst.editMode != 12) {
                            ArrayList<Path> paths = new ArrayList<Path>();
                            for (int i = 0; i < BoardConst.cornerRects.size() - 1; i++) {
                                boolean bLast = (i == BoardConst.cornerRects.size() - 2);
                                float x1 = BoardConst.cornerRects.get(i).left + BoardConst.iconHalfSize;
                                float y1 = BoardConst.cornerRects.get(i).top + BoardConst.iconHalfSize;
                                float x2 = BoardConst.cornerRects.get(i + 1).left + BoardConst.iconHalfSize;
                                float y2 = BoardConst.cornerRects.get(i + 1).top + BoardConst.iconHalfSize;
                                Path path = new Path(pathType, currColor, 1, x1, y1, x2, y2, bLast, SignatureView.this);
                                paths.add(path);
                            }
                            sendPaths(paths);
                        } else {
                            pushPath(new Path(pathType, currColor, 1, currentMouseX, currentMouseY, endX, endY, true, SignatureView.this));
                        }
                        BoardConst.editMode = 0;
                        BoardConst.cornerRects.clear();
                        previewPaths.clear();
                        break;
                    }
                    case 50:
                    case 51: {//自动画线
                        float thick = currThickness;
                        Path path = new Path(drawId, currColor, thick, currentMouseX, currentMouseY, toX, toY, true, SignatureView.this);
                        myPenBrush.penPaths.add(path);
                        // A zero-length final segment is queued but not drawn.
                        if (currentMouseX != toX || currentMouseY != toY) {
                            path.draw(displayCanvas);
                            invalidate();
                        }
                        ArrayList<Path> paths = smoothPaths(myPenBrush.penPaths);

                        // Type 51 is closed with a segment back to the start; type 50 snaps its
                        // end onto its start when the two are within iconSize.
                        if (drawId != 50) {
                            //----闭合图形----
                            int n = paths.size() - 1;
                            paths.get(n).lastInChain = false;
                            path = new Path(drawId, currColor, thick, paths.get(n).x2, paths.get(n).y2, paths.get(0).x1, paths.get(0).y1, true, SignatureView.this);
                            paths.add(path);
                        } else {
                            if (paths.size() > 2) {
                                int nc = paths.size() - 1;
                                float delX = Math.abs(paths.get(nc).x2 - paths.get(0).x1);
                                float delY = Math.abs(paths.get(nc).y2 - paths.get(0).y1);
                                if (delX <= BoardConst.iconSize && delY <= BoardConst.iconSize) {
                                    paths.get(nc).x2 = paths.get(0).x1;
                                    paths.get(nc).y2 = paths.get(0).y1;
                                }
                            }
                        }

                        ArrayList<Point> points = new ArrayList<>();
                        int i = 0;
                        for (i = 0; i < paths.size(); i++) {
                            points.add(new Point(paths.get(i).x1, paths.get(i).y1));
                        }
                        points.add(new Point(paths.get(i - 1).x2, paths.get(i - 1).y2));
                        // Types 50 and 51 are not packed, so each smoothed piece goes out as its
                        // own message.
                        sendPaths(paths);
                        myPenBrush.penPaths.clear();
                        break;
                    }
                    // Any other id just ends the touch with message 198 and clears edit state.
                    default: {
                        String value = String.valueOf(nextMsgId);
                        value += "|";
                        value += "198";
                        sendDrawMessage(value);
                        nextMsgId++;
                        BoardConst.editMode = 0;
                        previewPaths.clear();
                        refreshDisplayCanvas();
                        break;
                    }
                }
                // Pan and text selection keep their anchor; other tools move it to the lift point.
                if (drawId != 7 && drawId != 14) {
                    currentMouseX = toX;
                    currentMouseY = toY;
                }

                if (myPenBrush.pointTemp.size() > 0) {
                    myPenBrush.pointTemp.clear();
                }
            } else {
                int bAdd = 0;
                // Tap in the pen window: the close icon leaves text mode and tells the host, and
                // the backspace icon sends message 110; either one ends the touch at once.
                if (penWindowFlag > 0) {
                    Point point = new Point(currentMouseX, currentMouseY);
                    if (closeIconRect.contains((int) point.x, (int) point.y)) {
                        penWindowFlag = 0;
                        refreshDisplayCanvas();
                        mouseDown = false;
                        logicZero = ZERO;
                        gestureType = -1;
                        isGestureFinish = false;
                        setDrawTypeIndex(1);

                        closeScreenWrite();
                        String value = String.valueOf(nextMsgId);
                        value += "|";
                        value += "198";
                        sendDrawMessage(value);
                        nextMsgId++;
                        return;
                    } else if (BoardConst.backspaceRect.contains((int) point.x, (int) point.y)) {
                        String msg = String.valueOf(nextMsgId);
                        msg += "|";
                        msg += "110";
                        sendDrawMessage(msg);
                        nextMsgId++;
                        mouseDown = false;
                        logicZero = ZERO;
                        gestureType = -1;
                        isGestureFinish = false;
                        return;
                    }
                    bAdd = 1;
                }

                int clickType;
                // Tap type from edit mode: 3 or 9 → 17, 5 → 18, 6 → 19, 2 or 8 → 16 on the delete
                // icon, otherwise 60.
                int editMode = BoardConst.editMode;
                if (editMode == 3 || editMode == 9) {
                    clickType = 17;
                } else if (editMode == 5) {
                    clickType = 18;
                } else if (editMode == 6) {
                    clickType = 19;
                } else if (editMode == 2 || editMode == 8) {
                    Point point = new Point(currentMouseX, currentMouseY);
                    if (BoardConst.delRect.contains((int) point.x, (int) point.y)) {
                        clickType = 16;
                    } else {
                        clickType = 60;
                    }
                } else {
                    clickType = 60;
                }

                if (clickType == 60 && (penWindowFlag > 0 || drawId == 1)) {
                    if (penWindowFlag > 0) {
                        // A plain pen-window tap with pending ink, or outside modes 8 and 12,
                        // becomes a pen-up dot; the flush waits 300 ms for a dot, otherwise
                        // penUpTime seconds.
                        if ((BoardConst.editMode != 8 && BoardConst.editMode != 12)
                                || myPenBrush.penPaths.size() != 0) {
                            if (myPenBrush.points.size() > 0) {
                                myPenBrush.addPoint(new Point(toX, toY, motionEvent.getEventTime()), 1, true);
                            }
                            myPenBrush.clear();
                            boolean bMaybeDot = isDot(myPenBrush.penPaths);
                            if (bMaybeDot) {
                                startPenTimer(300);
                            } else {
                                startPenTimer((int) (BoardConst.boardParams_penUpTime * 1000));
                            }
                            currentMouseX = toX;
                            currentMouseY = toY;
                            mouseDown = false;
                        } else {
                            locateClick(clickType, currentMouseX, currentMouseY, toX, toY, bAdd);

                            currentMouseX = toX;
                            currentMouseY = toY;
                            BoardConst.editMode = 0;
                        }
                        //----快速定位----
                    } else {
                        previewPaths.clear();
                        screenWriteClick();

                        // A freehand tap that picked a grid is sent as click 60, with size 2 for
                        // draw type 9 and 1 otherwise.
                        int nSize = 1;
                        if (BoardConst.currentDrawTypeIndex != 9) {
                            nSize = 1;
                        } else {
                            nSize = 2;
                        }
                        currentMouseX = toX;
                        currentMouseY = toY;
                        locateClick(clickType, currentMouseX, currentMouseY, toX, toY, nSize);
                        BoardConst.editMode = 0;
                        mouseDown = false;
                        logicZero = ZERO;
                    }
                } else {//----快速定位----
                    locateClick(clickType, currentMouseX, currentMouseY, toX, toY, bAdd);
                    currentMouseX = toX;
                    currentMouseY = toY;
                    BoardConst.editMode = 0;
                    if (myPenBrush.points.size() > 0) {
                        myPenBrush.clear();
                    }
                }
            }
            mouseDown = false;
            logicZero = ZERO;
            gestureType = -1;
        }

    }

    /**
     * Routes touch actions. Touches are consumed but ignored until a board is started, and also
     * while canWrite is false.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (!isStarted || !canWrite) {
            return true;
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                gestureType = 1;
                canvasDownHandler(motionEvent);
                // Stops parent views from intercepting the touch while drawing.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Extra fingers count only before the gesture is finished. A second finger cancels
                // handwriting in progress, or freehand ink when there is no edit mode.
                if (!isGestureFinish) {
                    isCaretLocate = false;
                    gestureType++;
                    if (bScreenWrite || (BoardConst.currentDrawTypeIndex == 1 && BoardConst.editMode == 0)) {
                        myPenBrush.clear();
                        bScreenWrite = false;
                    }
                    canvasDownHandler(motionEvent);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (!isGestureFinish) {
                    isGestureFinish = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isEraseMove(motionEvent, false)) {
                    break;
                }
                // Moves whose pointer count differs from gestureType are dropped, so a gesture is
                // only processed with its full set of fingers.
                if (motionEvent.getPointerCount() != gestureType) {
                    break;
                }
                canvasMoveHandler(motionEvent);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                canvasUpHandler(motionEvent);
                resetGesture();
                break;
            default:
                // Unhandled actions are logged and reported as not consumed.
                Log.d("default", "Ignored touch event: " + motionEvent.toString());
                return false;
        }

        return true;
    }

    public Point getCropBotRight() {
        return cropBotRight;
    }

    public Point getCropTopLeft() {
        return cropTopLeft;
    }

    /**
     * Wraps the parent state in a Bundle together with stateToSave.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putInt("stateToSave", stateToSave);

        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable restoredState) {
        if (restoredState instanceof Bundle) {
            Bundle bundle = (Bundle) restoredState;

            stateToSave = bundle.getInt("stateToSave");
            restoredState = bundle.getParcelable("instanceState");
        }

        super.onRestoreInstanceState(restoredState);
    }

    /**
     * Applies one board message, whose first character selects its kind. "2" (re)initialises the
     * board. "1", "3" and "4" carry '|'-separated records whose second comma field is the draw id;
     * records above 121 are skipped. Sender coordinates become view pixels as value *
     * viewportScale + viewportLeft (or viewportTop).
     */
    public void onDrawBoardMessage(String message) {
        String prefix = message.substring(0, 1);

        if (prefix.equals("0")) {
            message.substring(1);
        } else {
            if (!isStarted) {
                if (prefix.equals("2")) {
                    message = message.substring(1);
                    String[] params = message.split("\\|");
                    initBoardDoc(params);
                    isStarted = true;
                }
            } else if (prefix.equals("2")) {
                // A later "2" resets previews and edit mode before rebuilding.
                previewPaths.clear();
                BoardConst.editMode = 0;
                message = message.substring(1);
                String[] params = message.split("\\|");
                initBoardDoc(params);
            } else if (prefix.equals("1") || prefix.equals("3") || prefix.equals("4")) {
                boolean bFlaggedPage = false;
                // A case ending in continue keeps bRefresh. A case ending in break falls through
                // to the reset below, cancelling the refresh requested by this and earlier records
                // unless a later record sets it again.
                boolean bRefresh = true;
                message = message.substring(1);
                String[] params = message.split("\\|");
                for (int i = 0; i < params.length; i++) {
                    String[] items = params[i].split(",");
                    int drawId = Integer.parseInt(items[1]);
                    if (drawId > 121) {
                        continue;
                    }
                    switch (drawId) {
                        case 8:
                            BoardConst.editMode = 0;
                            previewPaths.clear();
                            break;
                        case 9:
                        // Preview rectangle from the record; type 9 puts the view in edit mode 1.
                        case 22: {
                            previewPaths.clear();
                            float x1 = viewportLeft + Float.parseFloat(items[2]) * viewportScale;
                            float y1 = Float.parseFloat(items[3]) * viewportScale + viewportTop;
                            float x2 = Float.parseFloat(items[4]) * viewportScale + viewportLeft;
                            float y2 = Float.parseFloat(items[5]) * viewportScale + viewportTop;
                            Path path = new Path(drawId, currColor, 1, x1, y1, x2, y2, true, SignatureView.this);
                            previewPaths.add(path);
                            if (drawId == 9) {
                                BoardConst.editMode = 1;
                            }
                            continue;
                        }
                        case 12:
                        case 13: {
                            int selected = -1;
                            BoardConst.editMode = 4;
                            // Each selected rectangle takes 4 fields starting at field 2, and for
                            // 13 the last one is marked type 9. Example: 10 fields hold 2
                            // rectangles.
                            int nRects = (items.length - 2) / 4;
                            previewPaths.clear();
                            if (drawId == 13) {
                                selected = nRects - 1;
                            }
                            for (int j = 0; j < nRects; j++) {
                                int k = j * 4;
                                float x1 = Float.parseFloat(items[k + 2]) * viewportScale + viewportLeft;
                                float y1 = Float.parseFloat(items[k + 3]) * viewportScale + viewportTop;
                                float x2 = Float.parseFloat(items[k + 4]) * viewportScale + viewportLeft;
                                float y2 = Float.parseFloat(items[k + 5]) * viewportScale + viewportTop;
                                int pathType = j == selected ? 9 : 8;
                                Path path = new Path(pathType, currColor, currThickness, x1, y1, x2, y2, false, SignatureView.this);
                                previewPaths.add(path);
                            }
                            continue;
                        }
                        case 108: {
                            // Clears a rectangle of the background given as x, y, width, height;
                            // field 6 above 0 requests a refresh.
                            erasePause = false;
                            bRefresh = Integer.parseInt(items[6]) > 0;

                            int left = (int) (Float.parseFloat(items[2]) * viewportScale + viewportLeft);
                            int top = (int) (Float.parseFloat(items[3]) * viewportScale + viewportTop);
                            int right = (int) (Float.parseFloat(items[4]) * viewportScale) + left;
                            int bottom = (int) (Float.parseFloat(items[5]) * viewportScale) + top;

                            Rect rect = new Rect(left, top, right, bottom);
                            updateRect(rect);

                            if (BoardConst.editMode == 1) {
                                BoardConst.editMode = 0;
                            }
                            continue;
                        }
                        case 109: {
                            //----设置坐标----
                            clearCaretTimer();

                            // Caret blinking stops and the new caret position, height and angle
                            // take effect.
                            caretOx = (int) (Float.parseFloat(items[2]) * viewportScale + viewportLeft);
                            caretOy = (int) (Float.parseFloat(items[3]) * viewportScale + viewportTop);
                            BoardConst.caretH = (int) (Float.parseFloat(items[4]) * viewportScale);
                            BoardConst.caretAngle = (int) Float.parseFloat(items[5]);
                            break;
                        }
                        case 20: {
                            previewPaths.clear();
                            // Selection with handles: field 2 is a mark value stored as the
                            // preview thickness, fields 3-6 are the box, field 7 is the handle
                            // count, and handles follow from field 8 as x,y pairs (created only
                            // when the mark is above 0). The preview runs from the first handle to
                            // the last; with 4 handles that is fields 8-9 to 14-15.
                            int nMark = Integer.parseInt(items[2]);
                            BoardConst.seleRect.left = (int) (Float.parseFloat(items[3]) * viewportScale + viewportLeft);
                            BoardConst.seleRect.top = (int) (Float.parseFloat(items[4]) * viewportScale + viewportTop);
                            BoardConst.seleRect.right = BoardConst.seleRect.left + (int) (Float.parseFloat(items[5]) * viewportScale);
                            BoardConst.seleRect.bottom = BoardConst.seleRect.top + (int) (Float.parseFloat(items[6]) * viewportScale);

                            int fixedCorners = Integer.parseInt(items[7]);
                            cornerIndex = -1;
                            BoardConst.cornerRects.clear();
                            if (nMark > 0) {
                                int index = 8;
                                for (int j = 0; j < fixedCorners; j++) {
                                    float xp = Float.parseFloat(items[index]) * viewportScale + viewportLeft;
                                    float yp = Float.parseFloat(items[index + 1]) * viewportScale + viewportTop;
                                    index += 2;
                                    Rect corner = new Rect((int) (xp - BoardConst.iconHalfSize), (int) (yp - BoardConst.iconHalfSize),
                                            (int) (xp + BoardConst.iconHalfSize), (int) (yp + BoardConst.iconHalfSize));
                                    BoardConst.cornerRects.add(corner);
                                }
                            }

                            float x1 = Float.parseFloat(items[8]) * viewportScale + viewportLeft;
                            float y1 = Float.parseFloat(items[9]) * viewportScale + viewportTop;
                            fixedCorners -= 1;
                            float x2 = Float.parseFloat(items[8 + fixedCorners * 2]) * viewportScale + viewportLeft;
                            float y2 = Float.parseFloat(items[8 + fixedCorners * 2 + 1]) * viewportScale + viewportTop;

                            Path path = new Path(drawId, currColor, nMark, x1, y1, x2, y2, true, SignatureView.this);
                            previewPaths.add(path);
                            continue;
                        }
                        case 21:
                        case 118: {
                            if (BoardConst.editMode == 14) {
                                break;
                            }
                            // A preview with thickness 0 or -2 that starts within 2 px of this
                            // record is treated as the local shape coming back, so it is kept and
                            // no refresh is made. Otherwise the record replaces the previews with
                            // the remote shape (fields 2-5 colour, 6 thickness, 7-10 points, 11
                            // last flag).
                            int undo = 0;
                            if (previewPaths.size() > 0 && (previewPaths.get(0).thickness == 0 || previewPaths.get(0).thickness == -2)
                                    && Math.abs(previewPaths.get(0).x1 - (Float.parseFloat(items[7]) * viewportScale + viewportLeft)) < 2
                                    && Math.abs(previewPaths.get(0).y1 - (Float.parseFloat(items[8]) * viewportScale + viewportTop)) < 2) {
                                undo = 1;
                                bRefresh = false;
                            }

                            if (undo == 0) {
                                //----别的客户端画的----
                                previewPaths.clear();
                                int[] color = {Integer.parseInt(items[2]), Integer.parseInt(items[3]), Integer.parseInt(items[4]), Integer.parseInt(items[5])};
                                Path path = new Path(Integer.parseInt(items[1]), color, Float.parseFloat(items[6]),
                                        Float.parseFloat(items[7]) * viewportScale + viewportLeft, Float.parseFloat(items[8]) * viewportScale + viewportTop,
                                        Float.parseFloat(items[9]) * viewportScale + viewportLeft, Float.parseFloat(items[10]) * viewportScale + viewportTop,
                                        !items[11].equals("0"), SignatureView.this);
                                previewPaths.add(path);
                            }

                            // Prefix "3" ends this record with break, which cancels the refresh.
                            if (prefix.equals("3")) {
                                break;
                            }
                            continue;
                        }
                        case 100: {
                            previewPaths.clear();
                            if (BoardConst.editMode == 1) {
                                BoardConst.editMode = 0;
                            }
                            // Page change: field 2 is the page index and field 3 the height in
                            // sender units. Type-1 documents resize their single page; others
                            // insert the page and pick up its exercise. The canvases are rebuilt,
                            // which also redraws every grid.
                            int newValue = Integer.parseInt(items[2]);
                            int nHeight = (int) (Integer.parseInt(items[3]) * viewportScale);

                            if (currBoardDoc != null) {
                                currBoardDoc.pageIndex = newValue;
                                if (currBoardDoc.type == 1) {
                                    int nPageWidth = currBoardDoc.pageList.get(0).pageRect.width();
                                    currBoardDoc.pageList.get(0).pageRect.set(0, 0, nPageWidth, nHeight);
                                } else {
                                    currBoardDoc.insertPage(newValue, nHeight);
                                    lshExercise = currBoardDoc.pageList.get(newValue).lshExercise;
                                }
                                setCanvasSize();

                                if (displayMode == 1) {
                                    viewportOy = currBoardDoc.pageList.get(newValue).pageRect.top;
                                }
                            }
                            break;
                        }
                        case 101:
                        case 102:
                        case 103:
                        case 104://放大
                        case 105://缩小
                        case 106://移动
                        case 114:
                        case 117:
                            previewPaths.clear();
                            lshExercise.bPrompt = false;
                            // 114 resets pan and zoom and drops all grids; 104-106 take origin and
                            // zoom from the record (the origin is scaled but not offset), and 106
                            // also switches page.
                            if (drawId == 114) {
                                viewportOx = 0;
                                viewportOy = 0;
                                zoomRate = 1;
                                if (currBoardDoc != null) {
                                    currBoardDoc.gridList.clear();
                                }
                                bRefresh = false;
                            } else if (drawId == 104 || drawId == 105 || drawId == 106) {
                                viewportOx = (int) (Float.parseFloat(items[2]) * viewportScale);
                                viewportOy = (int) (Float.parseFloat(items[3]) * viewportScale);
                                zoomRate = Float.parseFloat(items[4]);
                                if (drawId == 106) {
                                    currBoardDoc.pageIndex = Integer.parseInt(items[5]);
                                    lshExercise = currBoardDoc.pageList.get(currBoardDoc.pageIndex).lshExercise;
                                }
                                bRefresh = true;
                            } else {
                                bRefresh = false;
                            }
                            if (BoardConst.editMode == 1) {
                                BoardConst.editMode = 0;
                            }
                            continue;
                        case 115:
                            if (previewPaths.size() > 0) {
                                previewPaths.clear();
                                refreshDisplayCanvas();
                                bRefresh = false;
                            }
                            BoardConst.editMode = 0;
                            continue;
                        case 116:
                            continue;
                        case 119:
                            // A non-zero field 2 requests a refresh; zero ends the record with
                            // break, which cancels it.
                            if (!items[2].equals("0")) {
                                bRefresh = true;
                                continue;
                            }
                            break;
                        case 120: {
                            // Red focus rectangle from message 120, drawn as type 4 on the overlay
                            // and cleared by a refresh 500 ms later.
                            float x1 = Float.parseFloat(items[2]) * viewportScale + viewportLeft;
                            float y1 = Float.parseFloat(items[3]) * viewportScale + viewportTop;
                            float x2 = Float.parseFloat(items[4]) * viewportScale + viewportLeft;
                            float y2 = Float.parseFloat(items[5]) * viewportScale + viewportTop;
                            int[] color = {255, 0, 0, 255};
                            new Path(4, color, 1, x1, y1, x2, y2, true, SignatureView.this).draw(displayCanvas);
                            invalidate();
                            clearFocusArea(500);
                            break;
                        }
                        case 121:
                            // Switches back to the first document, keeping the current page index;
                            // if the first document is already current, the loop just runs out.
                            for (int j = 0; j < boardDocList.size(); ) {
                                if (currBoardDoc == boardDocList.get(0)) {
                                    j++;
                                    continue;
                                }
                                int pageIndex = currBoardDoc.pageIndex;
                                currBoardDoc = boardDocList.get(0);
                                currBoardDoc.pageIndex = pageIndex;
                                lshExercise = currBoardDoc.pageList.get(currBoardDoc.pageIndex).lshExercise;
                                setCanvasSize();
                                break;
                            }
                            continue;
                        default: {
                            // Grid records. Text grids (5 and 55) stop the caret blinking. Field 3
                            // is the grid index, and records with a negative index are skipped;
                            // fields 4-5 are the origin.
                            if ((drawId == 5 || drawId == 55) && caretTimer != null) {
                                clearCaretTimer();
                            }
                            int gridIndex = Integer.parseInt(items[3]);
                            if (gridIndex < 0) {
                                continue;
                            }
                            Point origin = new Point(Float.parseFloat(items[4]) * viewportScale + viewportLeft, Float.parseFloat(items[5]) * viewportScale + viewportTop);
                            Float.parseFloat(items[6]);

                            int index = 0;
                            Grid gridObject = null;
                            // Prefix "4" reloads the page: its first grid record empties the list,
                            // and later records are inserted after the last grid with a lower
                            // index.
                            if (prefix.equals("4")) {
                                if (!bFlaggedPage) {
                                    bFlaggedPage = true;
                                    if (currBoardDoc.gridList.size() > 0) {
                                        currBoardDoc.gridList.clear();
                                    }
                                } else {
                                    for (int j = currBoardDoc.gridList.size() - 1; j >= 0; j--) {
                                        if (gridIndex > currBoardDoc.gridList.get(j).gridIndex) {
                                            index = j + 1;
                                            break;
                                        }
                                    }
                                }
                            } else if (currBoardDoc.gridList.size() > 0 && gridIndex >= 0) {
                                // Other prefixes search backwards from near position gridIndex. A
                                // grid with the same index gets the new origin, plus a new second
                                // point for type 6 when 17 fields are present; reaching a lower
                                // index marks where a new grid goes.
                                int j;
                                if (gridIndex >= currBoardDoc.gridList.size()) {
                                    j = currBoardDoc.gridList.size() - 1;
                                } else {
                                    j = currBoardDoc.gridList.get(gridIndex).gridIndex + 1;
                                    if (j >= currBoardDoc.gridList.size()) {
                                        j = currBoardDoc.gridList.size() - 1;
                                    }
                                }
                                for (; j >= 0; j--) {
                                    if (gridIndex == currBoardDoc.gridList.get(j).gridIndex) {
                                        gridObject = currBoardDoc.gridList.get(j);
                                        gridObject.org.x = origin.x;
                                        gridObject.org.y = origin.y;
                                        if (gridObject.type == 6 && gridObject.ptList.size() >= 2 && items.length >= 17) {
                                            gridObject.ptList.get(1).x = Float.parseFloat(items[15]) * viewportScale + viewportLeft;
                                            gridObject.ptList.get(1).y = Float.parseFloat(items[16]) * viewportScale + viewportTop;
                                        }
                                        break;
                                    }
                                    if (gridIndex > currBoardDoc.gridList.get(j).gridIndex) {
                                        index = j + 1;
                                        break;
                                    }
                                }
                            }

                            // A grid that was not found is built from the record when the record
                            // has more than 12 fields; a new type-5 grid clears nSendByMe and
                            // requests a refresh.
                            if (gridObject == null && items.length > 12) {
                                gridObject = new Grid(currBoardDoc, items, viewportScale, viewportLeft, viewportTop);
                                currBoardDoc.gridList.add(index, gridObject);
                                if (drawId == 5) {
                                    nSendByMe = 0;
                                    bRefresh = true;
                                }
                            }

                            // Prefix "1" draws the grid: on the overlay in red during edit mode 1,
                            // otherwise on the background, where an expected echo of a local
                            // stroke skips the refresh.
                            if (prefix.equals("1") && gridObject != null) {
                                if (BoardConst.editMode == 1) {
                                    drawGrid(1, gridObject);
                                    bRefresh = false;
                                } else {
                                    drawGrid(0, gridObject);
                                    if (nSendByMe > 0) {
                                        nSendByMe--;
                                        bRefresh = false;
                                    }
                                }
                            } else {
                                bRefresh = false;
                            }
                            erasePause = false;
                            if (BoardConst.editMode != 1
                                    && BoardConst.editMode != 13) {
                                previewPaths.clear();
                            }
                            continue;
                        }
                    }
                    bRefresh = false;
                }
                // One refresh after all records, or a plain redraw in edit mode 1.
                if (bRefresh) {
                    refreshDisplayCanvas();
                } else if (BoardConst.editMode == 1) {
                    invalidate();
                }
            }
        }
    }

    /**
     * Switches the drawing tool. Leaving text (indices other than 0 and 9) stops the caret and
     * closes the pen window; entering text opens the window and starts blinking. Switching between
     * 0 and 9 while the window is open sends a type-60 click at the caret, with size 1 for 0 and 2
     * for 9.
     */
    public void setDrawTypeIndex(int typeIndex) {
        int oldIndex = BoardConst.currentDrawTypeIndex;
        BoardConst.currentDrawTypeIndex = typeIndex;
        //----文本模式----
        boolean bText = (typeIndex == 0 || typeIndex == 9);
        if (!bText) {
            clearCaretTimer();

            if (penWindowFlag > 0) {
                penWindowFlag = 0;
                previewPaths.clear();
                refreshDisplayCanvas();
            }
        } else {
            if (penWindowFlag != 1) {
                if (caretTimer == null) {
                    startCaretTimer();
                }
                penWindowFlag = 1;
                refreshDisplayCanvas();
            } else {
                if (oldIndex != BoardConst.currentDrawTypeIndex) {//换一种文字样式
                    int thick = 1;
                    if (typeIndex != 0) {
                        thick = 2;
                    }
                    pushPath(new Path(60, currColor, thick, caretOx, caretOy, caretOx, caretOy, true, SignatureView.this));
                    BoardConst.editMode = 0;
                    refreshDisplayCanvas();
                }
            }
        }
    }

    public void setColor(int r, int g, int b, int a) {
        currColor = new int[]{r, g, b, a};
    }

    public void setThickness(float thickness) {
        currThickness = thickness;
    }

    /**
     * Returns true only when the visibility actually changed.
     */
    public boolean setDocumentVisible(boolean bShow) {
        if (documentVisible != bShow) {
            documentVisible = bShow;
            return true;
        }
        return false;
    }

    /**
     * Stores the image scaled by viewportScale; doDraw later fits it to the viewport.
     */
    public void setDocmentImage(Bitmap bitmap) {
        if (bitmap == null) {
            documentImage = null;
        } else {
            documentImage = MyConvert.BitmapScale(bitmap, viewportScale);
        }
    }

    /**
     * Outgoing messages are dropped when no callback is set.
     */
    public void sendDrawMessage(String message) {
        if (messageCallback != null) {
            messageCallback.sendDrawMessage(message);
        }
    }

    public void closeScreenWrite() {
        if (messageCallback != null) {
            messageCallback.closeScreenWrite();
        }
    }

    public void screenWriteClick() {
        if (messageCallback != null) {
            messageCallback.screenWriteClick();
        }
    }

    public float getViewportScale() {
        return viewportScale;
    }

    public void setMessageCallback(MessageCallback messageCallback) {
        this.messageCallback = messageCallback;
    }

    // 实现Surface创建、Surface改变和Surface删除的方法
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Blinking starts when the surface appears, unless it is already running.
        if (caretTimer == null) {
            startCaretTimer();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }

    /**
     * Paint passed to every Bezier drawn by PenBrush; updateRect also borrows it temporarily.
     */
    private Paint penPaint;
    private float currentY;
    private float currentX;
    private final float strokeWidth;
    private final float desiredDash;
    private final Paint borderPaint;
    /**
     * When false, onTouchEvent ignores touches.
     */
    public boolean canWrite = true;

    /**
     * Draws one grid on a layer (0 background, 1 overlay, 2 server image). Points come from the
     * grid itself, or for shared grids from sourGrid: type 53 takes the source image, and others
     * take the source points, scaled by the fontSize ratio when sizes differ, with (-999, -999)
     * separators kept. Example: source font 20, grid font 30 and point (10, 4) give (15, 6).
     */
    public void drawGrid(int drawSource, Grid gridObject) {
        int type = gridObject.type;
        Canvas canvas = getCanvas(drawSource);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        String keyCode = "";
        int textAngle;
        String imgData;
        ArrayList<Point> ptList = new ArrayList<Point>();
        // Edit mode 1 draws everything in translucent red as a highlight.
        if (BoardConst.editMode == 1) {
            paint.setColor(Color.rgb(255, 0, 0));
            paint.setAlpha(200);
            paint.setStrokeWidth(2);
        } else {
            paint.setColor(Color.rgb(gridObject.color[0], gridObject.color[1], gridObject.color[2]));
            paint.setAlpha(255);
            paint.setStrokeWidth(gridObject.thickness);
        }

        if (gridObject.sourGrid == null) {
            for (int i = 0; i < gridObject.ptList.size(); i++) {
                ptList.add(gridObject.ptList.get(i));
            }
            imgData = gridObject.imgData;
            keyCode = gridObject.keyCode;
            textAngle = gridObject.textAngle;
        } else if (gridObject.type == 53) {
            //----多个对象共用----
            for (int i = 0; i < gridObject.ptList.size(); i++) {
                ptList.add(gridObject.ptList.get(i));
            }
            imgData = gridObject.sourGrid.imgData;
            keyCode = "";
            textAngle = 0;
        } else {
            if (gridObject.type == 55) {
                keyCode = gridObject.sourGrid.keyCode;
                textAngle = gridObject.sourGrid.textAngle;
            } else {
                textAngle = 0;
            }
            if (gridObject.fontSize != gridObject.sourGrid.fontSize) {
                //----按字号比例缩放----
                for (int i = 0; i < gridObject.sourGrid.ptList.size(); i++) {
                    float newX;
                    float newY;
                    if (gridObject.sourGrid.ptList.get(i).x == -999 && gridObject.sourGrid.ptList.get(i).y == -999) {
                        newX = -999;
                        newY = -999;
                    } else {
                        newX = gridObject.sourGrid.ptList.get(i).x * gridObject.fontSize / gridObject.sourGrid.fontSize;
                        newY = gridObject.sourGrid.ptList.get(i).y * gridObject.fontSize / gridObject.sourGrid.fontSize;
                    }
                    ptList.add(new Point(newX, newY));
                }
            } else {
                for (int i = 0; i < gridObject.sourGrid.ptList.size(); i++) {
                    ptList.add(gridObject.sourGrid.ptList.get(i));
                }
            }
            imgData = null;
        }

        if (ptList.size() == 0) {
            return;
        }

        //----文档画布按文档位置，显示画布按视图位置----
        int offsetX = drawSource == 1 ? viewportOx : 0;
        int offsetY = drawSource == 1 ? viewportOy : 0;
        float delX;
        float delY;
        // Position = (origin + point) * zoomRate, minus the viewport origin on the overlay.
        // Example: origin (100, 50), point (10, 5) and zoom 2 give (220, 110) on the background,
        // and y 10 on the overlay with viewportOy 100.
        delX = -offsetX + (gridObject.org.x + ptList.get(0).x) * zoomRate;
        delY = -offsetY + (gridObject.org.y + ptList.get(0).y) * zoomRate;
        float fDelX2 = -offsetX + (gridObject.org.x + ptList.get(1).x) * zoomRate;
        float fDelY2 = -offsetY + (gridObject.org.y + ptList.get(1).y) * zoomRate;
        if (type == 2) {
            canvas.drawLine(delX, delY, fDelX2, fDelY2, paint);
        } else if (type == 1 || type == 5) {
            // Ink grids are redrawn through a temporary brush. PenBrush and Bezier read currColor,
            // currThickness and bScreenWrite from the view, so these are swapped for the grid's
            // values and restored afterwards.
            int[] penColor = {0, 0, 0, 255};
            for (int i = 0; i < 4; i++) {
                penColor[i] = currColor[i];
            }
            float penThickNess = currThickness;
            boolean bScreen = bScreenWrite;
            bScreenWrite = false;

            float fThick = 1;
            if (type != 5) {
                fThick = 2;
            }

            // Minimum point spacing: 1 px for handwriting (5), 2 px for freehand.
            PenBrush drawBrush = new PenBrush(false, fThick);
            drawBrush.penPaths.clear();
            if (BoardConst.editMode == 1) {
                currColor[0] = 255;
                currColor[1] = 0;
                currColor[2] = 0;
                currColor[3] = 200;
                currThickness = 2;
            } else {
                currColor[0] = gridObject.color[0];
                currColor[1] = gridObject.color[1];
                currColor[2] = gridObject.color[2];
                currColor[3] = 255;
                currThickness = gridObject.thickness;
            }
            drawBrush.initParams(1);
            drawBrush.addPoint(new Point(delX, delY, 1L), drawSource, false);
            // A point followed by (-999, -999) ends a chain with pen-up; handwriting then starts a
            // fresh curve and skips the separator. Point times are just the indices.
            for (int i = 1; i < ptList.size() - 1; i++) {
                float pointX = -offsetX + (gridObject.org.x + ptList.get(i).x) * zoomRate;
                float pointY = -offsetY + (gridObject.org.y + ptList.get(i).y) * zoomRate;
                int next = i + 1;
                if (ptList.get(next).x == -999 && ptList.get(next).y == -999) {
                    drawBrush.addPoint(new Point(pointX, pointY, next), drawSource, true);
                    if (type == 5) {
                        drawBrush.clear();
                        drawBrush.penPaths.clear();
                        i = next;
                    }
                } else {
                    drawBrush.addPoint(new Point(pointX, pointY, next), drawSource, false);
                }
            }

            drawBrush.clear();
            for (int i = 0; i < 4; i++) {
                currColor[i] = penColor[i];
            }
            currThickness = penThickNess;
            bScreenWrite = bScreen;
        } else if (type == -5 || type == 50 || type == 51) {
            // Polylines: a separator makes the point after it the next start without drawing a
            // joining line; zero-length steps are skipped.
            for (int i = 1; i < ptList.size(); i++) {
                if (ptList.get(i).x == -999 && ptList.get(i).y == -999) {
                    if (i < ptList.size() - 1) {
                        delX = -offsetX + (gridObject.org.x + ptList.get(i + 1).x) * zoomRate;
                        delY = -offsetY + (gridObject.org.y + ptList.get(i + 1).y) * zoomRate;
                    }
                    continue;
                }
                fDelX2 = -offsetX + (gridObject.org.x + ptList.get(i).x) * zoomRate;
                fDelY2 = -offsetY + (gridObject.org.y + ptList.get(i).y) * zoomRate;
                if (fDelX2 == delX && fDelY2 == delY) {
                    continue;
                }
                canvas.drawLine(delX, delY, fDelX2, fDelY2, paint);

                delX = fDelX2;
                delY = fDelY2;
            }
        } else if (type == 3) {
            // A rectangle with zero width or height is drawn as a line.
            if (delX == fDelX2 || delY == fDelY2) {
                canvas.drawLine(delX, delY, fDelX2, fDelY2, paint);
                return;
            }
            canvas.drawRect(delX, delY, fDelX2, fDelY2, paint);
        } else if (type == 4) {
            RectF rect = new RectF(delX, delY, fDelX2, fDelY2);
            canvas.drawOval(rect, paint);
        } else if (type == 53) {
            // Image grids always land on the server image layer, whichever layer was requested.
            Bitmap bitmap = MyConvert.String2Bitmap(imgData);
            int width = (int) (fDelX2 - delX);
            int height = (int) (fDelY2 - delY);
            Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            Rect dest = new Rect((int) delX, (int) delY, (int) delX + width, (int) delY + height);
            serverImageCanvas.drawBitmap(bitmap, src, dest, null);
        } else if (gridObject.isRichEdit()) {
            if (BoardConst.editMode == 1) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.rgb(255, 0, 0));
                paint.setAlpha(80);
                canvas.drawRect(delX, delY, fDelX2, fDelY2, paint);
            } else if (type >= 56 && type <= 59) {
                int rtR = (int) fDelX2;
                int rtB = (int) fDelY2;
                if (type == 56 || type == 57 || type == 59) {
                    paint.setColor(Color.rgb(0, 0, 0));
                    paint.setAlpha(255);
                    canvas.drawRect(delX, delY, rtR, rtB, paint);
                } else {
                    paint.setColor(Color.rgb(130, 130, 130));
                    paint.setAlpha(255);
                    paint.setPathEffect(new DashPathEffect(new float[]{5, 5, 5, 5}, 1));
                    canvas.drawRect(delX, delY, rtR, rtB, paint);
                }
                //----记录练习提示的位置----
                LshExercise pageExercise = currBoardDoc.pageList.get(gridObject.pageIndex).lshExercise;
                // The exercise hint position is recorded once, while it is still unset (x below
                // 0), relative to the viewport. Type 58 puts it 5 px in; other types put it past a
                // fixed offset of 3 * 18 + 48 scaled px, which is 102 px at scale 1.
                if (pageExercise.bPrompt && pageExercise.promptPt.x < 0) {
                    int nRtWidth = (int) (18 * viewportScale);
                    int nRtHeight = (int) (viewportScale * 48);
                    if (type == 58) {
                        pageExercise.promptPt.x = delX - viewportOx + 5;
                    } else {
                        pageExercise.promptPt.x = delX - viewportOx + nRtWidth * 3 + nRtHeight;
                    }
                    pageExercise.promptPt.y = delY - viewportOy + 2;
                }
            }
        } else if (type == 55) {
            // A single text glyph, drawn with its baseline one font size below the origin.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(gridObject.color[0], gridObject.color[1], gridObject.color[2]));
            paint.setTextSize(gridObject.fontSize);
            float fontSize = gridObject.fontSize;
            //----文字竖排时向左偏移----
            if (textAngle == 90) {
                delX -= gridObject.fontSize + 3;
            }
            canvas.drawText(keyCode, delX, delY + fontSize, paint);
        }
    }

    /**
     * Returns touch state to idle: no gesture, no drag, and the threshold back at ZERO.
     */
    public void resetGesture() {
        gestureType = -1;
        isGestureFinish = false;
        bScreenWrite = false;
        mouseDown = false;
        logicZero = ZERO;
    }

    /**
     * Refreshes the overlay once after the delay on a Timer thread; the task then cancels its
     * timer.
     */
    private void clearFocusArea(int interval) {
        focusTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                refreshDisplayCanvas();
                if (focusTimer != null) {
                    focusTimer.cancel();
                    focusTimer = null;
                }
            }
        };
        focusTimer.schedule(task, interval, 50000);
    }

    /**
     * Decides whether a touch is an erase and, if so, sends it. The erase tool counts during any
     * gesture; otherwise three or more fingers erase when the screen mode is not 1, which also
     * finishes the gesture. The erased box spans up to the first three pointers. Example: (10,
     * 40), (30, 20) and (25, 60) give (10, 20)-(30, 60).
     */
    private boolean isEraseMove(MotionEvent motionEvent, boolean bUp) {
        int drawId = getDrawId(BoardConst.currentDrawTypeIndex);
        boolean re = false;
        if (drawId == 22 && gestureType > 0) {
            re = true;
        } else {
            if (gestureType >= 3 && BoardConst.boardParams_screen != 1) {
                re = true;
                isGestureFinish = true;
                drawId = 22;
            }
        }

        if (re) {
            float top = 0, left = 0, bottom = 0, right = 0;
            float fx = 0, fy = 0;
            int cnt = motionEvent.getPointerCount();
            if (cnt > 3) {
                cnt = 3;
            }
            for (int i = 0; i < cnt; i++) {
                fx = motionEvent.getX(i);
                fy = motionEvent.getY(i);
                if (i == 0) {
                    left = fx;
                    right = fx;
                    top = fy;
                    bottom = fy;
                } else {
                    if (fx < left) {
                        left = fx;
                    }
                    if (fx > right) {
                        right = fx;
                    }
                    if (fy < top) {
                        top = fy;
                    }
                    if (fy > bottom) {
                        bottom = fy;
                    }
                }
            }

            if (!erasePause) {
                Path path = new Path(drawId, currColor, currThickness, left, top, right, bottom, bUp, SignatureView.this);
                previewPaths.clear();
                previewPaths.add(path);
                pushPath(path);
                currentMouseX = fx;
                currentMouseY = fy;
            }
            // On lift, the touch state is reset.
            if (bUp) {
                erasePause = false;
                resetGesture();
            }
            if (myPenBrush.pointTemp.size() > 0) {
                myPenBrush.pointTemp.clear();
            }
        }
        return re;
    }

    /**
     * Draws a message box on the overlay: type 0 a dashed grey frame, type 1 a white filled box
     * with black text, and other types grey text only. Text is 18 * viewportScale px, lines are
     * that size plus 20 apart, and the first line starts offset[0], offset[1] inside the box.
     */
    public void drawPromptBox(int type, int[] offset, float left, float top, float width, float height, ArrayList<String> messages) {
        Canvas canvas = getCanvas(1);
        Paint paint = new Paint();
        paint.setStrokeWidth(1);
        paint.setAlpha(255);
        if (type == 0) {
            paint.setColor(Color.rgb(130, 130, 130));
            paint.setPathEffect(new DashPathEffect(new float[]{5, 5, 5, 5}, 1));
            canvas.drawRect(left, top, left + width, top + height, paint);
        } else if (type == 1) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(255, 255, 255));
            canvas.drawRect(left, top, left + width, top + height, paint);
        }
        //----绘制文字----
        float fontSize = 18 * viewportScale;
        paint.setTextSize(fontSize);
        if (type == 1) {
            paint.setColor(Color.rgb(0, 0, 0));
        } else {
            paint.setColor(Color.rgb(130, 130, 130));
        }
        float drawX = left + offset[0];
        float drawY = top + fontSize + offset[1];
        for (int i = 0; i < messages.size(); i++) {
            canvas.drawText(messages.get(i), drawX, drawY, paint);
            drawY += fontSize + 20;
        }
    }

    /**
     * Sends a type-8 selection from one point to another; bUp marks the final one.
     */
    private void selectText(float fromX, float fromY, float toX, float toY, boolean bUp) {
        pushPath(new Path(8, currColor, currThickness, fromX, fromY, toX, toY, bUp, SignatureView.this));
    }

    /**
     * Same-direction test in which 0 in v1 matches anything and 0 in v2 matches either sign.
     * Example: (3, -1) is false, while (0, -5) and (3, 0) are true.
     */
    private boolean isSameSign(float v1, float v2) {
        boolean re = true;
        if (v1 > 0) {
            if (v2 >= 0) {
                re = true;
            } else {
                re = false;
            }
        } else {
            if (v1 < 0) {
                if (v2 <= 0) {
                    re = true;
                } else {
                    re = false;
                }
            }
        }

        return re;
    }

    /**
     * The turns agree when both have strictly the same sign or either one is exactly 0.
     */
    private boolean isSameClockwise(float v1, float v2) {
        boolean re = true;
        if (v1 == 0 || v2 == 0) {
            re = true;
        } else {
            if (v1 > 0) {
                re = (v2 > 0 ? true : false);
            } else {
                re = (v2 < 0 ? true : false);
            }
        }

        return re;
    }

    /**
     * Turns raw points into cubic Bezier ink on a chosen layer, recording each step as a Path
     * segment for sending. Points enter through addPoint, and once four have been collected
     * drawPoints starts drawing curves.
     */
    public class PenBrush {
        private static final float MAX_VELOCITY = 6.0F;
        private static final float MIN_VELOCITY = 0.0F;
        private static final float MIDDLE_VELOCITY = 3.0F;

        private static final float VELOCITY_RANGE = 6.0F;
        private static final float VELOCITY_FILTER_WEIGHT = 0.5F;

        private static final float MAX_STROKE_WIDTH_FACTOR = 1.2F;
        private static final float MIN_STROKE_WIDTH_FACTOR = 0.4F;

        private float STROKE_WIDTH = 1.0F;

        private float wFactor = 1;
        /**
         * strokeWidth clamps to [1, 10], so this starts at 1.
         */
        private float lastWidth = strokeWidth(1.0F);
        private float lastVelocity = MIDDLE_VELOCITY;

        int pointIndex = 0;
        Bezier lastBezier = null;
        private float pixelDistMin = 1;
        private int nTime = 0;
        /**
         * points holds the accepted input for the current stroke; pointTemp holds moves buffered
         * below the drag threshold; penPaths holds segments awaiting sending, kept across clear()
         * until the sender empties them.
         */
        ArrayList<Point> points = new ArrayList<>();
        ArrayList<Point> pointTemp = new ArrayList<>();
        boolean bInvalidte = false;
        int[] mColor = {0, 0, 0, 255};
        int mType = 1;

        ArrayList<Path> penPaths = new ArrayList<>();

        public PenBrush(boolean invalidation, float dist) {
            bInvalidte = invalidation;
            pixelDistMin = dist;
            nTime = 0;
        }

        /**
         * Starts a stroke. Freehand (1) uses currThickness with factor 1; other types use width 5,
         * velocity factor 80 and an initial width of 3. Only RGB is copied from currColor, so
         * mColor keeps its own alpha.
         */
        public void initParams(int type) {
            mType = type;
            if (type == 1) {
                STROKE_WIDTH = currThickness;
                wFactor = 1;
                lastWidth = STROKE_WIDTH;
            } else {
                STROKE_WIDTH = 5;
                wFactor = 80;
                lastWidth = 3;
            }

            for (int i = 0; i < 3; i++) {
                mColor[i] = currColor[i];
            }

            pointIndex = 0;
            points.clear();
            pointTemp.clear();
            lastBezier = null;
        }

        //----清除----
        public void clear() {
            // Ends the current stroke's points and curve link, but keeps penPaths and pointTemp.
            points.clear();
            pointIndex = 0;
            lastBezier = null;
            nTime = 0;
        }

        /**
         * Draws the next curve. With 4 or more points and a full window, it draws
         * points[pointIndex..+3], starting at the previous curve's nextStartPoint so pieces join,
         * then slides the window by one. At pen-up without a full window, the last curve is
         * redrawn as finished; with fewer than 4 points, one curve spans the first point to the
         * last.
         */
        public void drawPoints(int drawSource, boolean isPenUp) {
            if (points.size() >= 4) {
                if (pointIndex + 4 <= points.size()) {
                    Point s1, s2, c1, c2;
                    s1 = points.get(pointIndex);
                    if (lastBezier != null) {
                        //----线段连接----
                        s1 = lastBezier.nextStartPoint;
                    }

                    c1 = points.get(pointIndex + 1);
                    c2 = points.get(pointIndex + 2);
                    s2 = points.get(pointIndex + 3);

                    Bezier curve = new Bezier(s1, c1, c2, s2, isPenUp);
                    float newWidth = currThickness;
                    if (mType == 5) {
                        //----手写按速度计算笔宽----
                        float velocity = s2.velocityFrom(s1);
                        // Width = clamp(80 / velocity, 1, 10), and the first curve is at least 7.
                        // Example: velocity 16 gives 5, which is raised to 7 on the first curve.
                        newWidth = strokeWidth(wFactor / velocity);
                        if (pointIndex == 0) {
                            if (newWidth < 7) {
                                newWidth = 7;
                            }
                            lastWidth = newWidth;
                        }
                    } else {
                        lastWidth = newWidth;
                    }

                    // Widths are scaled to view pixels for drawing; the width the curve ended with
                    // is scaled back and carried to the next curve.
                    lastWidth = addBezier(curve, lastWidth * viewportScale, newWidth * viewportScale, drawSource) / viewportScale;
                    pointIndex++;
                    lastBezier = curve;
                } else if (isPenUp) {
                    if (lastBezier != null) {
                        lastBezier.mIsMouseUp = true;
                        addBezier(lastBezier, lastBezier.mStartWidth, lastBezier.mEndWidth, drawSource);
                    }
                }
                if (bInvalidte) {
                    invalidate();
                }
                empty = false;
            } else if (isPenUp && points.size() > 0) {
                Point currentPoint = points.get(pointIndex);
                Point lastPoint = points.get(points.size() - 1);
                Point nextPoint = pointIndex + 1 < points.size() - 1 ? points.get(pointIndex + 1) : currentPoint;

                Bezier curve = new Bezier(currentPoint, nextPoint, lastPoint, lastPoint, isPenUp);
                if (mType == 5) {
                    float newWidth = strokeWidth(wFactor / lastPoint.velocityFrom(currentPoint));
                    if (pointIndex == 0) {
                        if (newWidth < 7) {
                            newWidth = 7;
                        }
                        lastWidth = newWidth;
                    }
                    addBezier(curve, lastWidth * viewportScale, newWidth * viewportScale, drawSource);
                } else {
                    addBezier(curve, currThickness * viewportScale, currThickness * viewportScale, drawSource);
                }
                if (bInvalidte) {
                    invalidate();
                }
            }
        }

        /**
         * Draws with the view's current colour, not mColor, and returns the width the curve ended
         * at.
         */
        public float addBezier(Bezier curve, float startWidth, float endWidth, int drawSource) {
            Canvas canvas = getCanvas(drawSource);
            curve.setColor(currColor);
            float width = curve.draw(canvas, penPaint, startWidth, endWidth);
            return width;
        }

        /**
         * Accepts a point. The first point is always kept; later ones need at least pixelDistMin
         * distance, the point taken when 600 are held forces pen-up, and points after that are
         * dropped. A pen-up too close to the last point either nudges a lone point by (1, 1) so a
         * dot has length, or moves the last point and segment onto it and marks that segment as
         * the chain end. Times become a 1-based counter.
         */
        public void addPoint(Point newPoint, int drawSource, boolean isPenUp) {
            int nCmd = 0;
            if (points.size() > 0) {
                Point lastPoint = points.get(points.size() - 1);
                nTime++;
                newPoint.time = nTime;
                if (isPenUp) {
                    float distance = newPoint.distanceTo(lastPoint);
                    if (distance >= pixelDistMin) {
                        nCmd = 1;
                        points.add(newPoint);
                    } else {
                        if (points.size() <= 1) {
                            nCmd = 1;
                            newPoint.x = lastPoint.x + 1;
                            newPoint.y = lastPoint.y + 1;
                            points.add(newPoint);
                        } else {
                            int ns = penPaths.size();
                            penPaths.get(ns - 1).lastInChain = true;
                            penPaths.get(ns - 1).x2 = newPoint.x;
                            penPaths.get(ns - 1).y2 = newPoint.y;
                            lastPoint.x = newPoint.x;
                            lastPoint.y = newPoint.y;
                            lastPoint.time = newPoint.time;
                        }
                    }
                } else {
                    float fDistance = newPoint.distanceTo(lastPoint);
                    if (fDistance >= pixelDistMin && points.size() <= 600) {
                        nCmd = 1;
                        if (points.size() == 600) {
                            isPenUp = true;
                        }
                        points.add(newPoint);
                    }
                }
            } else {
                nCmd = 1;
                points.add(newPoint);
                nTime = 1;
                newPoint.time = nTime;
            }

            if (nCmd == 1) {
                // Curves are drawn once 4 points exist, or at pen-up. Each accepted point after
                // the first also adds a segment from the previous point, with width STROKE_WIDTH
                // for freehand and 1 otherwise.
                if (isPenUp || points.size() >= 4) {
                    drawPoints(drawSource, isPenUp);
                }
                if (points.size() > 1) {
                    Point targetPoint1 = points.get(points.size() - 2);
                    Point targetPoint2 = points.get(points.size() - 1);
                    float thick = 1;
                    if (mType == 1) {
                        thick = STROKE_WIDTH;
                    } else {
                        thick = 1;
                    }
                    Path path = new Path(mType, mColor, thick, targetPoint1.x, targetPoint1.y, targetPoint2.x, targetPoint2.y, isPenUp, SignatureView.this);
                    penPaths.add(path);
                }
            } else {
                // A rejected pen-up point still finishes any undrawn part of the stroke.
                if (isPenUp) {
                    if (pointIndex + 1 < points.size()) {
                        drawPoints(drawSource, isPenUp);
                    }
                }
            }
        }

        /**
         * Freehand presets by thickness, as starting width / factor: 1 → 1/1, 2 → 1/2, 3 → 2/4, 4
         * → 3/7, anything else → 3/8. Nothing changes for draw types other than 1.
         */
        public void setWidthParam() {
            if (BoardConst.currentDrawTypeIndex == 1) {
                if (currThickness == 1) {
                    lastWidth = currThickness;
                    STROKE_WIDTH = currThickness;
                    wFactor = 1;
                } else if (currThickness == 2) {
                    lastWidth = 1;
                    STROKE_WIDTH = currThickness;
                    wFactor = 2;
                } else if (currThickness == 3) {
                    lastWidth = 2;
                    STROKE_WIDTH = currThickness;
                    wFactor = 4;
                } else if (currThickness == 4) {
                    lastWidth = 3;
                    STROKE_WIDTH = currThickness;
                    wFactor = 7;
                } else {
                    lastWidth = 3;
                    STROKE_WIDTH = currThickness;
                    wFactor = 8;
                }
            }
        }

        public float strokeWidth(float value) {
            float min = 1, max = 10;
            if (value > max) {
                value = max;
            } else if (value < min) {
                value = min;
            }
            return value;
        }
    }

    /**
     * Host hooks: sending messages, closing handwriting mode, and grid taps.
     */
    public interface MessageCallback {
        void sendDrawMessage(String message);

        void closeScreenWrite();

        void screenWriteClick();
    }

    /**
     * Sends a one-segment click whose thickness field carries bAdd.
     */
    public void locateClick(int drawId, float lastX, float lastY, float x, float y, int bAdd) {
        Path path = new Path(drawId, currColor, bAdd, lastX, lastY, x, y, true, SignatureView.this);
        pushPath(path);
    }

    /**
     * Click at the point, followed by message 110.
     */
    public void deleText(float toX, float toY, int bAdd) {
        locateClick(60, toX, toY, toX, toY, bAdd);
        sendButtonMsg("110");
    }

    public void sendButtonMsg(String msgType) {
        String value = String.valueOf(nextMsgId);
        value += "|";
        value += msgType;
        sendDrawMessage(value);
        nextMsgId++;
    }

    /**
     * Sets up the board from a "2" message: zoom, sender size, viewport origin, page mode and page
     * rectangles, then rebuilds the canvases. Page modes 5 and 6 add a document beside the current
     * one; other modes replace all documents. At least one page must exist afterwards.
     */
    public void initBoardDoc(String[] params) {
        //----zoomRate为缩放比例----
        zoomRate = Float.parseFloat(params[0]);
        if (params.length >= 3) {
            //----目标尺寸大小----
            viewportW = BoardConst.drawContainerW;
            viewportH = BoardConst.drawContainerH;
            float fSrcWidth = Float.parseFloat(params[1]);
            float fSrcHeight = Float.parseFloat(params[2]);
            //----高度最多按宽度的3/4计算----
            float fHeight = Math.min(fSrcHeight, 3 * fSrcWidth / 4);
            //----算出缩放比例和左上角位置----
            viewportScale = Math.min(viewportW / fSrcWidth, viewportH / fHeight);
            // The view grows taller when the scaled document is taller. Example: container 1280 x
            // 720 and sender 1024 x 1536 give a fitting height of 768, scale 0.9375, viewportH
            // 1440, viewportLeft 160 and viewportTop 0.
            viewportH = Math.max(viewportH, (int) (viewportScale * fSrcHeight));
            viewportLeft = (viewportW - fSrcWidth * viewportScale) / 2;
            viewportTop = (viewportH - fSrcHeight * viewportScale) / 2;
            if (viewportLeft < 1) {
                viewportLeft = 0;
            }
            if (viewportTop < 1) {
                viewportTop = 0;
            }
            // Handle sizes and drag thresholds follow the scale.
            BoardConst.iconSize = (int) (28 * viewportScale);
            BoardConst.iconHalfSize = (int) (14 * viewportScale);
            ZERO = (int) (16 * viewportScale);
            caretZERO = (int) (6 * viewportScale);
            closeIconRect.left = viewportW - 20;
            closeIconRect.right = viewportW;

            if (params.length > 3) {
                viewportOx = (int) Float.parseFloat(params[3]);
                viewportOy = (int) Float.parseFloat(params[4]);
                int pageMode = Integer.parseInt(params[5]);
                if (currBoardDoc == null) {
                    currBoardDoc = new BoardDoc(pageMode);
                    boardDocList.add(currBoardDoc);
                } else {
                    // Reinitialising wipes the background layer.
                    updateRect(null);
                    if (pageMode == 5 || pageMode == 6) {
                        BoardDoc newDoc = new BoardDoc(pageMode);
                        boardDocList.add(newDoc);
                        currBoardDoc = newDoc;
                    } else {
                        currBoardDoc.pageList.clear();
                        currBoardDoc.gridList.clear();
                        boardDocList.clear();
                        currBoardDoc = new BoardDoc(pageMode);
                        boardDocList.add(currBoardDoc);
                    }
                }

                int pageCount = Integer.parseInt(params[6]);
                int nIndex = 7;
                // Page rectangles follow from field 7 as left, top, width, height, scaled but not
                // offset.
                for (int i = 0; i < pageCount; i++) {
                    int left = (int) (Float.parseFloat(params[nIndex]) * viewportScale);
                    int top = (int) (Float.parseFloat(params[nIndex + 1]) * viewportScale);
                    int width = (int) (Float.parseFloat(params[nIndex + 2]) * viewportScale);
                    int height = (int) (Float.parseFloat(params[nIndex + 3]) * viewportScale);
                    nIndex += 4;
                    GridPage pageInfo = new GridPage(left, top, left + width, top + height);
                    pageInfo.lshExercise.init(currBoardDoc);
                    currBoardDoc.pageList.add(pageInfo);
                }
            }
        }

        lshExercise = currBoardDoc.pageList.get(0).lshExercise;
        setCanvasSize();
    }

    /**
     * Recreates every layer and discards earlier contents. The overlay is viewport-sized; the
     * other two are viewportW * zoomRate wide and as tall as the larger of the last page's bottom
     * and viewportH, times zoomRate. Example: last page bottom 2000, zoom 2 and width 720 give
     * 1440 x 4000. All grids are then redrawn on the background.
     */
    public void setCanvasSize() {
        displayBitmap = Bitmap.createBitmap(viewportW, viewportH, Bitmap.Config.ARGB_8888);
        displayCanvas = new Canvas(displayBitmap);

        //----画布尺寸----
        int nWidth = (int) (viewportW * zoomRate);
        int nIndexEnd = currBoardDoc.pageList.size() - 1;
        int nHeight = currBoardDoc.pageList.get(nIndexEnd).pageRect.top + currBoardDoc.pageList.get(nIndexEnd).pageRect.height();
        nHeight = (int) ((nHeight > viewportH ? nHeight : viewportH) * zoomRate);
        backgroundBitmap = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
        backgroundCanvas = new Canvas(backgroundBitmap);
        serverImageBitmap = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
        serverImageCanvas = new Canvas(serverImageBitmap);

        //----画网面对象----
        for (int i = 0; i < currBoardDoc.gridList.size(); i++) {
            drawGrid(0, currBoardDoc.gridList.get(i));
        }
    }

    /**
     * Stops blinking and, if the caret is showing, draws over it in white once more so no caret is
     * left on the overlay.
     */
    public void clearCaretTimer() {
        if (caretTimer != null) {
            caretTimer.cancel();
            caretTimer = null;
            if (isCaretShow) {
                showCaret(displayCanvas);
                isCaretShow = false;
            }
        }
    }

    /**
     * Sends typed text as "id|111,char,r,g,b,a,width,0,0". Example: 'A' in opaque black at width 1
     * gives "id|111,A,0,0,0,255,1.0,0,0". A zero char is ignored.
     */
    public void insertInputText(char ch) {
        if (ch == 0) {
            return;
        }
        String temp = ",";
        char cc = ch;
        //----逗号和竖线是消息分隔符，需替换----
        if (cc == ',') {
            cc = 0xbc;
        } else if (cc == '|') {
            cc = 0xbd;
        }
        temp += cc;

        int nRed = currColor[0];
        int nGreen = currColor[1];
        int nBlue = currColor[2];
        long nAlpha = currColor[3];

        float width = currThickness;
        String value = "," + nRed + "," + nGreen + "," + nBlue + "," + nAlpha + "," + width + "," + "0" + "," + "0";
        temp += value;

        //----发送输入法消息----
        String strMsg = String.valueOf(nextMsgId) + "|" + "111";
        strMsg += temp;
        sendDrawMessage(strMsg);
        nextMsgId++;
    }
}
