// Stand-in for the Facebook SDK 3.x's HttpMethod.
package com.facebook;

public enum HttpMethod {
    GET, POST
}
