/*
 * Shows the current Wi-Fi connection's network name, IP address, a signal-strength image picked
 * from the RSSI and a counter that climbs to the link speed. onCreate reads the connection once.
 * Each Start press re-reads it and hands linkSpeed to a background thread running myRunnable,
 * which raises the shared field i toward it and posts each step to the LinkSpeed view on the UI
 * thread. When Wi-Fi is off, Start opens a dialog that offers to enable it instead. Other buttons
 * open the store page or toggle Wi-Fi off and on, and leaving the screen may show an interstitial
 * ad.
 */
package com.example.nugget.games.wifi.link.speed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.appbrain.AppBrain;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import nugget.games.wifi.link.speed.R;

public class MainActivity extends Activity {
	
	/* Declare  {@link Button} */
	Button start, rate, refreshWifi;
	
	/* Declare  {@link TextView} */
	TextView SSIDtext, IPtext, BBB;
	
	TextView LinkSpeed;

	/* Declare types */
	Integer linkSpeed = 0, RSSI, i = 0, retry = 0;
	WifiManager mainWifi;
	WifiInfo wifiInfo = null;
	String SSID;
	Context mContext;
	
	/**
	 * Count of output lines read from ping; it is a field, so it keeps growing if myRunnable2 runs
	 * more than once.
	 */
	int count = 0;
	String str;
	Thread myThread;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The ad SDK is initialized before any layout work so that onBackPressed can later ask it
		// for an interstitial.
		AppBrain.init(this);
		setContentView(R.layout.activity_main);
		
		/* Initialize the {@link Button}'s */
		start = (Button) findViewById(R.id.startBtn);
		rate = (Button) findViewById(R.id.rateBtn);
		refreshWifi = (Button) findViewById(R.id.refreshWifi);

		/* Initialize the {@link TextView}'s */
		SSIDtext = (TextView) findViewById(R.id.SSID);
		IPtext = (TextView) findViewById(R.id.IP);
		
		/* Create a Typeface instance and apply the new fontin the myTypeFace object */
		Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/digiFont.ttf");

		/* Initialize TextView and apply Typeface */
		LinkSpeed = (TextView) findViewById(R.id.linkSpeed);
		LinkSpeed.setTypeface(myTypeface);
		
		BBB = (TextView) findViewById(R.id.BBB);
		BBB.setTypeface(myTypeface);

		/* Assign mainWifi Instance and get ConnectionInfo */
		mainWifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		
		wifiInfo = mainWifi.getConnectionInfo();
		SSID = wifiInfo.getSSID();
		RSSI = wifiInfo.getRssi();
		ImageView meter = (ImageView) findViewById(R.id.sigLevel);
			
		// The checks run in order and each later match overwrites the image, so the lowest
		// threshold reached wins: -70 gives 5 bars, -71 gives 4, and -85 passes the -71, -80 and
		// -85 checks and ends on 2.
		if (RSSI >= -70) {
			meter.setImageResource(R.drawable.signal_strength_5s);
		}

		if (RSSI <= -71) {
			meter.setImageResource(R.drawable.signal_strength_4s);
		}

		if (RSSI <= -80) {
			meter.setImageResource(R.drawable.signal_strength_3s);
		}

		if (RSSI <= -85) {
			meter.setImageResource(R.drawable.signal_strength_2s);
		}

		if (RSSI <= -90) {
			meter.setImageResource(R.drawable.signal_strength_1s);
		}
			
		SSIDtext.setText(SSID);
		IPtext.setText(getIpAddr());
		
