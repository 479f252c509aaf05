/*
 * Strips the angle brackets, splits on semicolons and handles each trimmed item in order. Items
 * prefixed t: or f: go to formatState, which keeps a colour per selection state in button client
 * properties and installs one item listener to reapply them. The rest go to formatItem, which sets
 * colours, fonts, margins, borders or client properties directly. Order matters: a later item
 * overrides an earlier one, nudge wraps whatever border earlier items left, and an earlier
 * look:round stops bg# from making the component opaque.
 */
package com.tallarix.common.oglml.format.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * Formats Swing controls from OGLML format strings: {@code <item;item;...>}, where an item is
 * <ul>
 * <li>{@code bg#COLOR}, {@code fg#COLOR} or a bare {@code #COLOR} (the foreground): COLOR is six hex
 * digits or a name of the DashBoard look ({@code dark}, {@code panelbg}, {@code panelfg},
 * {@code selectbg}, {@code selectfg});</li>
 * <li>{@code size:small} (a smaller font), {@code look:round|label}, {@code m:T,L,B,R} (margins),
 * {@code nudge:T,L,B,R} (moves the content), {@code bdr:none}, {@code bg-fill:FILL},
 * {@code bg-align:ANCHOR} (see UISetup), {@code center} (a button's content);</li>
 * <li>any item prefixed {@code t:} or {@code f:}: only while a button is selected (t) or not (f).</li>
 * </ul>
 * A malformed string or an unknown item or colour throws an IllegalArgumentException.
 */
public class ControlFormatter {
    /**
     * The formatter has no fields of its own, since per-button state lives in client properties,
     * so one shared instance serves every component.
     */
    private static final ControlFormatter instance = new ControlFormatter();
    /**
     * Key prefix: alone it marks a button whose listener is installed. With the state and kind
     * appended, as in prefix + "truefalse", it holds the foreground for the selected state.
     */
    private static final String SELECTED = "ControlFormatter.selected.";

    public static ControlFormatter getDefault() {
        return instance;
    }

    public void formatControl(String format, Component c) {
        // A null string, or one such as "bg#dark" without both brackets, fails before anything is
        // changed.
        if (format == null || !format.startsWith("<") || !format.endsWith(">")) {
            throw new IllegalArgumentException("not a format <...>: " + format);
        }
        for (String item : format.substring(1, format.length() - 1).split(";")) {
            item = item.trim();
            if (item.startsWith("t:") || item.startsWith("f:")) {
                // Checked before the rest of the item, so any t: or f: item on a non-button fails
                // even if its colour is valid.
                if (!(c instanceof AbstractButton)) {
                    throw new IllegalArgumentException("selected states need a button: " + item);
                }
                // Cutting the two-character prefix turns "t:bg#selectbg" into "bg#selectbg" for
                // the selected state.
                formatState((AbstractButton) c, item.startsWith("t:"), item.substring(2));
            } else if (!item.isEmpty()) {
                formatItem(item, c);
            }
        }
    }

    /** Keeps a colour for one selection state of a button, applied whenever the state changes. */
    private void formatState(final AbstractButton button, boolean selected, String item) {
        boolean background = item.startsWith("bg#");
        if (!background && !item.startsWith("fg#") && !item.startsWith("#")) {
            throw new IllegalArgumentException("only colours have selected states: " + item);
        }
        // indexOf('#') finds the colour after any of the three prefixes. A bad colour throws here,
        // before anything is stored.
        button.putClientProperty(SELECTED + selected + background, parseColor(item.substring(item.indexOf('#'))));
        // The marker keeps the listener to one per button, however many state items or calls there
        // are.
        if (button.getClientProperty(SELECTED) == null) {
            button.putClientProperty(SELECTED, Boolean.TRUE);
            button.addItemListener(e -> applyState(button));
        }
        applyState(button);
    }

    /**
     * A state with no stored colour leaves that colour as it is, so a button with only a t:bg#
     * item keeps that background after it is deselected.
     */
    private void applyState(AbstractButton button) {
        boolean selected = button.isSelected();
        Color bg = (Color) button.getClientProperty(SELECTED + selected + true);
        Color fg = (Color) button.getClientProperty(SELECTED + selected + false);
        if (bg != null) {
            button.setBackground(bg);
        }
        if (fg != null) {
            button.setForeground(fg);
        }
    }

    private void formatItem(String item, Component c) {
        if (item.startsWith("bg#")) {
            c.setBackground(parseColor(item.substring(2)));
            // Made opaque so the background is painted, unless an earlier look:round asked for
            // transparency.
            if (c instanceof JComponent && !"round".equals(((JComponent) c).getClientProperty("look"))) {
                ((JComponent) c).setOpaque(true);
            }
            return;
        }
        if (item.startsWith("fg#") || item.startsWith("#")) {
            c.setForeground(parseColor(item.substring(item.indexOf('#'))));
            return;
        }
        if (item.equals("center")) {
            if (c instanceof AbstractButton) {
                ((AbstractButton) c).setHorizontalAlignment(SwingConstants.CENTER);
                ((AbstractButton) c).setVerticalAlignment(SwingConstants.CENTER);
            }
            return;
        }
        int colon = item.indexOf(':');
        // Reached by any item other than a colour or center. One without a colon fails, as does
        // any keyed item on a non-JComponent.
        if (colon < 0 || !(c instanceof JComponent)) {
            throw new IllegalArgumentException("unknown format item: " + item);
        }
        JComponent jc = (JComponent) c;
        String key = item.substring(0, colon).trim();
        String value = item.substring(colon + 1).trim();
        switch (key) {
        case "size":
            Font font = UIManager.getFont("Label.font");
            if (!value.equals("small")) {
                throw new IllegalArgumentException("unknown size: " + item);
            }
            // Uses 85% of the look's label font size, e.g. 20 to 17 points, and keeps the
            // component's own face and style when it has a font.
            float size = font.getSize2D() * 0.85f;
            jc.setFont(jc.getFont() == null ? font.deriveFont(size) : jc.getFont().deriveFont(size));
            break;
        case "look":
            if (!value.equals("round") && !value.equals("label")) {
                throw new IllegalArgumentException("unknown look: " + item);
            }
            jc.putClientProperty("look", value);
            // A label look on a button drops its content area, border and focus painting but stays
            // opaque, so its background paints flat.
            if (value.equals("round")) {
                jc.setOpaque(false);
            } else if (jc instanceof AbstractButton) {
                ((AbstractButton) jc).setContentAreaFilled(false);
                ((AbstractButton) jc).setBorderPainted(false);
                ((AbstractButton) jc).setFocusPainted(false);
                jc.setOpaque(true);
            }
            break;
        case "m":
            Insets margins = parseInsets(item, value);
            // Buttons take margins inside their border; other components get an empty border that
            // replaces any they had.
            if (jc instanceof AbstractButton) {
                ((AbstractButton) jc).setMargin(margins);
            } else {
                jc.setBorder(BorderFactory.createEmptyBorder(margins.top, margins.left, margins.bottom, margins.right));
            }
            break;
        case "nudge":
            Insets nudge = parseInsets(item, value);
            // The empty border goes outside the current one, so the content shifts without losing
            // it; each nudge adds another layer.
            jc.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createEmptyBorder(nudge.top, nudge.left, nudge.bottom, nudge.right), jc.getBorder()));
            break;
        case "bdr":
            if (!value.equals("none")) {
                throw new IllegalArgumentException("unknown border: " + item);
            }
            jc.setBorder(BorderFactory.createEmptyBorder());
            if (jc instanceof AbstractButton) {
                ((AbstractButton) jc).setBorderPainted(false);
            }
            break;
        case "bg-fill":
            jc.putClientProperty("bgFill", value);
            break;
        case "bg-align":
            jc.putClientProperty("bgAnchor", value);
            break;
        default:
            throw new IllegalArgumentException("unknown format item: " + item);
        }
    }

    private static Insets parseInsets(String item, String value) {
        // Needs exactly four comma-separated integers: "2,4" or "a,1,2,3" throw.
        String[] parts = value.split(",");
        if (parts.length != 4) {
            throw new IllegalArgumentException("four numbers T,L,B,R expected: " + item);
        }
        try {
            return new Insets(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
                    Integer.parseInt(parts[2].trim()), Integer.parseInt(parts[3].trim()));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("four numbers T,L,B,R expected: " + item, e);
        }
    }

    /** A colour {@code #RRGGBB} or {@code #NAME} of the DashBoard look. */
    public Color parseColor(String color) {
        if (color == null || !color.startsWith("#")) {
            throw new IllegalArgumentException("not a colour: " + color);
        }
        String value = color.substring(1);
        // Needs exactly six hex digits; "#FFF" falls through to the named lookup.
        if (value.matches("[0-9a-fA-F]{6}")) {
            return new Color(Integer.parseInt(value, 16));
        }
        // A name is looked up as "Color.legacy." plus the name, so "#dark" reads
        // "Color.legacy.dark" from the current look.
        Color named = UIManager.getColor("Color.legacy." + value);
        if (named == null) {
            throw new IllegalArgumentException("unknown colour: " + color);
        }
        return named;
    }

    /** The colour as {@code #RRGGBB}. */
    public static String colorToString(Color color) {
        // Drops the alpha and pads to six digits, so opaque blue 0xFF0000FF gives "#0000FF".
        return String.format("#%06X", color.getRGB() & 0xFFFFFF);
    }
}
