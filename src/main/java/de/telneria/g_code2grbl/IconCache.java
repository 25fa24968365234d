/*
 * Scales a drawable resource to a requested pixel size and keeps the result in a static map keyed
 * by resource id and size, so each icon and size pair is decoded and drawn once per process. A
 * zero or negative width or height returns null without touching the cache.
 */
package de.telneria.g_code2grbl;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import java.util.HashMap;

public class IconCache {

    private static final HashMap<String, BitmapDrawable> drawableCache = new HashMap<>();

    public static BitmapDrawable loadScaledIcon(Resources r, int resID, int w, int h) {
        Bitmap mBitmap;
        if (w > 0 && h > 0) {
            // key combines resource id and size, so each icon size is cached separately
            String key = resID + ":" + w + "x" + h;
            // Entries are only added and never removed, so the map grows with every distinct icon
            // and size requested.
            if (drawableCache.get(key) != null) {
                if (DebugFlags.isEnabled(8589934592L)) {
                    Log.i("G-Code2GRBL-Graphic", "memo cached " + "resId=" + resID + " w=" + w + " h=" + h + " key=" + key);
                }
                return drawableCache.get(key);
            }

            if (DebugFlags.isEnabled(8589934592L)) {
                Log.i("G-Code2GRBL-Graphic", "memo create " + "resId=" + resID + " w=" + w + " h=" + h + " key=" + key);
            }
            // The target bitmap is exactly w by h pixels, and the decoded resource is stretched to
            // fill it whatever its own aspect ratio.
            mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mBitmap);

            Bitmap original = null;
            try {
                original = BitmapFactory.decodeResource(r, resID);
            } catch (Exception e2) {
                e2.printStackTrace();
                // After a decode exception the decode is retried once following a garbage
                // collection request; a second failure returns null and caches nothing.
                System.gc();
                try {
                    original = BitmapFactory.decodeResource(r, resID);
                } catch (Exception e3) {
                    e3.printStackTrace();
                    return null;
                }
            }
            canvas.drawBitmap(original, null, new Rect(0, 0, w, h), null);

            drawableCache.put(key, new BitmapDrawable(r, mBitmap));
            return drawableCache.get(key);
        } else {
            return null;
        }
    }
}
