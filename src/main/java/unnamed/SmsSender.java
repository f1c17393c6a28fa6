/*
 * Sends one SMS text through the Wireless Messaging API on whatever thread runs it, then shows a
 * translated success or failure notice on the callback controller's page stack. A missing or empty
 * number fails without opening a connection. Any exception while opening or sending also counts as
 * failure.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

final class SmsSender implements Runnable
{
    private final String phoneNumber, messageText;
    private final BrowserController2 callback;

    SmsSender( final BrowserController2 controller, final String number, final String text, final BrowserController2 callbackController )
    {
        this.phoneNumber=number;
        this.messageText=text;
        this.callback=callbackController;
    }

    public final void run()
    {
        boolean success=true;
        if ( phoneNumber!=null&&phoneNumber.length()>0 )
        {
            MessageConnection connection=null;
            try
            {
                final String url="sms://"+phoneNumber;
                connection=(MessageConnection)Connector.open(url);
                final TextMessage message=(TextMessage)connection.newMessage("text");
                message.setAddress(url);
                message.setPayloadText(this.messageText);
                connection.send(message);
            }
            catch ( final Exception exception )
            {
                success=false;
            }
            finally
            {
                // The connection is released whether the send went out or failed.
                try
                {
                    // A failure to close is swallowed, so it cannot turn a sent message into a
                    // failure notice.
                    if ( connection!=null )
                        connection.close();
                }
                catch ( final Exception exception )
                {
                }
            }
        }
        else
        {
            success=false;
        }
        if ( success )
        {
            this.callback.pageStack.showResult(LocaleManager.translate("qtj_sms_sent_successed"),false);
        }
        else
        {
            this.callback.pageStack.showResult(LocaleManager.translate("qtj_sms_sent_failed"),false);
        }
    }
}
