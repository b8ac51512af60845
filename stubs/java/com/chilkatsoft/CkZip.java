// Stand-in for Chilkat's zip component (commercial, licensed, not served). UnlockComponent is the
// licence check: this stand-in has no licence and always refuses, so nothing past it unpacks.
package com.chilkatsoft;

import java.io.File;

public class CkZip {

    public boolean UnlockComponent(String unlockCode) {
        return false;
    }

    public boolean OpenZip(String path) {
        return new File(path).isFile();
    }

    public void SetPassword(String password) {
    }

    public void put_EventCallbackObject(CkZipProgress progress) {
    }

    /** Returns the number of files unzipped: none without a licence. */
    public int Unzip(String dirPath) {
        return 0;
    }
}
