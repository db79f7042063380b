package org.dalsalix.beep;

import java.io.InputStream;

import org.dalsalix.beep.core.MessageMSG;
import org.dalsalix.beep.core.OutputDataStream;
import org.dalsalix.beep.core.RequestHandler;
import org.dalsalix.beep.core.StringOutputDataStream;

/**
 * The test profile's request handler: "err" gets an ERR, "ans" three ANS and a
 * NUL, "silent" nothing, anything else a RPY of the same bytes.
 */
public class Echo implements RequestHandler {

    public void receiveMSG(MessageMSG message) {
        try {
            InputStream is = message.getDataStream().getInputStream();
            byte[] body = new byte[is.available()];
            is.read(body);
            String text = new String(body);
            if (text.equals("err")) {
                message.sendERR(new StringOutputDataStream("no"));
            } else if (text.equals("ans")) {
                for (int i = 0; i < 3; i++) {
                    message.sendANS(new StringOutputDataStream("ans" + i));
                }
                message.sendNUL();
            } else if (!text.equals("silent")) {
                message.sendRPY(new OutputDataStream(null, body));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the body of a message as text
     */
    public static String text(org.dalsalix.beep.core.Message message) throws Exception {
        InputStream is = message.getDataStream().getInputStream();
        byte[] body = new byte[is.available()];
        is.read(body);
        return new String(body);
    }
}
