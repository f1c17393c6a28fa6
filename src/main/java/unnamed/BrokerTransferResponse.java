/*
 * Decodes a response from a PacketBuffer by tag, keeping the token, result code and message,
 * record length and payload.
 */
package unnamed;

import java.io.IOException;

public final class BrokerTransferResponse extends StructBase
{
    public String token = "";
    public short resultCode;
    public String resultMessage = "";
    public BrokerPayload payload;
    public int recordsLength;

    public final String getTypeName()
    {
        return "MTT.BrokerTransferResponse";
    }

    public final void readFrom( PacketBuffer buffer ) throws IOException
    {
        token = buffer.readString( 0,true );
        // Narrowed to short, so larger values wrap.
        resultCode = (short)buffer.readLong( 1,true );
        resultMessage = buffer.readString( 2,true );
        // Tags 3 to 6 and tag 8 are read only to step past them, and their values are dropped.
        buffer.readLong( 3,true );
        buffer.readString( 4,true );
        buffer.readLong( 5,true );
        buffer.readString( 6,true );
        recordsLength = (int)buffer.readLong( 7,true );
        buffer.readString( 8,false );
        payload = new BrokerPayload();
        // Tag 10 holds the payload. Like tag 8, it is read with the flag false, unlike tags 0 to
        // 7.
        payload = (BrokerPayload)buffer.read( payload,10,false );
    }
}
