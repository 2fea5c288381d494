/*
 * Generates RSA key pairs of 2048 or 3072 bits, either from freshly drawn random primes or from
 * two primes the caller supplies. init must run first: it stores the public exponent and modulus
 * length and derives the lower bound for each prime and the minimum gap between them. Both
 * generation paths validate the settings, screen each prime with the shared candidate checks, and
 * pass p, q and n to encapsulateKeys. encapsulateKeys derives d and the CRT values, and yields
 * null when d falls outside its bounds. The random source is created lazily on first use and then
 * reused.
 */
package org.bouncycastle.crypto.generators;

import com.vmware.vshield.vsm.secure.SecureRandomFactory;

import java.math.BigInteger;
import java.util.Random;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.AsymmetricCipherKeyPairGenerator;
import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

/**
 * an RSA key pair generator.
 */
public class RSAKeyPairGenerator implements AsymmetricCipherKeyPairGenerator
{
    private final static BigInteger TwoTo16 = BigInteger.valueOf(2).pow(16); // 2^16
    private final static BigInteger TwoTo256 = BigInteger.valueOf(2).pow(256); // 2^256
    private final static BigInteger SqrtTwoTimes10K = BigInteger.valueOf(14142); // sqrt(2)*10^4
    private final static BigInteger TenThousand = BigInteger.valueOf(10000); // 10^4
    private final static String SUCCESS = "Success";

    private BigInteger e;
    private BigInteger minValue;  // sqrt(2)*2^(length/2-1)
    private BigInteger minDiff;  // 2^(length/2-100)
    private int length;  // nlen
    private Random random;

    public void init(
        KeyGenerationParameters param)
    {
        this.e = ((RSAKeyGenerationParameters)param).getPublicExponent();
        this.length = param.getStrength();
        // For length 2048 this is 2^(1024-100) = 2^924. A length of 200 or less gives a negative
        // exponent, and pow throws.
        this.minDiff = BigInteger.valueOf(2).pow((length / 2) - 100);
        // Integer approximation of sqrt(2)*2^(length/2-1). For 2048 it is 2^1023*14142/10000,
        // truncated.
        this.minValue = BigInteger.valueOf(2).pow((length / 2) - 1).multiply(SqrtTwoTimes10K).divide(TenThousand);
    }

    /**
     * The first call creates the source through the factory and later calls reuse it, so every
     * candidate drawn by this generator comes from one random stream.
     */
    private Random getRandom()
    {
        if (this.random == null) {
            this.random = SecureRandomFactory.getSecureRandom();
        }
        return this.random;
    }

    /**
     * Never returns false. Any length other than 2048 or 3072 throws, and so does any e not
     * strictly between 2^16 and 2^256. For example, 65537 passes and 65536 throws.
     */
    private boolean checkParams()
    {
        if (this.length == 2048 || this.length == 3072) {
            if (this.e.compareTo(RSAKeyPairGenerator.TwoTo16) <= 0) {
                throw new RuntimeException("Step 2. Invalid Public Exponent e (" + this.e + "), less than 2^16.");
            } else if (this.e.compareTo(RSAKeyPairGenerator.TwoTo256) >= 0) {
                throw new RuntimeException("Step 2. Invalid Public Exponent e (" + this.e + "), greater than 2^256.");
            } else {
                return true;
            }
        } else  {
            throw new RuntimeException("Step 1. Invalid nlen (" + this.length + ").");
        }
    }

    /**
     * Returns the SUCCESS constant itself only when every test passes; otherwise it returns the
     * message of the first failing step. The cheap comparisons run before the costly primality
     * test at certainty 100.
     */
    private String checkCandidateP(BigInteger candidateP)
    {
        if (candidateP.compareTo(this.minValue) < 0) {
            return "Step 4.4: p < minValue ";
        } else if (candidateP.mod(this.e).equals(BigInteger.ONE)) {
            return "Step ???: p mod e = 1";
        } else if (!this.e.gcd(candidateP.subtract(BigInteger.ONE)).equals(BigInteger.ONE)) {
            return "Step 4.5: gcd(p-1,e) != 1";
        } else if (!candidateP.isProbablePrime(100)) {
            return "Step 4.5.2: p is not probable prime";
        } else {
            return SUCCESS;
        }
    }

    private String checkCandidateQ(BigInteger candidateP, BigInteger candidateQ)
    {
        // The gap is checked first, so equal p and q give |p-q| = 0 and fail here.
        if (candidateP.subtract(candidateQ).abs().compareTo(this.minDiff) <= 0) {
            return "Step 5.4: |p-q| too small";
        } else if (candidateQ.compareTo(this.minValue) < 0) {
            return "Step 5.5: q too small";
        } else if (candidateQ.mod(this.e).equals(BigInteger.ONE)) {
            return "Step ???: q mod e = 1";
        } else if (!this.e.gcd(candidateQ.subtract(BigInteger.ONE)).equals(BigInteger.ONE)) {
            return "Step 5.6: bcd(q-1,e) != 1";
        } else if (!candidateQ.isProbablePrime(100)) {
            return "Step 5.6.2: q is not probable prime";
        } else {
            return SUCCESS;
        }
    }

