// Stand-in for the JSR-120 "sms://" protocol, which MicroEmulator 2.0.4 does not have.
// MicroEmulator's Connector resolves "sms://..." to the class org.microemu.cldc.sms.Connection
// and calls ClosedConnection.open on it. Instead of sending, each text message is appended to
// the outbox file named by the system property "sms.outbox", one line per message:
// address, a tab, then the text, with '\\', newline and tab written as \\, \n and \t.
// Without that property, send fails with an IOException.
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection
{
	/** System property naming the outbox file. */
	public static final String OUTBOX_PROPERTY = "sms.outbox";

	private String url;

	public javax.microedition.io.Connection open(String name) throws IOException
	{
		Connection c = new Connection();
		c.url = name;
		return c;
	}

	/** A text message to the connection's address (SmsSender asks only for "text"). */
	public Message newMessage(String type)
	{
		// The type argument is ignored, so any type gives a text message here, whereas JSR-120
		// newMessage throws IllegalArgumentException for an unknown type.
		Text m = new Text();
		m.address = url;
		return m;
	}

	public void send(Message message) throws IOException
	{
		Text m = (Text) message;
		String address = m.address.startsWith("sms://") ? m.address.substring(6) : m.address;
		String outbox = System.getProperty(OUTBOX_PROPERTY);
		if (outbox == null || outbox.length() == 0) {
			throw new IOException("no outbox: set -D" + OUTBOX_PROPERTY);
		}
		synchronized (Connection.class) {
			try (Writer w = new OutputStreamWriter(new FileOutputStream(outbox, true), StandardCharsets.UTF_8)) {
				w.write(address + "\t" + escape(m.text == null ? "" : m.text) + "\n");
			}
		}
	}

	public void close()
	{
	}

	private static String escape(String s)
	{
		return s.replace("\\", "\\\\").replace("\n", "\\n").replace("\t", "\\t");
	}

	/** Text message made by newMessage("text"). */
	static final class Text implements TextMessage
	{
		String address;
		String text;

		public void setAddress(String address)
		{
			this.address = address;
		}

		public void setPayloadText(String text)
		{
			this.text = text;
		}
	}
}
