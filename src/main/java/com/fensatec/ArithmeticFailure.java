package com.fensatec;

/**
 * Thrown by BinaryBigInt when an operation cannot be carried out.
 */
public class ArithmeticFailure extends RuntimeException {

    public ArithmeticFailure(String message) {
        super(message);
    }
}
