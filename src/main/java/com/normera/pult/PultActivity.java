/*
 * Remote panel for a networked scale. A client thread opens a TCP socket to the configured
 * address, a read thread polls it every 50 ms and feeds each byte to protocol1, a 300 ms timer
 * sends one query per tick, and a 50 ms timer repaints the weight, indicators, link colour and
 * overload siren. All of these share plain fields; incoming bytes reset the alive counter, and
 * when sending runs it down the socket is dropped and reconnection starts.
 */
package com.normera.pult;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

public class PultActivity extends Activity 
{
    private Button setZeroButton;
    private Button setTareButton;
    private Button setBNButton;
    private TextView weightText;
    private TextView nameText;
    private TextView kgText;
    
    private TextView nettoText;
    private TextView bruttoText;
    private TextView controlText;
    private Button setMenuButton;
    /**
     * Public state read by sendTask to choose the poll query and by uiTask to colour the
     * indicators and run the siren; weightString is the text uiTask shows as the weight.
     */
    public boolean textAnswerFlag=false;
    public boolean nettoFlag=false;
    public boolean controlFlag=false;
    public boolean overloadFlag=false;
    public String weightString;
    private String serverAddress;
    private Thread rThread;
    private Thread cThread;
    
    
    /**
     * Replaced on each connection attempt and used from several threads, so every close is wrapped
     * in a catch that also absorbs a null socket.
     */
    private Socket socket; 
    private StreamConnection connection1;
    private boolean connected=false;
    
    private Timer uiTimer=new Timer();
    private Timer sendTimer=new Timer();
    private WifiManager wifi;
    
    private byte[] inBuf=new byte[1000];
    private int inBufLen=0;

    
    /**
     * Pending key command, 0 for none, 1 zero, 2 tare, 3 BN, 4 menu; the button listeners set it
     * and sendTask clears it after one send.
     */
    private int setKeyFlag=0;
    private boolean startConnection=true;
    /**
     * Send ticks left without received data; at 300 ms per tick, 30 gives about 9 seconds before
     * sendTask drops the connection.
     */
    private int alive=30;
    private long starttime;
    private boolean stopFlag=false;
    private boolean wifiConnectedFlag=false;
    /**
     * Reset to 5 whenever bytes arrive or wifi is found connected; ClientThread pauses between
     * attempts only while it is above zero.
     */
    private int wifiAlive=5;
    private ConnectivityManager connMgr;
    private NetworkInfo activeInfo;
    
    
    private SoundPool sp;
    int siren;
    int sirenStream;
    boolean sirenStarted=false;
    
    private NormeraProtocol protocol1;
    private NormeraCommandProtocol commandProtocol1;
    
