/*
 * Transaction-ID mismatches raised as IfsException under the error code
 * TRANSACTION_ID_MISMATCH_ERROR, always with a translatable text and optionally a cause.
 */
package ifs.fnd.base;

public class TransactionIdMismatchException extends IfsException {
    public TransactionIdMismatchException(FndTranslatableText msg, String... params) {
        super("TRANSACTION_ID_MISMATCH_ERROR", msg, params);
    }

    public TransactionIdMismatchException(Throwable cause, FndTranslatableText msg, String... params) {
        super(cause, "TRANSACTION_ID_MISMATCH_ERROR", msg, params);
    }
}
