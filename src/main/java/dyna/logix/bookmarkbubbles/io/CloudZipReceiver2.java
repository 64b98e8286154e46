package dyna.logix.bookmarkbubbles.io;

/**
 * Separate receiver class that reuses all behaviour of CloudZipReceiver.
 */
public class CloudZipReceiver2 extends CloudZipReceiver {
    //nothing special here, all from CloudZipReceiver
}
