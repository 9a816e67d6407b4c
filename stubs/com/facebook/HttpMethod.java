// Stand-in for the Facebook SDK, whose services can't be reached here (see README.md).
package com.facebook;

/** Stand-in for the Facebook SDK: the method of a Graph request. */
public enum HttpMethod {
    GET
}
