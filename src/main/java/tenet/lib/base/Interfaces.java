/*
 * Holds OnLoad, a callback receiving a loaded value and a Throwable.
 */
package tenet.lib.base;

public interface Interfaces {
    interface OnLoad<V> {
        void onLoad(V value, Throwable e);
    }
}
