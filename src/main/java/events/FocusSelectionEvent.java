/*
 * Immutable value describing the selection in a focused input: the int target, a start and an end
 * point as double coordinates, and the int start and end values. Equality and hashing cover all
 * seven fields, so repeated identical selections compare equal.
 */
package events;

public final class FocusSelectionEvent {
   public final int target;
   public final double startX;
   public final double startY;
   public final double endX;
   public final double endY;
   public final int start;
   public final int end;

   public FocusSelectionEvent(int target, double startX, double startY, double endX, double endY, int start, int end) {
      this.target = target;
      this.startX = startX;
      this.startY = startY;
      this.endX = endX;
      this.endY = endY;
      this.start = start;
      this.end = end;
   }

   @Override
   public final String toString() {
      // Prints every field in declaration order under the label
      // FocusedInputSelectionChangedEventData rather than the class name.
      return "FocusedInputSelectionChangedEventData(target="
         + this.target
         + ", startX="
         + this.startX
         + ", startY="
         + this.startY
         + ", endX="
         + this.endX
         + ", endY="
         + this.endY
         + ", start="
         + this.start
         + ", end="
         + this.end
         + ")";
   }

   @Override
   public final int hashCode() {
      // Here target seeds the hash. Each later field is folded as (next + h) * 31, and end is
      // added last without a multiply, so the field order matters to the result.
      int result = Integer.hashCode(this.target) * 31;
      result = (Double.hashCode(this.startX) + result) * 31;
      result = (Double.hashCode(this.startY) + result) * 31;
      result = (Double.hashCode(this.endX) + result) * 31;
      result = (Double.hashCode(this.endY) + result) * 31;
      result = (Integer.hashCode(this.start) + result) * 31;
      return Integer.hashCode(this.end) + result;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof FocusSelectionEvent)) {
         return false;
      } else {
         FocusSelectionEvent event = (FocusSelectionEvent) other;
         if (this.target != event.target) {
            return false;
         } else if (java.lang.Double.compare(this.startX, event.startX) != 0) {
            return false;
         } else if (java.lang.Double.compare(this.startY, event.startY) != 0) {
            return false;
         } else if (java.lang.Double.compare(this.endX, event.endX) != 0) {
            return false;
         } else if (java.lang.Double.compare(this.endY, event.endY) != 0) {
            return false;
         } else if (this.start != event.start) {
            return false;
         } else {
            return this.end == event.end;
         }
      }
   }
}
