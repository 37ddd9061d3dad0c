/*
 * Runs the MIDlet lifecycle. The first startApp measures free heap in KB to set low-memory
 * thresholds, creates the shared double-buffered canvas, fingerprints the device and starts a 30
 * ms refresh timer; later calls only show the top screen again. It also builds soft-key commands
 * from stored labels and routes them to Screen. A bounded in-memory log is kept alongside stderr.
 * A small string map is persisted as name|value| pairs in record 1 of the "pams" record store, and
 * it is loaded lazily on the first get or set.
 */
package survol.FM;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.DeferredCall;
import unnamed.DoubleBufferCanvas;
import unnamed.FileBrowser;
import unnamed.HtmlPage;
import unnamed.RefreshTask;
import unnamed.RenderCanvas;
import unnamed.Screen;
import unnamed.SettingsLoader;

public class FM extends MIDlet implements CommandListener
{
	public static FM msFM;
	public static String msPlatform="midlet";
	public static String msKeys;
	public static int msDeviceCode;

	/**
	 * Fills msKeys with seven characters. The first six are 64 plus the key code of each game
	 * action. The seventh starts at '0' and gains 1, 2 and 4 for pointer, pointer-motion and
	 * repeat support, so it ends in '0'..'7'. Only that seventh character, not the six key
	 * characters, goes into the hashed msDeviceCode, and masking with 0x3fffffff keeps the result
	 * non-negative.
	 */
	public void deduceModel(Canvas c)
	{
		char[] codes={Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE, Canvas.GAME_A, '0'};
		int o=0;
		while (o<6)
		{
			codes[o]=(char)(64+c.getKeyCode(codes[o]));
			o++;
		}

		if (c.hasPointerEvents())
		{
			codes[o]++;
		}
		if (c.hasPointerMotionEvents())
		{
			codes[o]+=2;
		}
		if (c.hasRepeatEvents())
		{
			codes[o]+=4;
		}

		// device fingerprint from key codes, pointer abilities, screen size and platform
		msDeviceCode=(new StringBuffer().append(codes[o]).append(5).append(8).append(9).append(",").append(c.getWidth()).append(c.getHeight()).append(System.getProperty("microedition.configuration")).append(System.getProperty("microedition.profiles"))).toString().hashCode()&0x3fffffff;

		print("dev="+msDeviceCode);
		msKeys=new String(codes);
		print(""+msKeys);
	}
	public FM()
	{
		msFM=this;
	}
	public static Object makFM()
	{
		return new FM();
	}
	public Object getBaseURL()
	{
		return null;
	}
	public void destroyApp(boolean unconditional)
	{
	}
	/**
	 * Set by pauseApp and cleared by each startApp.
	 */
	public static boolean paused;
	public void pauseApp()
	{
		print("pause");
		paused=true;
	}

	public Timer timer=new Timer();
	public RefreshTask tickTask;
	public void startApp()
	{
		paused=false;

		// freeMemStart is 0 only before the first start, so this block runs once and a resume
		// skips straight to showing the top screen. Example: 1000 KB free gives highBit 9,
		// lowMemThreshold 1000/10+90 = 190 and highMemThreshold 5*190/4 = 237.
		if (0 ==freeMemStart)
		{
			runtime=Runtime.getRuntime();
			freeMemStart=getFreeMemory();
			highBit=31;
			for (; 0 == ((1<<highBit)&freeMemStart); )
			{
				highBit--;
			}
			lowMemThreshold=freeMemStart/10+90;
			highMemThreshold=5*lowMemThreshold/4;
			Screen.canvas=new DoubleBufferCanvas();

			// The canvas must exist before this call, because deduceModel queries its key codes,
			// size and pointer support.
			deduceModel(Screen.canvas);
			Screen.initOem();

			print("freem="+freeMemStart+"("+highBit+")"+", lomem="+lowMemThreshold);

			HtmlPage.setViewSize(Screen.canvas.getWidth(), Screen.canvas.getHeight());
			Screen.init();
			tickTask=new RefreshTask();

			// The first tick comes after 1 s, then every 30 ms on the shared Timer.
			timer.schedule(tickTask, 1000, 30);
		}
		else
		{
			print("?resume");
		}
		Screen.showTop();

		Screen.engine.loadImages();
	}

	public static void end()
	{
	 	msFM.notifyDestroyed();
	}

	/**
	 * OK-type commands (the select soft key) run the current item; any other type, menu or back,
	 * opens the menu.
	 */
	public void commandAction(Command c, Displayable d)
	{
		DeferredCall.unlink(null);
		if (c.getCommandType() == Command.OK)
		{
			Screen.runCurrent(true);
		}
		else
		{
			Screen.showMenu();
		}
	}

	public static Command selectCommand, menuCommand, backCommand;

	/**
	 * Each command is created once and reused across canvases. Labels come from the store
	 * attributes lselect, lmenu and lback, or from the defaults below. selectFirst decides whether
	 * select is added before or after the menu key, and a level above 1 shows back instead of
	 * menu. With neither key enabled, nothing is added and no listener is set.
	 */
	public void addCommands(RenderCanvas c, int level)
	{
		if (!SettingsLoader.hasSelect && !SettingsLoader.hasMenu)
		{
			return;
		}
		if (SettingsLoader.hasSelect && selectCommand == null)
		{
			String t = FileBrowser.store.getAttribute("lselect");
			if (t == null) t = "";
			selectCommand = new Command(t, Command.OK, 2);
		}
		if (SettingsLoader.hasMenu && menuCommand == null)
		{
			String t = FileBrowser.store.getAttribute("lmenu");
			if (t == null) t = "Menu";
			menuCommand = new Command(t, Command.BACK, 1);
			t = FileBrowser.store.getAttribute("lback");
			if (t == null) t = "<<";
			backCommand = new Command(t, Command.BACK, 1);
		}
		if (SettingsLoader.hasSelect && SettingsLoader.selectFirst)
		{
			c.addCommand(selectCommand);
		}
		if (SettingsLoader.hasMenu)
		{
			c.addCommand(level > 1 ? backCommand : menuCommand);
		}
		if (SettingsLoader.hasSelect && !SettingsLoader.selectFirst)
		{
			c.addCommand(selectCommand);
		}
		c.setCommandListener(this);
	}

