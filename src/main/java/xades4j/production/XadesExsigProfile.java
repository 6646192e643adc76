/*
 * Keeps a keying data provider and a signer class; newSigner builds a fresh signer of that class
 * on each call through its public constructor taking a KeyingDataProvider, and fails with
 * NoSuchMethodException without one.
 */
package xades4j.production;

import xades4j.providers.KeyingDataProvider;

public class XadesExsigProfile {
    private final KeyingDataProvider keyingDataProvider;
    private final Class<? extends XadesExsigSigner> signerClass;

    public XadesExsigProfile(KeyingDataProvider keyingDataProvider, Class<? extends XadesExsigSigner> signerClass) {
        this.keyingDataProvider = keyingDataProvider;
        this.signerClass = signerClass;
    }

    public XadesExsigSigner newSigner() throws Exception {
        return signerClass.getConstructor(KeyingDataProvider.class).newInstance(keyingDataProvider);
    }
}
