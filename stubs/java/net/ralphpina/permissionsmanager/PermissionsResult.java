// Stand-in for the permissions manager library (not served): the answer to a permission request.
package net.ralphpina.permissionsmanager;

public class PermissionsResult {

    private final boolean mGranted;

    PermissionsResult(boolean granted) {
        mGranted = granted;
    }

    public boolean isGranted() {
        return mGranted;
    }
}
