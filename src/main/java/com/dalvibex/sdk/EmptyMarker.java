/*
 * Declares a package-private class with no fields or methods.
 */
package com.dalvibex.sdk;

class EmptyMarker 
{
}
