package com.tallarix.rice.touch.window;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.ICloseNotifier;
import com.tallarix.common.oglml.format.ControlFormatter;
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
import java.awt.RenderingHints;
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
 * The Touch UI editor and navigation panel. Manages editors and navigation drawers for touch applications.
 */
public class TouchContentArea extends JPanel implements IPersistable {

    private static final long serialVersionUID = 5362347631290475033L;

    /**
     * The total number of showable tabs in Touch.
     */
    public static final int EDITOR_LIMIT = 6;

    /**
     * cleanThumbnailDirectory only looks at the names thumb-0.png to thumb-5.png in this
     * directory, one per index below EDITOR_LIMIT.
     */
    private static final String THUMBNAIL_DIR = "thumbnails/";

    /**
     * The navigation panel.
     */
    private JPanel navPanel;

    /**
     * The navigation drawer buttons.
     */
    private JPanel drawerButtons;

    /**
     * The panel containing all drawers and editors tabs.
     */
    private JTabbedPane drawers;

    /**
     * The editor tabs.
     */
    private JTabbedPane editors;

    /**
     * Active nav button background.
     */
    private ImageIcon drawerBGSelected = new ImageIcon(TouchContentArea.class.getResource("images/drawer-bg.png"));

    /**
     * Inactive nav button background.
     */
    private ImageIcon drawerBGUnselected = new ImageIcon(TouchContentArea.class.getResource("images/drawer-bg-f.png"));

    /**
     * Close icon in the editor chooser.
     */
    private ImageIcon closeIcon = new ImageIcon(TouchContentArea.class.getResource("images/delete-node.png"));

    /**
     * The editor chooser.
     */
    private ScrollingGrid editorTabSelection;

    /**
     * The order of most recently selected editors.
     */
    private Queue<TouchEditorArea> editorLRU = new LinkedList<TouchEditorArea>();

    /**
     * An association of open editors to their identifiable objects (if available).
     */
    private Map<Object, TouchEditorArea> openEditors = new HashMap<Object, TouchEditorArea>();

    /**
     * A reverse association of open editors to their identifiable objects.
     */
    private Map<TouchEditorArea, Object> openEditorsReverse = new HashMap<TouchEditorArea, Object>();

    /**
     * The auto-connect action for the navigation panel.
     */
    private ToggleAutoConnectAction autoConnect = new ToggleAutoConnectAction();

    /**
     * The touch workbench window this content area is part of.
     */
    private TouchWorkbenchWindow window;

    /**
     * Whether updateEditorTabs calls will perform any updates.
     */
    private boolean doTabUpdates = true;

    /**
     * Action delegate for the lock button
     */
    private ITouchLockActionDelegate lockActionDelegate;

    /**
     * The Thumbnail home directory
     */
    private static IFileStore thumbnailPath;

    private static Logger logger = Logger.getLogger(TouchContentArea.class.toString());

    /**
     * Listens to clicks from on the editor chooser.
     */
    private ItemRender.ItemSelectionListener<Component> editorSelectionListener = new ItemRender.ItemSelectionListener<Component>() {
        public void primaryClick(Component obj) {
            // When a primary click happens, select the editor specified by the component
            if (obj instanceof TouchEditorArea) {
                setSelectedEditor((TouchEditorArea)obj);
            }
        }

        // A context click discards the editor for good, so its thumbnail file is deleted as well.
        public void contextClick(Component obj) {
            // When a context click happens, close the editor specified by the component
            if (obj instanceof TouchEditorArea) {
                deleteThumbnail(((TouchEditorArea) obj).getThumbnailPath());
                closeTab((TouchEditorArea)obj, true);
            }
        }

    };

