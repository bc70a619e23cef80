/*
 * Immutable value holding one focused input's layout: its x, y, width and height, its absolute
 * position, and two int ids, target and parentScrollViewTarget. Equality and hashing both cover
 * all eight fields. Two events built from the same numbers therefore compare equal and land in the
 * same hash bucket. This lets callers compare a new event with the last one they saw.
 */
package events;

public final class FocusLayoutEvent {
   public final double x;
   public final double y;
   public final double width;
   public final double height;
   public final double absoluteX;
   public final double absoluteY;
   public final int target;
   public final int parentScrollViewTarget;

   /**
    * Nothing is checked: negative sizes, NaN coordinates and any int ids are stored exactly as
    * passed.
    */
   public FocusLayoutEvent(double x, double y, double width, double height, double absoluteX, double absoluteY, int target, int parentScrollViewTarget) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
      this.absoluteX = absoluteX;
      this.absoluteY = absoluteY;
      this.target = target;
      this.parentScrollViewTarget = parentScrollViewTarget;
   }

   @Override
   public final String toString() {
      // Prints every field in declaration order under the label FocusedInputLayoutChangedEventData
      // rather than the class name.
      return "FocusedInputLayoutChangedEventData(x="
         + this.x
         + ", y="
         + this.y
         + ", width="
         + this.width
         + ", height="
         + this.height
         + ", absoluteX="
         + this.absoluteX
         + ", absoluteY="
         + this.absoluteY
         + ", target="
         + this.target
         + ", parentScrollViewTarget="
         + this.parentScrollViewTarget
         + ")";
   }

   @Override
   public final int hashCode() {
      // Folds the fields in declaration order as (next + h) * 31, and the last field is added
      // without a final multiply. For example, if every field hashed to 1, x gives 31, y gives (1
      // + 31) * 31 = 992, and width gives (1 + 992) * 31 = 30783.
      int result = Double.hashCode(this.x) * 31;
      result = (Double.hashCode(this.y) + result) * 31;
      result = (Double.hashCode(this.width) + result) * 31;
      result = (Double.hashCode(this.height) + result) * 31;
      result = (Double.hashCode(this.absoluteX) + result) * 31;
      result = (Double.hashCode(this.absoluteY) + result) * 31;
      result = (Integer.hashCode(this.target) + result) * 31;
      return Integer.hashCode(this.parentScrollViewTarget) + result;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof FocusLayoutEvent)) {
         return false;
      } else {
         FocusLayoutEvent event = (FocusLayoutEvent) other;
         // Double.compare is used instead of == so that NaN equals NaN and 0.0 differs from -0.0.
         // This matches Double.hashCode, so equal events always have equal hashes.
         if (java.lang.Double.compare(this.x, event.x) != 0) {
            return false;
         } else if (java.lang.Double.compare(this.y, event.y) != 0) {
            return false;
         } else if (java.lang.Double.compare(this.width, event.width) != 0) {
            return false;
         } else if (java.lang.Double.compare(this.height, event.height) != 0) {
            return false;
         } else if (java.lang.Double.compare(this.absoluteX, event.absoluteX) != 0) {
            return false;
         } else if (java.lang.Double.compare(this.absoluteY, event.absoluteY) != 0) {
            return false;
         } else if (this.target != event.target) {
            return false;
         } else {
            return this.parentScrollViewTarget == event.parentScrollViewTarget;
         }
      }
   }
}
