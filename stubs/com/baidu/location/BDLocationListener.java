// Stand-in for the Baidu location SDK (com.baidu.location.BDLocationListener, shrunk method a =
// the SDK's onReceiveLocation): receives each reading.
package com.baidu.location;

public interface BDLocationListener {
    void a(BDLocation location);
}
