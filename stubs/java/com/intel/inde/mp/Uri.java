// Stand-in for com.intel.inde.mp.Uri of the Intel INDE Media Pack, which is not available here:
// the library's own wrapper of a file path or uri string (not android.net.Uri).
package com.intel.inde.mp;

public class Uri {
    private final String uri;

    public Uri(String uri) {
        this.uri = uri;
    }

    public String getString() {
        return uri;
    }
}
