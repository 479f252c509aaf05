/*
 * Shows one table row per device and keeps each row current from WalkaboutClient updates. A 100 ms
 * Swing timer drains queued updates into the table, adding a row the first time an ID is seen and
 * writing each value into the column mapped from its item code. createCildren must run before
 * startProcessing or any row method, since it builds the table, editors and buttons. Edited Name,
 * Address, Netmask and Gateway cells are validated and sent to the device. The Reboot, Default and
 * Locate buttons send commands for their row's ID, and DeviceDatabase keeps each device's record,
 * including its locate state.
 */
package com.tallarix.rice.walkabout.basicui;

import com.tallarix.common.lnf.UIUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

public class WalkaboutPanel extends JPanel implements ActionListener {
    private static final long serialVersionUID = 6716137828176071533L;

    /**
     * Column indices; they must stay in the same order as columnNames, e.g. index 10 is "Link
     * Quality".
     */
    private static final int panelColRowNumber 	= 0;
	private static final int panelColDevice 	= 1;
	private static final int panelColId 		= 2;
	private static final int panelColName 		= 3;
	private static final int panelColAddress  	= 4;
	private static final int panelColNetmask  	= 5;
	private static final int panelColGateway  	= 6;
	private static final int panelColReboot  	= 7;
	private static final int panelColDefault 	= 8;
	private static final int panelColLocate 	= 9;
	private static final int panelColHealth  	= 10;
		
    /**
     * Headers for the eleven columns; "Reboot", "Default", "Locate" and "Link Quality" are also
     * looked up by this text in createCildren, so renaming one breaks getColumn there.
     */
    String[] columnNames = {"No.","Device","ID","Name","Address","Netmask","Gateway",
    		"Reboot","Default","Locate","Link Quality"};
    
    private JScrollPane scrollPane;
    private JTable clientTable;
    @SuppressWarnings("unused")
	private GridBagLayout gbl;
    @SuppressWarnings("unused")
	private GridBagConstraints gbc;
    private WalkaboutClient wc = new WalkaboutClient();
    private DeviceDatabase db = new DeviceDatabase();
    /**
     * Fires this panel's actionPerformed on the event dispatch thread every 100 ms while running.
     */
    private Timer t = new Timer(100,this);
		
	public WalkaboutPanel() {
		UIUtils.formatBottomJPanel(this);		
	}

	public void startProcessing() 
	{
		t.start();
		wc.StartClient();
	}

	public void stopProcessing() 
	{
		t.stop();
		wc.StopClient();
	}

	public void refreshDisplay() {
		wc.getAllData();
	}

	/**
	 * Builds an all-String row from the device's stored record and appends it. The number cell is
	 * count+1, so the third device shows "3". The button cells start at "0" and health at "0%".
	 * Returns the new row's index (count-1 after the add). The model must be a
	 * WalkaboutTableModel.
	 */
	public int addDeviceRow(String Id) {
		TableModel	tm = clientTable.getModel();
		// A String array keeps every cell a String, which the (String) casts in findDeviceRow and
		// the listeners depend on.
		Object[] rowData = new String[11];
		
		DeviceRecord	dr = db.getDeviceRecord(Id);
		
		rowData[panelColRowNumber]  = String.valueOf(tm.getRowCount()+1);
		rowData[panelColDevice]  	= dr.Type;
		rowData[panelColId]  		= dr.Id;
		rowData[panelColName]  		= dr.Name;
		rowData[panelColAddress]  	= dr.ipv4_Address;
		rowData[panelColNetmask]  	= dr.ipv4_Netmask;
		rowData[panelColGateway]  	= dr.ipv4_Gateway;
		rowData[panelColReboot]  	= "0";
		rowData[panelColDefault] 	= "0";
		rowData[panelColLocate] 	= "0";
		rowData[panelColHealth]  	= "0%";
	    ((WalkaboutTableModel)tm).addRow(rowData);	    
		return tm.getRowCount() - 1;
	}

	/**
	 * Linear scan of the ID column. If several rows hold the ID, the last one wins; returns -1
	 * when none match.
	 */
	public int findDeviceRow(String Id) 
	{		
		int row = -1;
		TableModel	tm = clientTable.getModel();
		int lim = tm.getRowCount();
		for(int i = 0;i<lim;i++)
		{
			if(Id.compareTo((String)tm.getValueAt(i, panelColId))==0)
				row = i;
		}
		return row;
	}

