/* Stand-in for Chilkat's native library (commercial, licensed): the app loads it at start, and the
   Java stand-in in stubs/java/com/chilkatsoft needs nothing from it. */
int chilkat_stub_loaded(void) { return 1; }
