/**
 * Polls FormLayout.poller forever and reads it again each pass, so replacing the poller takes
 * effect on the next cycle.
 */
public class PollThread extends Thread
{
    /**
        Polls the current poller forever, backing off while nothing happens.
    */
    public void run ()
	{
        long msTimeout = 100L;
        int i = 0;
        while (true)
        {
            try
            {
                Thread.sleep (msTimeout);
                Poller p = FormLayout.poller;
                if (p != null)
                {
                    if (p.poll ())
                    {
                        msTimeout = 100L;
                        i = 0;
                    }
                    else
                    {
                    // Progressively increase the time between polls if there seems to be nothing going on
                    i++;
                    // After 11 idle polls at 100 ms, about 1.1 s, the interval becomes 500 ms
                    // until a poll reports activity.
                    if (i > 10)
                    {
                        msTimeout = 500L;
                        i = 0;
                    }
                    }
                }
                else
                {
                    msTimeout = 500L;
                }
          }
        catch (InterruptedException e)
        {
        }
        catch (Exception e)
        {
        }
    	}
	}
}
