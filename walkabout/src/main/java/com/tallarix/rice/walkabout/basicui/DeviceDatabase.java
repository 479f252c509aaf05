package com.tallarix.rice.walkabout.basicui;

import java.util.LinkedHashMap;

public class DeviceDatabase {
	public LinkedHashMap<String,DeviceRecord> DeviceRecords = new LinkedHashMap<String, DeviceRecord>();
	
	void InitFakeData(int count)
	{
		for( int i = 0; i < count; i++ )
		{
			DeviceRecord dr = new DeviceRecord();
			
			// Random Ids can repeat, and a repeat is skipped, so fewer than count records may be
			// stored.
			if( DeviceRecords.containsKey(dr.Id) )
			{
				continue;
			}
			
			dr.Type = "Device Type" + String.valueOf(i);
			dr.Name = "Device " + String.valueOf(i);
			// Host parts cycle through 10..253, e.g. i=250 gives 192.168.2.16.
			dr.ipv4_Address = "192.168.2." +
					String.valueOf((i % 244)+10);
			dr.ipv4_Netmask = "255.255.255.0";
			dr.ipv4_Gateway = "192.168.2.1";			
			
			DeviceRecords.put(dr.Id, dr);
		}
		
	}

	// Need ordered access, so convert values to array and return ref by index
	DeviceRecord getDeviceRecordByIndex(int i)
	{
		// Index follows insertion order. Each call copies all values, and an out-of-range index
		// throws.
		return (DeviceRecord) DeviceRecords.values().toArray()[i];
	}

	//Get DeviceRecord by key.  If key does not exist a new record
	// is returned with the specified Id.
	DeviceRecord getDeviceRecord( String deviceId )
	{
		DeviceRecord dr = DeviceRecords.get(deviceId);
		// This new record is not stored unless it is passed to setDeviceRecord.
		if( dr == null )
		{
			// return a new deviceRecord with id set to key.
			dr = new DeviceRecord(deviceId);
		}
		return dr;
	}
	
	void setDeviceRecord( String id, DeviceRecord dr )
	{
		DeviceRecords.put(id, dr);
	}
	
	int getDeviceRecordCount()
	{
		return DeviceRecords.size();
	}

}
