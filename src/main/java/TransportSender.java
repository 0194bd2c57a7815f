/**
 * Runs one background thread, started by the constructor, that polls every 50 ms for a Request set
 * through setRequest and executes it. After each execution the request is logged with its
 * duration, unless a stop was requested or the result was 42, and then the slot is cleared for the
 * next request. Calling stop, or setting stopFlag, ends the loop; the static instances counter
 * tracks how many loops are running.
 */
public class TransportSender implements Runnable
{
  private final String TAG = "{Footprint.Transport.Sender}";
  public static boolean debugEnabled = false;
  private Request pending = null;
  public volatile boolean stopRequested = false;
  public volatile boolean stopFlag = false;
  public boolean busy= false;
  public boolean paused= false;
  public boolean failed= false;
  public int lastResult = -1;
  public java.util.Hashtable headers = new java.util.Hashtable();
  public volatile static int instances = 0;
  public int retryLimit = 6;
  public boolean connected = true;
  public int attempts = 0;
  public static int sequence= 0;
  public static long sentAt;
  public static int bytesTransferred;
  public static long startedAt;

  public TransportSender ()
  {
    // sequence is static, so creating any sender resets it for all of them.
    sequence= 0;
    stopFlag= false;
    new Thread (this).start();
  }

  public void setRequest (Request request)
  {
    // Clearing the stop request matters only while the loop is still running; a loop that has
    // ended is not restarted.
    stopRequested = false;
    pending = request;
  }

  public void stop()
  {
    stopRequested = true;
  }

  public void run()
  {
    instances++;
    while (!stopRequested)
    {
      // A request runs only when debugEnabled is false, or when paused is true.
      if (pending != null && (!debugEnabled || paused))
      {
        if (!busy)
        {
          busy = true;
          startedAt= System.currentTimeMillis();
          lastResult= pending.execute();
          if (!stopRequested && lastResult != 42)
          {
            Logger.record(pending);
            Logger.lastDuration= (short) (System.currentTimeMillis() - startedAt);
          }
          // lastResult holds the execute result only until logging is done and is -1 between
          // requests.
          lastResult= -1;
          pending = null;
          busy= false;
        }
      }
      try
      {
        Thread.sleep(50);
      }
      catch (InterruptedException ie) {}
      // stopFlag is checked after each sleep, so setting it ends the loop within one pass.
      if (stopFlag)
      {
        stopRequested = true;
      }
    }
    instances--;
  }
}
