/*
 * Holds one command frame as class, instruction, length, data and a trailing byte. It is either
 * parsed from raw bytes or built from fields into a raw array laid out as cla, ins, lc, data, le.
 * When the instruction byte is even, the data is also wrapped as a response payload.
 */
package com.paypal.merchant.sdk.readers.device.miura;

class Apdu {
    private byte cla;
    private byte ins;
    private byte lc;
    // Data field
    private byte[] data;
    private byte le;
    private ApduPayload responseData;
    private byte[] raw;

    public byte[] getData() {
        return data;
    }

    public ApduPayload getResponseData() {
        return responseData;
    }

    public Apdu(byte[] bytes) {
        this.raw = bytes;
        parse();
    }

    private void parse() {
        if (raw.length < 5) {
            throw new IllegalArgumentException("apdu must be at least 2 bytes long");
        }
        cla = raw[0];
        ins = raw[1];
        lc = raw[2];
        // Masking reads lc as unsigned, so 0x80 gives a data length of 128 rather than -128.
        int dataLength = lc & 0xFF;
        // Three header bytes plus the data plus the trailing le byte must fit; for example, lc 2
        // needs at least 6 bytes.
        if (raw.length < dataLength + 4) {
            throw new IllegalArgumentException("apdu is shorter than its data length");
        }
        data = new byte[dataLength];
        System.arraycopy(raw, 3, data, 0, dataLength);

        if ((ins & 1) != 1) {
            responseData = new ApduPayload(data);
        }

        // le is always taken from the last byte, so any bytes between the data and the end are
        // skipped.
        le = raw[raw.length - 1];
    }

    public Apdu(byte cla, byte ins, byte lc, byte[] data, byte le) {
        this.cla = cla;
        this.ins = ins;
        this.lc = lc;
        // The length comes from lc and not from data.length; arraycopy throws if data holds fewer
        // than lc bytes.
        int byteCount = this.lc & 0xFF;
        this.data = new byte[byteCount];
        this.raw = new byte[byteCount + 4];
        this.raw[0] = cla;
        this.raw[1] = ins;
        this.raw[2] = lc;
        System.arraycopy(data, 0, raw, 3, byteCount);
        System.arraycopy(data, 0, this.data, 0, byteCount);

        // An odd instruction byte leaves responseData null.
        if ((ins & 1) != 1) {
            responseData = new ApduPayload(this.data);
        }

        this.le = le;
        this.raw[byteCount + 3] = le;
    }

    public byte getLc() {
        return lc;
    }

    public byte getLe() {
        return le;
    }

    public byte getCla() {
        return cla;
    }

    public byte getIns() {
        return ins;
    }

    public byte[] getRaw() {
        return raw;
    }
}
