/*
 * Empty abstract base type in this package; it declares no members.
 */
package app.notch;

abstract class NotchBase {
}
