/*
 * Speaks a comma-separated text protocol over a WalkaboutConnection. Send methods queue get, set
 * and set-default commands on the connection, while ClientThread feeds incoming text to
 * parseMessage, which turns accepted messages into updates on q_Updates for getUpdate. The same
 * thread drops or rebuilds the connection when the chosen network interface goes down, comes up or
 * changes. StartClient must precede any send, since it opens the socket and fills localMAC.
 */
package com.tallarix.rice.walkabout.basicui;

import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class WalkaboutClient {
	public static final int walkItemReserved = 0;
	public static final int walkItemDeviceStatus = 1;
	public static final int walkItemMACAddress = 2;
	public static final int walkItemIPv4Address = 3;
	public static final int walkItemIPv4Netmask = 4;
	public static final int walkItemIPv4Gateway = 5;
	public static final int walkItemIPv6Address = 6;
	public static final int walkItemDeviceType = 7;
	public static final int walkItemDeviceName = 8;
	public static final int walkItemSerialNumber = 9;
	public static final int walkItemLocateMode = 10; // bool
	public static final int walkItemLocateTimeout = 11; // seconds
	public static final int walkItemHealth = 12;
	public static final int walkItemIPPorts = 13;
	public static final int walkItemsListEnd = 14;
	
	
	/**
	 * Each constant carries the matching int code, and MsgVal writes it as uppercase hex:
	 * walkItemHealth (12) becomes "C", walkItemLocateMode (10) "A".
	 */
	public enum WalkaboutItem
	{
		walkItemReserved(WalkaboutClient.walkItemReserved),
		walkItemDeviceStatus(WalkaboutClient.walkItemDeviceStatus),
		walkItemMACAddress(WalkaboutClient.walkItemMACAddress),
		walkItemIPv4Address(WalkaboutClient.walkItemIPv4Address),
		walkItemIPv4Netmask(WalkaboutClient.walkItemIPv4Netmask),
		walkItemIPv4Gateway(WalkaboutClient.walkItemIPv4Gateway),
		walkItemIPv6Address(WalkaboutClient.walkItemIPv6Address),
		walkItemDevcieType(WalkaboutClient.walkItemDeviceType),
		walkItemDeviceName(WalkaboutClient.walkItemDeviceName),
		walkItemSerialNumber(WalkaboutClient.walkItemSerialNumber),
		walkItemLocateMode(WalkaboutClient.walkItemLocateMode),
		walkItemLocateTimeout(WalkaboutClient.walkItemLocateTimeout),
		walkItemHealth(WalkaboutClient.walkItemHealth),
		walkItemIPPorts(WalkaboutClient.walkItemIPPorts),
		walkItemsListEnd(WalkaboutClient.walkItemsListEnd); 
		private final int index;
		WalkaboutItem(int item)
		{
			this.index = item;
			
		}
		public String MsgVal()
		{
			return String.format("%X", this.index);
		}
	}
	
	

	public String localMAC = new String();
	/**
	 * Volatile because StopClient clears it from another thread to end ClientThread's loop.
	 */
	private volatile boolean ct_run = true;
	/**
	 * ClientThread replaces conn or sets it to null when the interface changes, so readers must
	 * allow for null.
	 */
	public volatile WalkaboutConnection conn = new WalkaboutConnection();
	/**
	 * A Thread can be started only once, so StartClient can succeed only once per client.
	 */
	ClientThread ct = new ClientThread();
	
	public
	class WalkaboutMessage
	{
		int item = 0;
		String id = "";

		WalkaboutMessage()
		{
		}
	}
	
	public 
	class WalkaboutDeviceValueUpdate extends WalkaboutMessage
	{
		String value = "";

		WalkaboutDeviceValueUpdate()
		{
		}
	}
		
	List<WalkaboutClientListener> clientListeners = new ArrayList<WalkaboutClientListener>();
	public ConcurrentLinkedQueue<WalkaboutDeviceValueUpdate> q_Updates = new ConcurrentLinkedQueue<WalkaboutDeviceValueUpdate>();
	public ConcurrentLinkedQueue<String> relay_q_In = new ConcurrentLinkedQueue<String>();
	public ConcurrentLinkedQueue<String> relay_q_Out = new ConcurrentLinkedQueue<String>();

	public Socket relay_s;
	String allDevices = "000000000000";
	
	/**
	 * A waiting message is parsed at once with no pause; only an empty queue leads to the 200 ms
	 * sleep and interface check, so a burst is drained before the next check.
	 */
	public class ClientThread extends Thread 
	{	
		public void run()
		{
			NetworkInterface oldIface = null;
			boolean iface_ok = false;
			try
			{
				NetworkInterface iface = WalkaboutConnection.getInterfaceToCheck();
				oldIface = iface;
				if(iface != null &&  iface.isUp())
				{
					iface_ok=true;
				}
			}
			catch(Exception e){;}
			doLog("ClientThread Starting");
			while(ct_run)
			{
				String msg = null; 
				if( conn != null )
				{
					msg = conn.pollMessage();
				}
				if(  msg != null )
				{
					parseMessage(msg);
				}
				else
				{
					boolean iface_status;
					try {
						sleep(200); // don't poll faster than this
						iface_status = true;
						NetworkInterface iface = WalkaboutConnection.getInterfaceToCheck();
						
						if(iface != null)
						{
							if(!iface.isUp())
							{
								iface_status = false;
							}
						}
						else
						{
							iface_status = false;
						}
						// a different interface is treated as going down, then up again
						if( iface != null && !iface.equals(oldIface))
						{
							iface_status = false;
							oldIface = iface;
						}
						// there was a change in the network status.
						if( iface_status != iface_ok )
						{
							if( iface_status )
							{
								conn = new WalkaboutConnection();
								conn.DoSocketSetup();
								conn.start();
							}
							else
							{
								conn.stop();
								conn.DoSocketTeardown();
								conn = null;
							}
							iface_ok = iface_status;
						}
					}catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	WalkaboutClient()
	{
	}
	
	long lastQuality = 0;
	
	public long getLastQuality()
	{
		return lastQuality;
	}
	
	public String getMessage()
	{
		return conn.pollMessage();
	}
	
	public WalkaboutDeviceValueUpdate getUpdate()
	{
		return q_Updates.poll();
	}

	/**
	 * Format is target,source,group 0,command 1,item,hex value length,value; for example target T,
	 * item C and value 1F2 give "T,<localMAC>,0,1,C,3,1F2". Without a connection nothing is sent.
	 */
	public void sendSetCommand( String targetDevice, String item, String val )
	{	
		if (conn == null) {
			return;
		}
		String msg = String.format(
				"%s,%s,0,1,%s,%X,%s",
				targetDevice,
				localMAC,
				item,
				val.length(),
				val
			);
		conn.putMessage(msg);
	}
	
	public void sendGetCommand( String targetDevice, String item )
	{
		if (conn == null) {
			return;
		}
		String msg = String.format(
				"%s,%s,0,3,%s",
				targetDevice,
				localMAC,
				item
		);
		conn.putMessage(msg);
	}
	
	public void sendSetDefault( String targetDevice, String item )
	{
		if (conn == null) {
			return;
		}
		String msg = String.format(
				"%s,%s,0,2,%s",
				targetDevice,
				localMAC,
				item
		);
		conn.putMessage(msg);

	}
	
	
	public void getAllData( WalkaboutItem item )
	{
		getDeviceData(allDevices, item);
	}
	
	// Just gather the usual stuff
	public void getAllData()
	{
		getDeviceData(allDevices);
	}
		
	public void getDeviceData( String id, WalkaboutItem item )
	{
		//put the message on the conn output queue
		sendGetCommand(id, item.MsgVal() );
	}
	
	/**
	 * Each call overwrites lastQuality, so only the reply to the latest health request becomes a
	 * percentage.
	 */
	public void getDeviceHealth( String id )
	{
		// the device echoes this timestamp back; the round trip gives the health
		lastQuality = System.currentTimeMillis();
		sendSetCommand(id, "C", String.format("%X", lastQuality ) );
	}
	
	/**
	 * Queues one health request, then seven get requests in this order.
	 */
	public void getDeviceData( String id )
	{
		// send SetCommand "C"
		getDeviceHealth(id);
				
		getDeviceData(id, WalkaboutItem.walkItemIPv4Address);
		getDeviceData(id, WalkaboutItem.walkItemIPv4Netmask);
		getDeviceData(id, WalkaboutItem.walkItemIPv4Gateway);
		getDeviceData(id, WalkaboutItem.walkItemDevcieType);
		getDeviceData(id, WalkaboutItem.walkItemDeviceName);
		getDeviceData(id, WalkaboutItem.walkItemLocateMode);
		getDeviceData(id, WalkaboutItem.walkItemDeviceStatus);
	}
	
	public void setDeviceData( String id, WalkaboutItem item, String value )
	{
		sendSetCommand(id,item.MsgVal(),value);
	}
	
	public void putMessage( String datagram )
	{
		conn.putMessage(datagram);
		
	}
	
	
	public void addListener( WalkaboutClientListener l )
	{
		clientListeners.add(l);
	}
	
	public void removeListener( WalkaboutClientListener l )
	{
		clientListeners.remove(l);
	}
	
	void updateListeners()
	{
		for( WalkaboutClientListener l : clientListeners )
		{
			l.deviceUpdateEvent();
		}
	}
	
	void doLog( String s )
	{
	}
	
	/**
	 * setLoopback must precede DoSocketSetup, which applies it to the socket, and localMAC can
	 * only be read after setup has filled it; the connection threads need the socket, so they
	 * start after it.
	 */
	void StartClient()
	{
		conn.setLoopback(true);
		conn.DoSocketSetup();
		localMAC = conn.getLocalMAC();
		conn.start();

		ct_run = true;
		ct.start();
	
	}
	
	/**
	 * ClientThread is asked, not forced, to stop: it gets about 100 ms of sleep plus up to 100 ms
	 * of join. conn is read only afterwards, since that thread may have replaced or nulled it.
	 */
	void StopClient()
	{
		ct_run = false;
		try
		{
			Thread.sleep(100);
		}
		catch(Exception e){;}
		
		try
		{
			ct.join(100);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		if (conn != null) {
			conn.stop(); 
			conn.DoSocketTeardown();
		}
		localMAC = "";
	}
	
	/**
	 * Round-trip time up to 300 ms scores 100; from 300 to 1000 ms it falls linearly toward 10,
	 * e.g. 650 ms gives 100 - (int)(90 * 350/700) = 55; beyond 1000 ms it is just under 10, so
	 * 2000 ms gives (int)9.995 = 9.
	 */
	long CalculateHealth( long val)
	{
		long health = 100;
		// val is the timestamp in milliseconds that was sent to the device
		long diff = System.currentTimeMillis() - val;
		int green = 300;
		int red = 1000;
		int yellow = red - green;
		if( diff > green )
		{
			if( diff > red )
				health = (int) (10.0 - (10.0*(1.0/diff)));
			else
				health = 100 - (int)(90 * ((double)(diff - green) / yellow));
		}
		return health;
	}
	
	public void parseMessage( String m )
	{
		/*  
			 * device,source,group,
			 * command,
			 * item,
			 * datacount,data
			 */
		String msgdata[] = m.split(",");
		// Needs at least seven fields and command field "4"; anything else is dropped. split
		// discards trailing empty fields, so a message whose data field is empty fails the length
		// check too.
		if( msgdata == null || msgdata.length <= 6 || msgdata[3].compareTo("4") != 0 )
		{
			return;
		}
		
		int item;
		try
		{
			item = Integer.parseInt(msgdata[4], 16);
		}
		catch( NumberFormatException e )
		{
			return;
		}
		
		// special processing for some items
		switch ( item )
		{
			case walkItemHealth:
				// health data is always a response carrying the timestamp we sent;
				// turn it into a percentage.
				lastQuality = getLastQuality();
				long tv;
				try
				{
					tv = Long.parseLong(msgdata[6],16);
				}
				catch( NumberFormatException e )
				{
					return;
				}
				long q = 0;
				// Only an echo of the latest timestamp becomes a percentage such as "55%"; any
				// other health value passes on as its raw hex text.
				if( tv == lastQuality )
				{
					q = CalculateHealth(tv);
					msgdata[6] = String.valueOf(q) + "%";					
				}
				break;
			default:
				break;
		}
		WalkaboutDeviceValueUpdate update = new WalkaboutDeviceValueUpdate();
		// The update is keyed by the source field, the sender, not the target.
		update.id = msgdata[1];
		update.item = item;
		update.value = msgdata[6];
		q_Updates.add(update);

	}
}
