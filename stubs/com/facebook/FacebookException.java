// Stand-in for the Facebook SDK's com.facebook.FacebookException (a sign-in service, not rebuilt here): the type a
// login callback's onError takes; the stand-in's login never fails this way.
package com.facebook;

/**
 * A Facebook SDK failure.
 */
public class FacebookException extends RuntimeException {
}
