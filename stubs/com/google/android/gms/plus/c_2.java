// Stand-in for Play services' Plus under its obfuscated name; a_2 is PlusOptions. Same members as Plus.
package com.google.android.gms.plus;

public class c_2 extends Plus {
    public static class a_2 extends PlusOptions {
    }
}
