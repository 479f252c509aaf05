package com.tallarix.common.lnf;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.basic.BasicPanelUI;
import javax.swing.plaf.metal.MetalButtonUI;
import javax.swing.plaf.metal.MetalLabelUI;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.MetalToggleButtonUI;

/**
 * Installs the DashBoard Swing look: the standard cross-platform (Metal) look and feel with
 * DashBoard's colours (UIManager keys {@code Color.legacy.NAME}, the names the ControlFormatter
 * knows as {@code #NAME}), larger fonts on request, and panel, label and button delegates that paint
 * the client properties the DashBoard panels set:
 * <ul>
 * <li>{@code bgImage} (an Icon) painted over the background, sized by {@code bgFill}
 * ({@code stretch}, the default; {@code fit}; {@code shrink}, fit but never larger; {@code none})
 * and placed by {@code bgAnchor} ({@code center}, the default, {@code north}, {@code northwest}, ...);</li>
 * <li>{@code look} = {@code round}: the background as a rounded rectangle whose corner radius is
 * {@code roundness} (an Integer).</li>
 * </ul>
 */
public class UISetup {
    /** The looks by the index the preference {@code lnfmode} stores: the dark touch look, the light classic one. */
    public static final String[] LNF_MODE = { "modern", "classic" };
    /**
     * The index of "classic" in LNF_MODE.
     */
    static final int CLASSIC = 1;
    /** The system property that names the look mode. */
    public static final String LNF_PROPERTY = "dashboard.lnf";

    /**
     * COLOR_NAMES and both colour arrays run in parallel: colors[i] is the colour of
     * COLOR_NAMES[i]. A new name needs an entry in both arrays.
     */
    private static final String[] COLOR_NAMES = { "dark", "panelbg", "panelfg", "selectbg", "selectfg" };
    private static final int[] MODERN_COLORS = { 0x1E1E1E, 0x3A3D40, 0xE8E8E8, 0x4E7478, 0xFFFFFF };
    private static final int[] CLASSIC_COLORS = { 0x5A5A5A, 0xE6E6E6, 0x1E1E1E, 0xB8CFE5, 0x000000 };

    /**
     * Installs the look of the mode the system property {@value #LNF_PROPERTY} names (modern unless
     * it names classic); {@code highDPI} makes every font half as large again.
     */
    public static void loadSwingUI(boolean highDPI) throws UnsupportedLookAndFeelException {
        // Set first, because the font loop below reads the Metal defaults, which exist only once
        // Metal is the look and feel.
        UIManager.setLookAndFeel(new MetalLookAndFeel());
        boolean classic = UIUtils.isClassicUI();
        int[] colors = classic ? CLASSIC_COLORS : MODERN_COLORS;
        for (int i = 0; i < COLOR_NAMES.length; i++) {
            UIManager.put("Color.legacy." + COLOR_NAMES[i], new ColorUIResource(colors[i]));
        }
        // The dark background key takes entry 0, the "dark" colour.
        UIManager.put(UIUtils.DARK_BACKGROUND, new ColorUIResource(colors[0]));
        // The classic look keeps Metal's own panel and label colours; only the modern look
        // overrides them.
        if (!classic) {
            for (String key : new String[] { "Panel.background", "OptionPane.background", "Viewport.background",
                    "ScrollPane.background", "TabbedPane.background" }) {
                UIManager.put(key, new ColorUIResource(colors[1]));
            }
            for (String key : new String[] { "Label.foreground", "OptionPane.messageForeground" }) {
                UIManager.put(key, new ColorUIResource(colors[2]));
            }
        }
        UIDefaults defaults = UIManager.getLookAndFeelDefaults();
        if (highDPI) {
            // Each call reads the fresh Metal defaults, so calling again scales Metal's sizes once
            // more, not 1.5 twice. A 12-point font becomes 18.
            for (Object key : defaults.keySet().toArray()) {
                // getFont gives null for keys whose value is not a Font, so only fonts are scaled.
                Font font = defaults.getFont(key);
                if (font != null) {
                    UIManager.put(key, new FontUIResource(font.deriveFont(font.getSize2D() * 1.5f)));
                }
            }
        }
        UIUtils.largeFonts = highDPI;
        // the delegates by class, so Swing need not find them through a class loader
        for (Class<?> ui : new Class<?>[] { PanelUI.class, LabelUI.class, ButtonUI.class, ToggleButtonUI.class }) {
            // The simple names are Swing's UI class IDs (PanelUI, LabelUI, ButtonUI,
            // ToggleButtonUI), so the nested classes must keep these names.
            UIManager.put(ui.getSimpleName(), ui.getName());
            UIManager.put(ui.getName(), ui);
        }
    }

