package app.game;

/**
 * Receives the progress and result texts of a fee request (RequestManager.report).
 */
public interface MessageListener {
   void setMessage(String message);
}