		/* OnClick for Start Button to refresh all values */
		start.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				/* HERE WE CHECK OUR WIFI IS ENABLED OR NOT */
				if(!mainWifi.isWifiEnabled())
				{
					alertWifi();
				} else {
					
				if (wifiInfo != null) {
					// A count still running from an earlier press is stopped first, so only one
					// thread ever changes i.
					if (myThread != null) {
						myThread.interrupt();
						try {
							myThread.join();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// The counter state is cleared before the connection is re-read, so the new
					// count starts again from zero.
					linkSpeed = 0;
					i = 0;
					RSSI = 0;
					wifiInfo = null;
				mainWifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				wifiInfo = mainWifi.getConnectionInfo();
				SSID = wifiInfo.getSSID();
				SSIDtext.setText(SSID);
				IPtext.setText(getIpAddr());
			
				RSSI = wifiInfo.getRssi();
				ImageView meter = (ImageView) findViewById(R.id.sigLevel);
				
				if(RSSI >= -70) {
					
					meter.setImageResource(R.drawable.signal_strength_5s);
				} 
				
				if (RSSI <= -71 ) {
					meter.setImageResource(R.drawable.signal_strength_4s);
				}
				
				if (RSSI <= -80 ) {
					meter.setImageResource(R.drawable.signal_strength_3s);
				}
				
				if (RSSI <= -85 ) {
					meter.setImageResource(R.drawable.signal_strength_2s);
				}
				
				if (RSSI <= -90 ) {
					meter.setImageResource(R.drawable.signal_strength_1s);
				}
				
				// The link speed is read only after the old thread has been joined, so the new
				// thread alone uses this target.
				linkSpeed = wifiInfo.getLinkSpeed();
				
				myThread = new Thread(myRunnable);
				myThread.start();
				}
			  	
				}
			}
		});

		/* OnClick rate button the app's market page will be opened */
		rate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=nugget.games.wifi.link.speed"));
				startActivity(intent); 
			}
		});
		
		/* Button responsible to restart the WiFi connection */
		refreshWifi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reconnecting and then switching Wi-Fi off and on makes the system drop and
				// rebuild the connection.
				if(wifiInfo != null) {
				mainWifi.reconnect();
					mainWifi.setWifiEnabled(false);
					mainWifi.setWifiEnabled(true);
				Log.i("blah", "blop");
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	  public String getIpAddr(){
		  WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		  WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		  int ip = wifiInfo.getIpAddress();

		  String ipString = String.format(
		    "%d.%d.%d.%d",
		    (ip & 0xff),
		    (ip >> 8 & 0xff),
		    (ip >> 16 & 0xff),
		    (ip >> 24 & 0xff));

		  return ipString;
		 }
	  
	  Runnable myRunnable = new Runnable() {
		  
			@Override
			public void run() {
				// Steps of 100 ms mean a 54 Mbps link takes about 5.4 seconds to count up from 0
				// to 54.
				while (i < linkSpeed) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
						// Start was pressed again: this count ends and a new one takes over.
						return;
					}
					i = i + 1;
					// TextView changes must happen on the UI thread, so each step is posted to the
					// view rather than set here.
					LinkSpeed.post(new Runnable() {
						
						@Override
						public void run() {
							// The posted task reads the shared i when it runs, not the value at
							// posting time, so it shows the latest count; values below 10 get a
							// leading zero, so 7 shows as "07".
							if(i<=9){
								LinkSpeed.setText("0" + i);
							} else {
								LinkSpeed.setText("" + i);
							}
							
						}
					});
				}
			}
		};
		
	/* Just dialog which shows AlerDialog to Enable WiFi */
	public void alertWifi() {
		new AlertDialog.Builder(this)
        .setTitle("Enable WiFi")
        .setMessage("Please press OK to enable Wifi.")
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { 
            	// The OK button only requests that Wi-Fi be turned on; the user must press Start
            	// again once it is connected.
            	mainWifi.setWifiEnabled(true);
            	
            	}
        })
        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { 
            	
            	}
        })
         .show();
	}
	
	Runnable myRunnable2 = new Runnable() {
		
		@Override
		public void run() {
			try {
	        	String url = "8.8.8.8";
	            Process pingProcess;
	            BufferedReader bufferedReader;
	            
	            
	            // On Jelly Bean and older the ping is limited to a single probe within one second.
	            // Later versions run ping with no count, and error output is merged into the
	            // stream being read.
	            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
	            	pingProcess = Runtime.getRuntime().exec("/system/bin/ping -w 1 -c 1 " + url);
	        	} else {
	        		pingProcess = new ProcessBuilder()
	                .command("/system/bin/ping", url)
	                .redirectErrorStream(true)
	                .start();
	        	}
	            
	            bufferedReader = new BufferedReader(
	                                         new InputStreamReader(pingProcess.getInputStream()));
	            StringBuffer echo = new StringBuffer();
	            String temp = "";
	            
	            // Each output line is appended without a separator, and the loop ends only when
	            // ping closes its output.
	            while( (temp = bufferedReader.readLine()) != null) {
	                echo.append(temp);
	               count++;
	            }
	            bufferedReader.close();
	            // str is set only when some output was read, so it keeps its earlier value when
	            // there was none.
	            if (count > 0) {
	            	str = echo.toString();
	            }
	            pingProcess.destroy();
	        } catch (IOException e) {
	                e.printStackTrace();
	        }  
	        	
	        Log.i("PING Count", "" + count);
        	Log.i("PING String", str);
		}
	};
	
	@Override
    public void onBackPressed() {
        super.onBackPressed();
        // The interstitial is shown only when the back press actually finishes the activity.
        if (isFinishing()) AppBrain.getAds().showInterstitial(this);
    }
}
