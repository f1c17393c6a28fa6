// Stand-in for the JSR-120 "sms://" protocol, which MicroEmulator 2.0.4 does not have.
// MicroEmulator's Connector resolves "sms://..." to the class org.microemu.cldc.sms.Connection
// and calls ClosedConnection.open on it. Instead of sending, each text message is appended to
// the outbox file named by the system property "sms.outbox", one line per message:
// address, a tab, then the text, with '\\', newline and tab written as \\, \n and \t.
// Without that property, or with no number in the address, send fails with an IOException.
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
	private boolean closed;

	public javax.microedition.io.Connection open(String name) throws IOException
	{
		Connection c = new Connection();
		c.url = name;
		return c;
	}

	public Message newMessage(String type)
	{
		if (!"text".equals(type)) {
			throw new IllegalArgumentException("only text messages: " + type);
		}
		Text m = new Text();
		m.address = url;
		return m;
	}

	public void send(Message message) throws IOException
	{
		if (closed) {
			throw new IOException("connection closed");
		}
		if (!(message instanceof Text)) {
			throw new IllegalArgumentException("not made by this connection");
		}
		Text m = (Text) message;
		String address = m.address == null ? "" : m.address;
		if (address.startsWith("sms://")) {
			address = address.substring(6);
		}
		if (address.length() == 0) {
			throw new IOException("no recipient");
		}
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
		closed = true;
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
