// Stand-in for Firebase Auth's FirebaseUser, which no registry here serves: an account of the sign-in service.
package com.google.firebase.auth;

public class FirebaseUser {

    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
