/*
 * Single-method callback through which NcrEvent instances are handed to a receiver.
 */
package jp.lorlevik.fluctsdk.internal.event;

public interface NcrEventListener {
    void onNcrEvent(NcrEvent event);
}
