package com.adventnet.authentication;

/**
 * Stand-in for the served application's credential class, which can't be had here. The
 * authenticator only passes instances on, so it has no members of its own.
 */
public class Credential {
}
