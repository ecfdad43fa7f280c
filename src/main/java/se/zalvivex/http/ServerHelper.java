/*
 * Declares an empty package-private class with no members or behavior.
 */
package se.zalvivex.http;

class ServerHelper
{
}
