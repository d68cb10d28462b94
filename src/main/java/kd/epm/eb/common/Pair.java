package kd.epm.eb.common;

/**
 * Two values kept together, such as a rule's left and right side.
 */
public class Pair<L, R> {

    private final L left;
    private final R right;

    public Pair(L left, R right) {
        this.left = left;
        this.right = right;
    }

    /**
     * The same as new Pair<>(left, right); either value may be null, since nothing checks it.
     */
    public static <L, R> Pair<L, R> onePair(L left, R right) {
        return new Pair<>(left, right);
    }

    public L getLeft() {
        return left;
    }

    public R getRight() {
        return right;
    }
}
