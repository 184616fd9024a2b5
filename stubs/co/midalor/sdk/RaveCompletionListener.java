/*
 * Stand-in for the sign-in SDK's completion callback (its service is not part of this project):
 * null on success.
 */
package co.midalor.sdk;

public interface RaveCompletionListener {
    void onComplete(RaveException exception);
}
