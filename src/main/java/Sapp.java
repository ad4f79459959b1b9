/*
 * Applet that shows the first space-separated word of data.txt from its code base. start loads it
 * once and starts a thread; run reloads and repaints about every second while t still names that
 * thread, and stop ends the loop by clearing t.
 */
import java.applet.Applet;
import java.awt.Graphics;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;

public class Sapp
	extends Applet
	implements Runnable
	{
		volatile Thread t = null;
		String msg;
		long   lastModifiedLoaded;
		public void parseDoc(){
				URL url = getCodeBase();
				String doc = url.toString()+"data.txt";

				try {
					URL dataURL = new URL(doc);
					URLConnection uc = dataURL.openConnection();
					int len = uc.getContentLength();

					// An unknown length of -1 still reads the stream; only exactly zero gives the
					// fallback text.
					if (len!=0)
					{
						InputStream in = uc.getInputStream();
						byte[] d = in.readAllBytes();
						in.close();
						StringTokenizer words = new StringTokenizer(new String(d)," ",false);
						msg = words.nextToken();
					}
					else
					{
						msg = "No content available";
					}
				}
				catch (Exception e)
				{
					// Any failure, including no tokens for nextToken, is shown as the exception
					// text.
					msg = e.toString();
				}
		}

		public void start()
		{
			lastModifiedLoaded = 0;
			msg = "";
			parseDoc();
			if (t == null)
			{
				t = new Thread(this);
				t.start();
			}
		}
		public void stop()
		{
			t = null;
		}
		public void run()
		{
			while(t == Thread.currentThread())
			{
				try{
		    			parseDoc();
    					repaint();
		    			Thread.sleep(1000);
    					parseDoc();
					}
				catch (Exception e)
				{
				}
			}
		}

			public void paint(Graphics g)
		{
			g.drawString(msg, 10, 20);
		}
	}
