/*
 * Mutable, package-visible record of one device's id, type, name, addresses, quality and locate
 * value.
 */
package com.tallarix.rice.walkabout.basicui;

public class DeviceRecord
{
		String Id;
		String  Type;
		String Name; 
		String ipv4_Address; 
		String ipv4_Netmask; 
		String ipv4_Gateway;
		String ipv6_Address;
		long Quality;
		long Locate;
		
        /**
         * Draws a random id: the fixed prefix plus six uppercase hex digits from 000000 to FFFFFF,
         * so two records can get the same id.
         */
        DeviceRecord()
		{
			// init defaults here
			Id = String.format("000F9B%06X", Math.round(Math.random()*16777215) );
		}
        
        /**
         * Sets only Id; every other field keeps null or 0.
         */
        DeviceRecord(String id)
        {
        	Id = id;
        }

		DeviceRecord(
				String id, 
				String type, 
				String ipv4_addr, 
				String ipv4_nm, 
				String ipv4_gw, 
				String ipv6_addr, 
				long q ) 
		{
			Id = id;
			Type = type;
			ipv4_Address = ipv4_addr;
			ipv4_Netmask = ipv4_nm;
			ipv4_Gateway = ipv4_gw;
			ipv6_Address = ipv6_addr;
			Quality = q;
			Locate = 0;
			
		}		
}
