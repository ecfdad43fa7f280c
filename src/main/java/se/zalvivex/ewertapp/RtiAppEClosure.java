/*
 * Empty package-private class with no members or behaviour.
 */
package se.zalvivex.ewertapp;

class RtiAppEClosure {}
