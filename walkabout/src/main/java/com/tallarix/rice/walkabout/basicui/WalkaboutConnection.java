/*
 * Moves text messages over UDP multicast. DoSocketSetup binds a socket to the group port on the
 * chosen interface and joins the group; start then runs a receiver thread that adds each
 * datagram's text to q_In and a transmitter thread that sends each string taken from q_Out to the
 * group. pollMessage and putMessage are the thread-safe ends of those queues. Use DoSocketSetup,
 * start, stop and DoSocketTeardown in that order; the threads are single-use, so a stopped
 * instance cannot be started again.
 */
package com.tallarix.rice.walkabout.basicui;

import com.tallarix.common.connection.rice.SlpPreferenceStoreHandler;
import com.tallarix.common.connection.slp.NetworkInterfaceInfo;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentLinkedQueue;

public class WalkaboutConnection
{
	/**
	 * Unless the SLP preferences require all NICs, takes the first chosen interface that is up,
	 * not loopback and can be located; otherwise, or if none qualifies, it uses the local host's
	 * interface, which can be null.
	 */
	public static NetworkInterface getInterfaceToCheck() throws SocketException, UnknownHostException
	{
		 NetworkInterface nic = null;
	     if (!SlpPreferenceStoreHandler.getInstance().isAllNicsRequiredForSlp())
	     {
	        Collection<NetworkInterfaceInfo> nics = SlpPreferenceStoreHandler.getInstance().getChosenNICsFromStorage();
	        if (nics != null && !nics.isEmpty())
	        {
	           for (NetworkInterfaceInfo info : nics)
	           {
	              if (!info.isLoopback() && info.isUp())
	              {
	                 NetworkInterface tmpNic = info.locateNetworkInterface();
	                 if (tmpNic == null)
	                    continue;
	                 nic = tmpNic;
	                 break;
	              }
	           }
	        }
	     }
	     if (nic == null)
	     {
	        // fall back to the interface of the local host address
	        InetAddress local = InetAddress.getLocalHost();
	        nic = NetworkInterface.getByInetAddress(local);
	        
	     }
	     return nic;
	}
	

	private ConcurrentLinkedQueue<String> q_In = new ConcurrentLinkedQueue<String>();
	private ConcurrentLinkedQueue<String> q_Out = new ConcurrentLinkedQueue<String>();
	private MulticastSocket s;
	private SocketReceiver srx = new SocketReceiver();
	private SocketTransmitter stx = new SocketTransmitter();
	private volatile boolean stx_run = true;
	private volatile boolean srx_run = true; 
	String localMAC = new String();
	/**
	 * Group address and port can be overridden with the walkabout.group and walkabout.port system
	 * properties.
	 */
	String grpAddr = System.getProperty("walkabout.group", "225.1.1.1");
	int grpPort = Integer.getInteger("walkabout.port", 5555);
	int bufferSize = 128 * 1024;
	boolean loopBack = false; 
	
	public class SocketTransmitter extends Thread
	{
		public void run()
		{
			doLog( "SocketTransmitter Starting" );	
			while( stx_run )
			{
				
				// A message is removed before sending, so a failed send drops it; an empty queue
				// means a 100 ms sleep, delaying new messages up to that long.
				String msg = q_Out.poll();
				if( msg != null )
				{
						try
						{
							
							InetAddress group = InetAddress.getByName(grpAddr);
							
							DatagramPacket outPkt = new DatagramPacket(
									msg.getBytes(), 
									msg.getBytes().length, 
									group, 
									grpPort
							);
							
							s.send(outPkt);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
				}
				else
				{
					try
					{
						Thread.sleep(100);
					}
					catch(Exception e){;}
				}
			}
		}
	}
	
