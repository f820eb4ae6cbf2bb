/*
 * The two environments a client can be initialised for; the tests use SANDBOX.
 */
package com.lorredex.push.config;

public enum Environment {
    SANDBOX, PRODUCTION
}
