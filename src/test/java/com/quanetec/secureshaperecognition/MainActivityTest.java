/*
 * Drives MainActivity as a user would, through touch events on DrawView, button clicks and dialog
 * fragments, with uploads and queries answered by a ShapeRecognitionServer on local port 8642.
 * Background work runs off the main thread, so the helpers idle the main looper by hand and
 * waitFor polls until a dialog or message appears. Several checks recreate the activity to show
 * that a dialog and its values survive a rotation. tearDown stops the server and removes the
 * drawings populateDb writes, so every test starts without them.
 */
package com.quanetec.secureshaperecognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.ShapeRecognitionServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final int STROKE = 0xFF000000;
	private static final int BACKGROUND = 0xFFFFFFFF;
	/**
	 * This is the folder the activity reads drawings from; the error message checked in
	 * populateDbUploadsEachDrawing names it.
	 */
	private static final File DRAWINGS = new File("/sdcard/sec_sh_rec");

	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private DrawView drawView;
	/**
	 * Stays null until a test starts a server; tearDown stops it so port 8642 is free for the next
	 * test.
	 */
	private ShapeRecognitionServer server;

	@Before
	public void setUp() throws Exception {
		// setup() takes the activity through create, start and resume and lays it out, so DrawView
		// already has its bitmap.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		drawView = (DrawView) activity.findViewById(R.id.drawView);
	}

	@After
	public void tearDown() {
		if(server != null) server.stop();
		// File.delete only removes empty folders, so the files go first, then the folder, then its
		// parent.
		for(String name : new String[]{"square.png", "cross.png"}) new File(DRAWINGS, name).delete();
		DRAWINGS.delete();
		DRAWINGS.getParentFile().delete();
	}

	@Test
	public void startsFullScreenWithTheDefaultPin() {
		assertEquals("1234", ((TextView) activity.findViewById(R.id.mainPinView)).getText().toString());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(drawView.getWidth() > 200 && drawView.getHeight() > 200);
	}

	@Test
	public void touchDrawsStrokesAsWideAsTheBrush() {
		drawLine(50, 100, 250, 100);
		Bitmap shown = render(drawView);
		assertEquals(STROKE, shown.getPixel(150, 100));
		// The default brush is 10 wide, so the line at y 100 covers about y 95 to 105: 104 is
		// inside and 108 is outside.
		assertEquals(STROKE, shown.getPixel(150, 104));
		assertEquals(BACKGROUND, shown.getPixel(150, 108));
		assertEquals(BACKGROUND, shown.getPixel(150, 150));
	}

	@Test
	public void clearEmptiesTheDrawArea() {
		drawLine(50, 100, 250, 100);
		activity.findViewById(R.id.buttonClear).performClick();
		Bitmap shown = render(drawView);
		assertEquals(BACKGROUND, shown.getPixel(150, 100));
	}

	@Test
	public void optionsShowsItsValuesAndSetsBrushSizeAndPin() {
		activity.findViewById(R.id.buttonOptions).performClick();
		// The dialog is checked after a recreate, so the values it shows must survive one.
		View dialog = recreateWithDialog("dialog_options");
		assertEquals("Brush size: 10", ((TextView) dialog.findViewById(R.id.dialogOptionsBrushSizeText)).getText().toString());
		assertEquals("1234", ((EditText) dialog.findViewById(R.id.dialogOptionsPin)).getText().toString());
		assertTrue(((CheckBox) dialog.findViewById(R.id.dialogOptionsPlayAnimation)).isChecked());

		((SeekBar) dialog.findViewById(R.id.dialogOptionsBrushSizeSeekBar)).setProgress(19);
		assertEquals("Brush size: 20", ((TextView) dialog.findViewById(R.id.dialogOptionsBrushSizeText)).getText().toString());
		((EditText) dialog.findViewById(R.id.dialogOptionsPin)).setText("9876");
		dialog.findViewById(R.id.dialogOptionsButtonOk).performClick();
		// Idle so the work posted by OK has been applied before the checks run.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(20, drawView.getBrushSize());
		assertEquals("9876", ((TextView) activity.findViewById(R.id.mainPinView)).getText().toString());
		drawLine(50, 100, 250, 100);
		// At width 20 the stroke reaches about y 110, so 108 is now inside.
		assertEquals(STROKE, render(drawView).getPixel(150, 108));
	}

	@Test
	public void populateDbUploadsEachDrawing() throws Exception {
		// The folder does not exist yet, so the activity reports that it cannot be read.
		activity.populateDb(activity);
		assertEquals("Can't read the drawings folder /sdcard/sec_sh_rec.", latestMessage());

		populateDb();
		String message = latestMessage();
		// The message starts with the count and then gives each file with the server's reply,
		// which counts the 8 rotations uploaded for each drawing.
		assertTrue(message, message.startsWith("Uploaded 2 drawings.\n"));
		assertTrue(message, message.contains("cross.png: Stored drawing"));
		assertTrue(message, message.contains("square.png: Stored drawing"));
		assertTrue(message, message.contains("(8 rotations)"));
	}

	@Test
	public void queryAnswersWithTheMatchingStoredDrawing() throws Exception {
		populateDb();
		// These four lines draw a square outline close to the stored square, so the server should
		// pick it over the cross.
		drawLine(60, 60, 260, 60);
		drawLine(260, 60, 260, 260);
		drawLine(260, 260, 60, 260);
		drawLine(60, 260, 60, 60);

		activity.findViewById(R.id.buttonQuery).performClick();
		dialogView("dialog_confirmation").findViewById(R.id.dialogConfirmationButtonOk).performClick();
		// The query runs off the main thread, so poll until the response dialog has its view.
		waitFor(new Callable<View>() {
			public View call() {
				DialogFragment d = (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog_response");
				return d == null ? null : d.getView();
			}
		});
		View response = recreateWithDialog("dialog_response");
		ImageView image = (ImageView) response.findViewById(R.id.image);
		// The image is first 128 pixels wide, twice the 64-pixel drawing. The first OK replaces it
		// with the 64x64 answer, and the second OK closes the dialog.
		assertEquals(128, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

		response.findViewById(R.id.dialogResponseButtonOk).performClick();
		Bitmap result = ((BitmapDrawable) image.getDrawable()).getBitmap();
		BitmapUtils utils = BitmapUtils.getInstance(activity.getResources());
		// The answer must match square.png strengthened 3 rounds, then cropped and scaled.
		Bitmap square = utils.cropAndScale(utils.strengthenShape(BitmapFactory.decodeFile(DRAWINGS + "/square.png"), 3));
		for(int y = 0; y < 64; y++){
			for(int x = 0; x < 64; x++){
				// Only stroke against non-stroke is compared, since cropAndScale leaves its
				// padding transparent rather than BACKGROUND.
				assertEquals(square.getPixel(x, y) == STROKE, result.getPixel(x, y) == STROKE);
			}
		}
		response.findViewById(R.id.dialogResponseButtonOk).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, activity.getFragmentManager().findFragmentByTag("dialog_response"));
	}

	@Test
	public void queryRefusesWithoutNetworkPinOrDrawingAndShowsServerErrors() throws Exception {
		activity.findViewById(R.id.buttonQuery).performClick();
		// No server runs yet, and the empty drawing is refused with cropAndScale's own message.
		recreateWithDialog("dialog_confirmation").findViewById(R.id.dialogConfirmationButtonOk).performClick();
		assertEquals("Can't compute the bounding box.", latestMessage());
		assertNoProgressShown();

		// This server has stored nothing, so it answers the query with 404 and the activity shows
		// an error.
		server = new ShapeRecognitionServer(8642);
		drawLine(50, 100, 250, 100);
		activity.findViewById(R.id.buttonQuery).performClick();
		dialogView("dialog_confirmation").findViewById(R.id.dialogConfirmationButtonOk).performClick();
		waitForMessage("Error: ");
		assertNoProgressShown();

		// An empty PIN is refused at the Query button, before any confirmation.
		activity.setPin("");
		activity.findViewById(R.id.buttonQuery).performClick();
		assertEquals("Please input your PIN first.", latestMessage());

		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(ConnectivityManager.class);
		// The PIN is still empty here, so this shows that the network check comes before the PIN
		// check.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		activity.findViewById(R.id.buttonQuery).performClick();
		assertEquals("The internet connection is not active.", latestMessage());
	}

	/* Writes a square and a cross to the drawings folder, starts the server and presses Populate DB. */
	private void populateDb() throws Exception {
		// A default Paint is black and not anti-aliased, so the drawn pixels are exactly STROKE.
		DRAWINGS.mkdirs();
		Paint paint = new Paint();
		paint.setStrokeWidth(4);
		paint.setStyle(Paint.Style.STROKE);
		Bitmap square = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		square.eraseColor(BACKGROUND);
		new Canvas(square).drawRect(20, 20, 180, 180, paint);
		Bitmap cross = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		cross.eraseColor(BACKGROUND);
		new Canvas(cross).drawLines(new float[]{20, 20, 180, 180, 20, 180, 180, 20}, paint);
		try(FileOutputStream squareFile = new FileOutputStream(new File(DRAWINGS, "square.png"));
				FileOutputStream crossFile = new FileOutputStream(new File(DRAWINGS, "cross.png"))){
			square.compress(Bitmap.CompressFormat.PNG, 100, squareFile);
			cross.compress(Bitmap.CompressFormat.PNG, 100, crossFile);
		}
		server = new ShapeRecognitionServer(8642);

		PausedExecutorService upload = new PausedExecutorService();
		// The paused executor holds the upload, so its start message and a Query press can be
		// checked before it runs.
		ShadowPausedAsyncTask.overrideExecutor(upload);
		activity.findViewById(R.id.buttonOptions).performClick();
		dialogView("dialog_options").findViewById(R.id.dialogOptionsButtonPopulateDb).performClick();
		assertEquals("Uploading 2 drawings...", latestMessage());

		// Query, pressed while the upload waits to run, leaves it an upload.
		activity.findViewById(R.id.buttonQuery).performClick();
		dialogView("dialog_confirmation").findViewById(R.id.dialogConfirmationButtonCancel).performClick();
		// Later tasks run on the usual executor again.
		ShadowPausedAsyncTask.overrideExecutor(null);
		upload.runAll();
		waitForMessage("Uploaded");
	}

	/**
	 * Draws one stroke: down at the start, one move to the end, then up at the end. DrawView draws
	 * the segment on the move and a dot at each end.
	 */
	private void drawLine(float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		drawView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		drawView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x1, y1, 0));
		drawView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	private static Bitmap render(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		// Drawing the view runs onDraw, which copies DrawView's bitmap, so the result is what the
		// user sees.
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/* Recreates the activity, as a rotation does, and gives the view of its restored dialog. */
	private View recreateWithDialog(String tag) {
		// Idle first so that pending dialog transactions are committed before the state is saved.
		shadowOf(Looper.getMainLooper()).idle();
		controller.recreate();
		activity = controller.get();
		// The old view belongs to the destroyed activity.
		drawView = (DrawView) activity.findViewById(R.id.drawView);
		return dialogView(tag);
	}

	private View dialogView(String tag) {
		// Idle so that a dialog shown by a click has been added and has its view.
		shadowOf(Looper.getMainLooper()).idle();
		View view = ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getView();
		assertNotNull(view);
		return view;
	}

	private static void assertNoProgressShown() {
		for(Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
	}

	private static String latestMessage() {
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns "" when no alert has been shown, so startsWith checks fail quietly instead of
		// throwing.
		return dialog == null ? "" : shadowOf(dialog).getMessage().toString();
	}

	private static void waitForMessage(final String start) throws Exception {
		waitFor(new Callable<String>() {
			public String call() {
				// Any non-null value ends the wait, so "" means found.
				return latestMessage().startsWith(start) ? "" : null;
			}
		});
	}

	/* Runs the main looper until the background upload has given what is asked for. */
	private static <T> T waitFor(Callable<T> condition) throws Exception {
		// 400 tries 50 ms apart give the background work about 20 seconds.
		for(int i = 0; i < 400; i++){
			shadowOf(Looper.getMainLooper()).idle();
			T value = condition.call();
			if(value != null) return value;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}
}
