/*
 * Abstract class declaring encode and decode on byte arrays for subclasses.
 */
package net.prinono;

public abstract class PacketParser {

    public abstract void encode(byte[] src);

    public abstract void decode(byte[] dst);

}
