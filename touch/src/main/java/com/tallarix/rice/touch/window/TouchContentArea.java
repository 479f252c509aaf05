package com.tallarix.rice.touch.window;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.ICloseNotifier;
import com.tallarix.common.oglml.format.swing.ControlFormatter;
import com.tallarix.common.oglml.widgets.ItemRender;
import com.tallarix.rice.dashboardsuite.Activator;
import com.tallarix.rice.dashboardsuite.actions.ToggleAutoConnectAction;
import com.tallarix.rice.dashboardsuite.editor.IEmbeddedEditorProviderSwing;
import com.tallarix.rice.dashboardsuite.identifiable.IIdentifiableObject;
import com.tallarix.rice.dashboardsuite.identifiable.IdentifiableObjectRegistry;
import com.tallarix.rice.dashboardsuite.identifiable.IdentifiableObjectRegistryFactory;
import com.tallarix.rice.dashboardsuite.system.DBHelper;
import com.tallarix.rice.dashboardsuite.system.IDashBoardSystem;
import com.tallarix.rice.dashboardsuite.system.IWindowManager;
import com.tallarix.rice.dashboardsuite.tree.ITreeRootService;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeObjectModel;
import com.tallarix.rice.dashboardsuite.util.IDisconnectableObject;
import com.tallarix.rice.fileaccess.utils.IOUtils;
import com.tallarix.rice.graphnav.treeobj.GridTreeObject;
import com.tallarix.swingbean.ScrollingGrid;
import com.tallarix.swingbean.ScrollingGridViewer;
import com.tallarix.swingbean.ui.HiddenTabUI;
import com.tallarix.swingbean.ui.StrictGridLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.MatteBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistable;
import org.osgi.framework.ServiceReference;

/**
 * The {@link TouchContentArea} is the top level JComponent for the entire DB "touch" content UI that displays <em>inside</em>
 * the {@link TouchWorkbenchWindow}.
 */
public class TouchContentArea extends JPanel implements IPersistable {
    /** Serialization identifier. */
    private static final long serialVersionUID = 5362347631290475033L;
    
	/** The maximum number of open editors allowed at a time. */
    public static final int EDITOR_LIMIT = 6;

    /** The directory, relative to the plugin file store, holding editor thumbnails. */
    private static final String THUMBNAIL_DIR = "thumbnails/";
        
    /** The aspect ratio determines whether the DB frame uses its wide or tall UI skin. */
    interface TouchContentLayoutStrategy {
    	public Insets getBorderInsets();
        public LayoutManager getDrawerButtonLayout();
        public Dimension getDashBoardButtonSize(boolean isLargeFontMode);
        public String getLockButtonAnchor();
        public String getDrawerButtonsAnchor();
        public String getNavBarAnchor();
        public ImageIcon getBackgroundForSelectedDrawer();
        public Dimension getButtonSize(boolean isLargeFontMode);
        public boolean usesLargeIcons();
    }

    /** This strategy is used when the screen is at least as wide as it is tall. */
    private class WideLayout implements TouchContentLayoutStrategy {
    	/**
    	 * The nav bar sits at the west, so the black border is its 10 px right edge.
    	 */
    	public Insets getBorderInsets() {
        	return new Insets(0, 0, 0, 10);
        }

    	public LayoutManager getDrawerButtonLayout() {
    		return new StrictGridLayout(0, 1, 0, 0, true, StrictGridLayout.Alignment.North);
    	}

    	/**
    	 * Stays 60x40 whether or not large fonts are on.
    	 */
    	public Dimension getDashBoardButtonSize(boolean isLargeFontMode) {
    		return new Dimension(60, 40);
    	}

    	public String getLockButtonAnchor() {
    		return BorderLayout.SOUTH;
    	}
    	
    	public String getDrawerButtonsAnchor() {
    		return BorderLayout.NORTH;
    	}

    	public String getNavBarAnchor() {
    		return BorderLayout.WEST;
    	}

    	public ImageIcon getBackgroundForSelectedDrawer() {
    		return drawerBGSelected;
    	}

    	public Dimension getButtonSize(boolean isLargeFontMode) {
    		if (isLargeFontMode) {
        		return new Dimension(150, 150);
    		}
    		return new Dimension(60, 60);
    	}
    	
    	/**
    	 * True lets getScaledIcon scale icons to 62 or 64 px when large fonts are on.
    	 */
    	public boolean usesLargeIcons() {
    		return true;
    	}

    	private ImageIcon drawerBGSelected = new ImageIcon(TouchContentArea.class.getResource("images/drawer-bg-wide.png"));
    }
    
    /** This strategy is used when the screen is taller than it is wide. */
    public class TallLayout implements TouchContentLayoutStrategy {
        /**
         * The nav bar sits at the north, so the black border is its 5 px bottom edge.
         */
        public Insets getBorderInsets() {
        	return new Insets(0, 0, 5, 0);
        }
        
        public LayoutManager getDrawerButtonLayout() {
        	return new GridBagLayout();
        }

        public Dimension getDashBoardButtonSize(boolean isLargeFontMode) {
        	return new Dimension(barHeight, barHeight);
        }
    
        public String getLockButtonAnchor() {
        	return BorderLayout.EAST;
        }
        
        public String getDrawerButtonsAnchor() {
        	return BorderLayout.WEST;
        }

