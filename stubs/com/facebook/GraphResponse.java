// Stand-in for Facebook's GraphResponse: the callers only receive it.
package com.facebook;

public class GraphResponse {
}
