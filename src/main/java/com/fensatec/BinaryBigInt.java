/*
 * Signed arbitrary-precision integers are kept as a sign flag plus a magnitude in little-endian
 * 30-bit chunks, and static methods write their answer into a caller-supplied result object,
 * mutating it in place. Signed add, subtract, addInt and continueSub choose among unsigned helpers
 * (addMagnitudes, subtractMagnitudes and their int variants) by the operands' signs. Division and
 * remainder align the divisor with the dividend's top bit and subtract while shifting right one
 * bit at a time. modPow gets a reciprocal once from computeReciprocal and feeds it to
 * barrettMultiplyMod for each square-and-multiply step. Only the first length chunks are
 * meaningful, and the comparison and trimming code relies on the top chunk being non-zero.
 */
package com.fensatec;

public class BinaryBigInt implements Cloneable {

    private static BinaryBigInt sharedInstance;
    private static BinaryBigInt spareInstance;

    // The magnitude is stored little-endian in 30-bit chunks
    static final int CHUNK_BITS = 30;
    /**
     * CHUNK_BASE is 2^30 = 1073741824, so two chunks plus a carry of 1 sum to at most 2^31 - 1 and
     * still fit in a signed int, which the int-based add and subtract loops depend on.
     */
    static final int CHUNK_BASE = 1 << CHUNK_BITS;
    static final int CHUNK_MASK = CHUNK_BASE - 1;

    // Half-chunk (15-bit) constants
    static final int HALF_CHUNK_BITS = 15;
    static final int HALF_CHUNK_BASE = 1 << HALF_CHUNK_BITS;
    static final int HALF_CHUNK_MASK = HALF_CHUNK_BASE - 1;

    /**
     * Chunks at index length and above are ignored, and zero is represented by length 0; the
     * starting capacity of 18 chunks holds 540 bits.
     */
    private int[] digits = new int[18];
    private int length = 0;
    private boolean negative = false;

    /**
     * Writes digits[0] and digits[1] without growing the array, so it relies on the target already
     * having two slots. Example: 2^30 + 5 becomes digits[0] = 5 and digits[1] = 1 with length 2.
     */
    public static void setInt(BinaryBigInt target, int value) {
        if (value == 0) {
            target.length = 0;
            target.digits[0] = 0;
            target.negative = false;
            return;
        }
        if (Math.abs(value) < CHUNK_BASE) {
            target.length = 1;
            target.digits[0] = Math.abs(value);
            target.negative = value < 0;
        } else {
            target.length = 2;
            target.digits[0] = Math.abs(value) & CHUNK_MASK;
            target.digits[1] = Math.abs(value) >>> CHUNK_BITS;
            target.negative = value < 0;
        }
    }

    /**
     * Zero counts as even because a length of 0 skips the low-bit test.
     */
    public static boolean isEven(BinaryBigInt value) {
        if (value.length > 0 && (value.digits[0] & 1) == 1) {
            return false;
        }
        return true;
    }