    /** Paints the background colour (round or not) and the background image of a component. */
    static void paintBackground(Graphics g, JComponent c) {
        // A copy, so the hints, translate and scale below never reach the caller's Graphics. It is
        // disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        int w = c.getWidth(), h = c.getHeight();
        Color background = c.getBackground();
        // The round look fills even when the component is not opaque.
        if ("round".equals(c.getClientProperty("look")) && background != null) {
            Object roundness = c.getClientProperty("roundness");
            // roundness is a radius, but fillRoundRect takes the arc diameter, so it is doubled.
            // The default radius 10 gives an arc of 20.
            int arc = 2 * (roundness instanceof Integer ? (Integer) roundness : 10);
            g2.setColor(background);
            g2.fillRoundRect(0, 0, w, h, arc, arc);
        } else if (c.isOpaque() && background != null) {
            g2.setColor(background);
            g2.fillRect(0, 0, w, h);
        }
        Object image = c.getClientProperty("bgImage");
        // Icons of zero width or height are skipped; they would divide by zero in the scales
        // below.
        if (image instanceof Icon && ((Icon) image).getIconWidth() > 0 && ((Icon) image).getIconHeight() > 0) {
            Icon icon = (Icon) image;
            double iw = icon.getIconWidth(), ih = icon.getIconHeight();
            Object fill = c.getClientProperty("bgFill");
            // "stretch", a missing bgFill and any unknown value fill the whole component.
            double dw = w, dh = h;
            if ("none".equals(fill) || "fit".equals(fill) || "shrink".equals(fill)) {
                // For a 200x100 icon in 100x100, fit and shrink both scale by 0.5 to 100x50. For a
                // 50x50 icon, fit scales by 2 to 100x100, and shrink stays at 1 (50x50).
                double scale = "none".equals(fill) ? 1 : Math.min(w / iw, h / ih);
                if ("shrink".equals(fill)) {
                    scale = Math.min(1, scale);
                }
                dw = iw * scale;
                dh = ih * scale;
            }
            // A missing anchor becomes "null", which matches no side, so the image is centred.
            // "northwest" gives 0,0; "west" alone gives x 0 with y centred.
            String anchor = String.valueOf(c.getClientProperty("bgAnchor"));
            // When the image is larger than the component ("none"), the centred offset is negative
            // and the image is cropped equally on both sides.
            double x = anchor.endsWith("west") ? 0 : anchor.endsWith("east") ? w - dw : (w - dw) / 2;
            double y = anchor.startsWith("north") ? 0 : anchor.startsWith("south") ? h - dh : (h - dh) / 2;
            g2.translate(x, y);
            // Scaling after the translate lets the icon paint at its own size at 0,0 and land in
            // dw by dh.
            g2.scale(dw / iw, dh / ih);
            icon.paintIcon(c, g2, 0, 0);
        }
        g2.dispose();
    }

    /**
     * Paints the background of a component the DashBoard client properties format (a button only
     * when it has a look or a background image), then the delegate's content; false when the look
     * paints it.
     */
    static boolean paintFormatted(Graphics g, JComponent c, ComponentUI ui) {
        // Buttons with neither property keep Metal's painting: false tells the caller to fall back
        // to super.update.
        if (c instanceof AbstractButton && c.getClientProperty("look") == null && c.getClientProperty("bgImage") == null) {
            return false;
        }
        paintBackground(g, c);
        // The content is painted after the background, so it lies over the colour and image.
        ui.paint(g, c);
        return true;
    }

    public static class PanelUI extends BasicPanelUI {
        public static ComponentUI createUI(JComponent c) {
            return new PanelUI();
        }

        @Override
        public void update(Graphics g, JComponent c) {
            // Panels and labels are always formatted, so the result is ignored.
            paintFormatted(g, c, this);
        }
    }

    public static class LabelUI extends MetalLabelUI {
        public static ComponentUI createUI(JComponent c) {
            return new LabelUI();
        }

        @Override
        public void update(Graphics g, JComponent c) {
            paintFormatted(g, c, this);
        }
    }

    public static class ButtonUI extends MetalButtonUI {
        public static ComponentUI createUI(JComponent c) {
            return new ButtonUI();
        }

        @Override
        public void update(Graphics g, JComponent c) {
            if (!paintFormatted(g, c, this)) {
                super.update(g, c);
            }
        }
    }

    public static class ToggleButtonUI extends MetalToggleButtonUI {
        public static ComponentUI createUI(JComponent c) {
            return new ToggleButtonUI();
        }

        @Override
        public void update(Graphics g, JComponent c) {
            if (!paintFormatted(g, c, this)) {
                super.update(g, c);
            }
        }
    }
}
