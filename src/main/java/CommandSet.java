import java.util.Vector;

/**
 * A growable list of objects (commands, items), kept in order.
 */
public class CommandSet {
   private final Vector elements = new Vector();

   public void add(Object o) {
      this.elements.addElement(o);
   }

   public boolean contains(Object o) {
      // Matching uses equals, not identity.
      return this.elements.contains(o);
   }

   public Object get(int i) {
      return this.elements.elementAt(i);
   }

   public int size() {
      return this.elements.size();
   }

   /**
    * Returns -1 when the object is absent; matching uses equals.
    */
   public int indexOf(Object o) {
      return this.elements.indexOf(o);
   }

   /**
    * Fills target, which must be at least size() long, and returns it.
    */
   public Object[] toArray(Object[] target) {
      // Vector.copyInto throws IndexOutOfBoundsException when target is shorter than size().
      this.elements.copyInto(target);
      return target;
   }

   public void clear() {
      this.elements.removeAllElements();
   }
}
