package com.appnexus.opensdk;

/**
 * Stand-in for another ad SDK's ad listener, which is not rebuilt: a is expand, b collapse and c
 * click.
 */
public interface f {
    void a(h view);

    void b(h view);

    void c(h view);
}
