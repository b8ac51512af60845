// Stand-in for Chilkat's zip component (commercial, licensed, not served): progress callbacks.
package com.chilkatsoft;

public class CkZipProgress {

    public boolean AbortCheck() {
        return false;
    }

    public boolean PercentDone(int pctDone) {
        return false;
    }
}