        public String getNavBarAnchor() {
        	return BorderLayout.NORTH;
        }
        
        public ImageIcon getBackgroundForSelectedDrawer() {
        	return drawerBackgroundSelected;
        }

        /**
         * With large fonts the button is widened to 100 but keeps the bar height of 60.
         */
        public Dimension getButtonSize(boolean isLargeFontMode) {
    		if (isLargeFontMode) {
        		return new Dimension(100, barHeight);
    		}
    		return new Dimension(barHeight, barHeight);
        }
        
        public boolean usesLargeIcons() {
    		return false;
    	}

        private ImageIcon drawerBackgroundSelected = new ImageIcon(TouchContentArea.class.getResource("images/drawer-bg-tall.png"));
        private int barHeight = 60;
    }
    
    /** This panel is the outer container for the logo, drawer button and lock button elements. */
    private JPanel navPanel;
    
    /** This container displays the list of currently visible drawer navigation elements. */
    private JPanel drawerButtons;
    
    /** The drawers container is the navigation panel for the entire frame
     *  and it supports methods necessary for obtaining the current selection,
     *  which drives most of the drawer content updating behavior.
     */
    private JTabbedPane drawers;

	/** The editors area displays the open editors. */
	private JTabbedPane editors;
	
	/** The background displayed for the unselected tab buttons in the drawers area. */
	private ImageIcon drawerBGUnselected = new ImageIcon(TouchContentArea.class.getResource("images/drawer-bg-f.png")); 
	
   /** The icon to use for the delete buttons */
	private ImageIcon closeIcon = new ImageIcon(TouchContentArea.class.getResource("images/delete-node.png"));
	
	/** The color used to brand the dashboard logo and the drawer buttons. */
    private String dashboardBrandingColor = "#7FA9AE";

	/**
	 * The tab switch grid. updateEditorTabs rebuilds it as one item per editor tab.
	 */
	private ScrollingGrid editorTabSelection;

	/** 
	 * This is a queue that implements LRU replacement for editor tabs. 
	 * editorLRU manages both the removal of unused open tabs and the
	 * removal of thumbnails from the disk based cache. 
	 */
	private Queue<TouchEditorArea> editorLRU = new LinkedList<TouchEditorArea>();
	
	/** 
	 * This map reflects the currently open editors, keyed by the source
	 * object of each TouchEditorArea.
	 */
	private Map<Object, TouchEditorArea> openEditors = new HashMap<Object, TouchEditorArea>();
	
	/**
	 *  This is the inverse map of the openEditors map, used
	 *  to lookup source objects based on the corresponding TouchEditorArea.
	 */
	private Map<TouchEditorArea, Object> openEditorsReverse = new HashMap<TouchEditorArea, Object>(); 
	
	/**
	 * While this is checked, a disconnected object selected in any drawer is connected.
	 */
	private ToggleAutoConnectAction autoConnect = new ToggleAutoConnectAction();
	
	/** This is a reference to the parent window so that state can be saved. */
	private TouchWorkbenchWindow window;
	
	/** 
	 * Should the editor tabs UI be updated (toggled off while many tabs
	 * are opened or closed at once).
	 */
	private boolean doTabUpdates = true;
	
	/** This is the delegate to which the control should "forward" user input. */
    private ITouchLockActionDelegate lockActionDelegate;
    
    /** Provides a central cache location for recent screen shots taken of the currently selected editors in the editors JTabbedPane. */
	private static IFileStore thumbnailPath;
	
	private static Logger logger = Logger.getLogger(TouchContentArea.class.toString());
	
	/**
	 * A primary click selects the editor. A context click deletes its thumbnail file and closes it
	 * with saving.
	 */
	private ItemRender.ItemSelectionListener<Component> editorSelectionListener = new ItemRender.ItemSelectionListener<Component>() {
		public void primaryClick(Component obj) {
    		if (obj instanceof TouchEditorArea) {
    			setSelectedEditor((TouchEditorArea) obj);
    		}
    	}
    	
    	public void contextClick(Component obj) {
    		if (obj instanceof TouchEditorArea) {
    			deleteThumbnail(((TouchEditorArea)obj).getThumbnailPath());
    			closeTab((TouchEditorArea) obj, true);
    		}
    	}
	};

    /** The user interface strategy employed by the touch content manager. */
	private TouchContentLayoutStrategy layoutManager;

