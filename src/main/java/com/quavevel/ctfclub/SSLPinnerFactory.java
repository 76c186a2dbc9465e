/*
 * Gives React Native's network module an OkHttp client that keeps the provider's default builder
 * settings and adds certificate pinning for three wildcard host patterns.
 */
package com.quavevel.ctfclub;

import com.facebook.react.modules.network.OkHttpClientFactory;
import com.facebook.react.modules.network.OkHttpClientProvider;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

public class SSLPinnerFactory implements OkHttpClientFactory {
    @Override
    public OkHttpClient createNewNetworkModuleClient() {
        // Each leading wildcard matches exactly one subdomain label, so a host matching a pattern
        // fails unless its chain has a key with the listed hash, while other hosts stay unpinned.
        CertificatePinner certificatePinner = new CertificatePinner.Builder()
                .add("*.shop-portal.example", "sha256/B3bISqZwht/pOKs27lvgvRUGEbfk9RAx5v64kQDfSkY=")
                .add("*.docs-host.example", "sha256/k+i/cslHAsLBaRPKCuFLkTlamSkKn2S5vbJ+aU5N36g=")
                .add("*.points-service.example", "sha256/u2P0WJveUEIuTZkaJnPBYDb0sWD6MU1R5jxr9SaxFVk=")
                .build();
        return OkHttpClientProvider.createClientBuilder()
                .certificatePinner(certificatePinner)
                .build();
    }
}
