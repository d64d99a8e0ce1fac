// Stand-in for CameraX's CameraSelector (not served here): picks a camera by lens facing.
package s;

public final class p_2 {
    final int lensFacing;

    private p_2(int lensFacing) {
        this.lensFacing = lensFacing;
    }

    /** The builder. */
    public static final class a_2 {
        private int lensFacing = 1;

        /** The lens facing: 0 front, 1 back. */
        public a_2 d(int lensFacing) {
            this.lensFacing = lensFacing;
            return this;
        }

        public p_2 b() {
            return new p_2(lensFacing);
        }
    }
}