	/**
     * Constructor.  Builds and initializes the dashboard content frame.
     */
    public TouchContentArea(int rows) {
        super();

        editorTabSelection = new ScrollingGrid(rows, 3, 5, 5, false);
        ControlFormatter.getDefault().formatControl("<bg#dark>", editorTabSelection);
        
        // set layout for this panel
        this.setOpaque(true);
        setLayout(new BorderLayout());
        
        // setup the components
        // drawers tabbed pane with hidden tabs
        drawers = new JTabbedPane();
        // The tabs are hidden. The nav panel's buttons choose the drawer instead.
        drawers.setUI(new HiddenTabUI());
        ControlFormatter.getDefault().formatControl("<bg#dark>", drawers);
        
        drawers.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				updateTabSelection();
			}
		});
        
        // editors tabbed pane with hidden tabs
        editors = new JTabbedPane();
        editors.setUI(new HiddenTabUI());
        ControlFormatter.getDefault().formatControl("<bg#dark>", editors);
        
		// numTabs starts at 0. The grid is rebuilt only when the tab count changes, not on every
		// change of selection.
		editors.addChangeListener(new ChangeListener() {
			private int numTabs;
			
			public void stateChanged(ChangeEvent e) {
				updateEditorSelection();
				
				// Watches to see if the number of tabs has changed
				int newNum = editors.getTabCount();
                if (newNum != numTabs) {
               		    numTabs = newNum;
               		    updateEditorTabs();
                }
			}
		});

        if (isTallAspect()) {
            layoutManager = new TallLayout();
        }
        else {
            layoutManager = new WideLayout();
        }

        navPanel = new JPanel(new BorderLayout());
        navPanel.setBorder(new MatteBorder(layoutManager.getBorderInsets(), Color.BLACK));
        // setup drawer buttons panel
        drawerButtons = new JPanel(layoutManager.getDrawerButtonLayout());
        
        // setup logo button
        JLabel jl = new JLabel();
        jl.setName("DB Logo");
        jl.setPreferredSize(layoutManager.getDashBoardButtonSize(UIUtils.isLargeFonts()));
        // getScaledIcon reads layoutManager, so layoutManager must be set before this point.
        jl.putClientProperty("bgImage", getScaledIcon(UIUtils.getDashBoardIcon()));
        ControlFormatter.getDefault().formatControl("<bg" + dashboardBrandingColor + ";bg-fill:shrink;bg-align:center>" , jl);
        
        // With clickCount of 2 or more, and exit enabled, this asks whether to exit. Any other
        // press opens the editor for the fixed identifier, or activates it if it is already open.
        jl.addMouseListener(new MouseAdapter () {
        	        	
        	public void mousePressed(MouseEvent e) {
				IDashBoardSystem system = DBHelper.getDefault().getSystem();
				
				if (e.getClickCount() >= 2 && system != null && system.isExitEnabled()) {
					if (JOptionPane.showConfirmDialog(TouchContentArea.this, "Exit DashBoard?", "Exit", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
						SwingUtilities.getWindowAncestor(TouchContentArea.this).dispose();
					}
				}
				
				else {
					openEditor("db-ultritouch-frame<br>Slot 0<br>Ultritouch Device", null);
				}
			}
		});
        
        JPanel logoButton = new JPanel(new StrictGridLayout(1, 1, 0, 0, false, StrictGridLayout.Alignment.South));  
        logoButton.add(jl);
        
        // The logo is always the first button. sortRoots keeps it first.
        drawerButtons.add(logoButton);
        
        // setup editors panel
        drawers.addTab("Editors", editors);

        // setup lock button
        Icon icon = UIUtils.getLockIcon();
        JButton lockButton = new JButton(getScaledIcon(icon));
        lockButton.setPreferredSize(new Dimension(60, 45));
        JPanel bottomButtonContainer = new JPanel(new BorderLayout());
        bottomButtonContainer.add(lockButton, layoutManager.getLockButtonAnchor());

        // no lock delegate by default
        setLockActionDelegate(null);
        
        if (UIUtils.isClassicUI()) {
            ControlFormatter.getDefault().formatControl("<look:round;nudge:0,0,0,2;center;bg-fill:fit;m:4,0,0,0;>", lockButton);
        }
        else {
            String panelBackgroundColor = ControlFormatter.colorToString(UIManager.getColor("Color.legacy.panelbg"));
            ControlFormatter.getDefault().formatControl("<bg" + panelBackgroundColor + ";look:label;>", lockButton);
            ControlFormatter.getDefault().formatControl("<bg" + panelBackgroundColor + ";>", navPanel);
        }

        // A delegate takes precedence. With neither a delegate nor a window manager, a press does
        // nothing.
        lockButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				IWindowManager manager = DBHelper.getDefault().getWindowManager();
				
				// if we've associated a delegate with the class
				// forward the user interaction to the selected
				// delegate (that may encapsulate some application-
				// specific behavior).
				
				if (lockActionDelegate != null) {
					lockActionDelegate.lockButtonSelected();
				}
				
				// otherwise lock the screen through the window manager
				else if (manager != null) {
					manager.setLockscreenState(true);
				}
			}
        });
        
        // setup nav bar
        navPanel.add(drawerButtons, layoutManager.getDrawerButtonsAnchor());
        navPanel.add(bottomButtonContainer, layoutManager.getLockButtonAnchor());
        
        // add components
        this.add(drawers, BorderLayout.CENTER);
        this.add(navPanel, layoutManager.getNavBarAnchor());

        // interrogate the tree root OSGi service to find out the current
        // roots and listen for new ones.  Create drawers for both old
        // and new roots.
        
        ServiceReference<ITreeRootService> ref =  Activator.getBundleContext().getServiceReference(ITreeRootService.class);
        ITreeRootService trs = Activator.getBundleContext().getService(ref);

        if (trs != null) {
            // A new root's button goes to index 1, just after the logo, and is then sorted. Events
            // whose new value is not a TreeObject are ignored.
            trs.addPropertyChangeListener("TreeRoots", new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent e) {
					if (e.getNewValue() instanceof TreeObject) {
						TreeObject root = (TreeObject) e.getNewValue();
						addDrawerAt(getIconFor(root), root.getDisplayName(), new TreeObjectViewer(root), 1);
						sortRoots();
					}
				}
			});

            TreeObject[] roots = trs.getCurrentRoots();
            
            if (roots != null) {
            	for (TreeObject root : roots) {
            		addDrawer(getIconFor(root), root.getDisplayName(), new TreeObjectViewer(root));            		

            	}
            }
        }

        // Always add the tab switch drawer
        addDrawer(UIUtils.getTabSwitchIcon(), "Tab Switch", new ScrollingGridViewer(editorTabSelection));

        // ensure the roots are in sorted order
        sortRoots();
    }

    private boolean isTallAspect() {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();;

        if (screenSize.height > screenSize.width) {
            return true;
        }
        return false;
	}
    
    /**
     * Opens the requested object in an editor tab, or activates the
     * editor that is already open for it.
     * 
     * @param obj The object the requestee wants to open. 
     * @param thumbnailPath The path of the editor's screen shot thumbnail, or null.
     * @return boolean Whether the object was successfully opened or not.
     */
	public boolean openEditor(Object obj, String thumbnailPath) {
	    // Accepts an identifier String, which is resolved through the registry, an
	    // IIdentifiableObject, an IEmbeddedEditorProviderSwing, a File, or anything the adapter
	    // manager adapts. Null, and objects that are neither resolvable nor adaptable, give false.
	    if (obj == null) {
	        return false;
	    }
	    IEmbeddedEditorProviderSwing selection = null;

	    String identifier = null;
	    if( obj instanceof String ) {
	        identifier = obj.toString();
	        IdentifiableObjectRegistry reg = 
	            IdentifiableObjectRegistryFactory.getIdentifiableObjectRegistry();
	        if( reg != null ) {
	            obj = reg.findIdentifiableObject(identifier);
	        }
	    } else if ( obj instanceof IIdentifiableObject ) {
	        identifier = ((IIdentifiableObject)obj).getPrimaryIdentifier();
	    }
	    
	    if (obj == null && identifier == null) {
	        return false;
	    }

	    // first, determine what kind of source object we're dealing with
	    // and how to obtain a selection object

	    if (obj instanceof IEmbeddedEditorProviderSwing) {
	        selection = (IEmbeddedEditorProviderSwing) obj;
	    }

	    // a file is either focused in its open editor or opened in a new one
	    else if (obj instanceof File) {
	        if (hasEditorFor((File) obj)) {
	            return activateEditorFor((File) obj);
	        } else {
	            // we don't have an editor for the file,
	            // make a context to launch one within
	            TouchEditorArea fileEditor = new TouchEditorArea(this, (File) obj, thumbnailPath);
	            // A file with no handler opens nothing and leaves the LRU queue as it was.
	            if (fileEditor.getEditorComponent() == null) {
	                return false; // no handler opens the file
	            }
	            // Called before every open, so the number of open editors stays at EDITOR_LIMIT or
	            // below.
	            makeSpaceForEditor();
	            openTab(selection, fileEditor, true);
	            return true;
	        }
	    }
	    else if (obj != null) {
	        selection =
	            Platform.getAdapterManager().getAdapter(obj, IEmbeddedEditorProviderSwing.class);
	    }

	    // activate an already open editor if there is one
	    if (selection instanceof GridTreeObject && hasEditorFor(((GridTreeObject)selection).getFile())) {
	        return activateEditorFor(((GridTreeObject)selection).getFile());
	    } else if (hasEditorFor(selection)) {
	        return activateEditorFor(selection);
	    }

	    // Checked after the source, so an identifier that the registry cannot resolve still reuses
	    // its open editor.
	    if (identifier != null && hasEditorFor(identifier)) {
	        return activateEditorFor(identifier);
	    }

	    if (selection != null) {
	        makeSpaceForEditor();
	        openTab(selection, new TouchEditorArea(this, selection, thumbnailPath), true);
	        return true;
	    } else if (identifier != null) {
            if (!hasEditorFor(identifier)) {
                makeSpaceForEditor();
                openTab(selection, new TouchEditorArea(this, identifier, thumbnailPath), true);
            }
            return true;
	    }
	    return false;
	}
	
	/**
	 * Walks up the parents from any component to the TouchEditorArea that holds it. A
	 * non-component, or a component outside any editor, gives false.
	 */
	public boolean closeEditor(Object obj) {
	    Component c = null;
	    if( obj instanceof Component ) {
	        c = (Component) obj;
	    }
        while (c != null && !(c instanceof TouchEditorArea))
        {
            c = c.getParent();
        }
	    if( c instanceof TouchEditorArea ) {
	        closeTab((TouchEditorArea)c,true);
	        return true;
	    }
	    return false;
	}
	
	/**
	 * Refreshes the LRU Queue and closes tabs if need be.
	 */
	protected void makeSpaceForEditor() {
		// Evicts at most one editor, the least recently selected one, because setSelectedEditor
		// moves every selected editor to the tail.
		if (editorLRU.size() >= EDITOR_LIMIT) {
			TouchEditorArea toRemove = editorLRU.remove();
			// delete the associated thumbnail (if any)
			deleteThumbnail(toRemove.getThumbnailPath());
			closeTab(toRemove, true);
		}
	}

    /**
     * Sorts the drawer panel buttons by name.  The first and the last
     * components keep their positions.
     */
    private void sortRoots() {
        // Runs itself again on the event thread when it is called from any other thread.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    sortRoots();
                }
            });
            return;
        }
        
        // quick sanity check performed
        if (drawerButtons.getComponentCount() > 3)
        {
            Component[] comps = drawerButtons.getComponents();
            
            Component firstComp = comps[0];  // first item is going to keep location
            Component lastComp = comps[comps.length - 1];  // as with last item
            
            // create the dynamic content area
            comps = Arrays.copyOfRange(comps,1,comps.length-1);
            
            Component[] originalComps = new Component[comps.length];
            System.arraycopy(comps, 0, originalComps, 0, comps.length);
            
            Arrays.sort(comps, new Comparator<Component>()
            {
                public int compare(Component one, Component other)
                {
                    // Buttons are named in addDrawerAt. String.compareTo is case-sensitive, so
                    // uppercase names sort before lowercase ones.
                    return one.getName().compareTo(other.getName());
                }
            });
            // found unsorted matrix
            if (!Arrays.equals(comps, originalComps))
            {
                // remove all components
                drawerButtons.removeAll();
                drawerButtons.add(firstComp);
                
                // replace in original position (but in sorted order)
                for (int i = 1; i <= comps.length; i++)
                {
                    drawerButtons.add(comps[i-1], i);
                }
                
                // and replace the last component
                drawerButtons.add(lastComp);
            }
        }
    }

	protected Icon getIconFor(TreeObject obj) {
		return TreeObjectModel.getIconFor(obj,null,UIUtils.getIconSize());
	}

	public void updateEditorSelection() {
		// Update the icons in the ScrollingGrid
		Component sel = editors.getSelectedComponent();
		// An item is highlighted when its render's object is the selected tab, compared by
		// identity.
		for (Component item : editorTabSelection.getAllComponents()) {
			// each item is a panel holding its render at the south (see updateEditorTabs)
			Component c = ((BorderLayout) ((JPanel) item).getLayout()).getLayoutComponent(BorderLayout.SOUTH);
			if (c instanceof ItemRender) {
				if (sel == ((ItemRender<Component>) c).getObject()) {
				    ControlFormatter.getDefault().formatControl("<bg#selectbg;fg#selectfg>", c);
				}
				else {
				    ControlFormatter.getDefault().formatControl("<bg#panelbg;fg#panelfg>", c);
				}
			}
			
		}
		
		// Repaint the scrolling grid
		editorTabSelection.repaint();
	}

	/**
	 * Paints the icon at its own size into an ARGB image, then stretches that image to a d by d
	 * square. A non-square icon loses its aspect ratio, and an icon with a zero width or height
	 * makes BufferedImage throw.
	 */
	protected Icon scaleIconTo(Icon original, int d) {
	    BufferedImage old = new BufferedImage(original.getIconWidth(), original.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
	    Graphics2D g2 = old.createGraphics();
	    original.paintIcon(null, g2, 0,0);
	    g2.dispose();

	    BufferedImage bIm = new BufferedImage(d, d, BufferedImage.TYPE_INT_ARGB);
	    g2 = bIm.createGraphics();
	    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	    g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
	    g2.drawImage(old, 0, 0, bIm.getWidth(), bIm.getHeight(), null);
	    g2.dispose();
	    return new ImageIcon(bIm);
	}

    /**
     * With large fonts and large icons, 48x48 becomes 62x62, 80x40 becomes 64x64, and 64x64 stays
     * as it is. Otherwise 16x16 becomes 32x32, 30x30 stays as it is, and 24x40 becomes 32x32.
     */
    protected Icon getScaledIcon(Icon icon) {
        if (UIUtils.isLargeFonts() && layoutManager.usesLargeIcons()) {
    		if (icon.getIconWidth() < 64 && icon.getIconHeight() < 64) {
    			// scale small icons up
    			return scaleIconTo(icon, 62);
    		}
            else if (icon.getIconWidth() > 64 || icon.getIconHeight() > 64) {
    			// scale large icons down
    			return scaleIconTo(icon, 64);
            }
        }
        else {
    		if (icon.getIconWidth() < 28 && icon.getIconHeight() < 28) {
    			// scale small icons up
    			return scaleIconTo(icon, 32);
    		}
            else if (icon.getIconWidth() > 32 || icon.getIconHeight() > 32) {
    			// scale large icons down
    			return scaleIconTo(icon, 32);
            }
        }
        return icon;
	}
	
	/**
	 * Adds a drawer at the end of the existing drawers
	 */
	public void addDrawer(Icon icon, String name, JComponent drawer) {		
	    // Drawer tabs are Editors plus the roots, and buttons are the logo plus the roots. So
	    // after the constructor this index equals the button count and appends. With 3 roots it is
	    // 4.
	    addDrawerAt(new JToggleButton(getScaledIcon(icon)), name, drawer, drawers.getComponentCount());
	}
	
	/**
	 * Adds a drawer at the given index
	 */
	public void addDrawerAt(Icon icon, String name, JComponent drawer, int index) {
		addDrawerAt(new JToggleButton(getScaledIcon(icon)), name, drawer, index);
	}
	
	public void addDrawerAt(AbstractButton dragLabel, String name, JComponent drawer, int index) {
		ControlFormatter.getDefault().formatControl("<f:bg#panelbg;t:bg#selectbg;f:fg#panelfg;bdr:none;t:" + dashboardBrandingColor + 
		                                              ";size:small;look:label;m:0,0,0,0>", dragLabel);
		
		dragLabel.putClientProperty("bgImage", drawerBGUnselected);
		// These properties link button and drawer in both directions. updateTabSelection relies on
		// "tab".
		dragLabel.putClientProperty("tab", drawer);
		drawer.putClientProperty("dragLabel", dragLabel);
		dragLabel.setPreferredSize(layoutManager.getButtonSize(UIUtils.isLargeFonts()));
		dragLabel.setName(name);
		
		// An index beyond the button count is clamped, so the button is appended.
		drawerButtons.add(dragLabel, (index <= drawerButtons.getComponentCount() ? index: drawerButtons.getComponentCount()));
		
		drawers.addTab(name, drawer);
		
		dragLabel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setSelectedDrawerTab(drawer);
				updateTabSelection();
			}
		});
		drawer.addPropertyChangeListener("SelectedTreeObject", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				if (autoConnect.isChecked() && e.getNewValue() instanceof IDisconnectableObject) {
					IDisconnectableObject disconnectable = (IDisconnectableObject) e.getNewValue();
					if (!disconnectable.isConnected())
						disconnectable.connect();
				}				
			}
		});
	}
	
	/**
	 * Performs various updates and maintenance tasks each time the user
	 * selects a new drawer tab.  This method is <i>only</i> called when the
	 * user selects a drawer tab, not when the editor tab is changed.
	 */
	protected void setSelectedDrawerTab(JComponent drawer) {
	    // take a screenshot of the current editor (if we are
	    // launching to another context entirely)
	    if (editors.getSelectedComponent() != null &&
	        editors.getSelectedComponent().isShowing() &&
	        editors.getSelectedComponent() instanceof TouchEditorArea) {
	        ((TouchEditorArea)editors.getSelectedComponent()).takeScreenShot();
	    }
	    
	    // Set the selected drawer tab
	    drawers.setSelectedComponent(drawer);
	}
	
	/**
	 * Swaps the background image of each drawer button. The tab switch grid is rebuilt whenever
	 * that drawer becomes selected.
	 */
	protected void updateTabSelection() {
        Component selection = drawers.getSelectedComponent();
        for (Component c: drawerButtons.getComponents()) {
            if (c instanceof AbstractButton) {
                AbstractButton button = (AbstractButton) c;
                Object tab = button.getClientProperty("tab");
                button.setSelected(tab == selection);

                ImageIcon newButtonBackground = drawerBGUnselected;
                if (button.isSelected()) {
                	newButtonBackground = layoutManager.getBackgroundForSelectedDrawer();
                }
                button.putClientProperty("bgImage", newButtonBackground);
            }
        }
        
        // Request focus on the selected tab
        if (selection != null) {
            selection.requestFocus();
        }
        
        // Update when the selected tab is the editors tab
        if (selection instanceof ScrollingGridViewer && ((ScrollingGridViewer)selection).getScrollingGrid() == editorTabSelection) {
            updateEditorTabs();
        }
        Window w = SwingUtilities.getWindowAncestor(this);
        if (w != null) { 
            w.validate();
        }
	}
	
	public void updateEditorTabs( ) {
		// Off while restoreState and closeAllTabs work, so the grid is built once at the end.
		if (!doTabUpdates) {
			return;
		}
		editorTabSelection.clear();
		for (int i = 0; i < editors.getTabCount(); i++) {
			ItemRender<Component> r = new ItemRender<Component>();

			Component editorTab = editors.getComponentAt(i);
			Component paintC = editorTab;
			if (editorTab instanceof TouchEditorArea) {
				 paintC = ((TouchEditorArea)editorTab).getEditorComponent();
			}
			
			JPanel bgPanel = new JPanel();
			// Every tab is cast to TouchEditorArea. Editor tabs are added only by openTab.
			Icon icon = ((TouchEditorArea)editorTab).getIcon();
			if (icon != null) {
			    editors.setIconAt(i, icon);
			}
			r.init(editorTab, icon, editorTab.getName(), ItemRender.getDividerIcon(), closeIcon);
						
			// The screenshot is used only while the editor component has a size. Otherwise the
			// item shows no background.
			if (paintC instanceof JComponent && editorTab instanceof TouchEditorArea && 
			    paintC.getWidth() > 0 && paintC.getHeight() > 0) {
			    Icon editorScreenShot = ((TouchEditorArea)editorTab).getScreenShot();
				if (editorScreenShot != null) {  // screen shot is available
				    bgPanel.putClientProperty("bgImage", editorScreenShot);
				}
				
				// fit the screen shot, anchored at north
				bgPanel.putClientProperty("bgFill", "fit");
				bgPanel.putClientProperty("bgAnchor", "north");
			}

			// set the preferred size of the tab label area
			r.setPreferredSize(UIUtils.getTouchTreeObjectDim());
			
			r.installListener(bgPanel);
			
			JPanel itemPanel = new JPanel(new BorderLayout());
			ControlFormatter.getDefault().formatControl("<bg#panelbg;look:round>", itemPanel);
			itemPanel.add(r, BorderLayout.SOUTH);
			itemPanel.add(bgPanel, BorderLayout.CENTER);
			itemPanel.setPreferredSize(new Dimension(UIUtils.getTouchItemWidth(), UIUtils.getTouchItemWidth()));

			r.setListener(editorSelectionListener);
			
			// add the item to the tab switch grid
			editorTabSelection.addComponent(itemPanel);
		}
		
		updateEditorSelection();

	}

	public boolean closeAllTabs(boolean save) {
		// Always returns true. Each closeTab removes the tab at index 0.
		doTabUpdates = false;
		while (editors.getTabCount() > 0) {
			Component c = editors.getComponentAt(0);
			if (c instanceof TouchEditorArea) {
				closeTab((TouchEditorArea) c, save);
			}
		}
		
		doTabUpdates = true;
		updateEditorTabs();
		return true;
	}

	public void closeTab(TouchEditorArea selectedTab, boolean save) {
		// The selection is restored by index. For example, with 4 tabs, closing the selected tab 3
		// selects tab 2, and closing the selected tab 1 selects the tab that slid into index 1.
		int previousSelection = editors.getSelectedIndex();
		int tabToRemove = editors.indexOfComponent(selectedTab);
		if (tabToRemove >= 0) {
			editors.removeTabAt(tabToRemove);
		}
		if (selectedTab != null) {
		    editorLRU.remove(selectedTab);
		}

		selectedTab.close(save);
		
		// Update the selected tab
		if (tabToRemove == previousSelection && editors.getTabCount() > 0) {
			if (previousSelection < editors.getTabCount()) {
				editors.setSelectedIndex(previousSelection);
			} else {
				editors.setSelectedIndex(previousSelection - 1);		
			}
		}
		updateEditorTabs();
		// The reverse map gives the source key, so both maps lose the editor together.
		openEditors.remove(openEditorsReverse.remove(selectedTab));
        
        TouchWorkbenchWindow window = getWindow();
        if (window != null) {
            // State is saved last, so the saved memento no longer lists the closed editor.
            window.saveState();
        }
	}
	
	/**
	 * The result of delete is ignored. A missing file is a no-op.
	 */
	private void deleteThumbnail(String path) {
        if (path != null) {
            File f = new File(path);
            f.delete();
        }
	}
	
	/**
	 * Only thumb-0.png through thumb-5.png are checked. They are matched by exact string, so a
	 * referenced path written in another form does not protect its file.
	 */
	private void cleanThumbnailDirectory(List<String> thumbnails) {
        for (int i = 0; i < EDITOR_LIMIT; i++) {
            String path = getThumbnailPath() + File.separator + "thumb-" + i + ".png"; 
            File f = new File(path);
            if (f.exists() && thumbnails.indexOf(path) == -1) {
                deleteThumbnail(path);
            }
        }
    }	

	/**
	 * Moves the editor to the tail of the LRU queue, so it becomes the most recently used. This
	 * also shows the Editors drawer and saves the window state.
	 */
	public void setSelectedEditor(TouchEditorArea obj) {
		editors.setSelectedComponent(obj);
		drawers.setSelectedComponent(editors);
		editorLRU.remove(obj);
		editorLRU.add(obj); 
		
	    TouchWorkbenchWindow window = getWindow();
	    if (window != null) {
	       	window.saveState();
	    }		
	}
	
	/**
	 * Sources are compared with equals and hashCode.
	 */
	public boolean hasEditorFor(Object source) {
		return openEditors.containsKey(source); 
	}
	
	public boolean activateEditorFor(Object source) {
		if (!hasEditorFor(source)) {
			return false;
		}
		setSelectedEditor(openEditors.get(source));
		
		return true;
	}
	
	/**
	 * Both maps are keyed by getSourceObject and must change together.
	 */
	public void putOpenEditor(TouchEditorArea value) {
	    openEditors.put(value.getSourceObject(), value);
	    openEditorsReverse.put(value, value.getSourceObject());
	}
	
	private void openTab(Object treeSource, final TouchEditorArea comp, boolean collapseNavigation) {
	    if (comp instanceof ICloseNotifier) {
            // Closing from inside the editor saves it.
            comp.setCloseAction(new Runnable() {
                public void run() {
                    closeTab(comp, true);
                }
            });
	    }
		
		Icon icon = comp.getIcon();
		// Mapped before the tab is added, so hasEditorFor is already true when the tab appears.
		putOpenEditor(comp);
	    editors.addTab(comp.getName(), icon, comp);
		updateEditorTabs();
	    setSelectedEditor(comp);
	}
	
	public boolean isNavigationBarVisible() {
		if (navPanel != null && navPanel.isVisible()) {
			return true;
		}
		return false;
	}

	public void setNavigationBarVisible(boolean visible) {
		navPanel.setVisible(visible);
	}
	
    public TouchWorkbenchWindow getWindow() {
        return window;
    }

    public void setWindow(TouchWorkbenchWindow window) {
        this.window = window;
    }
    
    /**
     * Associates a particular user action delegate with
     * the frame.
     */
    public void setLockActionDelegate(ITouchLockActionDelegate userActionDelegate) {
    	this.lockActionDelegate = userActionDelegate;
    }


    /**
     * File sources are written as "file" with their absolute path, String and IIdentifiableObject
     * sources as "identifiable", and URL sources as "url". Other sources, or an identifiable
     * source with a null id, get an "editor" child with no type, which restoreState skips. HashMap
     * order means the saved order need not match the tab order.
     */
    public void saveState(IMemento memento) {
        Component c = editors.getSelectedComponent();
        memento.putBoolean("navigation", isNavigationBarVisible());
        if (c != null) {
            // find out if an open editor is associated with this component
            Object selectedEditor = null; 
            if (c instanceof TouchEditorArea) {
                selectedEditor = openEditorsReverse.get(c);
                String pathToThumbnail = ((TouchEditorArea)c).getThumbnailPath();
                if (pathToThumbnail != null) {
                    memento.putString("selectedthumbnail", pathToThumbnail);
                }
            }
            if (selectedEditor != null) {
                if (selectedEditor instanceof String) {
                    memento.putString("selectedtype", "identifiable");
                    memento.putString("selectedvalue", selectedEditor.toString());
                }
                else if (selectedEditor instanceof File) {
                    memento.putString("selectedtype", "file");
                    memento.putString("selectedvalue", ((File)selectedEditor).getAbsolutePath());
                }
                else if (selectedEditor instanceof IIdentifiableObject) {
                    String primaryID = ((IIdentifiableObject)selectedEditor).getPrimaryIdentifier();
                    if (primaryID != null) {
                        memento.putString("selectedtype", "identifiable");
                        memento.putString("selectedvalue",primaryID);
                    }
                }
                else if (selectedEditor instanceof URL) {
                    memento.putString("selectedtype", "url");
                    memento.putString("selectedvalue", selectedEditor.toString());
                }
            }
        }

        for (Object entryKey : openEditors.keySet()) {
            IMemento child = memento.createChild("editor");
            
            if (entryKey instanceof File) {
                child.putString("type","file");
                child.putString("value",((File)entryKey).getAbsolutePath());
            }
            else if (entryKey instanceof IIdentifiableObject) {
                String primaryID = ((IIdentifiableObject)entryKey).getPrimaryIdentifier();
                if (primaryID != null) {
                    child.putString("type", "identifiable");
                    child.putString("value", primaryID);
                }
            }
            else if (entryKey instanceof String ) {
                child.putString("type", "identifiable");
                child.putString("value", entryKey.toString());
            }
            else if (entryKey instanceof URL) {
                child.putString("type", "url");
                child.putString("value",entryKey.toString());
            }
            TouchEditorArea editor = openEditors.get(entryKey);
            if (editor != null) {
                String pathToThumbnail = editor.getThumbnailPath();
                if (pathToThumbnail != null) {
                    child.putString("thumbnail", pathToThumbnail);
                }
            }
        }
    }

    /**
     * Restoring more than EDITOR_LIMIT editors evicts earlier ones through makeSpaceForEditor.
     * Malformed URLs are skipped.
     */
    public void restoreState(IMemento memento) {
    	// Don't update as we add the tabs
		doTabUpdates = false;
		ArrayList<String> thumbnails = new ArrayList<String>();
		try {
			// A missing "navigation" value leaves the nav bar visible.
			setNavigationBarVisible(!Boolean.FALSE.equals(memento.getBoolean("navigation")));
			IMemento[] editors = memento.getChildren("editor");
            // The finally block still runs on this early return.
            if (editors == null) return;
            for (IMemento child : editors) {
                String type = child.getString("type");
                String value = child.getString("value");
                String thumbnailPath = child.getString("thumbnail");
                if ("file".equals(type)) {
                    File f = new File(value);
                    openEditor(f,thumbnailPath);
                }
                else if ("url".equals(type)) {
                    try {
                        URL u = new URL(value);
                        openEditor(u,thumbnailPath);
                    }
                    catch (MalformedURLException e) {}
                }
                else if ("identifiable".equals(type)) {
                    openEditor(value,thumbnailPath);
                }
                if (thumbnailPath != null) {
                    thumbnails.add(thumbnailPath);
                }
            }
            String selectedType = memento.getString("selectedtype");
            String selectedValue = memento.getString("selectedvalue");
            String selectedThumbnail = memento.getString("selectedthumbnail");

            // The selected editor is already open at this point, so openEditor activates it. That
            // makes it the selected editor and the most recently used.
            if( selectedType != null && selectedValue != null ) {
                if ("file".equals(selectedType)) {
                    File f = new File(selectedValue);
                    openEditor(f,selectedThumbnail);
                }
                else if ("url".equals(selectedType)) {
                    try {
                        URL u = new URL(selectedValue);
                        openEditor(u,selectedThumbnail);
                    }
                    catch (MalformedURLException e) {}
                }
                else if ("identifiable".equals(selectedType)) {
                    openEditor(selectedValue,selectedThumbnail);
                }
            }
            if (selectedThumbnail != null) {
                thumbnails.add(selectedThumbnail);
            }
		}
		finally
		{
	        // delete the thumbnails that are not referenced by the memento
	        cleanThumbnailDirectory(thumbnails);
	        doTabUpdates = true;
	        updateEditorTabs();
		}
    }
    
    /**
     * Created once and shared by all instances. If mkdir fails, this is logged and the store is
     * still cached and returned.
     */
    static IFileStore getThumbnailPath() {
    	if (thumbnailPath == null) {
    		thumbnailPath = IOUtils.getGlobalPluginFileStore(THUMBNAIL_DIR, Activator.getDefault());
    		try {
				thumbnailPath.mkdir(EFS.NONE, null);
			} catch (CoreException e) {
				logger.warning("thumbnails directory not created");
			}
    	}
        return thumbnailPath;
    }
}
