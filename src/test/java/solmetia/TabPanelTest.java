package solmetia;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Panel;
import java.awt.event.MouseEvent;

import org.junit.jupiter.api.Test;

class TabPanelTest {

	static void click(TabPanel p, int x, int y) {
		p.dispatchEvent(new MouseEvent(p, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false));
	}

	@Test
	void tabsSelectByTitleClickAndRemoval() {
		TabPanel p = new TabPanel();
		Panel one = new Panel(), two = new Panel(), three = new Panel();
		p.add("One", one);
		p.add("Two", two);
		p.add("Three", three);
		p.setSize(400, 200);
		p.doLayout();
		p.showByTitle("Three");
		assertEquals(2, p.selected);
		assertTrue(three.isVisible());
		assertFalse(one.isVisible());
		click(p, p.tabStarts[1] + 2, p.tabHeight / 2);
		assertEquals(1, p.selected);
		assertTrue(two.isVisible());
		// below the strip, or past the last tab: ignored
		click(p, p.tabStarts[0] + 2, p.tabHeight + 5);
		click(p, p.tabStarts[3] + 2, 1);
		assertEquals(1, p.selected);
		// removing a tab before the selection keeps the same card shown
		p.remove(one);
		assertEquals(0, p.selected);
		assertTrue(two.isVisible());
		// removing the selected last tab wraps to the first
		p.showByTitle("Three");
		p.remove(three);
		assertEquals(0, p.selected);
		assertTrue(two.isVisible());
	}
}
