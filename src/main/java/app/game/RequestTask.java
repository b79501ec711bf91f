package app.game;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Sends RequestManager's body by HTTP POST to its URL and reads the answer. Only an HTTP 200
 * answer whose body is exactly PAID sets status 4; a REFUSED body, any other answer, an HTTP error
 * or no server sets status 5. The texts come from GameData.texts[4..9].
 */
final class RequestTask implements Runnable {
   static final String PAID = "PAID";
   static final String REFUSED = "REFUSED";

   // The request itself is read through RequestManager's static accessors.
   RequestTask(RequestManager manager) {
   }

   public final void run() {
      HttpConnection connection = null;
      OutputStream out = null;
      InputStream in = null;
      String text = GameData.texts[9];
      int result = 5;

      try {
         RequestManager.report(GameData.texts[4]);
         String url = RequestManager.getUrl();
         // An empty billing address (no Billing-Url property) leaves no server to ask.
         if(url == null || !url.startsWith("http")) {
            throw new IOException("no billing address");
         }

         connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
         connection.setRequestMethod(HttpConnection.POST);
         byte[] body = RequestManager.getBody().getBytes("UTF-8");
         connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
         connection.setRequestProperty("Content-Length", String.valueOf(body.length));
         RequestManager.report(GameData.texts[5]);
         RequestManager.status = 2;
         out = connection.openOutputStream();
         out.write(body);
         out.flush();
         RequestManager.report(GameData.texts[6]);
         RequestManager.status = 3;
         // The code comes first: on an HTTP error openInputStream throws.
         int code = connection.getResponseCode();
         if(code != HttpConnection.HTTP_OK) {
            text = (new StringBuffer()).append(GameData.texts[9]).append(" (").append(code).append(")").toString();
         } else {
            in = connection.openInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            int ch;
            while((ch = in.read()) != -1 && answer.size() < 256) {
               answer.write(ch);
            }

            if(PAID.equals(new String(answer.toByteArray(), "UTF-8").trim())) {
               text = GameData.texts[7];
               result = 4;
            } else {
               text = GameData.texts[8];
            }
         }
      } catch (Throwable ex) {
         text = GameData.texts[9];
      } finally {
         try {
            if(in != null) {
               in.close();
            }

            if(out != null) {
               out.close();
            }

            if(connection != null) {
               connection.close();
            }
         } catch (Throwable ignored) {
            ;
         }
      }

      // The message is set before the status, so the result screen never shows a stale text. A
      // request that send already gave up on (timeout, status forced to 5) leaves the status alone.
      if(RequestManager.status >= 1 && RequestManager.status <= 3) {
         RequestManager.report(text);
         RequestManager.status = result;
      }
   }
}