	/**
	 * Blanks the health bar to "0%" before asking the client for a fresh health value for the
	 * device.
	 */
	void refreshHealth(String id) 
	{
		int row = findDeviceRow(id);
		clientTable.getModel().setValueAt("0%", row, panelColHealth);
		wc.getDeviceHealth(id);
	}

		
	int validateIPString(String ipString)
	{
	   int rv = -1;
	   // Assume good ip string
	   boolean outOfRange = false;
	   boolean invalid = false;
	   String[] Octets = ipString.split("\\x2E");
	   if(Octets.length == 4)
	   {
	      int b[] = new int[4];
	      for(int i = 0;i<4;i++)
	      {
	         try 
	         {
	            b[i] = Integer.parseInt(Octets[i]);
	         }
	         catch (NumberFormatException e)
	         {
	            // Once set, -2 is kept for the rest of the loop, because rv only becomes 0 when
	            // nothing was invalid.
	            b[i] = 0; // Assign 0 for invalid value
	            invalid = true;
	            rv = -2;
	         }
	         if(b[i]<0||b[i]>255)
	            outOfRange = true;
	      }
	      if(!outOfRange && !invalid) 
	         rv = 0;
	   }
	   return rv;
	}

	/**
	 * Shows a modal error dialog over this panel and returns false for any non-zero validation
	 * result.
	 */
	boolean validateIPStringInput(String input) 
	{
	    boolean proceed = true;
	    if(validateIPString(input)!=0)
	    {
	        JOptionPane.showMessageDialog(this,
	                "Invalid IP String. Please check the format.",
	                "Input Error",
	                JOptionPane.ERROR_MESSAGE);
	    	proceed = false;
	    }
	    
		return proceed;
	}

	/**
	 * Rejects only the empty string; any other text, including spaces, passes.
	 */
	boolean validateStringInput(String input) 
	{
	    boolean proceed = true;
	    if(input.length()==0)
	    {
	        JOptionPane.showMessageDialog(this,
	                "Please enter a value",
	                "Input Error",
	                JOptionPane.ERROR_MESSAGE);
	    	proceed = false;
	    }
	    
		return proceed;
	}

