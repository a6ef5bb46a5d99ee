/*
 * Drives XImageView under Robolectric with native graphics against a local HTTP server, so images
 * travel the real ImageLoader download path. setUp starts the server and an activity holding an
 * empty FrameLayout; each test builds views with attached() or by hand, sets URLs, drawables or
 * attributes, and then polls with await(), which pumps the main looper while the loader threads
 * work. Sizes are checked by measuring at an exact width of 1080 with unspecified height, and
 * drawing is checked by rendering a red 100x100 image and reading its pixels. tearDown stops the
 * server and destroys the loader, so the singleton does not carry over between tests.
 */
package tsou.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import tsou.lib.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class XImageViewTest {
	/**
	 * A 60x30 image scaled to this width gives 1080*30/60 = 540, the height most tests expect.
	 */
	private static final int EXACTLY_1080 = View.MeasureSpec.makeMeasureSpec(1080,
			View.MeasureSpec.EXACTLY);
	private HttpServer mServer;
	/**
	 * The server's handler thread adds while the test thread reads, hence a concurrent set.
	 */
	private final Set<String> mRequested = ConcurrentHashMap.newKeySet();
	/**
	 * Volatile because the server thread reads it after the test thread flips it.
	 */
	private volatile boolean mMissing = true;
	private Activity mActivity;
	private FrameLayout mContainer;

	/** Serves a red 60x30 PNG at every path; paths under /missing/ answer 404 while mMissing. */
	@Before
	public void setUp() throws IOException {
		byte[] png = png(bitmap(60, 30));
		// Port 0 lets the system pick a free port; url() reads the chosen one back.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			mRequested.add(path);
			if (path.startsWith("/missing/") && mMissing) {
				// A length of -1 sends headers with no body.
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.sendResponseHeaders(200, png.length);
				exchange.getResponseBody().write(png);
			}
			exchange.close();
		});
		mServer.start();
		// setup() takes the activity through create, start and resume, so views added to the
		// container are attached to a window.
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		mContainer = new FrameLayout(mActivity);
		mActivity.setContentView(mContainer);
	}

	@After
	public void tearDown() {
		mServer.stop(0);
		// Destroying lets the next test call init with its own configuration, which an already
		// inited loader would ignore.
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
	}

	@Test
	public void absoluteUrlIsShownWithFadeInUnlessAnimationIsOff() {
		XImageView view = attached(null);
		view.setImageURL(url("/a.png"));
		await(() -> loaded(view.getDrawable()));
		assertEquals(60, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
		// A default view is expected to fade in over 1000 ms; setAnimation(false) leaves no
		// animation.
		assertEquals(1000, view.getAnimation().getDuration());

		XImageView still = attached(null);
		still.setAnimation(false);
		still.setImageURL(url("/b.png"));
		await(() -> loaded(still.getDrawable()));
		assertNull(still.getAnimation());
	}

	@Test
	public void relativePathIsAskedForOnTheUploadServerAndHttpsAsGiven() {
		String[] asked = new String[1];
		// The downloader records the URI the view asks for, then always fetches the local PNG, so
		// the example host is never contacted.
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(mActivity)
				.imageDownloader(new BaseImageDownloader(mActivity) {
					@Override
					protected InputStream getStreamFromNetwork(String uri, Object extra)
							throws IOException {
						asked[0] = uri;
						return super.getStreamFromNetwork(url("/relative.png"), extra);
					}
				}).build());
		XImageView view = attached(null);
		view.setImageURL("pics/a.png");
		await(() -> loaded(view.getDrawable()));
		// A relative path is expected to be prefixed with the upload base, while an https URL is
		// passed unchanged.
		assertEquals("http://files.example/upload/pics/a.png", asked[0]);
		view.setImageURL("https://files.example/b.png");
		// Waits until the second request replaces the recorded URI.
		await(() -> !"http://files.example/upload/pics/a.png".equals(asked[0]));
		assertEquals("https://files.example/b.png", asked[0]);
	}

	@Test
	public void backgroundUrlBecomesTheBackground() {
		XImageView view = attached(null);
		view.setBackgroundURL(url("/bg.png"));
		await(() -> loaded(view.getBackground()));
		// Loading the background must leave the image drawable untouched.
		assertFalse(loaded(view.getDrawable()));
	}

	@Test
	public void imageUrl8IsShownAsArgb8888Image() {
		XImageView view = attached(null);
		view.setImageURL8(url("/8888.png"));
		await(() -> loaded(view.getDrawable()));
		assertEquals(Bitmap.Config.ARGB_8888,
				((BitmapDrawable) view.getDrawable()).getBitmap().getConfig());
	}

	@Test
	public void zoomSizesHeightFromTheImage() {
		XImageView loaded = attached(null);
		// The second argument turns on zoom sizing, so the 60x30 image at width 1080 gives 540.
		loaded.setImageURL(url("/zoom.png"), true);
		await(() -> measuredHeight(loaded) == 540);

		// Here zoom comes from the isZoom attribute, and each new image source resizes the view
		// from its own ratio.
		XImageView view = attached(attrs().addAttribute(R.attr.isZoom, "true").build());
		view.setImageDrawable(new BitmapDrawable(mActivity.getResources(), bitmap(60, 30)));
		assertEquals(540, measuredHeight(view));
		await(() -> loaded(view.getDrawable()));
		Drawable icon = mActivity.getDrawable(android.R.drawable.ic_menu_add);
		view.setImageResource(android.R.drawable.ic_menu_add);
		// The icon's height follows the same rule: 1080 * intrinsic height / intrinsic width.
		assertEquals(1080 * icon.getIntrinsicHeight() / icon.getIntrinsicWidth(),
				measuredHeight(view));
		view.setBackgroundDrawable(new BitmapDrawable(mActivity.getResources(), bitmap(60, 30)));
		assertEquals(540, measuredHeight(view));
		await(() -> loaded(view.getBackground()));
		// With the 60x30 background still set, clearing the image is expected to keep the height
		// at 540.
		view.setImageDrawable(null);
		assertEquals(540, measuredHeight(view));
	}

	@Test
	public void zoomSizeIsAFixedRatio() {
		// A zoomSize of 0.5 fixes the height at half the width, 1080*0.5 = 540, with no image at
		// all.
		XImageView view = attached(attrs().addAttribute(R.attr.zoomSize, "0.5").build());
		assertEquals(540, measuredHeight(view));
	}

	@Test
	public void hiddenImageIsNotShownButStillSizesAZoomView() {
		// With isShowImage false the download still runs and sizes the view, but no drawable is
		// set.
		XImageView view = attached(attrs().addAttribute(R.attr.isShowImage, "false").build());
		view.setImageURL(url("/hidden.png"), true);
		await(() -> view.getDrawable() == null);
		assertEquals(540, measuredHeight(view));

		XImageView image = attached(null);
		// The four-argument forms pass the same hide flag per call, for the image and for the
		// background.
		image.setImageURL(url("/hidden-image.png"), true, true, false);
		await(() -> image.getDrawable() == null);
		assertEquals(540, measuredHeight(image));

		XImageView background = attached(null);
		background.setBackgroundURL(url("/hidden-bg.png"), true, true, false);
		await(() -> background.getBackground() == null);
		assertEquals(540, measuredHeight(background));
	}

	@Test
	public void imageLoadedWhileDetachedIsShownOnAttach() {
		// Never added to a container, so the load finishes while the view is detached.
		XImageView view = new XImageView(mActivity);
		view.setAnimation(false); // a running fade-in would put off the detach
		view.setImageURL(url("/detached.png"), true);
		// A height of 540 shows the image has already sized the view, though it is not yet
		// displayed.
		await(() -> measuredHeight(view) == 540);
		assertFalse(loaded(view.getDrawable()));
		mContainer.addView(view);
		await(() -> loaded(view.getDrawable()));

		mContainer.removeView(view);
		// A drawable set directly while detached must win after reattaching: the 60x60 bitmap
		// replaces the 60x30 PNG.
		view.setImageDrawable(new BitmapDrawable(mActivity.getResources(), bitmap(60, 60)));
		mContainer.addView(view);
		await(() -> ((BitmapDrawable) view.getDrawable()).getBitmap().getHeight() == 60);
	}

	@Test
	public void failedLoadIsRetriedOnTap() {
		XImageView view = attached(null);
		view.setImageURL(url("/missing/a.png"));
		// A failed download is expected to install a click listener that retries.
		await(view::hasOnClickListeners);
		// Lets the retry succeed.
		mMissing = false;
		view.performClick();
		await(() -> loaded(view.getDrawable()));
		// The retry listener is expected to be gone after success.
		assertFalse(view.hasOnClickListeners());
	}

	@Test
	public void failedLoadKeepsCallersListenerAndSetsNoneInAnAdapterView() {
		XImageView own = attached(null);
		boolean[] clicked = new boolean[1];
		own.setOnClickListener(v -> clicked[0] = true);
		own.setImageURL(url("/missing/own.png"));

		// The cell gets a grid as its parent, the case in which no retry listener is expected.
		XImageView cell = new XImageView(mActivity);
		MyGridView grid = new MyGridView(mActivity, null);
		grid.setAdapter(new BaseAdapter() {
			public int getCount() { return 1; }
			public Object getItem(int position) { return cell; }
			public long getItemId(int position) { return position; }
			public View getView(int position, View convertView, ViewGroup parent) { return cell; }
		});
		mContainer.addView(grid);
		// Measuring and laying out make the grid call getView and adopt the cell as its child.
		grid.measure(EXACTLY_1080, EXACTLY_1080);
		grid.layout(0, 0, 1080, 1080);
		assertSame(grid, cell.getParent());
		cell.setImageURL(url("/missing/cell.png"));

		await(() -> mRequested.contains("/missing/own.png")
				&& mRequested.contains("/missing/cell.png"));
		// Nothing marks the failure itself, so the test waits one more second after both requests
		// for the failure callbacks to run.
		long failed = System.currentTimeMillis() + 1000;
		await(() -> System.currentTimeMillis() > failed);
		// The caller's own listener must still fire, not be replaced by a retry listener.
		own.performClick();
		assertTrue(clicked[0]);
		assertFalse(cell.hasOnClickListeners());
	}

	@Test
	public void roundClipsToACircleWithARing() {
		XImageView view = new XImageView(mActivity);
		// The attribute form below must give the same circle and ring.
		view.setRound(true, Color.BLUE);
		assertRound(view);
		assertRound(new XImageView(mActivity, attrs().addAttribute(R.attr.isRound, "true")
				.addAttribute(R.attr.roundColor, "#ff0000ff").build()));
	}

	@Test
	public void roundCornersClipTheCorners() {
		int[] pixels = drawn(new XImageView(mActivity,
				attrs().addAttribute(R.attr.radii, "40").build()));
		// A radius of 40 on all corners clears pixels (0,0) and (99,0) but keeps the centre red.
		assertEquals(Color.TRANSPARENT, pixels[0]);
		assertEquals(Color.TRANSPARENT, pixels[99]);
		assertEquals(Color.RED, pixels[50 * 100 + 50]);

		// radiiTopLeft alone clips nothing until setRoundCorner(true); then only the top-left
		// corner is cleared and the top-right pixel 99 stays red.
		XImageView corner = new XImageView(mActivity,
				attrs().addAttribute(R.attr.radiiTopLeft, "40").build());
		assertEquals(Color.RED, drawn(corner)[0]);
		corner.setRoundCorner(true);
		pixels = drawn(corner);
		assertEquals(Color.TRANSPARENT, pixels[0]);
		assertEquals(Color.RED, pixels[99]);
	}

	private void assertRound(XImageView view) {
		int[] pixels = drawn(view);
		// Corner (0,0) lies outside the circle, pixel (50,2) near the top edge falls in the blue
		// ring, and the centre (50,50) shows the red image.
		assertEquals(Color.TRANSPARENT, pixels[0]);
		assertEquals(Color.BLUE, pixels[2 * 100 + 50]);
		assertEquals(Color.RED, pixels[50 * 100 + 50]);
	}

	/** Draws a red 100x100 image through the view and returns its pixels. */
	private int[] drawn(XImageView view) {
		view.setImageDrawable(new BitmapDrawable(mActivity.getResources(), bitmap(100, 100)));
		int exactly = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY);
		// Exact 100x100 bounds make the drawn area match the output bitmap.
		view.measure(exactly, exactly);
		view.layout(0, 0, 100, 100);
		Bitmap out = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(out));
		int[] pixels = new int[100 * 100];
		// Pixels come back row by row with a stride of 100, so (x, y) is at index y*100 + x.
		out.getPixels(pixels, 0, 100, 0, 0, 100, 100);
		return pixels;
	}

	private XImageView attached(AttributeSet attrs) {
		XImageView view = new XImageView(mActivity, attrs);
		mContainer.addView(view);
		return view;
	}

	private static Robolectric.AttributeSetBuilder attrs() {
		return Robolectric.buildAttributeSet();
	}

	private String url(String path) {
		// Loopback address with the port the server was given.
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
	}

	private static int measuredHeight(XImageView view) {
		// An unspecified height lets the view pick its height from its zoom rules.
		view.measure(EXACTLY_1080, View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED));
		return view.getMeasuredHeight();
	}

	/**
	 * True only for a BitmapDrawable holding a bitmap, so null or drawables of other types count
	 * as not loaded.
	 */
	private static boolean loaded(Drawable drawable) {
		return drawable instanceof BitmapDrawable
				&& ((BitmapDrawable) drawable).getBitmap() != null;
	}

	/**
	 * Lets the loader's threads work, running what they post to the main looper one task at a time,
	 * so that a fade-in is seen before a frame runs it to its end.
	 */
	private static void await(BooleanSupplier condition) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// A ten-second limit makes a load that never arrives fail the test instead of hanging it.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// When idle, sleep briefly so background threads can post; otherwise run a single task
			// and check the condition again.
			if (looper.isIdle()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			} else {
				looper.runOneTask();
			}
		}
	}

	private static Bitmap bitmap(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// Solid red lets pixel checks tell the image from the ring and from the clipped areas.
		bitmap.eraseColor(Color.RED);
		return bitmap;
	}

	private static byte[] png(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 is ignored.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
