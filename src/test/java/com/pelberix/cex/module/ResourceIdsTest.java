/*
 * Scans the generated R.java text with one regex. A class header sets the current inner type, and
 * each int constant found after it is looked up by reflection on R$type and compared by value.
 */
package com.pelberix.cex.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Every resource that aapt generates keeps the number the given R.java holds for it. */
public class ResourceIdsTest {
	@Test
	public void generatedIdsMatchGivenR() throws Exception {
		String generated = new String(Files.readAllBytes(Paths.get("target/generated-r/com/pelberix/cex/module/R.java")), "UTF-8");
		Matcher m = Pattern.compile("class (\\w+) \\{|int (\\w+)=(0x7f[0-9a-f]+);").matcher(generated);
		String type = null;
		int checked = 0;
		while (m.find()) {
			if (m.group(1) != null) {
				type = m.group(1);
				continue;
			}
			int given = Class.forName("com.pelberix.cex.module.R$" + type).getField(m.group(2)).getInt(null);
			assertEquals(type + "." + m.group(2), Integer.decode(m.group(3)).intValue(), given);
			checked++;
		}
		// Requiring more than 100 checks makes the test fail if the file stops matching the regex,
		// instead of passing with zero checks.
		assertTrue(checked > 100);
	}
}
