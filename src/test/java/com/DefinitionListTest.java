/*
 * Starts the DefinitionList window once over the sample cache, walks its component tree to gather
 * the list models and filter fields of its two tabs into static lists, and then checks each tab's
 * rows, first by index and then after typing filter text. Both tests depend on start having run
 * first, and on the tree order that puts the Items tab ahead of the NPCs tab.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

// Runs the program on ./cache, the sample cache, since tests run in stubs/; needs a display (xvfb-run).
public class DefinitionListTest {
	/**
	 * Filled once by start through find; index 0 is the Items tab and index 1 the NPCs tab.
	 */
	private static final List<ListModel<?>> lists = new ArrayList<>();
	private static final List<JTextField> filters = new ArrayList<>();

	@BeforeClass
	public static void start() throws Exception {
		DefinitionList.main(new String[0]);
		// main hands the window to the event thread; wait for it to be built
		SwingUtilities.invokeAndWait(() -> {});
		for(Frame frame : Frame.getFrames()) {
			if(frame instanceof DefinitionList) {
				find(frame);
			}
		}
		// The tests index these lists by tab number, so an extra list or field in the window would
		// shift them.
		assertEquals(2, lists.size());
		assertEquals(2, filters.size());
	}

	// the Items tab's list and field come before the NPCs tab's
	private static void find(Component component) {
		// JList and JTextField are themselves Swing containers, so they are matched before the
		// Container branch and their own children are not searched.
		if(component instanceof JList) {
			lists.add(((JList<?>) component).getModel());
		} else if(component instanceof JTextField) {
			filters.add((JTextField) component);
		} else if(component instanceof Container) {
			for(Component child : ((Container) component).getComponents()) {
				find(child);
			}
		}
	}

	private static List<Object> filter(int tab, String text) throws Exception {
		// invokeAndWait returns only after setText has run on the event thread, and the model is
		// read after that.
		SwingUtilities.invokeAndWait(() -> filters.get(tab).setText(text));
		List<Object> rows = new ArrayList<>();
		for(int i = 0; i < lists.get(tab).getSize(); i++) {
			rows.add(lists.get(tab).getElementAt(i));
		}
		return rows;
	}

	@Test
	public void listsAndFiltersItems() throws Exception {
		ListModel<?> items = lists.get(0);
		// 9001 rows are one per id from 0 through the highest sample item id, 9000, with null at
		// ids that have no sample item, such as 3.
		assertEquals(9001, items.getSize());
		assertEquals("0: Bronze sword", items.getElementAt(0));
		assertEquals("2: Lobster", items.getElementAt(2));
		assertNull(items.getElementAt(3));
		assertEquals("300: Oak logs", items.getElementAt(300));
		assertEquals("9000: Mithril axe", items.getElementAt(9000));
		assertEquals(Arrays.asList("9000: Mithril axe"), filter(0, "axe"));
		assertEquals(Arrays.asList("9000: Mithril axe"), filter(0, "AXE"));
		assertEquals(Arrays.asList(), filter(0, "dragon"));
		// An empty filter gives back only the five sample items and drops the null rows of the
		// full list.
		assertEquals(Arrays.asList("0: Bronze sword", "1: Iron shield", "2: Lobster", "300: Oak logs", "9000: Mithril axe"), filter(0, ""));
	}

	@Test
	public void listsAndFiltersNPCs() throws Exception {
		ListModel<?> npcs = lists.get(1);
		assertEquals(25001, npcs.getSize());
		// The sample cache writes Banker with combat 0 and so without opcode 95, which leaves its
		// label without a "(cb …)" part.
		assertEquals("0: Man (cb 2)", npcs.getElementAt(0));
		assertEquals("5: Banker", npcs.getElementAt(5));
		assertNull(npcs.getElementAt(6));
		assertEquals("17146: Ice warrior (cb 57)", npcs.getElementAt(17146));
		assertEquals("25000: Ghost (cb 19)", npcs.getElementAt(25000));
		assertEquals(Arrays.asList("1: Guard (cb 21)"), filter(1, "guard"));
		assertEquals(Arrays.asList("1: Guard (cb 21)"), filter(1, "GUARD"));
		assertEquals(Arrays.asList(), filter(1, "dragon"));
		assertEquals(Arrays.asList("0: Man (cb 2)", "1: Guard (cb 21)", "5: Banker", "17146: Ice warrior (cb 57)", "25000: Ghost (cb 19)"), filter(1, ""));
	}
}
