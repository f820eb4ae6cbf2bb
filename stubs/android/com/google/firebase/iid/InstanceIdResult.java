// Stand-in for Firebase's InstanceIdResult (see README: Firebase can't be reached here).
package com.google.firebase.iid;

/**
 * Firebase's version also has getId(); this stub has only getToken().
 */
public interface InstanceIdResult {
    String getToken();
}
