/*
 * A scrolling bar chart of compression per traffic sample. Each column has an orange bar above the
 * centre line for outgoing traffic and one below for incoming, longer when fewer compressed bytes
 * were needed per uncompressed byte. The previous column turns to the shadow colour when a new one
 * is drawn. Columns advance 4 px from x 32 and wrap back to overwrite older ones.
 */
package solmetia;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.SystemColor;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import ui.FontTable;

/**
 * Draws into an offscreen image and paint only copies it. The stroke is 3 px with round caps and
 * joins.
 */
public class TrafficGraph extends JPanel {

	BufferedImage image;
	Graphics2D graphics;
	BasicStroke stroke;
	int nextX;
	int width;
	int height;
	int centerY;
	private long prevOutUncompressed;
	private long prevInUncompressed;
	private long prevOutCompressed;
	private long prevInCompressed;
	/**
	 * Heights of the last column's bars; -1 with prevX -1 marks that no column exists yet.
	 */
	long prevUpY;
	long prevDownY;
	int prevX;
	long upY;
	long downY;
	/**
	 * START_X keeps columns clear of the "out%" and "in %" labels at the left edge.
	 */
	static final int START_X = 32;
	static final int SPACING = 4;
	static final int MAX_VISIBLE = 3;

	public TrafficGraph(int w, int h) {
		stroke = new BasicStroke(3F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		nextX = START_X;
		prevOutUncompressed = 0L;
		prevInUncompressed = 0L;
		prevOutCompressed = 0L;
		prevInCompressed = 0L;
		prevUpY = -1L;
		prevDownY = -1L;
		prevX = -1;
		width = w;
		height = h;
		centerY = h / 2;
		image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		graphics = image.createGraphics();
		graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		graphics.setColor(SystemColor.control);
		graphics.fillRect(0, 0, width, height);
		graphics.setColor(SystemColor.windowText);
		graphics.setFont(FontTable.getFont(Font.PLAIN));
		graphics.drawString("out%", 0, 11);
		graphics.drawString("in %", 0, height - 2);
		graphics.setStroke(stroke);
	}

	/**
	 * Adds a column only when an uncompressed count changed and connections is nonzero, or on the
	 * first call. Otherwise it only redraws the last column.
	 */
	public void addSample(long outCompressed, long outUncompressed, long inCompressed, long inUncompressed, int connections) {
		if ((prevOutUncompressed != outUncompressed || prevInUncompressed != inUncompressed) && connections != 0 || prevX == -1) {
			// Wraps within 6 px of the right edge: with width 200, nextX 196 resets to 32.
			if (nextX >= width - 6)
				nextX = START_X;
			if (prevX != -1) {
				// The previous column is cleared and redrawn in the shadow colour so only the
				// newest column shows orange.
				graphics.setColor(SystemColor.control);
				graphics.drawLine(prevX, 0, prevX, height);
				graphics.setColor(SystemColor.controlShadow);
				graphics.drawLine(prevX, centerY + 2, prevX, (int) (centerY + prevDownY) + 2);
				graphics.drawLine(prevX, centerY - 2, prevX, (int) (centerY - prevUpY) - 2);
			}
			// Height is centerY scaled by compressed delta over uncompressed delta: centerY 40 with
			// deltas 1 and 4 gives 40 - 10 = 30. A zero uncompressed delta gives 0 instead of
			// dividing by zero, and negative heights clamp to 0.
			if (outUncompressed - prevOutUncompressed == 0L)
				upY = 0L;
			else
				upY = centerY - (centerY * (outCompressed - prevOutCompressed)) / (outUncompressed - prevOutUncompressed);
			if (inUncompressed - prevInUncompressed == 0L)
				downY = 0L;
			else
				downY = centerY - (centerY * (inCompressed - prevInCompressed)) / (inUncompressed - prevInUncompressed);
			if (upY < 0L)
				upY = 0L;
			if (downY < 0L)
				downY = 0L;
			graphics.setColor(SystemColor.control);
			// Clearing the next column too leaves a blank gap after the newest bar, marking where
			// writing continues after a wrap.
			graphics.drawLine(nextX, 0, nextX, height);
			graphics.drawLine(nextX + SPACING, 0, nextX + SPACING, height);
			graphics.setColor(Color.orange);
			// Each bar starts 2 px from the centre, leaving a 4 px band around centreY.
			graphics.drawLine(nextX, centerY + 2, nextX, (int) (centerY + downY) + 2);
			graphics.drawLine(nextX, centerY - 2, nextX, (int) (centerY - upY) - 2);
			prevOutUncompressed = outUncompressed;
			prevInUncompressed = inUncompressed;
			prevOutCompressed = outCompressed;
			prevInCompressed = inCompressed;
			prevUpY = upY;
			prevDownY = downY;
			prevX = nextX;
			nextX = nextX + SPACING;
			repaint();
			return;
		} else {
			// Without a new column, the last one is repainted in the shadow colour; prevX is
			// always set here, because a -1 value takes the first branch.
			graphics.setColor(SystemColor.controlShadow);
			graphics.drawLine(prevX, centerY + 2, prevX, (int) (centerY + prevDownY) + 2);
			graphics.drawLine(prevX, centerY - 2, prevX, (int) (centerY - prevUpY) - 2);
			repaint();
			return;
		}
	}

	public void paint(Graphics g) {
		if (image != null) {
			// Skips drawing while the panel is not on screen.
			if (!isShowing()) {
				return;
			} else {
				g.drawImage(image, 0, 0, this);
				return;
			}
		} else {
			return;
		}
	}
}
