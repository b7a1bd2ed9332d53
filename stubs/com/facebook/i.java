// Stand-in for Facebook's FacebookException under its obfuscated name.
package com.facebook;

public class i extends FacebookException {
}