	public class SocketReceiver extends Thread
	{
		public void run()
		{
			doLog( "SocketReceiver Starting" );
			// Each datagram is read into 128 bytes; DatagramPacket truncates longer ones.
			byte[] buf = new byte[128];
	     	DatagramPacket recv = new DatagramPacket(buf, buf.length );
			try
			{			
				while( srx_run )
				{
				
					if(s.isClosed())
					{
						continue;
					}
					try		
					{			
						s.receive(recv);					
						while( recv.getLength() == 0 )
						{
							Thread.sleep(100);
							if(s.isClosed())
							{
								continue;
							}
							s.receive(recv);
						}
						
						String m = new String(recv.getData(), 0, recv.getLength());
						q_In.add(m);							
					}
					catch(SocketTimeoutException e)
					{
					}
					catch(SocketException se)
					{
						// Socket errors are logged and reading continues while srx_run holds.
						if( se.toString().compareToIgnoreCase("socket closed") == 0 )
						{
							doLog("Info: socket closed during read");
						}
						else
						{
							doLog("SocketReceiver SocketException: " + se.toString() +"\n" );	
						}
					}
						
					
				}
			}			
			catch(Exception e)
			{
				doLog("SocketReceiverTask: " + e.toString() +"\n" );
				e.printStackTrace();
			}
		}
	}
	
	WalkaboutConnection()
	{}
	
	WalkaboutConnection( String groupAddress, int groupPort )
	{
		grpAddr = groupAddress;
		grpPort = groupPort;
	}
	
	public void start()
	{
		srx_run = true;
		stx_run = true;
		srx.start();
		stx.start();
	}
	
	/**
	 * Signals both threads, then waits about 100 ms plus up to 100 ms per join; closing the socket
	 * afterwards and clearing the queues drops any unread or unsent messages.
	 */
	public void stop()
	{
		srx_run = false;
		stx_run = false;
		
		try
		{
			Thread.sleep(100);
		}
		catch(Exception e){;}
		try
		{
			srx.join(100);
			stx.join(100);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
		try{s.close(); s = null;}catch(Exception e){;}
		q_In.clear();
		q_Out.clear();
	}
	
	public String getLocalMAC()
	{
		return localMAC;
	}
	
	public void putMessage( String m)
	{
		q_Out.add(m);
	}
	
	public String pollMessage()
	{
		return q_In.poll();
	}
	
	public void setLoopback( boolean val )
	{
		loopBack =  val;
	}
	
	void doLog( String s )
	{
	}
	
	public
	void DoSocketSetup()
	{
		try
		{
			InetAddress group = InetAddress.getByName(grpAddr);
			
		
			InetAddress local = null;
					
			// determine which interface would be used by SLP, and use that
			NetworkInterface nic = getInterfaceToCheck();
			// The first address the interface reports is used as the local and sending address.
			Enumeration<InetAddress> addresses = nic.getInetAddresses();
			if( addresses.hasMoreElements() )
			{
				local = addresses.nextElement();
			}
			String ipStr = local.getHostAddress();
			byte[] mac = nic.getHardwareAddress();
			for( byte b : mac )
			{
				// Each hardware byte becomes two uppercase hex digits, so bytes 0x00, 0x1A give
				// "001A"; digits are appended to localMAC.
				localMAC += String.format("%02x", b ).toUpperCase();
			}
			doLog("MAC = " + localMAC );
			doLog("IP  = " + ipStr );
			
			s = new MulticastSocket( grpPort ) ;
					
			s.setInterface(local);
			InetAddress ia = s.getInterface();
			
			s.setReceiveBufferSize(bufferSize);		
			
			String dstr = "connecting for multicast on " + ia.getHostAddress(); 
			s.joinGroup( group );
			// MulticastSocket.setLoopbackMode takes a disable flag, so true turns local loopback
			// off.
			s.setLoopbackMode(loopBack);
			
			// The 500 ms timeout makes receive return periodically, letting the receiver notice
			// srx_run turning false.
			s.setSoTimeout(500);
			

		}
		catch(Exception e)
		{
			doLog("DoSocketSetup: " + e.toString() );
			if( s == null )
			{
				// no socket: nothing can be sent or received
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Leaves the group and closes the socket only if it is still open, then resets localMAC, which
	 * setup appends to, and empties both queues.
	 */
	public void DoSocketTeardown()
	{
		try
		{
			InetAddress group = InetAddress.getByName(grpAddr);
			
			if( s != null )	
			{
					
				if( !s.isClosed() )
				{
					s.leaveGroup(group);
					s.close();
				}
				s = null;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		localMAC = "";
		q_In.clear();
		q_Out.clear();
	}
}
