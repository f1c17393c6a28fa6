// Stand-in for JSR-120 (Wireless Messaging API) javax.wireless.messaging.MessageConnection,
// which no registry serves; only the members SmsSender calls.
package javax.wireless.messaging;

import java.io.IOException;

public interface MessageConnection extends javax.microedition.io.Connection
{
	/** @param type "text" for a TextMessage */
	Message newMessage(String type);

	void send(Message message) throws IOException;
}
