/*
 * Declares an empty abstract base class with no fields or methods.
 */
package com.cylara.acsdk.media;

public abstract class BaseMediaFilter {
}
