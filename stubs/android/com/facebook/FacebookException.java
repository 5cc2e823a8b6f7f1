// Stand-in for com.facebook.FacebookException (Facebook SDK).
package com.facebook;

/**
 * No message constructor, unlike the SDK's.
 */
public class FacebookException extends RuntimeException {
}