    /**
     * Constructs a new touch content area.
     * 
     * @param rows Specifies how many rows should be shown in the editor chooser.
     */
    public TouchContentArea(int rows) {

        /*
         * Set up the scrolling grid for the editor chooser.
         */
        editorTabSelection = new ScrollingGrid(rows, 3, 5, 5, false);
        ControlFormatter.getDefault().formatControl("<bg#dark>", editorTabSelection);

        setOpaque(true);
        setLayout(new BorderLayout());

        /*
         * Create the drawers tabbed pane
         */
        drawers = new JTabbedPane();
        drawers.setUI(new HiddenTabUI());
        ControlFormatter.getDefault().formatControl("<bg#dark>", drawers);
        drawers.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                updateTabSelection();
            }
        });

        /*
         * Create the editor tabbed pane
         */
        editors = new JTabbedPane();
        editors.setUI(new HiddenTabUI());
        ControlFormatter.getDefault().formatControl("<bg#dark>", editors);
        editors.addChangeListener(new ChangeListener() {
            // Tab count seen at the last rebuild; starts at 0.
            private int numTabs;

            public void stateChanged(ChangeEvent e) {
                updateEditorSelection();
                // The chooser is rebuilt only when the tab count changes; a plain selection change
                // only recolours the existing items.
                int newNum = editors.getTabCount();
                if (newNum != numTabs) {
                    numTabs = newNum;
                    updateEditorTabs();
                }
            }
        });

        /*
         * Now construct the navigation panel.
         */
        navPanel = new JPanel(new BorderLayout());
        navPanel.setBorder(new MatteBorder(0, 0, 0, 10, Color.BLACK));
        drawerButtons = new JPanel(new StrictGridLayout(0, 1, 0, 0, true, StrictGridLayout.Alignment.North));

        /*
         * The first button in the navigation panel is the logo. A double click offers to exit DashBoard,
         * any other press opens the Ultritouch device editor.
         */
        final JLabel logo = new JLabel();
        logo.setName("DB Logo");
        logo.setPreferredSize(new Dimension(60, 40));
        logo.putClientProperty("bgImage", UIUtils.getDashBoardIcon());
        ControlFormatter.getDefault().formatControl("<bg#selectbg;bg-fill:shrink;bg-align:center>", logo);
        logo.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                IDashBoardSystem system = DBHelper.getDefault().getSystem();
                // A double click first delivers a press with a click count of 1, which opens the
                // Ultritouch editor before the exit question is asked. Without a system, or with
                // exit disabled, every press opens the editor.
                if (e.getClickCount() >= 2 && system != null && system.isExitEnabled()) {
                    if (JOptionPane.showConfirmDialog(TouchContentArea.this, "Exit DashBoard?", "Exit",
                            JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                        SwingUtilities.getWindowAncestor(TouchContentArea.this).dispose();
                    }
                }
                else {
                    openEditor("db-ultritouch-frame<br>Slot 0<br>Ultritouch Device", null);
                }
            }
        });
        drawerButtons.add(logo);

        /*
         * Add the editors tab and the lock button
         */
        drawers.addTab("Editors", editors);
        Icon icon = UIUtils.getLockIcon();
        JButton lockButton = new JButton(getScaledIcon(icon));
        lockButton.setPreferredSize(new Dimension(60, 45));

        /*
         * Arrange the lock button and the navigation buttons vertically.
         */
        JPanel bottomButtonContainer = new JPanel(new BorderLayout());
        bottomButtonContainer.add(lockButton, "South");

        // use the default lock action
        this.setLockActionDelegate(null);

        /*
         * Select the formatter for the lock button based on the current UI.
         */

        if (UIUtils.isClassicUI()) {
            ControlFormatter.getDefault().formatControl("<look:round;nudge:0,0,0,2;center;bg-fill:fit;m:4,0,0,0;>", lockButton);
        }
        else {

            String panelBackgroundColor = ControlFormatter.colorToString(UIManager.getColor("Color.legacy.panelbg"));

            ControlFormatter.getDefault().formatControl(
                    new StringBuilder("<bg").append(panelBackgroundColor).append(";look:label;>").toString(), lockButton);
            ControlFormatter.getDefault().formatControl(new StringBuilder("<bg").append(panelBackgroundColor).append(";>").toString(),
                    navPanel);
        }
        lockButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                IWindowManager manager = DBHelper.getDefault().getWindowManager();

                // is delegate set?
                if (lockActionDelegate != null) {
                    // A delegate replaces the default action entirely; without one, the lock
                    // screen is set only when a window manager exists.
                    lockActionDelegate.lockButtonSelected();
                }
                else {
                    // use default action
                    if (manager != null) {
                        manager.setLockscreenState(true);
                    }
                }
            }
        });

        /*
         * Add the navigation panel and the content area to the touch content area.
         */
        navPanel.add(drawerButtons, "North");
        navPanel.add(bottomButtonContainer, "South");
        add(drawers, BorderLayout.CENTER);
        add(navPanel, BorderLayout.WEST);

        /*
         * Now handle the tree view drawers.
         */
        ServiceReference<ITreeRootService> ref = Activator.getBundleContext().getServiceReference(ITreeRootService.class);
        ITreeRootService trs = Activator.getBundleContext().getService(ref);
        if (trs != null) {
            trs.addPropertyChangeListener("TreeRoots", new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent e) {
                    if (e.getNewValue() instanceof TreeObject) {
                        TreeObject root = (TreeObject) e.getNewValue();
                        // Only a TreeObject new value adds a drawer, and its button goes in at
                        // index 1, right after the logo, before sortRoots puts it in order.
                        addDrawerAt(getIconFor(root), root.getDisplayName(), new TreeObjectViewer(root), 1);
                        sortRoots();
                    }
                }
            });

            // Add drawers for the roots that already exist.
            TreeObject[] roots = trs.getCurrentRoots();
            if (roots != null) {
                for (TreeObject root: roots) {
                    addDrawer(getIconFor(root), root.getDisplayName(), new TreeObjectViewer(root));
                }
            }
        }
        
        /* 
         * Now add the tab switch drawer
         */
        addDrawer(UIUtils.getTabSwitchIcon(), "Tab Switch", new ScrollingGridViewer(editorTabSelection));
        // The Tab Switch button is added last and sortRoots never moves the last button, so it
        // stays at the bottom even as later roots are inserted at index 1.
        sortRoots();
    }

    /**
     * Tries to open the given editor in the touch work bench, or activates an already open editor for it. Can open: 
     * <ul>
     * 	<li>Swing editors
     * 	<li>Objects adaptable to {@link IEmbeddedEditorProviderSwing}.
     * 	<li>Strings representing Identifiable Objects.
     * 	<li>Files.
     * </ul>
     * 
     * @param obj The object to open an editor for
     * @param thumbnailFile The file of the thumbnail, or null if no thumbnail has been found.
     * @return Whether an editor for this object was found or not.
     */
    @SuppressWarnings("restriction")
    public boolean openEditor(Object obj, String thumbnailFile) {

        if (obj == null)
            return false;

        String identifier = null;
        if (obj instanceof String) {
            identifier = obj.toString();

            // look up the identifiable object for the identifier
            IdentifiableObjectRegistry reg = IdentifiableObjectRegistryFactory.getIdentifiableObjectRegistry();
            if (reg != null) {
                // When the lookup finds nothing, obj becomes null but the identifier is kept, and
                // an editor is still opened for the identifier alone.
                obj = reg.findIdentifiableObject(identifier);
            }
        }
        else if (obj instanceof IIdentifiableObject) {
            identifier = ((IIdentifiableObject) obj).getPrimaryIdentifier();
        }

        // can't do anything if neither an object nor an identifier exists
        if (obj == null && identifier == null)
            return false;
        else {

            IEmbeddedEditorProviderSwing selection = null;
            // it already is an editor provider
            if (obj instanceof IEmbeddedEditorProviderSwing) {
                selection = ((IEmbeddedEditorProviderSwing) obj);

            }
            // files are opened directly, unless already open
            else if (obj instanceof File) {
                // Files skip the adapter lookup; selection stays null here, so openTab gets null
                // as its tree source.
                if (hasEditorFor((File) obj))
                    return activateEditorFor((File) obj);
                else {
                    makeSpaceForEditor();
                    openTab(selection, new TouchEditorArea(this, (File) obj, thumbnailFile), true);
                    return true;
                }
            }
            // then it might be supported by an adapter
            else if (obj != null) {
                // Anything else, e.g. a URL restored from the memento, opens only if the platform
                // adapts it to an editor provider.
                selection = Platform.getAdapterManager().getAdapter(obj, IEmbeddedEditorProviderSwing.class);
            }

            // If the object is one that loads files in an editor, is its file already open?
            if (selection instanceof GridTreeObject) {
                File f = ((GridTreeObject) selection).getFile();
                if (hasEditorFor(f)) {
                    return activateEditorFor(f);
                }
            }
            if (hasEditorFor(selection)) {
                return activateEditorFor(selection);
            }

            // is it already active in any of the tabs
            if (identifier != null && hasEditorFor(identifier)) {
                return activateEditorFor(identifier);
            }

            // Each new tab first closes the least recently selected one when EDITOR_LIMIT are
            // open.
            if (selection != null) {
                makeSpaceForEditor();
                openTab(selection, new TouchEditorArea(this, selection, thumbnailFile), true);
                return true;
            }
            else if (identifier != null) {

                if (!hasEditorFor(identifier)) {
                    makeSpaceForEditor();
                    openTab(selection, new TouchEditorArea(this, identifier, thumbnailFile), true);
                }

                return true;
            }
            else {
                return false;
            }
        }
    }

    /**
     * Tries to close the editor for the given source. This can be a swing component, which is assumed to
     * be an editor component.
     * 
     * @param obj
     * @return Whether an editor was closed or not.
     */
    public boolean closeEditor(Object obj) {

        // got through the parent hierarchy to try and find an editor component
        // we have to do it this way as some editors use several components, with the actual visible
        // editor component an arbitrary member of the hierarchy.
        Component c = null;
        // Anything that is not a component can never match and returns false.
        if (obj instanceof Component)
            c = (Component) obj;

        while (c != null && !(c instanceof TouchEditorArea)) {
            c = c.getParent();
        }

        if (c instanceof TouchEditorArea) {
            closeTab((TouchEditorArea) c, true);
            return true;
        }
        else
            return false;
    }

    /**
     * Closes at most one editor, the head of editorLRU, which is the least recently selected, and
     * deletes its thumbnail. With 6 open, opening a seventh first closes one, so the count stays
     * within EDITOR_LIMIT as long as every open goes through here.
     */
    protected void makeSpaceForEditor() {
        // close the least recently used tab to make space when adding.
        if (editorLRU.size() >= EDITOR_LIMIT) {

            TouchEditorArea toRemove = editorLRU.remove();
            deleteThumbnail(toRemove.getThumbnailPath());
            closeTab(toRemove, true);
        }
    }

    /**
     * Forces the roots of the drawers to be sorted alpha-numerically.
     */
    private void sortRoots() {

        // Tree root changes may be reported off the event thread; the sort always runs on it.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    sortRoots();
                }

            });
            return;
        }
        // The first button (the logo) and the last (Tab Switch) keep their places; only the
        // buttons between are sorted. Fewer than two buttons between need no sort.
        if (drawerButtons.getComponentCount() > 3) {
            Component[] comps = drawerButtons.getComponents();
            Component firstComp = comps[0];
            Component lastComp = comps[comps.length - 1];
            comps = Arrays.copyOfRange(comps, 1, comps.length - 1);
            Component[] originalComps = new Component[comps.length];
            System.arraycopy(comps, 0, originalComps, 0, comps.length);
            Arrays.sort(comps, new Comparator<Component>() {
                @Override
                public int compare(Component one, Component two) {
                    // Sorted by component name, which addDrawerAt sets to the drawer name;
                    // case-sensitive, so Zeta comes before alpha.
                    return one.getName().compareTo(two.getName());
                }
            });
            // The panel is rebuilt only when the order actually changed; Arrays.equals compares
            // the same component references here.
            if (!Arrays.equals(comps, originalComps)) {
                drawerButtons.removeAll();
                drawerButtons.add(firstComp);
                for (int i = 1; i <= comps.length; i++) {
                    drawerButtons.add(comps[i - 1], i);
                }
                drawerButtons.add(lastComp);
            }
        }
    }

    protected Icon getIconFor(TreeObject obj) {
        // Scale the icon to the value indicated by the UIUtils
        return TreeObjectModel.getIconFor(obj, null, UIUtils.getIconSize());
    }

    /**
     * Updates the editor selection view.
     */
    public void updateEditorSelection() {
        Component sel = editors.getSelectedComponent();
        for (Component c: editorTabSelection.getAllComponents()) {
            if (c instanceof ItemRender<?>) {
                // The item whose object is the selected editor gets the selection colours; all
                // others get the panel colours.
                if (sel == ((ItemRender<?>) c).getObject()) {
                    ControlFormatter.getDefault().formatControl("<bg#selectbg;fg#selectfg>", c);
                }
                else {
                    ControlFormatter.getDefault().formatControl("<bg#panelbg;fg#panelfg>", c);
                }
            }
        }
        editorTabSelection.repaint();
    }

    /**
     * scales a square image to size * size
     * @param original The Icon to be scaled
     * @param size to set both dimensions of the icon
     * @return a new Icon scaled to size * size
     */
    protected Icon scaleIconTo(Icon original, int size) {

        // The icon is first painted at its own size, then drawn stretched into a size by size
        // square; a 48x24 icon at size 32 becomes 32x32, so the aspect ratio is not kept.
        BufferedImage source = new BufferedImage(original.getIconWidth(), original.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = source.createGraphics();
        original.paintIcon(null, graphics, 0, 0);
        graphics.dispose();

        BufferedImage scaled = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        graphics = scaled.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        graphics.drawImage(source, 0, 0, scaled.getWidth(), scaled.getHeight(), null);
        graphics.dispose();

        return new ImageIcon(scaled);
    }

    protected Icon getScaledIcon(Icon icon) {

        // range check the icon to be 32 by 32 pixels
        if (!UIUtils.isLargeFonts()) {

            // Outside large fonts, both sides under 28 scale up to 32, either side over 32 scales
            // down to 32, and 28..32 is kept, e.g. 16x16 becomes 32x32 and 30x30 stays. With large
            // fonts, both under 64 go to 62, either over 64 goes to 64, exactly 64 is kept.
            if (icon.getIconWidth() < 28 && icon.getIconHeight() < 28)
                icon = scaleIconTo(icon, 32);

            // too big?
            else if (icon.getIconWidth() > 32 || icon.getIconHeight() > 32)
                icon = scaleIconTo(icon, 32);
        }
        // Large Font detection
        else {
            if (icon.getIconWidth() < 64 && icon.getIconHeight() < 64)
                icon = scaleIconTo(icon, 62);
            // too big?
            else if (icon.getIconWidth() > 64 || icon.getIconHeight() > 64)
                icon = scaleIconTo(icon, 64);
        }
        return icon;
    }

    /**
     * Adds a new tool drawer with an icon to select the tool function and a content area to provide a 
     * switch point for the touch switching methods.
     * 
     * @param icon The icon to use to select the drawer.
     * @param name The name to give the drawer.
     * @param drawer The contents of the drawer. This is usually a tree view, but can be any component.
     */
    public void addDrawer(Icon icon, String name, JComponent drawer) {
        icon = getScaledIcon(icon);
        // The drawers tab count serves as the button index; addDrawerAt clamps it to the end of
        // the button panel.
        addDrawerAt(new JToggleButton(icon), name, drawer, drawers.getComponentCount());
    }

    /**
     * Adds a new tool drawer with an icon to select the tool function and a content area to provide a 
     * switch point for the touch switching methods.
     * 
     * @param icon The icon to use to select the drawer.
     * @param name The name to give the drawer.
     * @param drawer The contents of the drawer. This is usually a tree view, but can be any component.
     * @param index The position to put the new drawer.
     */
    public void addDrawerAt(Icon icon, String name, JComponent drawer, int index) {
        icon = getScaledIcon(icon);
        addDrawerAt(new JToggleButton(icon), name, drawer, index);
    }

    /**
     * Adds a new tool drawer with a custom selection button and a content area to provide a 
     * switch point for the touch switching methods.
     * 
     * @param dragLabel The button that is used to switch to the drawer.
     * @param name The name to give the drawer.
     * @param drawer The contents of the drawer. This is usually a tree view, but can be any component.
     * @param index The position to put the new drawer.
     */
    public void addDrawerAt(final AbstractButton dragLabel, String name, final JComponent drawer, int index) {
        ControlFormatter.getDefault().formatControl(
                "<f:bg#panelbg;t:bg#selectbg;f:fg#panelfg;bdr:none;t:selectfg;size:small;look:label;m:0,0,0,0>", dragLabel);
        // Starts unselected; updateTabSelection swaps bgImage when the drawer is chosen.
        dragLabel.putClientProperty("bgImage", drawerBGUnselected);
        // The two client properties link button and drawer both ways; updateTabSelection finds a
        // button's drawer through tab.
        dragLabel.putClientProperty("tab", drawer);
        drawer.putClientProperty("dragLabel", dragLabel);

        if (UIUtils.isLargeFonts())
            dragLabel.setPreferredSize(new Dimension(150, 150));
        else
            dragLabel.setPreferredSize(new Dimension(60, 60));
        dragLabel.setName(name);
        // An index past the end appends instead of throwing.
        drawerButtons.add(dragLabel, (index > drawerButtons.getComponentCount()) ? drawerButtons.getComponentCount() : index);
        drawers.addTab(name, drawer);
        dragLabel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setSelectedDrawerTab(drawer);
                updateTabSelection();
            }
        });

        drawer.addPropertyChangeListener("SelectedTreeObject", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                // With auto-connect on, selecting a disconnected object in this drawer connects
                // it; an already connected one is left alone.
                if (autoConnect.isChecked() && e.getNewValue() instanceof IDisconnectableObject) {
                    IDisconnectableObject disconnectable = (IDisconnectableObject) e.getNewValue();
                    if (!disconnectable.isConnected())
                        disconnectable.connect();
                }
            }
        });
    }

    protected void setSelectedDrawerTab(JComponent drawer) {
        // The screenshot must be taken while the editor is still showing, before the drawer switch
        // hides it; the editor chooser uses it as the preview.
        if (editors.getSelectedComponent() != null && editors.getSelectedComponent().isShowing()
                && editors.getSelectedComponent() instanceof TouchEditorArea) {
            ((TouchEditorArea) editors.getSelectedComponent()).takeScreenShot();
        }

        drawers.setSelectedComponent(drawer);
    }

    /**
     * Updates the selection of the navigator drawers.
     */
    protected void updateTabSelection() {
        Component selection = drawers.getSelectedComponent();
        // Only the button whose tab is the selected drawer ends up selected; the logo is a JLabel
        // and is skipped.
        for (Component c: drawerButtons.getComponents()) {
            if (c instanceof AbstractButton) {
                // try to extract a tab property from this component. if it is
                // present, then determine the selection value.
                Object tab = ((AbstractButton) c).getClientProperty("tab");
                ((AbstractButton) c).setSelected(tab == selection);

                // if it's selected, go for the select background, else use the default
                if (((AbstractButton) c).isSelected()) {
                    ((AbstractButton) c).putClientProperty("bgImage", drawerBGSelected);
                }
                else {
                    ((AbstractButton) c).putClientProperty("bgImage", drawerBGUnselected);
                }
            }
        }
        if (selection != null)
            selection.requestFocus();

        // The chooser is rebuilt each time the Tab Switch drawer is shown, so its previews and
        // names are current.
        if (selection instanceof ScrollingGridViewer && ((ScrollingGridViewer) selection).getScrollingGrid() == editorTabSelection)
            updateEditorTabs();

        Window ancestor = SwingUtilities.getWindowAncestor(this);
        if (ancestor != null) {
            ancestor.validate();
        }
    }

    /**
     * Rebuilds the contents of the editor tabs chooser from the open editor tabs. Does nothing while
     * tab updates are disabled.
     */
    public void updateEditorTabs() {

        // when doTabUpdates is false we don't update anything at the moment.
        if (!doTabUpdates)
            return;

        // The chooser is rebuilt from scratch on every call, one item panel per editor tab, in tab
        // order.
        editorTabSelection.clear();
        for (int i = 0; i < editors.getTabCount(); i++) {
            ItemRender<Component> itemRender = new ItemRender<Component>();
            Component editorTab;

            // Get the item at position i
            editorTab = editors.getComponentAt(i);
            Component paintC = editorTab;
            if (editorTab instanceof TouchEditorArea) {
                paintC = ((TouchEditorArea) editorTab).getEditorComponent();
            }
            JPanel bgPanel = new JPanel();

            Icon icon = ((TouchEditorArea) editorTab).getIcon();
            if (icon != null) {
                editors.setIconAt(i, icon);
            }
            itemRender.init(editorTab, icon, editorTab.getName(), ItemRender.getDividerIcon(), closeIcon);

            if (paintC instanceof JComponent && editorTab instanceof TouchEditorArea) {
                // A screenshot preview is used only once the editor component has a non-zero size;
                // otherwise the preview stays blank.
                if (paintC.getWidth() > 0 && paintC.getHeight() > 0) {
                    // Use the editor's screenshot as the preview
                    Icon editorScreenShot = ((TouchEditorArea) editorTab).getScreenShot();
                    if (editorScreenShot != null) {
                        bgPanel.putClientProperty("bgImage", editorScreenShot);
                    }
                    bgPanel.putClientProperty("bgFill", "fit");
                    bgPanel.putClientProperty("bgAnchor", "north");
                }
            }

            itemRender.setPreferredSize(UIUtils.getTouchTreeObjectDim());
            itemRender.installListener(bgPanel);
            JPanel itemPanel = new JPanel(new BorderLayout());
            ControlFormatter.getDefault().formatControl("<bg#panelbg;look:round>", itemPanel);
            itemPanel.add(itemRender, BorderLayout.SOUTH);
            itemPanel.add(bgPanel, BorderLayout.CENTER);
            itemPanel.setPreferredSize(new Dimension(UIUtils.getTouchItemWidth(), UIUtils.getTouchItemWidth()));
            itemRender.setListener(editorSelectionListener);
            editorTabSelection.addComponent(itemPanel);
        }

        // Reapplies the selection colours to the new items.
        updateEditorSelection();
    }
    
    /**
     * Closes all open editors.
     * @param save Whether the editor has to ask the user to save their changes or not.
     * @return Always true.
     */
    public boolean closeAllTabs(boolean save) {
        Component c;
        // Per-tab chooser rebuilds are suppressed during the loop and done once at the end. Each
        // pass closes tab 0, which closeTab removes from the pane.
        doTabUpdates = false;
        while (editors.getTabCount() > 0) {

            c = editors.getComponentAt(0);
            if (c instanceof TouchEditorArea) {
                closeTab((TouchEditorArea)c, save);
            }
        }
        doTabUpdates = true;
        updateEditorTabs();
        return true;
    }

    /**
     * Closes an editor tab.
     * 
     * @param selectedTab
     *            The selected tab.
     * @param save
     *            Whether the editor has to ask the user to save their changes
     *            or not.
     */
    public void closeTab(TouchEditorArea selectedTab, boolean save) {
        // The selected index is read before removal, to tell whether the selected tab is the one
        // being closed.
        int previousSelection = editors.getSelectedIndex();
        int tabToRemove = editors.indexOfComponent(selectedTab);

        if (tabToRemove >= 0) {
            editors.removeTabAt(tabToRemove);
        }

        if (selectedTab != null) {
            editorLRU.remove(selectedTab);
        }

        selectedTab.close(save);

        // reset the selected one.
        if (tabToRemove == previousSelection && editors.getTabCount() > 0) {

            // The tab that moves into the closed one's index is selected; if the last tab was
            // closed, its left neighbour is. E.g. closing selected tab 3 of 4 selects the new last
            // tab, index 2.
            if (previousSelection < editors.getTabCount()) {
                editors.setSelectedIndex(previousSelection);
            }
            else {
                editors.setSelectedIndex(previousSelection - 1);
            }
        }

        updateEditorTabs();
        // The reverse map gives the source key, so both maps drop this editor's entry.
        openEditors.remove(openEditorsReverse.remove(selectedTab));
        TouchWorkbenchWindow window = getWindow();
        if (window != null) {
            window.saveState();
        }
    }

    private void deleteThumbnail(String path) {
        if (path != null) {
            File f = new File(path);
            f.delete();
        }
    }

    private void cleanThumbnailDirectory(List<String> thumbnails) {
        // Only thumb-0.png to thumb-5.png are considered, and each whose path is not in the list
        // is deleted. Paths are compared as exact strings, so they must be built the same way as
        // the saved ones.
        for (int i = 0; i < EDITOR_LIMIT; i++) {
            String path = getThumbnailPath() + File.separator + "thumb-" + i + ".png";
            File f = new File(path);
            if (f.exists() && thumbnails.indexOf(path) == -1) {
                deleteThumbnail(path);
            }
        }
    }

    /**
     * Sets the selected editor in the editor tabs and switches to the editor view.
     * 
     * @param obj The object to set selected in the editor tabs.
     */
    public void setSelectedEditor(TouchEditorArea obj) {
        // Selecting an editor always brings the Editors tab to the front and moves the editor to
        // the tail of editorLRU, the most recently used end.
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
     * Checks to see if an editor for the given source exists or not.
     * 
     * @param source
     *            The source object of the touch editor area.
     * @return Whether a tab exists in Touch for the given source or not. 
     */
    public boolean hasEditorFor(Object source) {
        // Keys are source objects as put by putOpenEditor, so lookup relies on their equals and
        // hashCode, e.g. two File objects for the same path match.
        return openEditors.containsKey(source);
    }
    
    /**
     * Attempt to activate an editor with the given source.
     * 
     * @param source
     *            Can be a File, Identifiable Object, IEditorProvider or swing
     *            component.
     * @return Whether an editor for the source was found and activated.
     */
    public boolean activateEditorFor(Object source) {

        if (!hasEditorFor(source))
            return false;
        setSelectedEditor(openEditors.get(source));
        return true;
    }

    /**
     * Puts an editor and its source object into the open editors maps.
     * 
     * @param value
     *            The editor area to put in the open editors list.
     */
    public void putOpenEditor(TouchEditorArea value) 
    {
        // Both maps are updated together; a second editor with an equal source replaces the first
        // in openEditors.
        openEditors.put(value.getSourceObject(), value);
        openEditorsReverse.put(value, value.getSourceObject());
    }

    private void openTab(final Object treeSource, final TouchEditorArea comp, final boolean collapseNavigation) {

        if (comp instanceof ICloseNotifier) {
            // Lets the editor close its own tab, with saving, through the same path as the
            // chooser.
            comp.setCloseAction(new Runnable() {
                @Override
                public void run() {
                    closeTab(comp, true);
                }
            });
        }
        
        Icon icon = comp.getIcon();

        putOpenEditor(comp);
        editors.addTab(comp.getName(), icon, comp);

        updateEditorTabs();
        // Selecting the new editor puts it at the tail of editorLRU, so it is the last to be
        // evicted.
        setSelectedEditor(comp);
    }

    /**
     * Returns whether the navigation panel is currently visible or not.
     * 
     * @return Whether the navigation panel is visible or not.
     */
    public boolean isNavigationBarVisible() {
        if (navPanel != null && navPanel.isVisible()) {
            return true;
        }
        return false;
    }

    /**
     * Sets the visibility of the navigation panel.
     * 
     * @param visible
     *            Whether the navigation panel should be visible.
     */
    public void setNavigationBarVisible(boolean visible) {
        navPanel.setVisible(visible);
    }

    /**
     * Gets the windows of the TouchContentArea.
     * 
     * @return The windows of the TouchContentArea.
     */
    public TouchWorkbenchWindow getWindow() {
        return window;
    }

    /**
     * Sets the windows of the TouchContentArea.
     * 
     * @param window
     *            The windows the TouchContentArea should be in.
     * 
     */
    public void setWindow(TouchWorkbenchWindow window) {
        this.window = window;
    }

    /**
     * Sets a user-defined lock action delegate
     * 
     * @param userActionDelegate The delegate, or null to use the default lock action.
     */
    public void setLockActionDelegate(ITouchLockActionDelegate userActionDelegate) {
        this.lockActionDelegate = userActionDelegate;
    }

    /**
     * Saves the state of what is being currently displayed in the touch workbench.
     * 
     * @param memento
     *            The memento to write the state of the workbench to.
     */
    @Override
    public void saveState(IMemento memento) {
        Component c = editors.getSelectedComponent();
        memento.putBoolean("navigation", isNavigationBarVisible());
        if (c != null) {
            Object selectedEditor = null;
            String pathToThumbnail;
            if (c instanceof TouchEditorArea) {

                // The memento holds the source key of the selected editor; the type names file,
                // identifiable and url are the ones restoreState reads back.
                selectedEditor = openEditorsReverse.get(c);
                pathToThumbnail = ((TouchEditorArea) c).getThumbnailPath();
                if (pathToThumbnail != null) {
                    memento.putString("selectedthumbnail", pathToThumbnail);
                }
            }

            if (selectedEditor != null) {

                // A String key and an IIdentifiableObject are both saved as identifiable, and both
                // reopen through openEditor's String path.
                if (selectedEditor instanceof String) {

                    memento.putString("selectedtype", "identifiable");
                    memento.putString("selectedvalue", selectedEditor.toString());

                }
                else if (selectedEditor instanceof File) {

                    memento.putString("selectedtype", "file");
                    memento.putString("selectedvalue", ((File) selectedEditor).getAbsolutePath());

                }
                else if (selectedEditor instanceof IIdentifiableObject) {

                    String primaryID = ((IIdentifiableObject) selectedEditor).getPrimaryIdentifier();
                    if (primaryID != null) {
                        memento.putString("selectedtype", "identifiable");
                        memento.putString("selectedvalue", primaryID);
                    }

                }
                else if (selectedEditor instanceof URL) {

                    memento.putString("selectedtype", "url");
                    memento.putString("selectedvalue", selectedEditor.toString());
                }
            }
        }
        IMemento child;
        // HashMap order, so editors are restored in no fixed order, not in tab order. A key of any
        // other type, or an identifiable with no primary id, gives an editor child without a type,
        // which restoreState skips apart from its thumbnail.
        for (Object entryKey: openEditors.keySet()) {
            child = memento.createChild("editor");

            if (entryKey instanceof File) {
                child.putString("type", "file");
                child.putString("value", ((File) entryKey).getAbsolutePath());
            }
            else if (entryKey instanceof IIdentifiableObject) {
                String primaryID = ((IIdentifiableObject) entryKey).getPrimaryIdentifier();
                if (primaryID != null) {
                    child.putString("type", "identifiable");
                    child.putString("value", primaryID);
                }
            }
            else if (entryKey instanceof String) {
                child.putString("type", "identifiable");
                child.putString("value", entryKey.toString());
            }
            else if (entryKey instanceof URL) {
                child.putString("type", "url");
                child.putString("value", entryKey.toString());
            }

            TouchEditorArea editor = openEditors.get(entryKey);
            String pathToThumbnail;
            if (editor != null) {
                pathToThumbnail = editor.getThumbnailPath();
                if (pathToThumbnail != null) {
                    child.putString("thumbnail", pathToThumbnail);
                }
            }
        }
    }

    @Override
    public void restoreState(IMemento memento) {
        // Chooser rebuilds are suppressed while editors are reopened and run once in the finally
        // block.
        doTabUpdates = false;

        ArrayList<String> thumbnails = new ArrayList<String>();
        try {
            // The bar is shown unless the memento says false; a missing value means visible.
            setNavigationBarVisible(!Boolean.FALSE.equals(memento.getBoolean("navigation")));

            // This local array shadows the editors tab pane field for the rest of the method.
            IMemento[] editors = memento.getChildren("editor");
            // With no editor children this returns early, yet the finally block still runs and,
            // with an empty list, deletes every thumb-N file.
            if (editors == null)
                return;

            String type, value, thumbnailPath;
            for (IMemento child: editors) {
                type = child.getString("type");
                value = child.getString("value");
                thumbnailPath = child.getString("thumbnail");

                if ("file".equals(type)) {

                    File f = new File(value);
                    // Each reopen goes through openEditor, so at most EDITOR_LIMIT editors end up
                    // open, the least recently selected being closed first.
                    openEditor(f, thumbnailPath);

                }
                else if ("url".equals(type)) {
                    try {
                        URL u = new URL(value);
                        openEditor(u, thumbnailPath);
                    }
                    catch (MalformedURLException e) {
                        // ignored
                    }
                }
                else if ("identifiable".equals(type)) {

                    openEditor(value, thumbnailPath);
                }

                if (thumbnailPath != null) {
                    thumbnails.add(thumbnailPath);
                }
            }

            // Opening the selected editor last makes it the selected tab and the most recent entry
            // in editorLRU.
            String selectedType = memento.getString("selectedtype");
            String selectedValue = memento.getString("selectedvalue");
            String selectedThumbnail = memento.getString("selectedthumbnail");

            if (selectedType != null && selectedValue != null) {
                if ("file".equals(selectedType)) {

                    File f = new File(selectedValue);
                    openEditor(f, selectedThumbnail);
                    
                }
                else if ("url".equals(selectedType)) {
                    try {
                        URL u = new URL(selectedValue);
                        openEditor(u, selectedThumbnail);
                    }
                    catch (MalformedURLException e) {
                        // ignored
                    }
                }

                else if ("identifiable".equals(selectedType)) {
                    openEditor(selectedValue, selectedThumbnail);
                }
            }

            if (selectedThumbnail != null) {
                thumbnails.add(selectedThumbnail);
            }
        } finally {
            // Runs even on an early return or an exception, so tab updates are always switched
            // back on.
            cleanThumbnailDirectory(thumbnails);
            doTabUpdates = true;
            updateEditorTabs();
        }
        
    }

    static IFileStore getThumbnailPath() {
        // Created lazily and shared by all instances; if mkdir fails only a warning is logged, and
        // the same store is still returned.
        if (thumbnailPath == null) {
            thumbnailPath = IOUtils.getGlobalPluginFileStore(THUMBNAIL_DIR, Activator.getDefault());
            try {
                thumbnailPath.mkdir(EFS.NONE, null);
            }
            catch (CoreException e) {
                logger.warning("thumbnails directory not created");
            }
        }
        return thumbnailPath;
    }
}
