/*
 * Stand-in for the sign-in SDK's error (its service is not part of this project): a code and a
 * message.
 */
package co.midalor.sdk;

public class RaveException extends Exception {
    private final int errorCode;

    public RaveException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
