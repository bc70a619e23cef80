// Stand-in for the progression factory RangeUtils keeps as DEFAULT_PROGRESSION (its build is not
// in the tree): the constructor that line calls, nothing more.
package ranges;

public final class ProgressionFactory {
    public ProgressionFactory(int marker) {
    }
}
