/*
 * Checks NPCDefinition against the sample cache: the full decoding of NPC 17146, which results get
 * keeps for reuse, and what printFields prints. All tests share one DataStore on ./cache, so a
 * definition kept by get in one test can be handed back in another.
 */
package com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

import nl.bartpelle.dawnguard.DataStore;

// Tests run in stubs/, so ./cache is the sample cache.
public class NPCDefinitionTest {
	private static final DataStore store = new DataStore(new File("cache"));

	@Test
	public void decodesEveryOpcodeOfNPC17146() {
		NPCDefinition npc = NPCDefinition.get(store, 17146);
		assertTrue(npc.loaded);
		assertEquals("Ice warrior", npc.name);
		assertEquals(2, npc.size);
		assertEquals(57, npc.combat);
		assertArrayEquals(new String[] { "Talk-to", "Attack", null, null, null }, npc.actions);
		assertArrayEquals(new int[] { 2001, 40001 }, npc.models);
		assertArrayEquals(new short[] { 100 }, npc.recolorSrc);
		assertArrayEquals(new short[] { 200 }, npc.recolorDst);
		assertEquals(1234, npc.morphVarbit);
		assertEquals(-1, npc.morphVarp);
		// The sample writes a count byte of 1 and then two ids, and the decoded array ends with an
		// extra -1, giving three entries.
		assertArrayEquals(new int[] { 17147, 17148, -1 }, npc.morphIds);
		// Opcode 121 lists one translation, for model 1, so entry 0 of the two-model array stays
		// null.
		assertArrayEquals(new int[][] { null, { 5, -3, 10 } }, npc.modelTranslations);
		assertEquals(2345, npc.renderanim);
		assertEquals("frost", npc.params.get(1000));
		assertEquals(123456, npc.params.get(2000));
	}

	@Test
	public void keepsOnlyLoadedDefinitions() {
		NPCDefinition missing = NPCDefinition.get(store, 3);
		assertFalse(missing.loaded);
		assertEquals("null", missing.name);
		// Id 3 has no sample entry, so it is not loaded and get builds a new object on each call;
		// the loaded 25000 comes back as the same object.
		assertNotSame(missing, NPCDefinition.get(store, 3));
		NPCDefinition ghost = NPCDefinition.get(store, 25000);
		assertEquals("Ghost", ghost.name);
		assertSame(ghost, NPCDefinition.get(store, 25000));
	}

	@Test
	public void printsEveryInstanceField() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream system = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			new NPCDefinition(store, 17146).printFields();
		} finally {
			// Restored in finally so that a throwing printFields does not leave System.out
			// captured.
			System.setOut(system);
		}
		String printed = out.toString();
		assertTrue(printed.contains("name: Ice warrior\n"));
		assertTrue(printed.contains("modelTranslations: [null, [5, -3, 10]]\n"));
		assertTrue(printed.contains("morphIds: [17147, 17148, -1]\n"));
		assertTrue(printed.contains("params: {2000=123456, 1000=frost}\n"));
		assertFalse(printed.contains("stored"));
		assertTrue(printed.endsWith("loaded: true\n-- end of NPCDefinition fields --\n"));
	}
}