    /**
     * Query indexes passed to commandProtocol1.sendQuery, keys using the SET ones and polling the
     * GET ones.
     */
    static final int QUERY_GET_BRUTTO=0;
    static final int QUERY_SET_ZERO=1;
    static final int QUERY_SET_TARE=2;
    static final int QUERY_SET_BN=3;
    static final int QUERY_GET_NETTO=4;
    static final int QUERY_GET_DISPLAY=5;
    static final int QUERY_SET_MENU=6;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pult);
				
		setZeroButton=findViewById(R.id.button1);
		setZeroButton.setOnClickListener(setZeroListener);
		setTareButton=findViewById(R.id.Button01);
		setTareButton.setOnClickListener(setTareListener);
		setBNButton=findViewById(R.id.Button02);
		setBNButton.setOnClickListener(setBNListener);
		
		setMenuButton=findViewById(R.id.Button03);
		setMenuButton.setOnClickListener(setMenuListener);
		
		weightText=findViewById(R.id.textView1);
		nameText=findViewById(R.id.textView3);
		kgText=findViewById(R.id.textView2);
		bruttoText=findViewById(R.id.textView5);
		nettoText=findViewById(R.id.textView6);
		controlText=findViewById(R.id.textView7);
		

		// Each layer is linked to its neighbours before the timers and threads below start, since
		// they use these objects at once.
		connection1=new StreamConnection();
		protocol1=new NormeraProtocol();
		commandProtocol1=new NormeraCommandProtocol();
		connection1.setProtocol(protocol1);
		commandProtocol1.setTransportProtocol(protocol1);
		commandProtocol1.setActivity(this);
		protocol1.setCommandProtocol(commandProtocol1);
		protocol1.setConnection(connection1);
		
		
		connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		wifi=(WifiManager) this.getSystemService(Context.WIFI_SERVICE); // Wifimanager
		// Checked once here, as ClientThread would otherwise restart a wifi that is up.
		getNetworkStatus();
		
        sp=new SoundPool(1, AudioManager.STREAM_MUSIC,1);
        siren=sp.load(this, R.raw.siren, 1);
		
		uiTimer.schedule(new uiTask(), 0, 50);
		sendTimer.schedule(new sendTask(), 0, 300);
		
		rThread=new Thread(new ReadThread());
		rThread.start();
		
		cThread=new Thread(new ClientThread());
		cThread.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.pult, menu);
		return true;
	}
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// The socket is closed and connected cleared first, timers stop before the SoundPool they
		// drive is released, then stopFlag ends both thread loops.
		try 
		{
			socket.close();
		} 
		catch (Exception e) 
		{
		}
		connected=false;
		uiTimer.cancel();
		uiTimer.purge();
		sendTimer.cancel();
		sendTimer.purge();
		sp.release();
		
		stopFlag=true;
		
		wifi.setWifiEnabled(false);
	}
	
	/**
	 * Sets wifiConnectedFlag true only for a CONNECTED active network; other states leave it
	 * unchanged, and a null network or any exception sets it false.
	 */
	private void getNetworkStatus()
	{
		activeInfo = connMgr.getActiveNetworkInfo(); 
		try
		{
		switch (activeInfo.getDetailedState() )
		{
		case AUTHENTICATING:
			break;
		case BLOCKED:
			break;
		case CONNECTED:
			wifiConnectedFlag=true;
			break;
		case CONNECTING:
			break;
		case DISCONNECTED:
			break;
		case FAILED:
			break;
		case IDLE:
			break;
		case OBTAINING_IPADDR:
			break;
		case SCANNING:
			break;
		case SUSPENDED:
			break;
		default:
			break;
		}
		}
		catch(Exception e)
		{
			wifiConnectedFlag=false;
		}
	}
	
	class sendTask extends TimerTask
	{
		public void run()
		{
			// One query per tick: a pending key command wins over polling, and polling asks for
			// display text, then netto, then brutto, by flag precedence.
			if (connected==true)
				{
					switch (setKeyFlag)
					{
					case 1:
						commandProtocol1.sendQuery(QUERY_SET_ZERO);
						break;
					case 2:
						commandProtocol1.sendQuery(QUERY_SET_TARE);
						break;
					case 3:
						commandProtocol1.sendQuery(QUERY_SET_BN);
						break;
					case 4:
						commandProtocol1.sendQuery(QUERY_SET_MENU);
						break;						
					default:
						if (textAnswerFlag)
						{
							commandProtocol1.sendQuery(QUERY_GET_DISPLAY);
						}
						else if (nettoFlag)
						{
							commandProtocol1.sendQuery(QUERY_GET_NETTO);
							
						}
						else
						{
							commandProtocol1.sendQuery(QUERY_GET_BRUTTO);
						}
					}
					
					// Cleared after sending so each press goes out once; two presses between ticks
					// send only the later one.
					setKeyFlag=0;
					
					// Counts down once per send and only ReadThread restores it, so 30 ticks
					// without incoming bytes close the socket and hand reconnection to
					// ClientThread.
					if (alive>0) alive--;
					else 
					{
						try 
						{
							socket.close();
						} 
						catch (Exception e) 
						{
						}
						connected=false;
						startConnection=true;
					}
				}
			
		}
	}
	
	public class ReadThread implements Runnable
	{

		public void run() 
		{
			while(stopFlag!=true)
			{
				if (connected==true)
				{
					try
					{
						
						// Checking available() keeps read from blocking, so the loop sees stopFlag
						// and connected again within one 50 ms sleep.
						if (socket.getInputStream().available()>0)
						{
							inBufLen=socket.getInputStream().read(inBuf);
							for (int i=0;i<inBufLen;i++)
							{
								protocol1.readByte(inBuf[i]);
							}
							wifiAlive=5;
							alive=30;
						}
						
					}
					catch(Exception e)
					{
					}
				}
				
				try 
				{
					Thread.sleep(50);
				} catch (Exception e) 
				{
				}
				
			}
		}
		
	}
	
	public class ClientThread implements Runnable
	{

		public void run() 
		{
			while(stopFlag!=true)
			{
				// Acts only while startConnection is set, by startup or by sendTask, and clears it
				// once a pass finds connected true.
				if (startConnection==true)
				{
					if (wifiConnectedFlag==true)
					{
						wifiAlive=5;
						if (connected==true)
						{
							startConnection=false;
						}
						else
						{
							// Drops any previous socket and restores alive so sendTask does not
							// close the new one at once.
							try 
							{
								socket.close();
							} 
							catch (Exception e) 
							{
							}
							alive=30;
							try
							{
								InetAddress serverAddr = InetAddress.getByName(serverAddress);
						
								// bind(null) takes any free local port; connect gives up after
								// 5000 ms, using the port parsed from the server_port string.
								socket = new Socket();
								socket.bind(null);
								socket.connect((new InetSocketAddress(serverAddr,
									      Integer.parseInt(getString(R.string.server_port)))), 5000);
								connection1.setStream(socket);
								connected=true;
							}
							catch(Exception e)
							{
								connected=false;
							}
							// wifiAlive was just set to 5, so this one-second busy wait follows
							// every attempt and spaces the retries.
							if (wifiAlive>0) 
							{
								wifiAlive--;
								starttime=System.currentTimeMillis();
								while (starttime+1000>System.currentTimeMillis());
							}
						}
					}
					else
					{
						// restart wifi and give it time to come up
						wifi.setWifiEnabled(false);
						while (wifi.getWifiState()!=WifiManager.WIFI_STATE_DISABLED);
						starttime=System.currentTimeMillis();
						while (starttime+1000>System.currentTimeMillis());
						wifi.setWifiEnabled(true);
						while (wifi.getWifiState()!=WifiManager.WIFI_STATE_ENABLED);
						// Five seconds for wifi to come up; getNetworkStatus in uiTask then
						// decides whether the next pass connects or restarts wifi again.
						starttime=System.currentTimeMillis();
						while (starttime+5000>System.currentTimeMillis());
					}
				}
				
				try 
				{
					Thread.sleep(50);
				} catch (Exception e) 
				{
				}
			}
			// A socket opened while onDestroy was closing the last one is closed here.
			try 
			{
				socket.close();
			} 
			catch (Exception e) 
			{
			}
		}
		
	}
	class uiTask extends TimerTask
	{
		public void run()
		{
			// Views may only be changed on the UI thread, so the timer posts the whole refresh
			// there, network check included.
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					getNetworkStatus();
					// Green when the socket is connected, yellow when wifi is up but the socket is
					// not, red without wifi.
					if (wifiConnectedFlag==true)
					{
						if (connected==true)
						{
							nameText.setBackgroundColor(Color.parseColor(getString(R.color.green_signal)));
						}
						else
						{
							nameText.setBackgroundColor(Color.parseColor(getString(R.color.yellow_signal)));
						}						
					}
					else
					{
						nameText.setBackgroundColor(Color.parseColor(getString(R.color.red_signal)));
					}
					weightText.setText(weightString);
					
					
					if (textAnswerFlag==true) kgText.setTextColor(Color.parseColor(getString(R.color.passive_indicator)));
					else kgText.setTextColor(Color.parseColor(getString(R.color.active_indicator)));
					
					if (nettoFlag==true) 
					{
						nettoText.setTextColor(Color.parseColor(getString(R.color.active_indicator)));
						bruttoText.setTextColor(Color.parseColor(getString(R.color.passive_indicator)));
					}
					else 
					{
						nettoText.setTextColor(Color.parseColor(getString(R.color.passive_indicator)));
						bruttoText.setTextColor(Color.parseColor(getString(R.color.active_indicator)));
					}
					
					if (controlFlag==true) controlText.setTextColor(Color.parseColor(getString(R.color.passive_indicator)));
					else controlText.setTextColor(Color.parseColor(getString(R.color.active_indicator)));
					
					// Plays only while overloaded and connected; loop -1 repeats until stopped,
					// and sirenStarted keeps each 50 ms tick from starting another stream.
					if ((overloadFlag==true)&&(connected==true))
					{
						if (sirenStarted==false)
						{
							sirenStream=sp.play(siren, 1, 1, 1, -1, 1 );
							sirenStarted=true;
						}
					}
					else
					{
						sp.stop(sirenStream);
						sirenStarted=false;
					}					
				}
			});
		}
	}
    private View.OnClickListener setZeroListener=new View.OnClickListener() 
    {
		
		public void onClick(View v) 
		{
			// Ignored while disconnected; sendTask sends the command on its next tick, up to 300
			// ms later.
			if (connected==true) setKeyFlag=1;
		}
	};
	
	private View.OnClickListener setTareListener=new View.OnClickListener() 
    {
		
		public void onClick(View v) 
		{
			if (connected==true) setKeyFlag=2;
		}
	};
	
	private View.OnClickListener setBNListener=new View.OnClickListener() 
    {
		
		public void onClick(View v)
		{
			if (connected==true) setKeyFlag=3;
		}
	};

	private View.OnClickListener setMenuListener=new View.OnClickListener() 
    {
		
		public void onClick(View v)
		{
			if (connected==true) setKeyFlag=4;
		}
	};

	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
	{
        int id = item.getItemId();

        switch (id)
        {
        case R.id.action_settings:
        			Intent i= new Intent(this,SettingsActivity.class);
        			startActivity(i);
    				return true;
        default : return super.onOptionsItemSelected(item);
        }        
    }
	@Override
    protected void onResume() 
	{
        super.onResume();
        // Name and server address are re-read on every resume; ClientThread reads serverAddress
        // per attempt, so a new address applies at the next reconnect.
        SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
        nameText.setText(prefs.getString(getString(R.string.name_settings_key), getString(R.string.name_settings_default)));
        serverAddress=prefs.getString(getString(R.string.server_settings_key), getString(R.string.server_settings_default));
        if (prefs.getBoolean(getString(R.string.menu_button_settings_key), false)==true) 
        {
        	 setMenuButton.setVisibility(View.VISIBLE);
        }
        else setMenuButton.setVisibility(View.INVISIBLE);
        this.onStart();
    }
}
