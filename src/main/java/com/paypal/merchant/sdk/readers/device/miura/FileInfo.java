/*
 * Mutable name and byte content, both null until set; the array is stored by reference.
 */
package com.paypal.merchant.sdk.readers.device.miura;

/**
 * A named file exchanged with the terminal (key material, certificates).
 */
public class FileInfo {
    private String name;
    private byte[] content;

    public FileInfo() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    @Override
    public String toString() {
        // A null content prints as 0 bytes, so "keys.bin (0 bytes)" appears before content is set;
        // a null name prints as "null".
        return name + " (" + (content == null ? 0 : content.length) + " bytes)";
    }
}
