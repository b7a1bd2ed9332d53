// Stand-in for Facebook's GraphResponse under its obfuscated name; the responses GraphRequest hands out are of this class.
package com.facebook;

public class s extends GraphResponse {
}
