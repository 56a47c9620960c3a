// Stand-in for androidx.window's DisplayFeature (library not served): a feature of the display, e.g. a fold.
package androidx.window.layout;

public interface DisplayFeature {
}