    /**
     * The swap makes p the larger prime, so qInv is q^-1 mod p as the CRT parameters expect.
     */
    private AsymmetricCipherKeyPair encapsulateKeys(BigInteger p, BigInteger q, BigInteger n)
    {
        // Swap primes if p is less than q
        if (p.compareTo(q) < 0) {
            BigInteger phi = p;
            p = q;
            q = phi;
        }

        // phi = lcm(p-1,q-1)
        BigInteger pSub1 = p.subtract(BigInteger.ONE);
        BigInteger qSub1 = q.subtract(BigInteger.ONE);
        BigInteger gcd = pSub1.gcd(qSub1);
        // Dividing before multiplying gives lcm(p-1,q-1). For example, p=11 and q=7 give 10/2*6 =
        // 30.
        BigInteger phi = pSub1.divide(gcd).multiply(qSub1);

        // The inverse exists because both checkers required gcd(e, prime-1) = 1, which makes e
        // coprime to the lcm.
        BigInteger d = this.e.modInverse(phi);
        BigInteger minDValue = BigInteger.valueOf(2).pow(this.length/2);

        // an unacceptable d yields null, so the caller can retry
        if (d.compareTo(minDValue) <= 0) {
            return null;
        } else if (d.compareTo(phi) >= 0) {
            return null;
        }

        BigInteger dP = d.remainder(pSub1);
        BigInteger dQ = d.remainder(qSub1);
        BigInteger qInv = q.modInverse(p);

        return new AsymmetricCipherKeyPair(
            new RSAKeyParameters(false, n, this.e),
            new RSAPrivateCrtKeyParameters(n, this.e, d, p, q, dP, dQ, qInv));
    }

    /**
     * Makes up to ten attempts while encapsulateKeys rejects d, and returns null if all ten fail.
     * Exceptions thrown by an attempt escape at once.
     */
    public AsymmetricCipherKeyPair generateKeyPair()
    {
        AsymmetricCipherKeyPair kp = null;
        int i = 0;

        while (i < 10 && kp == null) {
            kp = this.innerGenerateKeyPair();
            i++;
        }
        return kp;
    }

    private AsymmetricCipherKeyPair innerGenerateKeyPair()
    {
        if (!this.checkParams()) {
        }

        BigInteger p;
        BigInteger q;
        BigInteger n;
        // An odd length gives p one extra bit. For 2048 both primes are 1024 bits and iterations
        // is 1024*5 = 5120.
        int pbitlength = (this.length + 1) / 2;
        int qbitlength = this.length - pbitlength;
        int iterations = this.length/2;
        iterations *= 5;
        int i = 0;
        int janky_counter = 0;

        do {
            // The three-argument constructor already yields a probable prime of exactly pbitlength
            // bits. checkCandidateP then applies the bounds and a higher certainty.
            p = new BigInteger(pbitlength, 1, this.getRandom());
            String check_p = this.checkCandidateP(p);  // steps 4.4, 4.5, 4.5.1, 4.5.2

            // The reference comparison works because the checkers return the SUCCESS constant
            // itself.
            if (check_p == SUCCESS) {
                // Generate Candidate Primes
                janky_counter = 0;
                do {
                    q = new BigInteger(qbitlength, 1, this.getRandom());
                    janky_counter++;
                    String check_q = this.checkCandidateQ(p,q);  // steps 5.4, 5.5, 5.6, 5.6.2
                    if (check_q == SUCCESS) {
                        n = p.multiply(q);

                        // Two 1024-bit primes can multiply to only 2047 bits. In that case p
                        // becomes the larger of p and q and a new q is drawn, and the counter is
                        // not reset.
                        if (n.bitLength() == this.length) {
                            return this.encapsulateKeys(p, q, n);
                        } else {
                            p = p.max(q);
                        }
                    } else {
                        // produced a bad q value, try again
                        if (janky_counter >= iterations) {
                            // Only the bad-q branch tests the counter. After 5120 draws of q the
                            // whole call throws without trying another p.
                            throw new RuntimeException("Unable to generate prime for q in " + janky_counter + " iterations.");
                        }
                    }
                } while(true);
            } // else produced bad p value, retry loop
        } while(++i < iterations);
        // Reached only when every p candidate fails checkCandidateP.
        throw new RuntimeException("Unable to generate prime for p in " + i + " iterations.");
    }

    /**
     * Applies the same checks to the caller's primes and throws the first failing step message. It
     * can still return null when d is out of range.
     */
    public AsymmetricCipherKeyPair generateKeyPair(BigInteger candidateP, BigInteger candidateQ)
    {
        if (!this.checkParams()) {
            return null;
        }

        String result = this.checkCandidateP(candidateP);

        if (result != SUCCESS) {
            throw new RuntimeException(result);
        }

        result = this.checkCandidateQ(candidateP, candidateQ);

        if (result != SUCCESS) {
            throw new RuntimeException(result);
        }

        // The bit lengths must sum to length, and n must then have that length as well, because a
        // product can be one bit short.
        if (candidateP.bitLength() + candidateQ.bitLength() != this.length) {
            throw new RuntimeException("Step ???: p.len + q.len != " + this.length);
        }

        BigInteger n = candidateP.multiply(candidateQ);
        if (n.bitLength() != this.length) {
            throw new RuntimeException("Step ???: length of n (p*q) too small.");
        }

        return this.encapsulateKeys(candidateP, candidateQ, n);
    }
}
