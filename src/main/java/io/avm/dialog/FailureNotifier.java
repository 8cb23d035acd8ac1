package io.avm.dialog;

// Reports a config-fetch failure to ConfigListener, on the main handler.
public final class FailureNotifier implements Runnable {
    @Override
    public final void run() {
        // All-null arguments signal failure to the listener.
        ConfigListener.onConfig(null, null, null);
    }
}
