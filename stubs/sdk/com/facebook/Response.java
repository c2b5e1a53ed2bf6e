/* Stand-in for the Facebook SDK 3 response of a request (see Request); it carries nothing. */
package com.facebook;

/**
 * Has no error or graph object, unlike the SDK's Response.
 */
public class Response {
}
