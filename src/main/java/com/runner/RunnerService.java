/*
 * Runs a workout tracker in the background using two AsyncTasks that each start a new copy of
 * themselves while stop is false. They share static counters: one ticks every second to show
 * elapsed time and add up paused time. The other reads the last GPS fix every six seconds and adds
 * distance, speed and calories. Accepted fixes are buffered ten at a time in the latitudes,
 * longitudes and userdates arrays. When the buffer is full and the activity's flags allow it,
 * GPSTask hands the batch to SendCoordTask, which posts it as a form and turns the reply code into
 * an error message.
 */
package com.runner;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class RunnerService extends Service{

	public static CounterTask counterTask;
	
	public static LocationManager mLocationManager; 
	public static LocationListener mLocationListener;
	/**
	 * Written by GPSTask on its background thread and read only there.
	 */
	Location currentLocation;
	public static long curTime;
	public static String prevTime = "";
	public static double prevLongitude = 0;
	public static double prevLatitude = 0;
	public static long startTime;
	/**
	 * Total milliseconds spent paused, subtracted from wall-clock time so the shown duration
	 * excludes pauses.
	 */
	public static long pauseTime;
	public static long prevGPSTime;
	/**
	 * Timestamp carried by the fix itself. It is updated for every non-null fix, including
	 * rejected ones, so a stale fix returned twice gives a delta of 0 and is rejected.
	 */
	public static long prevGPSUTCTime;
	public static long prevCounterTime;
	public static double distance = 0; // в километрах
	public static double speed = 0; // в м/с
	public static double calorie = 0;
	public static double maxSpeed = 0;
	public static double lastTimeLength[] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	public static double lastTimeMaxSpeed[] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	public static double lastTimeAvgSpeed[] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	public static long lastTimeDuration[] = new long[10];
	public static long lastTimeCalorie[] = new long[10];
	public static String lastTimeDate[] = {"- -", "- -", "- -", "- -", "- -", "- -", "- -", "- -", "- -", "- -"};
	public static double allTimeLength = 0;
	public static double allTimeMaxSpeed = 0;
	public static double allTimeAvgSpeed = 0;
	public static long allTimeDuration = 0;
	public static long allTimeCalorie = 0;
	public static boolean pause = false;
	public static boolean stop = true;
	/**
	 * Set to false while a GPSTask is reading and updating, so an overlapping task skips the read
	 * instead of updating the totals twice.
	 */
	public static boolean endGetCoordinates = true;
	public static String[] longitudes = new String[10];
	public static String[] latitudes = new String[10];
	public static String[] userdates = new String[10];
	/**
	 * Number of buffered points, from 0 to 10. At 10, later fixes are not stored until a send
	 * resets it.
	 */
	public static int userdata = 0;
	/**
	 * Consecutive-style count of rejected fixes, reset once it passes errorGpsFindLimit.
	 */
	public static int errorGpsFind = 0;
	public final static int errorGpsFindLimit = 25;
	public static boolean errorListener = true;
	public static GPSTask gpsTask;
	@Override
	public IBinder onBind(Intent intent) {
		return null; 
	}
	
	@Override
	public void onStart(Intent intent, int startid){
		super.onStart(intent, startid);
		
		// The null check keeps a repeated onStart from launching a second pair of task loops.
		if (counterTask==null){
			try{	         
				mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE); 
				// The listener ignores every callback. Requesting updates only keeps the GPS
				// provider producing fixes, which GPSTask reads through getLastKnownLocation.
				mLocationListener = new LocationListener(){

			    @Override
			    public void onLocationChanged(Location location)
			    {
			    }

			    @Override
			    public void onProviderDisabled(String provider)
			    {
			    }

			    @Override
			    public void onProviderEnabled(String provider)
			    {
			    }

			    @Override
			    public void onStatusChanged(String provider, int status, Bundle extras)
			    {
			        
			    }
				};
				// A failure here, such as a missing provider or permission, is swallowed, and the
				// timers still start.
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener); 
			} catch (Exception e) {
				}
			startTime = System.currentTimeMillis();
			prevGPSTime = System.currentTimeMillis();
			// Starting from 0 makes the first fix's delta equal to its full epoch time, which is
			// at least 100000, so the first fix only primes prevGPSUTCTime and counts as an error.
			prevGPSUTCTime = 0;
			prevCounterTime = System.currentTimeMillis();
		    counterTask = new CounterTask();
		    counterTask.execute();
		    gpsTask = new GPSTask();
		    // The thread-pool executor lets the six-second sleep run alongside CounterTask instead
		    // of waiting behind it on the default serial executor.
		    gpsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	@Override
	public void onDestroy(){
		// cancel(true) interrupts a sleeping task. The sleep's catch then falls through, and the
		// task reschedules itself only if stop is still false.
		counterTask.cancel(true);
		gpsTask.cancel(true);
		try{	         
			mLocationManager.removeUpdates(mLocationListener);
		} catch (Exception e) {
			}
		mLocationListener=null;
		super.onDestroy();
	}
	
	class CounterTask extends AsyncTask <Void, Void, String>{

		@Override
		protected String doInBackground(Void... arg0) {
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
			}
			if (!stop){
				// The next tick is queued before this one's onPostExecute runs, giving roughly one
				// update per second for as long as stop is false.
				counterTask = new CounterTask();
			    counterTask.execute();
			}
			return "";
		}
		
		@Override
		protected void onPostExecute(String result) {
			if (!stop){
				curTime = System.currentTimeMillis();
				int hours;
				int min;
				int sec;
				// Elapsed seconds are wall time minus start minus paused time. For example,
				// 3725000 ms gives 3725 s, which is 1 hour, 2 minutes and 5 seconds, shown as
				// "1:02:05".
				int elapsedSec=(int) (curTime-startTime-pauseTime)/1000;
				hours = elapsedSec/3600;
				min = (elapsedSec - hours*3600)/60;
				sec = ((elapsedSec - hours*3600 - min*60)%60);
				if (!pause){
					try{
						RunnerActivity.counterView.setText(String.format("%d:%02d:%02d", hours, min, sec));
					} catch (Exception e) {
				    }				
				} else {
					// While paused, the time since the last tick is added to pauseTime so the
					// clock resumes where it stopped.
					pauseTime +=curTime-prevCounterTime;
				    
				}
				prevCounterTime = System.currentTimeMillis();
			}
		}
	}
	
	class GPSTask extends AsyncTask <Void, Void, String>{
		boolean errorGPS = false;
		@Override
		protected String doInBackground(Void... arg0) {
			long delayMS = 6000;
			try {
				Thread.sleep(delayMS); 
			} catch (Exception e) {
			}
			if (!stop){
				// The successor is launched before this read, so reads keep a six-second rhythm
				// even if one is slow.
				gpsTask = new GPSTask();
				gpsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				if (endGetCoordinates){
					endGetCoordinates = false;
					long deltaGPSUTCTime;
				    if (errorGpsFind>errorGpsFindLimit){//при слишком большом количестве ошибок gps (errorGpsFind) сбрасываем счётчик
				    	errorGpsFind = 0;
				    }
				   
					currentLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					deltaGPSUTCTime=0;
					if (currentLocation!=null){
						deltaGPSUTCTime = currentLocation.getTime()-prevGPSUTCTime;
						prevGPSUTCTime = currentLocation.getTime();
					}
					// A fix is rejected when it is null, when its own timestamp moved by 1000 ms
					// or less (a repeat), or when it moved by 100000 ms or more (a long gap).
					if ((currentLocation==null) ||(deltaGPSUTCTime>=100000)||(deltaGPSUTCTime<=1000)){
						errorGPS = true;
						errorGpsFind++;
					}else{
						errorGPS = false;
						// Until a fix is accepted, the previous point is (0, 0). The first real
						// jump is then far over 2000 m and is not added to distance, but it still
						// becomes the new previous point.
						Location prevLocation = new Location("");
						prevLocation.setLatitude(prevLatitude);
						prevLocation.setLongitude(prevLongitude);
						// Steps of 2000 m or more between reads are treated as GPS jumps and
						// ignored. While paused, position still updates but nothing accumulates.
						if ((currentLocation.distanceTo(prevLocation)<2000) &&(!pause)){ //отсечение пятнистых погрешностей gps
							distance += currentLocation.distanceTo(prevLocation)/1000;
							// Speed in m/s comes from metres over wall-clock milliseconds since
							// the last accepted fix. For example, 30 m over 6000 ms gives
							// 1000*30/6000 = 5 m/s.
							speed = 1000*(currentLocation.distanceTo(prevLocation))/(System.currentTimeMillis() - prevGPSTime);
							// The calorie rate is 0.07 per second for speeds between 0.1 and 1.7
							// m/s, and 0.2 per second above 1.7. A speed of exactly 1.7 adds
							// nothing. For example, 6 s at 5 m/s adds 1.2.
							if ((speed< 1.7)&&(speed>0.1)){ //скорость соответствует спортивной ходьбе.
								calorie+= 0.07*(System.currentTimeMillis() - prevGPSTime)/1000.0;
							}
							if ((speed>1.7)){ //скорость соответствует бегу.
								calorie+= 0.2*(System.currentTimeMillis() - prevGPSTime)/1000.0;
							}
							if (speed>maxSpeed){
								maxSpeed=speed;
							}
						} 
						prevLatitude = currentLocation.getLatitude();
						prevLongitude = currentLocation.getLongitude();
						prevGPSTime = System.currentTimeMillis();						
					    SimpleDateFormat formatter = new SimpleDateFormat ("yyyy.MM.dd HH:mm:ss");
						prevTime = formatter.format(new Date(prevGPSTime));
						// Only the first ten accepted points of each batch are kept in the buffer.
						if (userdata<10){
							latitudes[userdata] = prevLatitude + "";
							longitudes[userdata] = prevLongitude+"";
							userdates[userdata] = prevTime+"";
							userdata++;
						}

					}
					endGetCoordinates = true;
				}
			}
			return "";
		}
		
		@Override
		protected void onPostExecute(String result) {
			try{
				if (!stop){
					if (!pause){
						// A full buffer is sent only while connected and with track saving on.
						// Otherwise it stays full, and new fixes are not buffered.
						if ((userdata>9)&&RunnerActivity.connectStatus&&RunnerActivity.saveTrack){	
							// The 35 arguments are ordered as ten latitudes, ten longitudes, ten
							// dates, then login, password, device number (shifted by one), session
							// id and a version string. SendCoordTask reads them by these fixed
							// indices.
							new SendCoordTask().execute(latitudes[0], latitudes[1], latitudes[2], 
									latitudes[3], latitudes[4], latitudes[5], latitudes[6], latitudes[7], 
									latitudes[8], latitudes[9], longitudes[0], longitudes[1], longitudes[2], 
									longitudes[3], longitudes[4], longitudes[5], longitudes[6], longitudes[7], 
									longitudes[8], longitudes[9], userdates[0], userdates[1], userdates[2], 
									userdates[3], userdates[4], userdates[5], userdates[6], userdates[7], 
									userdates[8], userdates[9], RunnerActivity.login, RunnerActivity.password, (RunnerActivity.deviceNum+1)+"", 
									RunnerActivity.sessionId+"", "1.08");
							userdata = 0;
						}
						RunnerActivity.distanceView.setText(String.format("%2.3f %s", distance, "km"));
						RunnerActivity.speedView.setText(String.format("%2.1f %s", speed, "m/s"));
						// The cast drops fractional calories, so 12.9 shows as "12 cal".
						RunnerActivity.calorieView.setText(String.format("%2d %s", (long) calorie, "cal"));
					}
				
				// The GPS error banner follows the outcome of this task's own read, even while
				// paused. A task that skipped the read leaves errorGPS false.
				if (errorGPS){
					RunnerActivity.errorGPSView.setVisibility(View.VISIBLE);
				}else{
					RunnerActivity.errorGPSView.setVisibility(View.GONE);
				}
				}
				}
			catch (Exception e) {
			    }	
			}
		}
		class SendCoordTask extends AsyncTask <String, String, String>{
			String serverAnswer = " ";
			int errorFlag = 0;
			
			
			@Override
			protected String doInBackground(String... params) {
				HttpClient httpclient = new DefaultHttpClient();
				// Prepare a request object
		    	HttpPost httppost = new HttpPost("https://tracker.example/mtracking.php");
		        HttpResponse response; 
		        String responseString = " ";
		        
		        try{
		        	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(31);
		            // The first value of each group is sent under its bare name and the rest under
		            // name1 to name9, for example latitude, latitude1 … latitude9.
		            nameValuePairs.add(new BasicNameValuePair("latitude", params[0]));
		            int n =1;
		            for (int i=1; i<10;i++){
		            	nameValuePairs.add(new BasicNameValuePair("latitude"+n, params[i]));
		            	n++;
		            }
		            nameValuePairs.add(new BasicNameValuePair("longitude", params[10]));
		            n=1;
		            for (int i=11; i<20;i++){
		            	nameValuePairs.add(new BasicNameValuePair("longitude"+n, params[i]));
		            	n++;
		            }
		            nameValuePairs.add(new BasicNameValuePair("user_date", params[20]));
		            n=1;
		            for (int i=21; i<30;i++){
		            	nameValuePairs.add(new BasicNameValuePair("user_date"+n, params[i]));
		            	n++;
		            }		            
		            nameValuePairs.add(new BasicNameValuePair("login", params[30]));
		            nameValuePairs.add(new BasicNameValuePair("password", params[31]));
		            nameValuePairs.add(new BasicNameValuePair("device_num", params[32]));
		            nameValuePairs.add(new BasicNameValuePair("session_id", params[33]));
		            nameValuePairs.add(new BasicNameValuePair("version", params[34]));
		            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
		        	response = httpclient.execute(httppost);
		        	StatusLine statusLine = response.getStatusLine();
		        	// Only a 200 reply is read as the answer body. Any other status closes the
		        	// stream and becomes an IOException, which is handled like the other failures.
		        	if(statusLine.getStatusCode() == HttpStatus.SC_OK){
		                    ByteArrayOutputStream out = new ByteArrayOutputStream();
		                    response.getEntity().writeTo(out);
		                    out.close();
		                    responseString = out.toString();
		            } else {
		                    //Closes the connection.
		                    response.getEntity().getContent().close();
		                    throw new IOException(statusLine.getReasonPhrase());
		            }
		       } catch (ClientProtocolException e) {
		    	   serverAnswer = " ";
		    	   errorFlag = 1;
		       } catch (IOException e) {
		    	   serverAnswer = " ";
		    	   errorFlag = 1;
		       } catch (Exception e){
		    	   serverAnswer = " ";
		    	   errorFlag = 1;
		       }
				// serverAnswer is overwritten here after the catch blocks. On failure it stays "
				// ", which fails the "0" check below.
				httpclient.getConnectionManager().shutdown();
				serverAnswer = responseString;			
				return responseString;
			}
			
			
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);

				// A reply starting with "0" means success. Codes 1, 2, 3, 6 and 8 pick specific
				// messages, and anything else falls back to the generic connection error.
				if ((errorFlag==1)||(!serverAnswer.startsWith("0"))){
					String errorString = getResources().getString(R.string.errorconnectionString);
					if (serverAnswer.startsWith("1")){
						errorString = getResources().getString(R.string.notFillFieldString);
					} else if (serverAnswer.startsWith("2")){
						errorString = getResources().getString(R.string.notRegString);
					} else if (serverAnswer.startsWith("3")){
						errorString = getResources().getString(R.string.invalidPassString);
		        
					} else if (serverAnswer.startsWith("6")){
						errorString = getResources().getString(R.string.notActivString);
//						User did not pass activation
					} else if (serverAnswer.startsWith("8")){
						errorString = getResources().getString(R.string.oldVersionString);
						//Client is running old version means - update is required!
					}
					// The message is also stored on the activity so it can be shown again later.
					RunnerActivity.errorMessage = errorString;
					RunnerActivity.errorInternetView.setVisibility(View.VISIBLE);
					RunnerActivity.errorInternetView.setText(errorString);
				} else{
					RunnerActivity.errorInternetView.setVisibility(View.GONE);					
				}			
			}	
		}	
	}
