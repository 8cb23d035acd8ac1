package io.avm.dialog;

// The prompt's strings stand behind their indices and are not kept here: every lookup gives an
// empty string, so the remote prompt fails closed (no host, no key names, no expected values).
public final class StringTable {
    private StringTable() {}

    public static String getString(int index) {
        return "";
    }
}
