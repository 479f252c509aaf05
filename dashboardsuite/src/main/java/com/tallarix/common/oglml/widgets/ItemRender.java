package com.tallarix.common.oglml.widgets;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A touch item: an icon and a name, with a divider and a context icon at its right end. A press
 * on the item is a primary click on its object; a press on the right end (the last
 * {@link #getRightClickSize()} pixels) or with the right button is a context click.
 *
 * @param <T> the type of the object the item shows
 */
public class ItemRender<T> extends JPanel {
    private static final long serialVersionUID = 1L;

    /** Hears the clicks on an item. */
    public interface ItemSelectionListener<T> {
        void primaryClick(T obj);

        void contextClick(T obj);
    }

    private final JLabel label = new JLabel();
    private final JLabel divider = new JLabel();
    private final JLabel context = new JLabel();
    private transient T object;
    private transient ItemSelectionListener<T> listener;

    public ItemRender() {
        // Presses are ignored until setListener gives a listener.
        this(null);
    }

    public ItemRender(ItemSelectionListener<T> listener) {
        super(new BorderLayout(4, 0));
        this.listener = listener;
        setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
        JPanel end = new JPanel(new BorderLayout(4, 0));
        end.setOpaque(false);
        end.add(divider, BorderLayout.WEST);
        end.add(context, BorderLayout.CENTER);
        add(label, BorderLayout.CENTER);
        add(end, BorderLayout.EAST);
        // The listener field is read at press time, so a later setListener takes effect on every
        // installed component.
        installListener(this);
    }

    /** Shows the object with its icon and name, and the divider and context icons (each may be null). */
    public void init(T obj, Icon icon, String name, Icon dividerIcon, Icon contextIcon) {
        setObject(obj);
        label.setIcon(icon);
        label.setText(name);
        divider.setIcon(dividerIcon);
        setContextIcon(contextIcon);
        revalidate();
        repaint();
    }

    public void setObject(T obj) {
        object = obj;
    }

    public T getObject() {
        return object;
    }

    public void setListener(ItemSelectionListener<T> listener) {
        this.listener = listener;
    }

    public void setContextIcon(Icon icon) {
        context.setIcon(icon);
    }

    /** The width of the right end whose presses are context clicks: the divider and the context icon. */
    public int getRightClickSize() {
        // 0 without a context icon, so the whole item gives primary clicks. The widths are
        // laid-out sizes, 0 before layout. A 16-wide context icon, 2-wide divider and right inset
        // 6 give 16 + 2 + 6 + 4 = 28 pixels; the 4 is the end panel's gap.
        return context.getIcon() == null ? 0 : context.getWidth() + divider.getWidth() + getInsets().right + 4;
    }

    /** Makes presses on another component (a picture of the item) clicks on this item. */
    public void installListener(JComponent component) {
        component.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (listener == null) {
                    return;
                }
                // The right end counts only for presses on the item itself. Another component's x
                // is in its own coordinates, so there only the right button gives a context click.
                boolean atRightEnd = e.getComponent() == ItemRender.this && e.getX() >= getWidth() - getRightClickSize();
                if (SwingUtilities.isRightMouseButton(e) || atRightEnd) {
                    listener.contextClick(object);
                } else {
                    listener.primaryClick(object);
                }
            }
        });
    }

    @Override
    public void setForeground(Color fg) {
        super.setForeground(fg);
        // The panel's constructor can call this before the labels exist.
        if (label != null) {
            label.setForeground(fg);
            divider.setForeground(fg);
            context.setForeground(fg);
        }
    }

    @Override
    public void setFont(Font font) {
        super.setFont(font);
        if (label != null) {
            // Only the name is text; the divider and context icons are painted glyphs.
            label.setFont(font);
        }
    }

    public static Icon getDividerIcon() {
        // A 2x24 divider, drawn as one line at its left edge.
        return new Glyph(2, 24, Glyph.DIVIDER);
    }

    public static Icon getElipsisIcon() {
        return new Glyph(16, 16, Glyph.ELLIPSIS);
    }

    public static Icon getArrowIcon() {
        return new Glyph(8, 16, Glyph.ARROW);
    }

    /** The small glyphs at the right end of items, painted in the item's foreground colour. */
    private static final class Glyph implements Icon {
        static final int DIVIDER = 0, ELLIPSIS = 1, ARROW = 2;
        private final int width, height, kind;

        Glyph(int width, int height, int kind) {
            this.width = width;
            this.height = height;
            this.kind = kind;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // The colour is the foreground of the label holding the glyph, which setForeground
            // keeps in step with the item.
            g2.setColor(c != null ? c.getForeground() : Color.GRAY);
            if (kind == DIVIDER) {
                g2.drawLine(x, y, x, y + height - 1);
            } else if (kind == ELLIPSIS) {
                for (int i = 0; i < 3; i++) {
                    // Three 4-pixel dots 5 pixels apart, at x+1, x+6 and x+11; the last ends at
                    // x+15, inside the 16-pixel width.
                    g2.fillOval(x + 1 + 5 * i, y + height / 2 - 2, 4, 4);
                }
            } else {
                // A right-pointing chevron: top left, middle right, bottom left, inset from the
                // edges.
                g2.drawPolyline(new int[] { x + 1, x + width - 2, x + 1 }, new int[] { y + 2, y + height / 2, y + height - 3 }, 3);
            }
            g2.dispose();
        }

        @Override
        public int getIconWidth() {
            return width;
        }

        @Override
        public int getIconHeight() {
            return height;
        }
    }
}
