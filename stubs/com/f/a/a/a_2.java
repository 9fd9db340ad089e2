// Stand-in for the Toutiao usage-report SDK (AppLog) under its shrunk name com.f.a.a.a_2: the
// start settings the app hands the SDK, its channel (WE) and its app id (agt).
package com.f.a.a;

public interface a_2 {
    String WE();

    int agt();
}
