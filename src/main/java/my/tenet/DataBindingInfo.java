/*
 * Declares an empty public class with no fields or methods.
 */
package my.tenet;

public class DataBindingInfo {
}
