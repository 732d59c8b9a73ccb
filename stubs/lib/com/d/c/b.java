// Stand-in for the chat file store's upload options (com.d.c.b, kept under its short names).
// The caller sets g; this upload client sends the file the same way whatever its value.
package com.d.c;

public class b {

    public int g;
}
