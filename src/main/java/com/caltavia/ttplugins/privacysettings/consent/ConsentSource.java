package com.caltavia.ttplugins.privacysettings.consent;

/** Where a consent state came from: the server, the cache, an implicit default, or the user. */
public enum ConsentSource {
    Server,
    Cache,
    DefaultImplicit,
    User
}
