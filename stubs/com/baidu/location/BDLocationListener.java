// Stand-in for Baidu location's BDLocationListener: receives each fix, null when none can come; see README.
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
