/*
 * Immutable description of one display: an id, its size, its origin in a shared coordinate space,
 * and whether it is primary or virtual. equals compares all seven fields and hashCode combines the
 * same seven in order, so monitors that compare equal hash alike. toString prints the origin as x
 * and y.
 */
package app.remote;

import app.util.UiUtils;

import kotlin.jvm.internal.Intrinsics;

public final class MonitorInfo {
   public final String id;
   public final int width;
   public final int height;
   /**
    * Origin coordinates may be negative; nothing here restricts them.
    */
   public final int originX;
   public final int originY;
   public final boolean primary;
   public final boolean virtual;

   public MonitorInfo(String id, int width, int height, int originX, int originY, boolean primary, boolean virtual) {
      this.id = id;
      this.width = width;
      this.height = height;
      this.originX = originX;
      this.originY = originY;
      this.primary = primary;
      this.virtual = virtual;
   }

   @Override
   public final String toString() {
      return "MonitorInfo(id=" + this.id + ", width=" + this.width + ", height=" + this.height + ", x=" + this.originX + ", y=" + this.originY + ", primary=" + this.primary + ", virtual=" + this.virtual + ")";
   }

   @Override
   public final int hashCode() {
      // id is dereferenced directly, unlike the nullable ids in the other value classes, so
      // hashing requires a non-null id.
      int result = this.id.hashCode() * 31;
      int mixed = UiUtils.mixInt(this.width, result, 31);
      int mixed1 = UiUtils.mixInt(this.height, mixed, 31);
      int mixed2 = UiUtils.mixInt(this.originX, mixed1, 31);
      // originY is folded in with mixInt and then primary with mixBoolean, each using factor 31;
      // virtual is added last with no multiply.
      int mixed3 = UiUtils.mixBoolean(UiUtils.mixInt(this.originY, mixed2, 31), 31, this.primary);
      return Boolean.hashCode(this.virtual) + mixed3;
   }

   @Override
   public final boolean equals(Object other) {
      boolean equal;
      if (this == other) {
         equal = true;
      } else if (!(other instanceof MonitorInfo)) {
         equal = false;
      } else {
         MonitorInfo monitor = (MonitorInfo)other;
         // Two monitors with the same id but different geometry or flags are not equal.
         if (!Intrinsics.areEqual(this.id, monitor.id)) {
            equal = false;
         } else if (this.width != monitor.width) {
            equal = false;
         } else if (this.height != monitor.height) {
            equal = false;
         } else if (this.originX != monitor.originX) {
            equal = false;
         } else if (this.originY != monitor.originY) {
            equal = false;
         } else if (this.primary != monitor.primary) {
            equal = false;
         } else if (this.virtual != monitor.virtual) {
            equal = false;
         } else {
            equal = true;
         }
      }

      return equal;
   }
}