	/**
	 * Call once: it creates the model, table, renderers, the shared text editor, the three button
	 * columns, the health bar and the Refresh button, then lays them out.
	 */
	public void createCildren()
	{
        WalkaboutTableModel dtm = new WalkaboutTableModel();
        clientTable = new JTable(dtm);
		clientTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

       	Color bg = UIManager.getColor("JPanel.darkBackground");
	   	Color fg = UIManager.getColor("Panel.foreground");
	   	if(bg != null && fg != null)
	   	{
	   		clientTable.setBackground(bg);
	   		clientTable.setForeground(fg);
	   	}
		// Forced opaque so the table's custom background also shows behind rendered cells.
		DefaultTableCellRenderer dtr = new DefaultTableCellRenderer() 
				{
					private static final long serialVersionUID = -7487643276886636723L;

					@Override
					public Component getTableCellRendererComponent(JTable table, Object value,boolean isSelected, boolean hasFocus, int row, int column) 
					{
						Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
						if(c instanceof JComponent)
						{
							JComponent jc = (JComponent)c;
							jc.setOpaque(true);
						}
						return c;
					}
				};
		dtr.setHorizontalAlignment(SwingConstants.CENTER);
		// Registered for both String and Object so every column without its own renderer is
		// centred.
		clientTable.setDefaultRenderer(String.class, dtr);
		clientTable.setDefaultRenderer(Object.class, dtr);
       
	    scrollPane = new JScrollPane(clientTable);
		UIUtils.formatInsetJPanel(scrollPane);


        dtm.setColumnIdentifiers(columnNames);
        // Editable range is Name (3) through Locate (9) inclusive, which lets the Reboot, Default
        // and Locate button cells receive clicks. No., Device, ID and Link Quality stay read-only.
        dtm.setFirstEditColumn(panelColName);
        dtm.setLastEditColumn(panelColLocate);
		clientTable.setFont(new Font(Font.MONOSPACED,Font.PLAIN, 12));
		clientTable.setFillsViewportHeight(true);
		clientTable.setRowHeight(45);
		JTextField	textField = new JTextField();
		textField.setFont(new Font(Font.MONOSPACED,Font.PLAIN, 12));
		DefaultCellEditor dce = new DefaultCellEditor(textField);
		// One editor instance is shared by the four text columns; a single click starts editing.
		dce.setClickCountToStart(1);  //Single click to start editing  
		clientTable.getColumnModel().getColumn(panelColAddress).setCellEditor(dce);	
		clientTable.getColumnModel().getColumn(panelColNetmask).setCellEditor(dce);	
		clientTable.getColumnModel().getColumn(panelColGateway).setCellEditor(dce);	
		clientTable.getColumnModel().getColumn(panelColName).setCellEditor(dce);	
		

	    setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();

        
		c.fill = GridBagConstraints.BOTH;   
		c.weightx = 0.5;
		c.weighty = 0.5;
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(10,10,0,10);
		add(scrollPane, c);
		
		// TableCellListener reports a finished edit with its row, column, old and new values; the
		// local reference is never read again.
		@SuppressWarnings("unused")
		TableCellListener tcl = new TableCellListener(clientTable, new AbstractAction() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
		        boolean	apply = true;
		    	TableCellListener tcl = (TableCellListener)e.getSource();
		    	int row = tcl.getRow();
		    	int col = tcl.getColumn();
		    	// Only columns 3 to 6 (Name to Gateway) are sent; edits reported for the button
		    	// columns are ignored here.
		    	if(col >= WalkaboutPanel.panelColName &&
		    	   col <= WalkaboutPanel.panelColGateway )
		    	{
		    	   	String item = "0";
		    		String id = (String) clientTable.getValueAt(row, WalkaboutPanel.panelColId);
		    		String val = (String)tcl.getNewValue();
		    				    		
		    		switch(col)
		    		{
		    		case WalkaboutPanel.panelColName:
		    			item = WalkaboutClient.WalkaboutItem.walkItemDeviceName.MsgVal();
		    	        apply = validateStringInput(val);
		    			break;
		    		case WalkaboutPanel.panelColAddress:
		    			item = WalkaboutClient.WalkaboutItem.walkItemIPv4Address.MsgVal();
		    			apply = validateIPStringInput(val);
		    			break;
		    		case WalkaboutPanel.panelColNetmask:
		    			item = WalkaboutClient.WalkaboutItem.walkItemIPv4Netmask.MsgVal();
		    			apply = validateIPStringInput(val);
		    			break;
		    		case WalkaboutPanel.panelColGateway:
		    			item = WalkaboutClient.WalkaboutItem.walkItemIPv4Gateway.MsgVal();
		    			apply = validateIPStringInput(val);
		    			break;
		    		default:
		    			item = "0";
		    			break;
		    		}
		    		if(apply &&  val.compareTo((String) tcl.getOldValue()) != 0 )
		    		{
		    			wc.sendSetCommand(id,item,val);
		    			refreshHealth(id);
		    		}
		    		else
		    		{
		    			wc.sendGetCommand(id,item);
		    		}
		    	}
		    }
		});
		
		// ButtonColumn's action command is the clicked row index as text, parsed here to read that
		// row's ID. Reboot sends the device-status item with "0".
		ButtonColumn col = new ButtonColumn(clientTable, new AbstractAction() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				String	id = (String) clientTable.getValueAt( Integer.parseInt(e.getActionCommand()), panelColId);
				wc.sendSetCommand(id,WalkaboutClient.WalkaboutItem.walkItemDeviceStatus.MsgVal(),"0");
			}
		},"Reboot");
		clientTable.getColumn("Reboot").setCellEditor(col);
		clientTable.getColumn("Reboot").setCellRenderer(col);
		
		col = new ButtonColumn(clientTable, new AbstractAction() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Default resets the health bar, then sends a set-default for address, gateway,
				// netmask, ports and name, in that order.
				String	id = (String) clientTable.getValueAt( Integer.parseInt(e.getActionCommand()), panelColId);
				refreshHealth(id);
				wc.sendSetDefault(id,WalkaboutClient.WalkaboutItem.walkItemIPv4Address.MsgVal());
				wc.sendSetDefault(id,WalkaboutClient.WalkaboutItem.walkItemIPv4Gateway.MsgVal());
				wc.sendSetDefault(id,WalkaboutClient.WalkaboutItem.walkItemIPv4Netmask.MsgVal());
				wc.sendSetDefault(id,WalkaboutClient.WalkaboutItem.walkItemIPPorts.MsgVal());
				wc.sendSetDefault(id,WalkaboutClient.WalkaboutItem.walkItemDeviceName.MsgVal());
			}
		},"Default");
		clientTable.getColumn("Default").setCellEditor(col);
		clientTable.getColumn("Default").setCellRenderer(col);

		ButtonColumn tcol = new ButtonColumn(clientTable, new AbstractAction() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				String	id = (String) clientTable.getValueAt( Integer.parseInt(e.getActionCommand()), panelColId);
				// Flips the stored locate flag between 0 and 1, sends the new value and saves the
				// record. The flag also follows locate updates from the device in actionPerformed.
				DeviceRecord	dr = db.getDeviceRecord(id);
				if(dr.Locate == 0)
					dr.Locate = 1;
				else
					dr.Locate = 0;
				wc.sendSetCommand(id,WalkaboutClient.WalkaboutItem.walkItemLocateMode.MsgVal(),String.valueOf(dr.Locate));
				db.setDeviceRecord(id,dr);
				refreshHealth(id);
			}
		},"Locate");
		clientTable.getColumn("Locate").setCellEditor(tcol);
		clientTable.getColumn("Locate").setCellRenderer(tcol);
		
		// Black text on progress bars in selected rows
		UIManager.put("ProgressBar.selectionForeground",Color.BLACK);

		
		// Link Quality cells are drawn by TableBar with thresholds of 85 and 50.
		TableBar healthBar = new TableBar();
		healthBar.setGreenThreshold(85);
		healthBar.setRedThreshold(50);
		clientTable.getColumn("Link Quality").setCellRenderer(healthBar);
		
		JButton b = new JButton("Refresh");
		// Keeps the button's preferred width but makes it at least 70 px tall.
		b.setPreferredSize(new Dimension(b.getPreferredSize().width,Math.max(b.getPreferredSize().height,70)));
		b.setVisible(true);
		c.fill = GridBagConstraints.HORIZONTAL;   
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.gridx = 0;
		c.gridy = 1;
		c.insets = new Insets(0,10,10,10);
		add(b, c);
		b.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				((WalkaboutTableModel) clientTable.getModel()).setRowCount(0);
				// Rows are cleared first so getAllData repopulates the table through the timer.
				// The 50 ms sleep runs on the event thread and freezes the UI for that time.
				try
				{
					Thread.sleep(50);
				}
				catch(Exception exc)
				{
					exc.printStackTrace();
				}
				wc.getAllData();
				
			}
		});
	}


	/**
	 * Each tick handles at most 1023 updates, because the pre-decrement of 1024 reaches 0 after
	 * 1023 passes. Anything left waits for the next tick, which keeps the event thread responsive.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		
		// We want to do chunks at a time
		
		WalkaboutClient.WalkaboutDeviceValueUpdate	up = wc.getUpdate();
		long chunk = 1024;
		
		while( up != null &&  --chunk != 0 )
		{
			// Add row if we haven't seen the device;
			int row = findDeviceRow(up.id);
			// An update for an unknown ID creates its row from DeviceDatabase before the value is
			// written.
			if(row == -1)
			{
				row = addDeviceRow(up.id);
			}
			// Stays -1 for items with no column, so those updates are read and dropped.
			int columnIndex = -1;
			switch(up.item)
			{
			case WalkaboutClient.walkItemReserved:
				break;
			case WalkaboutClient.walkItemDeviceStatus:
				break;
			case WalkaboutClient.walkItemMACAddress: // Device ID
				columnIndex = panelColId;
				break;
			case WalkaboutClient.walkItemIPv4Address: // IP Address
				columnIndex = panelColAddress;
				break;
			case WalkaboutClient.walkItemIPv4Netmask: // IP Netmask
				columnIndex = panelColNetmask;
				break;
			case WalkaboutClient.walkItemIPv4Gateway: // IP Gateway
				columnIndex = panelColGateway;
				break;
			case WalkaboutClient.walkItemIPv6Address:
				break;
			case WalkaboutClient.walkItemDeviceType: // Device Category
				columnIndex = panelColDevice;
				break;
			case WalkaboutClient.walkItemDeviceName: // Device Name
				columnIndex = panelColName;
				break;
			case WalkaboutClient.walkItemSerialNumber:
				break;
			case WalkaboutClient.walkItemLocateMode: // Locate Mode
				columnIndex = panelColLocate;
				{
					// Any value other than "0" counts as on (1). Storing it keeps the Locate
					// button's toggle in step with the device.
					long newval = (up.value.compareTo("0") == 0)?0:1;
					DeviceRecord	dr = db.getDeviceRecord(up.id);
					dr.Locate = newval;
					db.setDeviceRecord(up.id, dr);
				}
				break;
			case WalkaboutClient.walkItemLocateTimeout:
				break;
			case WalkaboutClient.walkItemHealth: // Connection Health
				columnIndex = panelColHealth; 
				break;
			case WalkaboutClient.walkItemIPPorts:
				break;
			case WalkaboutClient.walkItemsListEnd:
				break;
			}
			if(columnIndex > -1)
			{
				// Writes the raw value string; Locate and Link Quality cells show it through their
				// button and bar renderers.
				clientTable.getModel().setValueAt(up.value, row, columnIndex);
			}
			up = wc.getUpdate();
		}
		
	}
}
