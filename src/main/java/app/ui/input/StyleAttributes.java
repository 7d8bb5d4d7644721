package app.ui.input;

import android.content.res.TypedArray;
import android.util.SparseArray;

import style.StyleHolder;

public final class StyleAttributes {
   public final SparseArray styleCache;
   public final EndIconContainer owner;
   public final int iconResId;
   public final int errorResId;

   public StyleAttributes(EndIconContainer owner, StyleHolder holder) {
      this.owner = owner;
      this.styleCache = new SparseArray();
      TypedArray attributes = (TypedArray)holder.attributes;
      // A missing attribute yields 0, meaning no resource. styleCache starts empty.
      this.iconResId = attributes.getResourceId(28, 0);
      this.errorResId = attributes.getResourceId(52, 0);
   }
}
