/*
 * Lets a GpsFragment refuse a tapped option: returning false keeps the list open.
 */
package gpsoptions;

public interface GpsOptionListener {
    boolean canSelect(GpsOption option);
}
