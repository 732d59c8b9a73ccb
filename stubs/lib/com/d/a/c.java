// Stand-in for the chat file store's upload callback (com.d.a.c, kept under its short names):
// a(long, long) is progress in bytes, a(JSONObject) the server's answer, a(Exception) a failure.
package com.d.a;

import org.json.JSONObject;

public interface c {
    void a(long current, long total);

    void a(JSONObject response);

    void a(Exception ex);
}