	public static void setMenuLabel(RenderCanvas d, boolean ingame)
	{
	}

	public static StringBuffer logBuffer=new StringBuffer(1040);
	/**
	 * Also appends to the log returned by getLog; each time an append pushes it past 1000 chars,
	 * the oldest 250 are dropped.
	 */
	public static void print(String m)
	{
		System.err.println(m);

		logBuffer.append(' ').append(m);
		if (logBuffer.length() > 1000)
		{
			logBuffer.delete(0, 250);
		}
	}
	public static String getLog()
	{
		return logBuffer.toString();
	}

	public static Runtime runtime;
	/**
	 * Values are in KB. Each read updates lastFreeMem, which wasLowMemory compares without
	 * collecting garbage, while isLowMemory collects first.
	 */
	public static int getFreeMemoryNoGC()
	{
		return lastFreeMem=(int)(runtime.freeMemory()/1024);
	}
	public static int getFreeMemory()
	{
		runGc();
		return getFreeMemoryNoGC();
	}


	public static int
		freeMemStart=0, highBit, lowMemThreshold, highMemThreshold,
			lastFreeMem;
	public static boolean isLowMemory()
	{
		getFreeMemory();
		return wasLowMemory();
	}
	public static boolean wasLowMemory()
	{
		return lastFreeMem < lowMemThreshold;
	}

	private static void runGc()
	{
		runtime.gc();
	}
	public static InputStream getResourceAsStream(String path)
	{
		return msFM.getClass().getResourceAsStream(path);
	}

	public static String fixUrl(String url)
	{
		return url;
	}

	public static boolean storeLoaded;
	public static Hashtable storeMap=new Hashtable(3);
	/**
	 * storeLoaded is set before the read, so a missing store or a failed read is not retried and
	 * the map stays as it is. Example: record bytes a|1|b|2| give a=1 and b=2, each also copied to
	 * FileBrowser.store. A trailing name with no value is dropped.
	 */
	private static boolean loadStore()
	{
		boolean result=false;
		storeLoaded=true;
		try
		{
			RecordStore store=
				RecordStore.openRecordStore("pams", false);
			if (null != store)
			{
				byte[] data=null;
				try
				{
					data=store.getRecord(1);
				}
				catch (InvalidRecordIDException ure)
				{
				}

				if (null != data)
				{
					// record holds name|value| pairs
					String next, name=null;
					int start, stop=0;
					do
					{
						start=stop;
						// The ++stop in the do-while test steps over each '|' separator, and
						// parsing ends at the end of the data.
						while (stop < data.length&&data[stop]!='|')
						{
							stop++;
						}
						next=new String(data, start, stop-start);
						if (name==null)
						{
							name=next;
						}
						else
						{
							storeMap.put(name, next);
							FileBrowser.store.setAttribute(name, next);
							name=null;
						}
					} while (++stop<data.length);
					result=true;
				}
				store.closeRecordStore();
			}
		}

		catch (RecordStoreException e)
		{
			FM.print("");
		}
		return result;
	}
	/**
	 * Returns null for a key that was never stored.
	 */
	public static String getStored(String key)
	{
		if (!storeLoaded)
		{
			loadStore();
		}
		return (String)storeMap.get(key);
	}
	/**
	 * Rewrites the whole map into one record, so keys and values must not contain '|' or the next
	 * load splits them differently. An empty store (next ID 1) gets an added record, which becomes
	 * ID 1; otherwise record 1 is overwritten. Returns false when the store cannot be opened or
	 * written.
	 */
	public static boolean saveStore()
	{
		String data="";
		for (Enumeration e=storeMap.keys();e.hasMoreElements();)
		{
			String key=(String)e.nextElement();
			data+=key+ "|" +storeMap.get(key)+ "|";
		}
		byte[] bytes=data.getBytes();
		boolean saved=false;
		try
		{
			RecordStore store=
				RecordStore.openRecordStore("pams", true);
			if (null != store)
			{
				if (store.getNextRecordID() < 1)
				{
					// reserve the first record
					store.addRecord(bytes, 0, 1);
				}
				if (store.getNextRecordID() ==1)
				{
					store.addRecord(bytes, 0, bytes.length);
				}
				else
				{
					store.setRecord(1, bytes, 0, bytes.length);
				}
				saved=true;
				store.closeRecordStore();
			}
		}

		catch (RecordStoreException e)
		{
			e.printStackTrace();
		}
		return saved;
	}

	/**
	 * key must be non-empty, since charAt(0) throws on an empty key. A key starting with '*'
	 * clears every entry instead of storing a value. Either way the store is saved immediately
	 * afterwards.
	 */
	public static void setStored(String key, String value)
	{
		print("store "+ key + value);
		if (!storeLoaded)
		{
			loadStore();
		}
		if (key.charAt(0) == '*')
		{
			storeMap.clear();
		}
		else
		{
			storeMap.put(key, value);
		}
		saveStore();
	}

	public static void tick()
	{}
	public static void keyHalo(int k)
	{}
}
