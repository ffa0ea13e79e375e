package com.amazon.geo.maps;

import android.graphics.Bitmap;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Maintains a reference held to a bitmap. Every BitmapEntry may be in any of
 * the possible states depending on the current reference count on it. If the
 * reference count goes to zero, the bitmap is recycled.
 * {@link BitmapEntry#release()} must be used instead of {@link Bitmap#recycle()}.
 */
class BitmapEntry {
    private final static boolean DEBUG = false;
    private final static boolean STRICT = false;
    private final static String TAG = "Map-BitmapEntry";

    private static final AtomicInteger mActiveInstanceCount = new AtomicInteger(0);
    private static final AtomicInteger mIdGenerator = new AtomicInteger(0);
    /**
     * Time (in milliseconds since epoch time) after which this bitmap has
     * expired.
     */
    private final long mExpiryDate;

    /**
     * Bitmap associated with this tile.
     */
    private final Bitmap mBitmap;

    /**
     * Number of holders of this entry; the bitmap is recycled when it reaches zero.
     */
    final AtomicInteger mReferenceCount;

    /**
     * The count starts at 1, the hold of whoever creates the entry.
     */
    private BitmapEntry(Bitmap bitmap, long expiryDate) {
        mBitmap = bitmap;
        mExpiryDate = expiryDate;
        mReferenceCount = new AtomicInteger(1);
    }
    /**
     * Ids come from a shared atomic counter, so each instance gets a distinct one across threads.
     */
    private final String mId = "BITMAP_ID(" + mIdGenerator.incrementAndGet() + ")";

    void retain() {
        int refCount = mReferenceCount.incrementAndGet();
        // STRICT is false, so this check never throws.
        if (STRICT && refCount > 1) {
            throw new IllegalStateException("Bitmap entry should never be retained once retrieved from memory store");
        }
    }

    /**
     * Each retain must be matched by one release. When the count reaches 0 the bitmap is recycled
     * and must not be drawn again.
     */
    void release() {
        int refCount = mReferenceCount.decrementAndGet();
        if (refCount == 0) {
            mBitmap.recycle();
        }
    }

    Bitmap getBitmap() {
        return mBitmap;
    }

    long getExpiryDate() {
        return mExpiryDate;
    }

    @Override
    public String toString() {
        return mId;
    }

    /**
     * Co-creator method to be used only by the memory cache to create and retain the entry in the same synchronized
     * block.
     */
    static BitmapEntry coCreateInstance(Bitmap bitmap, long expiryDate) {
        // The returned entry already carries one reference from the constructor.
        return new BitmapEntry(bitmap, expiryDate);
    }

}
