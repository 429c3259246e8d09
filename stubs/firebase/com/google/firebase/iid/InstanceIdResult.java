// Stand-in for Firebase's com.google.firebase.iid.InstanceIdResult: the answer to a token request.
package com.google.firebase.iid;

public interface InstanceIdResult {

    /**
     * Firebase's also has getId(); here only getToken().
     */
    String getToken();
}
