/*
 * Holds an IPv4 address in dotted form and rejects bad input at construction with one of two
 * checked exceptions; toString returns the same text.
 */
package veltafen;

/**
 * An IPv4 address, validated when it is made.
 */
public class IP {

    private final String address;

    public IP(String address) throws IPOutOfRangeException, IPNoValidAddressException {
        // Null, or anything other than four dot-separated groups of one to three digits such as
        // "192.168.0", fails here.
        if (address == null || !address.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            throw new IPNoValidAddressException("Not a valid IP address: " + address + "!");
        }
        for (String part : address.split("\\.")) {
            if (Integer.parseInt(part) > 255) {
                throw new IPOutOfRangeException("IP address out of range: " + address + "!");
            }
        }
        this.address = address;
    }

    @Override
    public String toString() {
        return address;
    }

    public static class IPOutOfRangeException extends Exception {

        public IPOutOfRangeException(String message) {
            super(message);
        }
    }

    public static class IPNoValidAddressException extends Exception {

        public IPNoValidAddressException(String message) {
            super(message);
        }
    }
}
