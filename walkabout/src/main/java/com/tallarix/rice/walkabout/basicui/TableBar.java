/*
 * Renders table cells whose text is a percentage, such as "72%", as a progress bar colored by two
 * thresholds. One JProgressBar serves every cell, so each call overwrites its value, text and
 * color before returning it.
 */
package com.tallarix.rice.walkabout.basicui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.border.BevelBorder;
import javax.swing.plaf.basic.BasicProgressBarUI;
import javax.swing.table.TableCellRenderer;

public class TableBar implements TableCellRenderer {
	private static final long serialVersionUID = 1L;
	private JProgressBar pb;
    /**
     * Above greenThreshold is green, from redThreshold up to greenThreshold yellow, below
     * redThreshold red.
     */
    int greenThreshold;
    int redThreshold;

    public TableBar(){
        super();
        greenThreshold = 85;
        redThreshold = 50;
        pb = new JProgressBar();
        pb.setUI(new BasicProgressBarUI());
        pb.setMinimum(0);
        pb.setMaximum(100);
        pb.setString("0%");
        pb.setStringPainted(true);
        pb.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        pb.setForeground(Color.GREEN);
    }
    
    public void setRedThreshold(int value)
    {
    	redThreshold = value;
    }
    
    public void setGreenThreshold(int value)
    {
    	greenThreshold = value;
    }
    
    public JProgressBar getProgressBar(){
        return pb;
    }

    /**
     * Takes the digits before the first '%': with default thresholds "72%" gives value 72, text
     * "72%" and yellow. Text without '%' keeps the value left by the previous cell; "x%" fails to
     * parse and shows 0, red, with text "x%".
     */
    @Override
    public Component getTableCellRendererComponent(JTable table,
                                                   Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int row, int col) {
        int p=0;
        // value must not be null, since toString is called on it.
        String sValue = value.toString();
        int index = sValue.indexOf('%');
        if( index != -1 )
        {
        	try
        	{
        		p = Integer.parseInt( sValue.substring(0, index) );
        	}
        	catch( java.lang.NumberFormatException e)
        	{
        		;
        	}
        	pb.setValue(p);
        	pb.setString( sValue );
        }
        
        int v = pb.getValue();
        if( v > greenThreshold )
        {
        	pb.setForeground(Color.GREEN);
        }
        else if( v >= redThreshold && v <= greenThreshold )
        {
        	pb.setForeground(Color.YELLOW);
        }
        else if( v < redThreshold )
        {
        	pb.setForeground(Color.RED);
        }
        return pb;
    }
}
