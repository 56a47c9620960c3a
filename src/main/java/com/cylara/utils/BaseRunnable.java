/*
 * Declares an empty abstract Runnable for package-private tasks to extend.
 */
package com.cylara.utils;

abstract class BaseRunnable implements Runnable {
}
