/*
 * Checks that TestError.isError gives a stray-character compiler error a hinted message and
 * returns null for an ordinary syntax error.
 */
package my.tool;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TestErrorTest
{
	@Test
	public void strayCharacterGetsTheInputMethodHint()
	{
		assertTrue(TestError.isError("main.c:3:1: error: stray '\\357' in program").startsWith("存在非法符号"));
		assertNull(TestError.isError("main.c:3:1: error: expected ';' before '}' token"));
	}
}
