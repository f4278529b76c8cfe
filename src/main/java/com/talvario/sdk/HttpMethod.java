/*
 * Names the two HTTP request methods, GET and POST.
 */
package com.talvario.sdk;

public enum HttpMethod {
    GET,
    POST
}
