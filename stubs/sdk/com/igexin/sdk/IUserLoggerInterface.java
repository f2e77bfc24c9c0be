// Stand-in for the Getui push SDK's logger callback, which is not served here:
// only the member that the app calls.
package com.igexin.sdk;

public interface IUserLoggerInterface {
    void log(String s);
}
