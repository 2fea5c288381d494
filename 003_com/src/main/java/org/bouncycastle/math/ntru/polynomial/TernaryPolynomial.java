package org.bouncycastle.math.ntru.polynomial;

/**
 * A polynomial whose coefficients are all <code>-1</code>, <code>0</code> or <code>1</code>.
 */
public interface TernaryPolynomial
    extends Polynomial
{
    /**
     * The result is an IntegerPolynomial because products leave the -1..1 coefficient range.
     */
    IntegerPolynomial mult(IntegerPolynomial poly2);

    int[] getOnes();

    int[] getNegOnes();

    int size();

    void clear();
}
