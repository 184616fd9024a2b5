/*
 * Stand-in for the sign-in SDK's user (its service is not part of this project).
 */
package co.midalor.sdk.core;

public interface RaveUser {
    String getEmail();

    String getFacebookId();
}
