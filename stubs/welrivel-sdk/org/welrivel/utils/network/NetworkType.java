// Replacement for the missing SIP phone SDK (own code written from MyCallFragment's calls only).
package org.welrivel.utils.network;

/** Networks the phone may use. */
public enum NetworkType {
    ANY
}
