/*
 * A GridView subclass that changes no behaviour of its own and carries a static helper that turns
 * any Drawable into a Bitmap.
 */
package tsou.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.GridView;

public class MyGridView extends GridView {

	public MyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Drawable转Bitmap
	 * 
	 * @param drawable
	 * @return null--drawable为null
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		if (drawable instanceof BitmapDrawable) {
			// The drawable's own backing bitmap is returned, so changes to it show in the
			// drawable.
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Other drawables are painted at their intrinsic size onto a new ARGB_8888 bitmap; a
		// drawable with no intrinsic size reports -1, and createBitmap throws
		// IllegalArgumentException for it.
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}
}