    /**
     * The bit index is split into chunk and offset, e.g. bit 35 is offset 5 of chunk 1; bits at or
     * above the stored length read as clear.
     */
    public static boolean testBit(BinaryBigInt value, int bit) {
        int offset = bit % CHUNK_BITS;
        int index = bit / CHUNK_BITS;
        if (index < value.length) {
            int chunk = value.digits[index];
            if ((chunk & 1L << offset) != 0L) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * The computed bit length is discarded here.
     */
    public void computeBitLength() {
        bitLength(this);
    }

    /**
     * Whole chunks are moved first with arraycopy, which copes with result and source sharing one
     * array, and the remaining bits are then shifted from the top chunk down. Example: shift 31
     * drops one chunk and then shifts by 1 bit. Only one top chunk is trimmed if it became zero.
     */
    public static void shiftRightBits(BinaryBigInt result, BinaryBigInt source, short shift) {
        int bitShift = shift % CHUNK_BITS;
        int chunkShift = shift / CHUNK_BITS;
        if (chunkShift >= source.length) {
            setZero(result);
            return;
        }
        int sourceLength = source.length;
        int[] sourceDigits = source.digits;
        result.length = sourceLength - chunkShift;
        ensureCapacity(result, result.length);
        System.arraycopy(sourceDigits, chunkShift, result.digits, 0, result.length);
        if (bitShift != 0) {
            int carry = 0;
            int[] resultDigits = result.digits;
            int resultLength = result.length;
            for (int index = resultLength - 1; index > 0; index--) {
                int chunk = resultDigits[index];
                resultDigits[index] = chunk >>> bitShift | carry;
                // The low bitShift bits of this chunk move to the top of the next lower chunk,
                // e.g. with bitShift 1 an odd chunk hands 2^29 down.
                carry = chunk << CHUNK_BITS - bitShift & CHUNK_MASK;
            }
            resultDigits[0] = resultDigits[0] >>> bitShift | carry;
            if (resultLength > 0 && resultDigits[resultLength - 1] == 0) {
                result.length--;
            }
        }
    }

    /**
     * Throws ArithmeticFailure for a negative modulus. For a negative dividend it reduces the
     * magnitude and returns modulus minus that remainder, e.g. -7 mod 5: 7 mod 5 = 2, result 5 - 2
     * = 3.
     */
    public static void remainder(BinaryBigInt result, BinaryBigInt dividend, BinaryBigInt modulus) {
        int dividendBits, modulusBits;
        if (modulus.negative) {
            throw new ArithmeticFailure("Only unsigned mod");
        }
        if (dividend.negative) {
            BinaryBigInt positiveRemainder = new BinaryBigInt();
            BinaryBigInt magnitude = new BinaryBigInt();
            copyInto(magnitude, dividend);
            magnitude.negative = false;
            remainder(positiveRemainder, magnitude, modulus);
            if (isZero(positiveRemainder)) {
                setZero(result);
                return;
            } else {
                subtract(result, modulus, positiveRemainder);
                return;
            }
        }
        copyInto(result, dividend);
        if (compareMagnitude(dividend, modulus) < 0) {
            return;
        }
        // The modulus is shifted up to the dividend's top bit and subtracted wherever it fits,
        // then halved, for shift + 1 rounds. Example: 13 mod 3 with shift 2: 13 - 12 = 1, then 6
        // and 3 do not fit, result 1.
        BinaryBigInt shifted = new BinaryBigInt();
        dividendBits = bitLength(dividend);
        modulusBits = bitLength(modulus);
        int shift = dividendBits - modulusBits;
        shiftLeft(shifted, modulus, shift);
        int remaining = shift;
        while (remaining >= 0) {
            if (compare(result, shifted) >= 0) {
                subtract(result, result, shifted);
            }
            shiftRightBits(shifted, shifted, (short) 1);
            remaining--;
        }
    }

    /**
     * Accepts both the length-0 form and a single zero chunk as zero.
     */
    public static boolean isZero(BinaryBigInt value) {
        if (value.length == 0) {
            return true;
        }
        if (value.length > 1) {
            return false;
        }
        if (value.digits[0] != 0) {
            return false;
        }
        return true;
    }

    public static void setZero(BinaryBigInt target) {
        target.digits[0] = 0;
        target.negative = false;
        target.length = 0;
    }

    /**
     * Grows to size + 18 chunks while keeping the existing chunks; the array never shrinks.
     */
    public static void ensureCapacity(BinaryBigInt target, int size) {
        if (target.digits.length < size) {
            int[] grown = new int[size + 18];
            System.arraycopy(target.digits, 0, grown, 0, target.digits.length);
            target.digits = grown;
        }
    }

    /**
     * Subtracts a signed int. A negative delta adds its magnitude, and a negative target is
     * handled by working on its magnitude and then restoring the sign.
     */
    public static void continueSub(BinaryBigInt target, int delta) {
        if (delta == 0) {
            return;
        }
        if (delta < 0) {
            if (target.negative) {
                target.negative = false;
                subtractMagnitudeInt(target, -delta);
                // subtractMagnitudeInt flags a magnitude that went below the amount, so flipping
                // the flag restores the true sign, with zero kept non-negative. Example: -8 -
                // (-5): 8 - 5 = 3 unflagged, flipped to -3.
                target.negative = !target.negative && !isZero(target);
                return;
            } else {
                addMagnitudeInt(target, -delta);
                return;
            }
        } else if (target.negative) {
            target.negative = false;
            addMagnitudeInt(target, delta);
            target.negative = true;
            return;
        } else {
            subtractMagnitudeInt(target, delta);
        }
    }

    public static void addInt(BinaryBigInt target, int delta) {
        if (delta == 0) {
            return;
        }
        if (delta < 0) {
            if (target.negative) {
                target.negative = false;
                addMagnitudeInt(target, -delta);
                target.negative = true;
                return;
            }
            subtractMagnitudeInt(target, -delta);
            return;
        }
        if (target.negative) {
            target.negative = false;
            subtractMagnitudeInt(target, delta);
            // The same flip as in continueSub applies here: -5 + 8 gives magnitude 5 - 8 = 3
            // flagged negative, and the flip yields +3.
            target.negative = !target.negative && !isZero(target);
        } else {
            addMagnitudeInt(target, delta);
        }
    }

    /**
     * A zero operand just copies the other. With mixed signs, subtractMagnitudes gets the positive
     * operand first and sets the sign itself, e.g. -7 + 3 becomes 3 - 7 = -4.
     */
    public static void add(BinaryBigInt result, BinaryBigInt a, BinaryBigInt b) {
        if (a.length == 0) {
            copyInto(result, b);
            return;
        }
        if (b.length == 0) {
            copyInto(result, a);
            return;
        }
        if (a.negative) {
            if (b.negative) {
                addMagnitudes(result, a, b);
                result.negative = true;
                return;
            } else {
                subtractMagnitudes(result, b, a);
            }
        } else if (b.negative) {
            subtractMagnitudes(result, a, b);
        } else {
            addMagnitudes(result, a, b);
        }
    }

    /**
     * Shifts the magnitude right by one bit, which floors a non-negative value.
     */
    public static void halve(BinaryBigInt result, BinaryBigInt source) {
        shiftRightBits(result, source, (short) 1);
    }

    /**
     * Ignores signs and assumes trimmed lengths, so a longer magnitude is taken to be larger.
     * Chunks are then compared from the top down.
     */
    public static int compareMagnitude(BinaryBigInt a, BinaryBigInt b) {
        int lengthA = a.length;
        int lengthB = b.length;
        if (lengthA < lengthB) {
            return -1;
        }
        if (lengthA > lengthB) {
            return 1;
        }
        int[] digitsA = a.digits;
        int[] digitsB = b.digits;
        for (int index = lengthA - 1; index >= 0; --index) {
            if (digitsA[index] < digitsB[index]) {
                return -1;
            }
            if (digitsA[index] > digitsB[index]) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * When both are negative the magnitudes are compared in reverse order, so -7 < -3.
     */
    public static int compare(BinaryBigInt a, BinaryBigInt b) {
        if (a.length == 0 && b.length == 0) {
            return 0;
        }
        if (a.negative) {
            if (b.negative) {
                return compareMagnitude(b, a);
            }
            return -1;
        }
        if (b.negative) {
            return 1;
        }
        return compareMagnitude(a, b);
    }

    public static void decrement(BinaryBigInt target) {
        BinaryBigInt.continueSub(target, 1);
    }

    /**
     * Passes the larger argument first, because binaryGcd expects larger >= smaller.
     */
    public static void gcd(BinaryBigInt result, BinaryBigInt a, BinaryBigInt b) {
        if (BinaryBigInt.compare(a, b) > 0) {
            binaryGcd(result, a, b);
        } else {
            binaryGcd(result, b, a);
        }
    }

    /**
     * Binary GCD on copies, so the inputs stay untouched. When both are odd it subtracts and
     * halves, since their difference is even. When only one is even it halves that one, and when
     * both are even it halves both and counts a shared factor of two. A swap after each step keeps
     * larger >= smaller, and the loop ends when smaller reaches zero. Example: gcd(12, 8) counts
     * two shared twos and reduces to 3 and 2 and then to 1, giving 1 << 2 = 4.
     */
    public static void binaryGcd(BinaryBigInt result, BinaryBigInt a, BinaryBigInt b) {
        BinaryBigInt larger = new BinaryBigInt();
        BinaryBigInt smaller = new BinaryBigInt();
        copyInto(larger, a);
        copyInto(smaller, b);
        int commonTwos = 0;
        while (smaller.length != 0) {
            if ((larger.digits[0] & 1) != 0) {
                if ((smaller.digits[0] & 1) != 0) {
                    BinaryBigInt swap;
                    BinaryBigInt.subtract(larger, larger, smaller);
                    BinaryBigInt.halve(larger, larger);
                    if (BinaryBigInt.compare(larger, smaller) < 0) {
                        swap = larger;
                        larger = smaller;
                        smaller = swap;
                        continue;
                    }
                    continue;
                }
                BinaryBigInt.halve(smaller, smaller);
                if (BinaryBigInt.compare(larger, smaller) < 0) {
                    BinaryBigInt swap = larger;
                    larger = smaller;
                    smaller = swap;
                    continue;
                }
                continue;
            }
            if ((smaller.digits[0] & 1) != 0) {
                BinaryBigInt.halve(larger, larger);
                if (BinaryBigInt.compare(larger, smaller) < 0) {
                    BinaryBigInt swap = larger;
                    larger = smaller;
                    smaller = swap;
                    continue;
                }
                continue;
            }
            BinaryBigInt.halve(larger, larger);
            BinaryBigInt.halve(smaller, smaller);
            ++commonTwos;
        }
        if (commonTwos > 0) {
            BinaryBigInt.shiftLeft(result, larger, commonTwos);
        } else {
            copyInto(result, larger);
        }
    }

    /**
     * Returns an independent copy with its own chunk array.
     */
    public Object clone() {
        BinaryBigInt copy = new BinaryBigInt();
        BinaryBigInt.copyInto(copy, this);
        return copy;
    }

    public static void increment(BinaryBigInt target) {
        BinaryBigInt.addInt(target, 1);
    }

    /**
     * The product goes into a fresh temporary, so result may be a or b here even though multiply
     * forbids that.
     */
    public static void multiplyMod(BinaryBigInt result, BinaryBigInt a, BinaryBigInt b, BinaryBigInt modulus) {
        BinaryBigInt product = new BinaryBigInt();
        multiply(product, a, b);
        remainder(result, product, modulus);
    }

    /**
     * Full chunks below the top count 30 bits each, and the top chunk is shifted out bit by bit.
     * Example: length 2 with top chunk 5 gives 30 + 3 = 33.
     */
    public static int bitLength(BinaryBigInt value) {
        int bits = 0;
        int size = value.length;
        if (size == 0) {
            return 0;
        }
        bits = (size - 1) * CHUNK_BITS;
        int top = value.digits[size - 1];
        while (top != 0) {
            top >>>= 1;
            ++bits;
        }
        return bits;
    }

    /**
     * Checks only the magnitude; the sign flag is not examined.
     */
    public static boolean isOne(BinaryBigInt value) {
        if (value.length == 1 && value.digits[0] == 1) {
            return true;
        }
        return false;
    }

    /**
     * The shift is narrowed to a short before shifting.
     */
    public static void shiftLeft(BinaryBigInt result, BinaryBigInt source, int shift) {
        BinaryBigInt.shiftLeftBits(result, source, (short) shift);
    }

    public static void shiftRight(BinaryBigInt result, BinaryBigInt source, int shift) {
        BinaryBigInt.shiftRightBits(result, source, (short) shift);
    }

    /**
     * Subtracts a non-negative int from a non-negative magnitude. Amounts of 2^30 or more go
     * through a temporary and subtractMagnitudes. A zero target becomes -amount.
     */
    public static void subtractMagnitudeInt(BinaryBigInt target, int amount) {
        if (amount == 0) {
            return;
        }
        if (amount < 0) {
            throw new ArithmeticFailure("unexpected negative");
        }
        if (amount >= CHUNK_BASE) {
            BinaryBigInt subtrahend = new BinaryBigInt();
            setInt(subtrahend, amount);
            subtractMagnitudes(target, target, subtrahend);
            return;
        }
        if (target.length == 0) {
            target.digits[0] = amount;
            target.length = 1;
            target.negative = true;
            return;
        }
        if (target.negative) {
            throw new ArithmeticFailure("unexpected negative");
        }
        int[] chunks = target.digits;
        int size = target.length;
        // A single chunk smaller than the amount stores the difference flagged negative, e.g. 3 -
        // 5 gives magnitude 2 with negative set.
        if (size == 1) {
            if (amount == chunks[0]) {
                chunks[0] = 0;
                target.length = 0;
                target.negative = false;
            } else if (amount < chunks[0]) {
                chunks[0] -= amount;
            } else {
                chunks[0] = amount - chunks[0];
                target.negative = true;
            }
            return;
        }
        // A trimmed value of two or more chunks is at least 2^30, which exceeds amount, so the
        // sign cannot change. A negative low difference is masked to its 30-bit two's-complement
        // form, e.g. 3 - 5 = -2 becomes 2^30 - 2 with a borrow. The borrow then decrements higher
        // chunks, and one that drops to -1 becomes CHUNK_MASK.
        int low = chunks[0] - amount;
        chunks[0] = low & CHUNK_MASK;
        int borrow = low >= 0 ? 0 : 1;
        int index = 1;
        while (borrow != 0 && index < size) {
            --chunks[index];
            if (chunks[index] >= 0) {
                borrow = 0;
            } else {
                chunks[index] = chunks[index] & CHUNK_MASK;
            }
            ++index;
        }
        while (size > 0 && chunks[size - 1] == 0) {
            --size;
        }
        target.length = size;
    }

    /**
     * Chunks are moved up by arraycopy before the vacated low chunks are zeroed, so when result is
     * source the low chunks are read before they are cleared. Bits are then shifted upward with a
     * carry, and a carry out of the top chunk appends a new chunk.
     */
    public static void shiftLeftBits(BinaryBigInt result, BinaryBigInt source, short shift) {
        if (source.length == 0) {
            setZero(result);
            return;
        }
        int bitShift = shift % CHUNK_BITS;
        int chunkShift = shift / CHUNK_BITS;
        int sourceLength = source.length;
        int[] sourceDigits = source.digits;
        result.length = sourceLength + chunkShift;
        ensureCapacity(result, result.length);
        int[] resultDigits = result.digits;
        System.arraycopy(sourceDigits, 0, resultDigits, chunkShift, sourceLength);
        if (chunkShift > 0) {
            int index = chunkShift - 1;
            while (index >= 0) {
                resultDigits[index] = 0;
                --index;
            }
        }
        if (bitShift != 0) {
            int index;
            int carry = 0;
            int resultLength = result.length;
            for (index = chunkShift; index < resultLength; ++index) {
                int chunk = resultDigits[index];
                resultDigits[index] = (chunk << bitShift | carry) & CHUNK_MASK;
                // The top bitShift bits of the 30-bit chunk carry into the next chunk, e.g. 2^29
                // shifted by 1 leaves 0 and carries 1.
                carry = chunk >>> CHUNK_BITS - bitShift;
            }
            if (carry != 0) {
                result.length = resultLength + 1;
                ensureCapacity(result, result.length);
                result.digits[result.length - 1] = carry;
            }
        }
    }

    public boolean isNegative() {
        return this.negative;
    }

    /**
     * Only the quotient is returned; the remainder goes into a temporary.
     */
    public static void divide(BinaryBigInt quotient, BinaryBigInt dividend, BinaryBigInt divisor) {
        BinaryBigInt.divideAndRemainder(quotient, null, dividend, divisor);
    }

    public static void setOne(BinaryBigInt target) {
        target.digits[0] = 1;
        target.negative = false;
        target.length = 1;
    }

    /**
     * Throws ArithmeticFailure on a zero divisor. If |dividend| < |divisor|, the quotient is zero
     * and the remainder is a copy of the dividend. Null outputs are replaced by temporaries.
     * Otherwise long division builds the quotient from its top bit down, doubling it each round
     * and setting its low bit when the shifted divisor fits. Example: 13 / 3 tries 12, 6, 3 and
     * gives quotient 4, remainder 1.
     */
    public static void divideAndRemainder(BinaryBigInt quotient, BinaryBigInt remainder, BinaryBigInt dividend, BinaryBigInt divisor) {
        int shift;
        if (divisor.length == 0) {
            throw new ArithmeticFailure("divide by zero");
        }
        if (compareMagnitude(dividend, divisor) < 0) {
            if (remainder != null) {
                copyInto(remainder, dividend);
            }
            if (quotient != null) {
                setZero(quotient);
            }
            return;
        }
        if (quotient == null) {
            quotient = new BinaryBigInt();
        }
        if (remainder == null) {
            remainder = new BinaryBigInt();
        }
        BinaryBigInt shifted = new BinaryBigInt();
        copyInto(remainder, dividend);
        remainder.negative = false;
        setZero(quotient);
        int dividendBits = bitLength(dividend);
        int divisorBits = bitLength(divisor);
        shiftLeft(shifted, divisor, shift = dividendBits - divisorBits);
        shifted.negative = false;
        while (shift >= 0) {
            // While the quotient is still zero, doubling would change nothing, so the first
            // fitting round starts it at 1.
            if (quotient.length == 0) {
                if (BinaryBigInt.compareMagnitude(remainder, shifted) >= 0) {
                    BinaryBigInt.setOne(quotient);
                    BinaryBigInt.subtract(remainder, remainder, shifted);
                }
            } else {
                BinaryBigInt.twice(quotient, quotient);
                if (BinaryBigInt.compareMagnitude(remainder, shifted) >= 0) {
                    quotient.digits[0] = quotient.digits[0] | 1;
                    BinaryBigInt.subtract(remainder, remainder, shifted);
                }
            }
            BinaryBigInt.halve(shifted, shifted);
            --shift;
        }
        // Signs follow truncated division: the quotient is negative when the signs differ, and the
        // remainder takes the dividend's sign, e.g. -7 / 2 gives -3 remainder -1.
        quotient.negative = dividend.negative ^ divisor.negative;
        remainder.negative = dividend.negative;
    }

    /**
     * Computes |a| - |b| with the sign taken from the magnitude comparison, swapping the operands
     * when |a| < |b|; equal magnitudes give zero.
     */
    public static void subtractMagnitudes(BinaryBigInt result, BinaryBigInt a, BinaryBigInt b) {
        BinaryBigInt swap;
        int order = BinaryBigInt.compareMagnitude(a, b);
        switch (order) {
            case 0: {
                BinaryBigInt.setZero(result);
                return;
            }
            case -1: {
                swap = a;
                a = b;
                b = swap;
                result.negative = true;
                break;
            }
            case 1: {
                result.negative = false;
            }
        }
        int lengthA = a.length;
        int lengthB = b.length;
        int[] digitsA = a.digits;
        int[] digitsB = b.digits;
        BinaryBigInt.ensureCapacity(result, a.length);
        int[] resultDigits = result.digits;
        int borrow = 0;
        int index = 0;
        while (index < lengthB) {
            // Each chunk difference lies between -2^30 and 2^30 - 1, so masking gives the borrowed
            // value, e.g. 0 - 1 becomes 2^30 - 1 with a borrow of 1.
            borrow = digitsA[index] - digitsB[index] - (borrow != 0 ? 1 : 0);
            resultDigits[index] = borrow & CHUNK_MASK;
            borrow = borrow >= 0 ? 0 : 1;
            ++index;
        }
        // The borrow keeps decrementing a's higher chunks until one stays non-negative.
        while (borrow != 0 && index < lengthA) {
            borrow = resultDigits[index] = digitsA[index] - 1;
            if (borrow >= 0) {
                borrow = 0;
            } else {
                resultDigits[index] = resultDigits[index] & CHUNK_MASK;
            }
            ++index;
        }
        // Chunks the borrow never reached are copied unchanged, and the length is then trimmed of
        // leading zero chunks.
        if (a.length > index) {
            System.arraycopy(digitsA, index, resultDigits, index, a.length - index);
        }
        index = a.length;
        while (index > 0 && resultDigits[index - 1] == 0) {
            --index;
        }
        result.length = index;
    }

    /**
     * 0 - b copies b with its sign flipped. The other cases reduce to magnitudes: (-a) - (-b) =
     * |b| - |a|, (-a) - b = -(|a| + |b|), and a - (-b) = |a| + |b|.
     */
    public static void subtract(BinaryBigInt result, BinaryBigInt a, BinaryBigInt b) {
        if (a.length == 0) {
            BinaryBigInt.copyInto(result, b);
            if (b.length > 0) {
                result.negative = !b.negative;
            }
            return;
        }
        if (b.length == 0) {
            BinaryBigInt.copyInto(result, a);
            return;
        }
        if (a.negative) {
            if (b.negative) {
                BinaryBigInt.subtractMagnitudes(result, b, a);
            } else {
                BinaryBigInt.addMagnitudes(result, b, a);
                result.negative = true;
            }
            return;
        }
        if (b.negative) {
            BinaryBigInt.addMagnitudes(result, a, b);
        } else {
            BinaryBigInt.subtractMagnitudes(result, a, b);
        }
    }

    // Barrett reduction of a * b, using a reciprocal from computeReciprocal
    public static void barrettMultiplyMod(BinaryBigInt result, BinaryBigInt a, BinaryBigInt b, BinaryBigInt modulus,
            BinaryBigInt reciprocal, short shift) {
        // With shift = k + 1 from computeReciprocal, the quotient estimate is ((a*b >> k) *
        // floor(2^2k / m)) >> k. Every step floors, so for non-negative inputs the estimate never
        // exceeds the true quotient and the result starts non-negative. The modulus may be
        // subtracted at most three times before ArithmeticFailure is thrown.
        BinaryBigInt product = new BinaryBigInt();
        BinaryBigInt estimate = new BinaryBigInt();
        BinaryBigInt quotient = new BinaryBigInt();
        BinaryBigInt scaled = new BinaryBigInt();
        multiply(product, a, b);
        shiftRight(scaled, product, shift - 1);
        multiply(estimate, scaled, reciprocal);
        shiftRight(quotient, estimate, shift - 1);
        multiply(estimate, modulus, quotient);
        subtract(result, product, estimate);
        int corrections = 0;
        while (compare(result, modulus) >= 0) {
            if (corrections++ > 2) {
                throw new ArithmeticFailure("modulo reciprocal failed");
            }
            subtract(result, result, modulus);
        }
    }

    // Writes the magnitude big-endian, right-aligned and zero-padded, into the buffer
    public int toBytes(byte[] out) {
        // Bytes are produced from the least significant end by taking 8 bits at bitOffset in the
        // current chunk. A byte that straddles a chunk boundary takes its high bits from the next
        // chunk. Example: at offset 24 it takes 6 bits, then the low 2 bits of the next chunk
        // shifted left by 6. The sign is not written, and a zero value writes only padding and
        // returns 0.
        int byteCount = byteLength();
        if (out.length < byteCount) {
            throw new ArithmeticFailure("into-binary buffer too small");
        }
        int index = 0;
        int bitOffset = 0;
        for (int pos = byteCount - 1; pos >= 0; pos--) {
            int value = (int) (digits[index] >>> bitOffset & 0xffL);
            bitOffset += 8;
            if (bitOffset >= CHUNK_BITS) {
                bitOffset -= CHUNK_BITS;
                index++;
                if (bitOffset > 0 && index < length) {
                    value = (int) (value | digits[index] << 8 - bitOffset & 0xffL);
                }
            }
            out[pos + out.length - byteCount] = (byte) value;
        }
        if (out.length > byteCount) {
            for (int pos = 0; pos < out.length - byteCount; pos++) {
                out[pos] = 0;
            }
        }
        return byteCount;
    }

    public void copyFrom(Object source) {
        copyInto(this, (BinaryBigInt) source);
    }

    /**
     * The early return for self-copy is needed because allocating a fresh array first would wipe
     * the source's chunks. Otherwise the target gets its own array of the source's capacity, so
     * the two never share chunks.
     */
    protected static void copyInto(BinaryBigInt target, BinaryBigInt source) {
        if (target == source) {
            return;
        }
        target.digits = new int[source.digits.length];
        target.negative = source.negative;
        target.length = source.length;
        if (source.length > 0) {
            System.arraycopy(source.digits, 0, target.digits, 0, source.length);
        }
    }

    /**
     * Rounds the bit length up to whole bytes, e.g. 33 bits need 5 bytes.
     */
    public int byteLength() {
        return (bitLength(this) + 7) / 8;
    }

    public static boolean isOdd(BinaryBigInt value) {
        if (value.length > 0 && (value.digits[0] & 1) == 1) {
            return true;
        }
        return false;
    }

    // Square-and-multiply over the exponent bits, reducing with Barrett reduction
    public static void modPow(BinaryBigInt result, BinaryBigInt base, BinaryBigInt exponent, BinaryBigInt modulus) {
        // power holds base^(2^bit) mod modulus and is squared each round. It is multiplied into
        // result for every set exponent bit, with bit 0 handled by the starting value. Example:
        // exponent 5 (binary 101) starts at base, squares to base^2 and then base^4, and
        // multiplies in base^4 to give base^5.
        BinaryBigInt reciprocal = new BinaryBigInt();
        BinaryBigInt power = new BinaryBigInt();
        remainder(power, base, modulus);
        int exponentBits = bitLength(exponent);
        if ((exponent.digits[0] & 1) != 0) {
            remainder(result, base, modulus);
        } else {
            setOne(result);
        }
        // The reciprocal depends only on the modulus, so it is computed once and reused for every
        // reduction.
        int shift = computeReciprocal(reciprocal, modulus);
        for (int bit = 1; bit < exponentBits; bit++) {
            barrettMultiplyMod(power, power, power, modulus, reciprocal, (short) shift);
            if (testBit(exponent, bit)) {
                barrettMultiplyMod(result, result, power, modulus, reciprocal, (short) shift);
            }
        }
    }

    // Stores 2^(2k) / modulus in reciprocal, k being the modulus bit length, and returns k + 1
    public static int computeReciprocal(BinaryBigInt reciprocal, BinaryBigInt modulus) {
        // Example: modulus 5 has k = 3, so 2^6 / 5 = 12 is stored and 4 is returned.
        BinaryBigInt scale = new BinaryBigInt();
        setOne(scale);
        int bits = bitLength(modulus);
        shiftLeft(scale, scale, 2 * bits);
        divideAndRemainder(reciprocal, null, scale, modulus);
        return bits + 1;
    }

    // Reads an unsigned big-endian byte array
    protected void setBytes(byte[] bytes) {
        negative = false;
        // Reserves ceil(bytes * 8 / 30) chunks, e.g. 4 bytes = 32 bits need 2 chunks.
        length = (bytes.length * 8 + CHUNK_BITS - 1) / CHUNK_BITS;
        ensureCapacity(this, length);
        int index = 0;
        digits[index] = 0;
        int bitOffset = 0;
        for (int pos = bytes.length - 1; pos >= 0; pos--) {
            int value = bytes[pos] & 0xff;
            // Bytes come from the least significant end. The mask keeps only the bits that fit the
            // current chunk, and any overflow bits start the next chunk. Example: at offset 24 the
            // low 6 bits stay and the top 2 become value >>> 6.
            digits[index] |= value << bitOffset & CHUNK_MASK;
            bitOffset += 8;
            if (bitOffset >= CHUNK_BITS) {
                index++;
                digits[index] = 0;
                bitOffset -= CHUNK_BITS;
                if (bitOffset > 0) {
                    digits[index] = value >>> 8 - bitOffset;
                }
            }
        }
        // Trailing zero chunks, including those from leading zero bytes, are trimmed so the top
        // chunk is non-zero.
        while (length > 0 && digits[length - 1] == 0) {
            length--;
        }
    }

    /**
     * Adds a non-negative int to a non-negative magnitude, and a zero target simply takes the
     * amount. One extra chunk is reserved first so a final carry can be written. The long sum
     * avoids int overflow, since chunk plus amount can reach almost 3 * 2^30, giving a carry of up
     * to 2.
     */
    public static void addMagnitudeInt(BinaryBigInt target, int amount) {
        if (amount == 0) {
            return;
        }
        if (amount < 0) {
            throw new ArithmeticFailure("unexpected negative");
        }
        if (target.length == 0) {
            setInt(target, amount);
            return;
        }
        if (target.negative) {
            throw new ArithmeticFailure("unexpected negative");
        }
        ensureCapacity(target, target.length + 1);
        int[] chunks = target.digits;
        long sum = (long) chunks[0] + amount;
        chunks[0] = (int) (sum & CHUNK_MASK);
        int carry = (int) (sum >>> CHUNK_BITS);
        int index = 1;
        int size = target.length;
        for (; carry > 0 && index < size; index++) {
            long next = chunks[index] + carry;
            if (next < CHUNK_BASE) {
                chunks[index] = (int) next;
                carry = 0;
            } else {
                chunks[index] = (int) (next & CHUNK_MASK);
                carry = (int) (next >>> CHUNK_BITS);
            }
        }
        if (carry > 0) {
            chunks[index] = carry;
            target.length++;
        }
    }

    /**
     * a is swapped to be the longer operand, so the loops can run over b's chunks and then over
     * a's remaining chunks.
     */
    public static void addMagnitudes(BinaryBigInt result, BinaryBigInt a, BinaryBigInt b) {
        if (a.length < b.length) {
            BinaryBigInt swap = a;
            a = b;
            b = swap;
        }
        int lengthA = a.length;
        int lengthB = b.length;
        int[] digitsA = a.digits;
        int[] digitsB = b.digits;
        result.length = lengthA;
        ensureCapacity(result, result.length);
        result.negative = false;
        int[] resultDigits = result.digits;
        int carry = 0;
        int index;
        for (index = 0; index < lengthB; index++) {
            int sum = digitsA[index] + digitsB[index] + (carry != 0 ? 1 : 0);
            resultDigits[index] = sum & CHUNK_MASK;
            carry = sum < CHUNK_BASE ? 0 : 1;
        }
        // A chunk equal to CHUNK_MASK plus the carry wraps to 0 and keeps the carry going.
        for (; carry != 0 && index < lengthA; index++) {
            int sum = digitsA[index] + 1;
            if (sum < CHUNK_BASE) {
                resultDigits[index] = sum;
                carry = 0;
            } else {
                resultDigits[index] = sum & CHUNK_MASK;
            }
        }
        if (a.length > index) {
            System.arraycopy(digitsA, index, resultDigits, index, lengthA - index);
        }
        // A carry out of the top appends a chunk holding 1.
        if (carry != 0) {
            result.length++;
            ensureCapacity(result, result.length);
            result.digits[index] = 1;
        }
    }

    /**
     * Schoolbook multiplication. Result chunks are zeroed before the operands are read, so result
     * aliasing a or b throws ArithmeticFailure. Trimmed inputs of la and lb chunks give a product
     * of la + lb or la + lb - 1 chunks, so a single trim is made.
     */
    public static void multiply(BinaryBigInt result, BinaryBigInt a, BinaryBigInt b) {
        if (result != a && result != b) {
            int[] digitsA = a.digits;
            int[] digitsB = b.digits;
            int lengthA = a.length;
            int lengthB = b.length;
            if (lengthA != 0 && lengthB != 0) {
                result.negative = a.negative ^ b.negative;
                result.length = a.length + b.length;
                ensureCapacity(result, result.length);
                int[] resultDigits = result.digits;
                int resultLength = result.length;
                for (int index = resultLength - 1; index >= 0; index--) {
                    resultDigits[index] = 0;
                }
                for (int i = 0; i < lengthA; i++) {
                    long carry = 0L;
                    long factor = digitsA[i];
                    int position = i;
                    for (int j = 0; j < lengthB; j++) {
                        // Chunk times chunk is below 2^60, so with the carry and the existing
                        // chunk the sum fits in a long.
                        long sum = resultDigits[position] + (digitsB[j] * factor + carry);
                        carry = sum >>> CHUNK_BITS;
                        resultDigits[position++] = (int) sum & CHUNK_MASK;
                    }
                    // Plain assignment works here because position i + lb has not been written by
                    // any earlier row.
                    resultDigits[position] = (int) carry;
                }
                if (resultDigits[resultLength - 1] == 0) {
                    result.length--;
                }
                return;
            }
            setZero(result);
            return;
        }
        throw new ArithmeticFailure("Result must not be either Parameter ( a or b )");
    }

    public static void twice(BinaryBigInt result, BinaryBigInt source) {
        shiftLeftBits(result, source, (short) 1);
    }

    /**
     * Creates zero with an 18-chunk capacity; subclasses or same-package code obtain instances
     * through it.
     */
    protected BinaryBigInt() {
        this.digits = new int[18];
        this.length = 0;
        this.negative = false;
    }
}
