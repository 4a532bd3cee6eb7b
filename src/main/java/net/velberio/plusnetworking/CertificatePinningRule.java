/*
 * Pairs a host pattern with the pin strings accepted for matching hosts, stored unchanged.
 */
package net.velberio.plusnetworking;

public class CertificatePinningRule {
    final String hostPattern;
    final String[] pins;

    public CertificatePinningRule(String hostPattern, String... pins) {
        this.hostPattern = hostPattern;
        this.pins = pins;
    }
}
