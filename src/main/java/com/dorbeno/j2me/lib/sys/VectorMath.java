package com.dorbeno.j2me.lib.sys;

/** Three-component vectors in 16.16 fixed point. */
public final class VectorMath {
    public static int dot(int[] a, int[] b) {
        // Each product drops its low 16 bits before the three are summed.
        return MathUtil.mul(a[0], b[0]) + MathUtil.mul(a[1], b[1]) + MathUtil.mul(a[2], b[2]);
    }
}
