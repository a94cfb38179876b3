package com.paypal.merchant.sdk.readers.events;

import com.paypal.merchant.sdk.readers.device.miura.DecisionItem;

/**
 * Transaction events that the terminal reports while it takes a card.
 */
public interface TransactionListener {

    /**
     * @param commandBytes command code bytes
     * @param commandDescription description of the command
     */
    public void sendCommand(byte[] commandBytes, String commandDescription);
    
    /**
     * Takes the same arguments as sendCommand, so a response can be matched to the command it
     * answers.
     */
    public void receiveResponse(byte[] commandBytes, String commandDescription);
    
    /**
     * Sends a command to the Reader.
     * @param commandBytes command code bytes
     * @param encrypt whether the command is encrypted
     * @param commandDescription description of the command
     */
    public void sendCommandData(byte[] commandBytes, boolean encrypt, String commandDescription);

    /**
     * Writes raw bytes with no command description, unlike sendCommand.
     */
    public void writeBytes(byte[] writeBytes);

    public void connect();

    public void setEncrypted(boolean encrypted);

    public void setPrompt(boolean prompt);

    public void disconnect();

    public void setTimeout(int timeout, boolean rw);

    public void setRetries(int retries, boolean rw);

    public void reset();

    public void startRead();
    
    public void stopRead();

    public void clearBuffer();

    public void sendEncrypted(byte[] commandBytes, boolean encrypt, boolean b);

    public void flush();

    public void abort();

    public void setDebug(boolean debug);

    /**
     * Applies the given DecisionItem values to the reader.
     */
    public void applyTlvs(DecisionItem[] tlvs);
}
