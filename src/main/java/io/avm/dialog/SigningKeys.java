package io.avm.dialog;

// The public key that signed configs are verified against. None is kept here, so no envelope
// verifies and the prompt fails closed.
public final class SigningKeys {
    private SigningKeys() {}

    public static final String publicKey = "";
}
