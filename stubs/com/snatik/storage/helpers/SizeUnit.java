// Stand-in for the third-party storage library's size units (com.snatik.storage); a working
// replacement, not the library's code.
package com.snatik.storage.helpers;

public enum SizeUnit {
    B(1L), KB(1L << 10), MB(1L << 20), GB(1L << 30), TB(1L << 40);

    private final long inBytes;

    SizeUnit(long inBytes) {
        this.inBytes = inBytes;
    }

    public long inBytes() {
        return inBytes;
    }
}
