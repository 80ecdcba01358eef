// Stand-in for Firebase Auth's AuthResult, which no registry here serves: the type that a sign-in task carries.
package com.google.firebase.auth;

public class AuthResult {
}
