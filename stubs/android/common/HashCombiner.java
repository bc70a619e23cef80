// Stand-in for the helper Sha1Digest calls (its build is not in the tree): the four-term add each
// SHA-1 round folds into a word.
package common;

public final class HashCombiner {
    public static int combine(int a, int b, int c, int d) {
        return a + b + c + d;
    }
}
